/*
 * Drives reads for one non-blocking connection. When its key is readable, run clears read interest
 * and hands a single reused ReadTask to the NetworkConnectionPOOL pool. The task flushes the
 * connection's reader and then restores read interest, so read interest stays off while a task is
 * pending.
 */
package app.listener;

import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;

import com.evvodex.Kernel;
import com.evvodex.net.AbstractNetworkSubsystem;

import connection.ConnectionManager;
import connection.Flusher;
import connection.NioConnection;

import java.nio.channels.SelectionKey;

/**
 * Read handler for asynchronous connection.
 */

public class AsyncReader implements Runnable {
 AbstractNetworkSubsystem network;
 PoolManager threadPool;
 Pool pool;
 ConnectionManager connectionRegistry;
 NioConnection connection;
 Flusher flusher;
 SelectionKey key;
 ReadTask readTask;

 public AsyncReader(NioConnection connection, SelectionKey key) throws ReaderUnavailableException {
  this.connection = connection;
  this.key = key;
  this.network = (AbstractNetworkSubsystem) Kernel.getInstance().getService("kernel$network");
  threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
  pool = threadPool.getPool("NetworkConnectionPOOL");
  connectionRegistry = network.getScheduler();
  flusher = this.connection.getReader();
  // A connection without a reader is taken out of the registry before the exception, so the caller
  // only needs to stop it.
  if (flusher == null) {
   connectionRegistry.remove(this.connection);
   throw new ReaderUnavailableException("Connection reader is null!");
  }
  this.readTask = new ReadTask();
 }

 public void run() {
  if (key.isValid() && key.isReadable()) {
   // suspend read interest until the pooled read task has finished
   key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
   pool.submit(readTask);
  }
 }

 class ReadTask implements Task {
  public ReadTask() {}

  public boolean shouldRun() {
   return true;
  }

  public boolean isLongRunning() {
   return false;
  }

  public String getPoolName() {
   return "NetworkConnectionPOOL";
  }

  public String getDescription() {
   return "AsyncReadHandler";
  }

  public void cancel() {}

  public void run() {
   try {
    flusher.flush();
   } catch (Exception exc) { /* drop the connection on read failure */
    // A failed flush removes the connection and returns with read interest still off, so the key
    // is not re-armed.
    try {
     connectionRegistry.remove(connection);
    } catch (Exception e) {}
    return;
   }
   // A key cancelled meanwhile is skipped, since changing its interest would throw.
   if (key.isValid()) {
    key.interestOps(key.interestOps() | SelectionKey.OP_READ);
   }
  }
 }
}
