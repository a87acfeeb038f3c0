/*
 * Accepts TCP connections on a non-blocking server channel registered with a selector the caller
 * supplies. start binds the channel and attaches an AcceptHandler to its accept key. Each run of
 * that handler accepts one pending peer and checks its confirmed host name against the endpoint's
 * allowed patterns. An allowed peer becomes an NioConnection with an initialized handler, is added
 * to the registry, and is registered for reads with an AsyncReader attached. stop closes the
 * channel that start opened, so start must run first.
 */
package app.listener;

import I18N.I18NTools;

import app.endpoint.TcpEndpointConfig;

import com.evvodex.Kernel;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.sf.SocketFactory;

import connection.ConnectionManager;
import connection.NioConnection;

import errors.ConnectionException;

import listeners.ProtocolHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Asynchronous listener using java new network api
 */    
public class AsyncListener extends AbstractListener {
	static Logger logger = Logger.getLogger("net.AsyncListener");  /* logger */  
	
  SocketFactory socketFactory;
  AbstractNetworkSubsystem network;
  ConnectionManager connectionRegistry;
  Selector selector;   
  ServerSocketChannel serverChannel;

  /**
   * The network subsystem is looked up from the kernel by service name, and its scheduler is the
   * registry every accepted connection is added to.
   */
  public AsyncListener(TcpEndpointConfig config, SocketFactory socketFactory, Selector selector) {
   super(config);
   this.selector = selector; 
   this.socketFactory = socketFactory;
   network = (AbstractNetworkSubsystem)Kernel.getInstance().getService("kernel$network");
   connectionRegistry = network.getScheduler();
  }

  public void start() throws IOException {
   if (logger.isDebugEnabled()) {
    logger.debug(I18NTools.getString("com.evvodex","LOG.43"));
   }   
   
   serverChannel = ServerSocketChannel.open();  
   // A channel must be non-blocking before it can be registered with a selector, and accept then
   // returns null instead of waiting.
   serverChannel.configureBlocking(false);  
   ServerSocket socket = serverChannel.socket();
   // The receive buffer is set on the listening socket before bind so accepted sockets inherit it;
   // the EndpointConfig default of -1 keeps the system default.
   if (super.getConfig().getReceiveBufferSize()>0) {
   	socket.setReceiveBufferSize(super.getConfig().getReceiveBufferSize());
   }
   socket.setReuseAddress(true);
   
   //create the local address
   InetAddress address = super.getConfig().getAddress();
   // A null address binds to the local host's address rather than to all interfaces.
   if (address==null) {
    address = InetAddress.getLocalHost();
   }  
   InetSocketAddress socketAddress = new InetSocketAddress(address, super.getConfig().getPort());
   serverChannel.socket().bind(socketAddress);
   serverChannel.register(selector, SelectionKey.OP_ACCEPT, new AcceptHandler());   
	
   if (logger.isDebugEnabled()) {
    logger.debug(address.getHostName()+"["+address.getHostAddress()+"]:"+super.getConfig().getPort()+I18NTools.getString("com.evvodex","LOG.44"));
   }  
   System.out.println(address.getHostName()+"["+address.getHostAddress()+"]:"+super.getConfig().getPort()+I18NTools.getString("com.evvodex","LOG.44"));     	
  }
  
  public void stop() {
  	try {
  	 this.serverChannel.close();  		
  	} 
  	catch (IOException ex) {}
  }

  /**
   * Returns the host name of the peer if it resolves back to the peer address,
   * otherwise the textual peer address.
   */
  private static String confirmedHostName(InetAddress address) {
   // Reverse-resolves the peer, then resolves that name forward and returns it only if one of its
   // addresses equals the peer; otherwise, or when the name does not resolve, the textual address
   // is returned.
   String hostName = address.getHostName();
   try {
    InetAddress[] resolved = InetAddress.getAllByName(hostName);
    for (int i = 0; i < resolved.length; i++) {
     if (resolved[i].equals(address)) {
      return hostName;
     }
    }
   }
   catch (UnknownHostException exc) {}
   return address.getHostAddress();
  }
  
  /**
   * Handles an incoming connection.
   */
  class AcceptHandler implements Runnable {
   public AcceptHandler() {
   }
   
   public void run() {  	
    try {
 	  // Null means no connection was pending when the handler ran, and nothing is done.
 	  SocketChannel socketChannel = serverChannel.accept();    	
    	if (socketChannel!=null) {
  	    if (getConfig().isAllowedHost(confirmedHostName(socketChannel.socket().getInetAddress()))) {
	    	  if (AsyncListener.super.getConfig().getSendBufferSize()>0) {
	    	   socketChannel.socket().setSendBufferSize(AsyncListener.super.getConfig().getSendBufferSize());
	    	  }    	    		
	    	  // The handler and config are set before initialize, which receives the fully
	    	  // configured connection; a ConnectionException or a missing reader stops the
	    	  // connection instead of leaving it registered for reads.
	    	  NioConnection connection = new NioConnection(socketChannel);
	    	  try {  
	        	ProtocolHandler handler = AsyncListener.super.getConfig().getHandlerFactory();
	        	connection.setHandler(handler);   /* Set handler */
	        	connection.setConfig(AsyncListener.super.getConfig()); /* Set endpoint config */	
	        	handler.initialize(connection);	 /* Call init */      	
	         connectionRegistry.add(connection);   	
	         socketChannel.configureBlocking(false);  	
	        
	         SelectionKey key = socketChannel.register(selector, SelectionKey.OP_READ);
	         // AsyncReader's constructor removes the connection from the registry and throws if
	         // the connection has no reader, which leads to the stop below.
	         AsyncReader reader = new AsyncReader(connection,key);
	         key.attach(reader);
	         
	         if (logger.isDebugEnabled()) {
	      	  logger.debug("Accept connection from "+socketChannel.socket().getInetAddress().getHostName());
	         }
	    	  } 
	    	  catch (ConnectionException exc) {
	    	   connection.stop();   		
	    	  }
	    	  catch (ReaderUnavailableException exc) {
	    	  	connection.stop();
	    	  }
  	    }    
  	    else {
    	    if (logger.isDebugEnabled()) {
    	     logger.debug("Refuse connection from "+socketChannel.socket().getInetAddress().getHostName());     	     
    	    }
    	    socketChannel.close();
  	    }     	
    	}
    }
    catch (IOException exc) {
     // Ignored and continue 
    } 
   }	
  }
  
}
