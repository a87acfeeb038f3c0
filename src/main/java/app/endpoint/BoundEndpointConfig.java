package app.endpoint;

import com.evvodex.BaseService;

import listeners.ProtocolHandler;

import java.net.InetAddress;

public class BoundEndpointConfig extends EndpointConfig {
 /** Host to listen to */
 InetAddress address;

 /** Port to listen on */
 int port;

 /**
  * Construct a new BoundEndpointConfig
  * 
  * @param address host to listen.
  * @param port tcp port to listen.
  * @param owner the service owning this endpoint
  * @param handlerFactory the handler factory
  */
 public BoundEndpointConfig(InetAddress address, int port, BaseService owner, ProtocolHandler handlerFactory) {
  // This endpoint carries no read timeout and no name, so getTimeout() returns -1 and getName()
  // returns null.
  super(owner, -1, null, handlerFactory);
  this.port = port;
  this.address = address;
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
}
