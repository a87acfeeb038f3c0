package app.endpoint;

import app.core.TopicMatcher;

import com.evvodex.BaseService;

import listeners.ProtocolHandler;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Iterator;

public class TcpEndpointConfig extends EndpointConfig {
 /** Host to listen to */
 InetAddress address;

 /** Port to listen on */
 int port;

 /** Allowed host patterns, null allows every host */
 HashSet allowedHosts = null;

 /**
  * Construct a new TcpEndpointConfig
  * 
  * @param address host to listen. May be null
  * @param port tcp port to listen.
  * @param timeout the read timeout
  * @param handlerFactory the handler factory
  */
 public TcpEndpointConfig(InetAddress address, int port, BaseService owner, long timeout, String name,
                          ProtocolHandler handlerFactory) {
  super(owner, timeout, name, handlerFactory);
  this.address = address;
  this.port = port;
 }

 /**
  * Returns the host to listen on.
  * 
  * @return the host to listen on.
  */
 public InetAddress getAddress() {
  return address;
 }

 /**
  * Return the port to listen on.
  * 
  * @return the port to listen on.
  */
 public int getPort() {
  return port;
 }
 
 /**
  * Add the host to the list of allowed hosts.
  */  
 public synchronized void addAllowedHost(String hostname) {
  // The first add switches the endpoint from allow-all to allow-listed. Removing every entry later
  // leaves an empty set, which rejects every host instead of allowing all. Adding the same pattern
  // twice stores it once.
  if (allowedHosts==null) {
  	allowedHosts = new HashSet();	
  }
  allowedHosts.add(hostname);  	
 }
 
 /**
  * Remove the host from the list of allowed hosts.
  */   
 public synchronized void removeAllowedHost(String hostname) {
 	if (allowedHosts!=null) {
  allowedHosts.remove(hostname);  		
 	}
 }
 
 /**
  * Return true if no list of allowed hosts is set or the hostname matches
  * one of the allowed host patterns.
  * 
  * @return true if the host is allowed
  */   
 public boolean isAllowedHost(String hostname) {
  if (allowedHosts==null) return true;
   
  boolean result = false;
  TopicMatcher matcher = new TopicMatcher();
  
  // Each entry is passed to TopicMatcher.matches as the pattern, with the candidate host as the
  // first argument. The first match allows the host.
  for (Iterator iter = allowedHosts.iterator();iter.hasNext();) {
   String allowed = (String)iter.next();
   if (matcher.matches(hostname,allowed)) {
    result = true;
    break;
   }
  }
  return result; 	
 }
}
