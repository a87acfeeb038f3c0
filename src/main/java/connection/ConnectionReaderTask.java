/*
 * Pumps bytes from a blocking connection into its protocol listener by calling the connection's
 * flusher in a loop, running as a long-running pool task. A missing flusher, a cancel or any
 * exception removes the connection from the network subsystem's connection manager and sets the
 * stopped flag, which shouldRun reports.
 */
package connection;

import app.threadpool.Task;

import com.evvodex.Kernel;
import com.evvodex.net.AbstractNetworkSubsystem;

import org.apache.log4j.Logger;

/**
 * A Task consuming byte data from a blocking Connection and pushing it into the
 * assigned protocol listener.
 * 
 */
public class ConnectionReaderTask implements Task {

	static Logger log = Logger.getLogger("net.BlockingHandler");

	AbstractNetworkSubsystem network;

	ConnectionManager connectionManager;

	/**
	 * Volatile so that a cancel call made on another thread is seen by the read loop.
	 */
	volatile boolean stopped = false;

	BlockingConnection connection;

	public ConnectionReaderTask(BlockingConnection connection) {
		this.connection = connection;
		network = (AbstractNetworkSubsystem) Kernel.getInstance().getService("kernel$network");
		connectionManager = network.getScheduler();
	}
	
	public boolean shouldRun() {
		return !stopped;
	}

	public boolean isLongRunning() {
		return true;
	}

	public String getPoolName() {
		return "NetworkConnectionPOOL";
	}

	public String getDescription() {
		return connection.toString();
	}

	public void cancel() {
		connectionManager.remove(connection);
		stopped = true;
	}

	public void run() {
		Flusher reader = connection.getReader();
		if(reader==null) {
			connectionManager.remove(connection);
			stopped = true;
			return;
		}
		try {
			while (!stopped) {
				reader.flush();
			}
		} catch (Exception e) {
			// Skips a second removal when the failure follows a cancel.
			if (!stopped) {
				connectionManager.remove(connection);
				stopped = true;
			}
		}
	}
}
