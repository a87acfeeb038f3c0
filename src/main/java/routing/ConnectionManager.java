/*
 * Tracks routing connections by remote server name and tells registered listeners when a
 * connection is added or removed. A server name is first reserved by mapping it to null, so a
 * second attempt for the same server is refused, as is any attempt for the local host name;
 * addConnection later fills that slot. The connections list is the lock for both the list and the
 * server map, while the listeners list has its own lock. A connection can be removed directly, or
 * later on a pool thread through scheduleDisconnect, whose task closes and unregisters it.
 */
package routing;

import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;

import com.evvodex.Kernel;

import net.zaltato.ConnectionInfoEvent;
import net.zaltato.ConnectionInfoListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ConnectionManager {
	static Logger logger = Logger.getLogger(ConnectionManager.class);
	PoolManager threadPool;
	Pool pool;
	ArrayList connections;
	HashMap connectionsByServer;
	ArrayList listeners;
	/**
	 * Read once at construction; reserveServer rejects this name.
	 */
	String localName = Kernel.getInstance().getHostName();
	
	ConnectionManager() throws Exception {
		connections = new ArrayList();
		connectionsByServer = new HashMap();
		listeners = new ArrayList();

		threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
		pool = threadPool.getPool("RoutingConnectionMgrPOOL");
	}

	void reserveServer(String serverName) throws Exception {
		synchronized (this.connections) {
			// containsKey is used rather than get because a reserved server maps to null and must
			// still count as taken.
			if (!serverName.equals(localName) &&
				!this.connectionsByServer.containsKey(serverName)) {
				// This null placeholder makes getConnection return null for the server until
				// addConnection replaces it.
				this.connectionsByServer.put(serverName, null);
			} 
			else {
				throw new Exception("Server <" + serverName + 
									"> is already connected. Only one connection is permitted!");
			}
		}
	}
	
	void addConnection(RoutingConnection connection) throws Exception {
		if (logger.isDebugEnabled())
			logger.debug("加入来自server <" + connection.getServerName() + "> 的路由连接");

		synchronized (this.connections) {
			this.connections.add(connection);
			this.connectionsByServer.put(connection.getServerName(), connection);
		}
		// Fired after the connections lock is released, under the listeners lock only.
		fireEvent("connectionAdded", new ConnectionInfoEvent(this, connection));
	}

	RoutingConnection getConnection(String serverName) {
		RoutingConnection connection = null;
		synchronized (connections) {
			connection = (RoutingConnection) this.connectionsByServer.get(serverName);
		}
		return connection;
	}

	RoutingConnection[] getConnections() {
		RoutingConnection[] connections;
		synchronized (this.connections) {
			connections = new RoutingConnection[this.connections.size()];
			for (int i=0; i<connections.length; i++) {
				connections[i] = (RoutingConnection) this.connections.get(i);
			}
		}
		return connections;
	}

	void removeConnection(RoutingConnection connection) {
		synchronized (this.connections) {
			this.connections.remove(connection);
			// The map entry is removed by server name, so the name must still match the one
			// addConnection stored.
			this.connectionsByServer.remove(connection.getServerName());
		}
		// Closes the connection only if it is still open; listeners then get onInfoUpdated for the
		// removal.
		if (!connection.isClosed())
			connection.close();
		fireEvent("connectionRemoved", new ConnectionInfoEvent(this, connection));
	}

	/**
	 * Closes still-open connections and empties both collections without firing removal events,
	 * and also drops every listener.
	 */
	void closeAll() {
		synchronized (connections) {
			RoutingConnection connection;
			for (int i=0; i<connections.size(); i++) {
				connection = (RoutingConnection) connections.get(i);
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			}
			this.connections.clear();
			this.connectionsByServer.clear();
			this.listeners.clear();
		}
	}

	void addListener(ConnectionInfoListener l) {
		synchronized (listeners) {
			this.listeners.add(l);
		}
	}

	void removeListener(ConnectionInfoListener l) {
		synchronized (listeners) {
			this.listeners.remove(l);
		}
	}

	private void fireEvent(String evtType, ConnectionInfoEvent evt) {
		synchronized (listeners) {
			ConnectionInfoListener l;
			for (int i=0; i<listeners.size(); i++) {
				l = (ConnectionInfoListener) listeners.get(i);
				// An added connection goes to onInfo and a removed one to onInfoUpdated; any other
				// type string reaches no listener.
				if (evtType.equals("connectionAdded"))
					l.onInfo(evt);
				else if (evtType.equals("connectionRemoved"))
					l.onInfoUpdated(evt);
			}
		}
	}
	
	/**
	 * Only queues the work; the task checks isClosed again in shouldRun and in run, so a
	 * connection that closes in the meantime is left alone.
	 */
	public void scheduleDisconnect(RoutingConnection connection) {
		if (!connection.isClosed()) {
			Task d = new Disconnector(connection);
			pool.submit(d);
		}
	}
	
	private class Disconnector implements Task {
		RoutingConnection connection = null;
		
		Disconnector(RoutingConnection c) {
			this.connection = c;
		}
		
		public boolean shouldRun() {
			return !this.connection.isClosed();
		}
		
		public boolean isLongRunning() {
			return false;
		}

		public String getPoolName() {			
			return "RoutingConnectionMgrPOOL";
		}

		public String getDescription() {
			return 
				new StringBuffer("RoutingConnectionManager:") .
					append("Disconnector for Connection: ") .
					append(this.connection) .
					toString();
		}

		public void cancel() { }
		
		public void run() {
			if (!this.connection.isClosed())
				removeConnection(this.connection);
		}
	}
}
