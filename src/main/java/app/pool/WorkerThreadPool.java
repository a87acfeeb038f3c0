package app.pool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Workers run inside this group, so interrupting the group reaches all of them.
 */
public class WorkerThreadPool extends ThreadGroup {
  private GrowableBlockingQueue taskQueue;
  private int priority = 4;
  private int minThreads, maxThreads;
  private boolean running = false;
  private Set workers;
  private int spawnThreshold;
  private int idleCount = 0;

  public WorkerThreadPool(int minThreads, int maxThreads, int spawnThreshold) {
    super("My Thread Group.");

    taskQueue = new GrowableBlockingQueue(200);
    workers = new HashSet();
    this.minThreads = minThreads;
    this.maxThreads = maxThreads;
    this.spawnThreshold = spawnThreshold;
    //set DAEMON status
    this.setDaemon(true);
    if (minThreads <= 0) {
      this.minThreads = 1;
    }
    // Set the running flag.
    this.running = true;
    // Spawn the minimum number of threads.
    for (int i = 0; i < this.minThreads; i++) {
      startWorker(i);
    }
  } //constructor

  private void startWorker(int index) {
    PoolWorker worker = new PoolWorker(this, index);
    worker.setPriority(priority);
    workers.add(worker);
    // The new thread will also be idle. This call must be made before 'start' is called.
    this.idleCount++;
    worker.start();
  } //startWorker

  public synchronized void execute(Runnable task) {
    if (task != null) {
      this.taskQueue.put(task);
      int tot = workers.size();
      // Check if we should spawn more threads.
      if (this.taskQueue.size() > this.spawnThreshold
          && (tot < this.maxThreads || this.maxThreads <= 0)) {
        // Spawn up to 10 threads at once
        int pass = this.maxThreads <= 0 ? 10 : Math.min(10, this.maxThreads - tot);
        for (int i = 0; i < pass; i++) {
          startWorker(tot++);
        }
      }
      // Allow all threads to wake-up.
      this.notifyAll();
    }
  }

  synchronized Runnable nextTask() throws InterruptedException {
    if (!this.running) {
      return null;
    } else {
      while (this.taskQueue.isEmpty()) {
        // The wait releases the pool lock so execute can add tasks.
        this.wait();
      }
      Runnable run = (Runnable) this.taskQueue.take();
      // A worker stops counting as idle once it takes a task; shouldRetire counts it as idle
      // again.
      this.idleCount--;
      return run;
    }
  }

  synchronized boolean shouldRetire(PoolWorker worker) {
    if (!this.running) {
      return true;
    } else {
      this.idleCount++; // Increment the idle count
      // Wait X time, then check again.
      if (this.taskQueue.isEmpty()) {
        try {
          // The wait ends early when execute calls notifyAll; it retires only when still idle and
          // above minThreads.
          this.wait(60 * 1000);
        } catch (InterruptedException x) {
          ;
        }
        if (!this.running) {
          return true;
        }
        // Still empty? & we have excess threads to spare?
        if (this.taskQueue.isEmpty() && this.workers.size() > this.minThreads) {
          // Remove oneself from the existing set of workers
          this.workers.remove(worker);
          this.idleCount--; // Decrement the idle count.
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Workers see running as false and return from nextTask or shouldRetire.
   */
  public synchronized void shutdown() {
    try {
      // Set the running flag to false.
      if (this.running) {
        this.running = false;
        this.interrupt(); // interrupt all threads in this group
        // Interrupt each of the workers.
        Iterator workerIter = this.workers.iterator();
        while (workerIter.hasNext()) {
          try {
            PoolWorker worker = (PoolWorker) workerIter.next();
            worker.interrupt();
          } catch (Exception ex) {;
          }
        }
        // Purge the workers, and the External Task Queue.
        this.workers.clear();
        this.taskQueue.clear();
        this.destroy();
      }
    } catch (Throwable x) {;
    }
    // The queue reference is dropped even if shutdown had already run.
    this.taskQueue = null;
  }

  public boolean isRunning() {
    return this.running;
  }

  public synchronized int getWorkerCount() {
    return this.workers.size();
  }

  public int getPriority() {
    return this.priority;
  }

  public synchronized int getIdleCount() { return this.idleCount;}
  /**
   * Active means existing workers that are not counted as idle.
   */
  public synchronized int getActiveCount() {return this.workers.size() - this.idleCount;}
}
