/*
 * Accepts TCP connections with a blocking server socket, running the accept loop as a long-running
 * task on the thread pool. start reuses a socket from the optional map keyed by port or creates
 * one through the socket factory, then dispatches an AcceptLoop. Each allowed peer becomes a
 * BlockingConnection with an initialized handler, is added to the registry and gets a
 * ConnectionReaderTask on the NetworkConnectionPOOL pool. stop cancels the loop that start built,
 * so start must run first.
 */
package app.listener;

import I18N.I18NTools;

import app.endpoint.TcpEndpointConfig;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;

import com.evvodex.Kernel;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.sf.SocketFactory;

import connection.BlockingConnection;
import connection.ConnectionManager;
import connection.ConnectionReaderTask;

import errors.ConnectionException;

import listeners.ProtocolHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Synchronous listener using the blocking socket model
 */    
public class SyncListener extends AbstractListener {
	static Logger logger = Logger.getLogger("net.SyncListener");  /* logger */    
  
  Map serverSockets;
  SocketFactory socketFactory;
  AbstractNetworkSubsystem network;
  PoolManager threadPool;
  ConnectionManager connectionRegistry;
  /**
   * stopped makes a second stop call do nothing.
   */
  boolean stopped = false;  	
  AcceptLoop pooledAcceptor = null;
  
  public SyncListener(TcpEndpointConfig config, SocketFactory socketFactory, Map serverSockets) {
   super(config);
   this.socketFactory = socketFactory;
   this.serverSockets = serverSockets;
   network = (AbstractNetworkSubsystem)Kernel.getInstance().getService("kernel$network");
   threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");   
   connectionRegistry = network.getScheduler();
  }

  public void start() throws IOException {
		ServerSocket serverSocket = null;

		// recycling ServerSocket
		if (serverSockets != null) {
			// The map key is the port in decimal text, so port 8080 is stored under "8080"; a
			// socket found here is reused without binding a new one.
			serverSocket = (ServerSocket)serverSockets.get(String.valueOf(super.getConfig().getPort()));
		}
		
		if (serverSocket==null) {
		  InetAddress address = super.getConfig().getAddress();
		  if (address == null) {
		  	// Four factory overloads are chosen by whether an address is set and whether the
		  	// receive buffer is positive; the backlog is always 512.
		  	if (super.getConfig().getReceiveBufferSize()>0) {
		  		serverSocket = socketFactory.createServerSocket(super.getConfig().getPort(), 512, super.getConfig().getReceiveBufferSize());
		  	}
		  	else {
		  		serverSocket = socketFactory.createServerSocket(super.getConfig().getPort(), 512);
		  	}
		  } else {
		  	if (super.getConfig().getReceiveBufferSize()>0) {
		  		serverSocket = socketFactory.createServerSocket(super.getConfig().getPort(), 512, address, super.getConfig().getReceiveBufferSize());
		  	}
		  	else {
	        serverSocket = socketFactory.createServerSocket(super.getConfig().getPort(), 512, address);
		  	}
		  }
	  }
	  // A socket kept in the map is never closed by cancel, so a 1000 ms accept timeout wakes the
	  // loop each second to see the closed flag; without the map, cancel closes the socket
	  // instead, which ends the blocked accept with an exception.
	  if (serverSockets!=null) {
		  serverSocket.setSoTimeout(1000);
	  	serverSockets.put(String.valueOf(super.getConfig().getPort()),serverSocket);
	  }
		if (logger.isDebugEnabled()) {
			logger.debug(serverSocket.getInetAddress().getHostName()+"["+serverSocket.getInetAddress().getHostAddress()+"]:"+serverSocket.getLocalPort()+I18NTools.getString("com.evvodex","LOG.45"));
		}
		System.out.println(serverSocket.getInetAddress().getHostName()+"["+serverSocket.getInetAddress().getHostAddress()+"]:"+serverSocket.getLocalPort()+I18NTools.getString("com.evvodex","LOG.45"));
 
		pooledAcceptor = new AcceptLoop(serverSocket);
		threadPool.dispatch(pooledAcceptor);     	
  }
  
  public void stop() {
   if (stopped) {
   	return;
   }
   stopped = true;
   pooledAcceptor.cancel();  	
  }  

  public String toString() {
   StringBuffer buffer = new StringBuffer();     
   buffer.append("SyncTCPListener:");     
   buffer.append(super.toString());
   return buffer.toString();  	
  }  

  /**
   * Returns the host name of the peer if it resolves back to the peer address,
   * otherwise the textual peer address.
   */
  private static String confirmedHostName(InetAddress address) {
   // Reverse lookup of the peer followed by a forward lookup of that name; the name is returned
   // only when its addresses include the peer.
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
   * Accept loop handing accepted connections to the network connection pool.
   */   
  private class AcceptLoop implements Task {
   ServerSocket serverSocket;
   Pool        pool;
   volatile boolean     closed = false;

   AcceptLoop(ServerSocket serverSocket) {
    this.serverSocket = serverSocket;    	
    this.pool = threadPool.getPool("NetworkConnectionPOOL");
   }     
   	
	 public boolean shouldRun() {
	 	return (!closed);
	 }
 
   public boolean isLongRunning() {
   	return true; 
   }
   
   public String getPoolName() {
   	return "NetworkConnectionPOOL";
   }
   
   public String getDescription() {
   	return SyncListener.this.toString();
   }
   
   public void cancel() {
   	if (closed) {
   	 return;	
   	}
    closed = true;
    if (serverSockets==null) {
    	try {
        serverSocket.close();    		
    	}
    	catch (Exception ex) {/* Silently ignored */}
    }
   }
   
   public void run() {
    try {
      while(!closed) {
      	Socket socket = null;
      	try {
      		// With the map's timeout, accept throws SocketTimeoutException, an
      		// InterruptedIOException, each second no peer arrives; it is caught below so the loop
      		// rechecks closed.
      		socket = serverSocket.accept();
  	    	// Host patterns are matched against the confirmed name, so a peer whose reverse name
  	    	// does not resolve back to it is matched by its textual address.
  	    	if (getConfig().isAllowedHost(confirmedHostName(socket.getInetAddress()))) {
		    	 if (SyncListener.super.getConfig().getSendBufferSize()>0) {
		    	 	socket.setSendBufferSize(SyncListener.super.getConfig().getSendBufferSize());
		    	 }
	    	  BlockingConnection connection = new BlockingConnection(socket);
	    	  try {
        	 ProtocolHandler handler = SyncListener.super.getConfig().getHandlerFactory();
	         connection.setHandler(handler);     /* Set handler */
	         connection.setConfig(SyncListener.super.getConfig()); /* Set endpoint config */		          	
        	 // initialize receives a connection whose handler and endpoint config are already set;
        	 // only after it succeeds is the connection registered and given its reader task.
        	 handler.initialize(connection); /* Call init */	         
	         connectionRegistry.add(connection);   	
	         	        	
	         pool.submit(new ConnectionReaderTask(connection)); /* run reader task */	        	
	    	  } 
	    	  catch (ConnectionException exc) {
	    	   // A ConnectionException from initialize or registration stops this connection, and
	    	   // the loop goes on to the next accept.
	    	   connection.stop();   		
	    	  }
		    	}
  	    else {
  	    try {
  	     socket.close();
  	    }
  	    catch (IOException ex) {/* Silently ignored */}
  	    if (logger.isDebugEnabled()) {
  	     logger.debug("Refuse connection from "+socket.getInetAddress().getHostName());     	     
  	    }
  	    }         		
      	}
      	catch (InterruptedIOException exc) {
      		//Silently continue            	    
      	}
      	catch (Exception exc) {
      		// Any other failure closes the socket being handled and is rethrown to the outer
      		// catch, which ends the loop; it is logged only if the loop was not cancelled, since
      		// closing the socket in cancel makes accept throw.
      		if (socket != null) {
      			try {
      				socket.close();
      			}
      			catch (IOException ex) {/* Silently ignored */}
      		}
      		throw exc;
      	}
      }
    }
    catch (Exception exc) {
    	// any other error ends the accept loop
    	if (!closed) {
    		logger.error("Accept loop ended", exc);
    	}
    }
   }		
   
   public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(SyncListener.this.toString());
    buffer.append(":Listener");
    return buffer.toString();    	
   }
  }  
}
