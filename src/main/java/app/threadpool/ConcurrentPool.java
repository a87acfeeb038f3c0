/*
 * Runs tasks on a growable set of worker threads, using a lock-free queue and atomic counters.
 * submit queues a task, may start extra workers when none are idle and the queue is past its
 * threshold, then wakes waiting workers. Each Worker calls takeTask over and over, and takeTask
 * parks it while the queue is empty. threads holds only workers busy with a task and idleCount
 * counts those waiting, so together they make up the live workers. checkGrow, called from outside
 * at intervals, adds one worker when tasks wait but no worker has taken one since the previous
 * check.
 */
package app.threadpool;

import app.core.ConcurrentHashSet;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.Iterator;

public class ConcurrentPool extends AbstractPool
{
    String name;
    ThreadGroup group;
    int minThreads;
    int maxThreads;
    int priority;
    long idleTimeout;
    int queueThreshold;
    int addThreads;
    /**
     * Holds busy workers only: takeTask removes a worker on entry and adds it back only when it
     * hands that worker a task.
     */
    ConcurrentHashSet threads = new ConcurrentHashSet();
    AtomicInteger idleCount = new AtomicInteger(0);
    AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Set on every takeTask call, even one that returns null; checkGrow compares it with
     * lastCheckTime.
     */
    AtomicLong lastPollTime = new AtomicLong(System.currentTimeMillis());
    AtomicLong lastCheckTime = new AtomicLong(System.currentTimeMillis());
    LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();
    AtomicInteger threadSeq = new AtomicInteger(0);


    public ConcurrentPool(String name, int minThreads, int maxThreads,
                          int priority, long idleTimeout, int queueThreshold, int addThreads) {

        this.name = name;
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.priority = priority;
        this.idleTimeout = idleTimeout;
        this.queueThreshold = queueThreshold;
        this.addThreads = addThreads;

        group = new ThreadGroup(name);
        group.setMaxPriority(priority);

        for (int i=0; i < minThreads; i++) {
            // Core workers get -1, so they wait with no timeout instead of ending when idle.
            addThread(-1L);
        }
    }

    private void addThread(long idleTimeout) {
        Worker worker = new Worker(group, this, idleTimeout, threadSeq.incrementAndGet());
        threads.add(worker);
        worker.start();
    }

    public void submit(Task task) {
        // After shutdown, tasks are dropped without notice.
        if (shutdown.get()) {
            return;
        }

        taskQueue.add(task);
        synchronized(this) {
        final int qSize = taskQueue.size();
        final int idling = idleCount.get();
        // Idle plus busy gives the live worker count, which is compared with maxThreads.
        final int running = idling + threads.size();

        // Grows only when no worker is idle to take the task and the queue holds more than
        // queueThreshold; maxThreads <= 0 means no upper limit.
        if ((running < maxThreads || maxThreads <= 0)
            && idling <= 0 && qSize > queueThreshold) {

            int addition;
            if (maxThreads <= 0) {
                addition = addThreads;
            } else {
	            final int space = (maxThreads - running);
                // Never goes past the room left: maxThreads 10, running 8 and addThreads 5 give
                // space 2, so 2 workers are added.
                addition = (space >= addThreads ? addThreads : space);
            }
            for (int i=0; i < addition; i++) {
                // Extra workers get the pool's idleTimeout, so they end after a wait that brings
                // no task.
                addThread(idleTimeout);
            }
        }
        }

        synchronized(this) {
            // Wakes every waiting worker; a timed waiter that finds the queue drained gets null
            // and ends, while an untimed one waits again.
            notifyAll();
        }
    }

    protected Task takeTask(Worker thread, long idleTimeout, Task currentTask) {
        // The worker counts as busy again only if it receives a task below.
        threads.remove(thread);
        Task task = null;

        if (taskQueue.isEmpty() && !shutdown.get()) {
            idleCount.incrementAndGet();

            try {
                // The queue is checked again under the lock that submit notifies under, so a task
                // added between the check above and the wait is not missed.
                synchronized (this) {
                    if (idleTimeout <= 0) {
                        while (taskQueue.isEmpty() && !shutdown.get()) {
                            wait();
                        }
                    } else if (taskQueue.isEmpty() && !shutdown.get()) {
                        // Waits once: whether woken or timed out, the worker falls through and may
                        // get null.
                        this.wait(idleTimeout);
                    }
                }
            } catch (InterruptedException ignore) {
            }
            // Runs after the wait whether it ended by notify, by timeout or by an interrupt.
            idleCount.decrementAndGet();
        }
        // Still null if another worker took the task first or the wait timed out; Worker ends its
        // loop on null, so the thread finishes.
        task = (Task)taskQueue.poll();
        if (task != null) {
            threads.add(thread);
        }
        lastPollTime.set(System.currentTimeMillis());
        return task;
    }

    protected synchronized void checkGrow() {
        if (taskQueue.size() > 0 && idleCount.get() <= 0) {
            final int running = threads.size();
            // Detects a stall: with checks at 1000 and 1500 ms and the last poll at 900 ms,
            // lastPollTime < lastCheckTime holds, so one worker is added.
            if ((maxThreads <= 0 || running < maxThreads)
                && lastPollTime.get() < lastCheckTime.get()) {

                addThread(idleTimeout);
            }
        }
        lastCheckTime.set(System.currentTimeMillis());
    }

    public void shutdown() {
        shutdown.set(true);
        Iterator it = threads.iterator();
        while (it.hasNext()) {
            Worker worker = (Worker)it.next();
            // halt cancels the worker's current task; idle workers are not in threads and are
            // reached by the notifyAll below.
            worker.halt();
        }
        threads.clear();
        // Queued tasks are discarded and never run.
        taskQueue.clear();
        synchronized(this) {
            notifyAll();
        }
    }

    public String getName() {
        return name;
    }

    public int getRunningCount() {
        return threads.size();
    }

    public int getIdleCount() {
        return idleCount.intValue();
    }
}
