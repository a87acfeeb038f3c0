package app.pool;

public class PoolWorker extends Thread {
  private int index;
  private WorkerThreadPool pool;

  public PoolWorker(WorkerThreadPool pool, int index) {
    // Joining the pool's ThreadGroup lets the pool's interrupt reach this thread; the thread is
    // named by its index.
    super(pool, new Integer(index).toString());
    this.pool = pool;
    this.index = index;
  }

  public void run() {
    while (pool.isRunning()) {
      Runnable task = null;
      try {
        task = pool.nextTask();
        if (task != null) {
          task.run();
        }
      } catch (java.lang.InterruptedException ex) {} catch (Exception ex) {
        ex.printStackTrace();
      }
      task = null; // null it out, to let the garbage collector collect it.
      // Check if we should retire.
      if (this.pool.shouldRetire(this)) {
        return;
      }
    }
  }
  
  public int getIndex() {
    return this.index;
  }
}
