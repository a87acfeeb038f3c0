/*
 * Runs tasks on a growable set of worker threads, keeping queued tasks in a circular array guarded
 * by the pool's own monitor. Every method that reads or changes the queue or the counters is
 * synchronized, so submit, takeTask, checkGrow and shutdown never overlap. Growth follows two
 * rules: submit adds workers when none are idle and the queue is past its threshold, and checkGrow
 * adds one when work waits but no task was taken since its last call. threads holds the workers
 * running a task, and idleCount counts those waiting in takeTask.
 */
package app.threadpool;

import java.util.HashSet;
import java.util.Iterator;

public class RingBufferPool extends AbstractPool
{
    private static final int QUEUE_GROWTH = 200;

    String name;
    ThreadGroup group;
    int minThreads;
    int maxThreads;
    int priority;
    long idleTimeout;
    int queueThreshold;
    int addThreads;
    HashSet threads = new HashSet();
    /**
     * Workers whose current task reports isLongRunning; takeTask keeps this set in step with
     * threads.
     */
    HashSet longRunningThreads = new HashSet();
    int idleCount = 0;
    boolean shutdown = false;
    long lastPollTime = System.currentTimeMillis();
    long lastCheckTime = System.currentTimeMillis();
    /**
     * Circular buffer: the queued tasks fill size slots starting at head and wrap past the end of
     * the array.
     */
    Object[] queue = new Object[QUEUE_GROWTH];
    int head = 0;
    int size = 0;
    int threadSeq = 0;

    public RingBufferPool(String name, int minThreads, int maxThreads,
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

        for (int i = 0; i < minThreads; i++) {
            addThread(-1L);
        }
    }

    private void addThread(long idleTimeout) {
        // Wraps the sequence before it overflows, so worker names start again at 1.
        if (threadSeq == Integer.MAX_VALUE) {
            threadSeq = 0;
        }
        threadSeq++;
        Worker worker = new Worker(group, this, idleTimeout, threadSeq);
        threads.add(worker);
        worker.start();
    }

    public synchronized void submit(Task task) {
        if (shutdown) {
            return;
        }

        // When full, copies into an array 200 slots larger, unrolled so the oldest task sits at
        // index 0; with length 200 and head 150, slots 150..199 go to 0..49 and slots 0..149 go to
        // 50..199, leaving 200 slots free.
        if (size == queue.length) {
            Object[] newQueue = new Object[queue.length + QUEUE_GROWTH];
            int tailCopy = queue.length - head;
            System.arraycopy(queue, head, newQueue, 0, tailCopy);
            if (head != 0) {
                System.arraycopy(queue, 0, newQueue, tailCopy, head);
            }
            queue = newQueue;
            head = 0;
        }

        // Writes to the tail slot; with head 195, size 10 and length 200, the task lands at index
        // 5.
        queue[(head + size) % queue.length] = task;
        size++;

        // Idle plus busy gives the live worker count, which is checked against maxThreads.
        final int running = idleCount + threads.size();

        if ((running < maxThreads || maxThreads <= 0)
            && idleCount <= 0 && size > queueThreshold) {
            int addition;
            if (maxThreads <= 0) {
                addition = addThreads;
            } else {
		        final int space = (maxThreads - running);
                // Adds at most addThreads workers and never goes past maxThreads.
                addition = (space >= addThreads ? addThreads : space);
            }
            for (int i = 0; i < addition; i++) {
                addThread(idleTimeout);
            }
        }

        if (idleCount > 0) {
            // One task needs only one waiter, so a single worker is woken.
            notify();
        }
    }

    protected synchronized Task takeTask(Worker thread, long idleTimeout, Task currentTask) {
        threads.remove(thread);
        // Clears the long-running mark left by the task this worker just finished.
        if (currentTask != null && currentTask.isLongRunning()) {
            longRunningThreads.remove(thread);
        }

        if (size == 0 && !shutdown) {
            idleCount++;
            try {
                if (idleTimeout <= 0) {
                    do {
                        wait();
                    } while (size == 0 && !shutdown);
                } else {
                    // Waits once; if it times out with nothing queued, the null returned below
                    // ends the worker.
                    this.wait(idleTimeout);
                }
            } catch (InterruptedException ignore) {
            }
            idleCount--;
        }

        // Null tells Worker to stop; after shutdown, tasks still in the array are never handed
        // out.
        if (shutdown || size == 0) {
            return null;
        }

        // pop
        Task task = null;
        task = (Task)queue[head];
        // Cleared so the array keeps no reference to a task already taken.
        queue[head] = null; // for GC
        head++;
        size--;
        // Wraps head back to the start of the array.
        if (head == queue.length) {
            head = 0;
        }
        threads.add(thread);
        if (task.isLongRunning()) {
            longRunningThreads.add(thread);
        }
        lastPollTime = System.currentTimeMillis();
        return task;
    }

    protected synchronized void checkGrow() {
        if (size > 0 && idleCount <= 0) {
            final int running = threads.size();
            if ((maxThreads <= 0 || running < maxThreads)
                && lastPollTime < lastCheckTime) {
                addThread(idleTimeout);
            }
        }
        lastCheckTime = System.currentTimeMillis();
    }

    public synchronized void shutdown() {
        shutdown = true;
        Iterator it = threads.iterator();
        while (it.hasNext()) {
            Worker worker = (Worker)it.next();
            // Cancels the running task of each busy worker; idle workers are woken by notifyAll
            // and see the shutdown flag.
            worker.halt();
        }
        threads.clear();
        notifyAll();
    }

    public String getName() {
        return name;
    }

    public synchronized int getRunningCount() {
        return threads.size();
    }

    public synchronized int getIdleCount() {
        return idleCount;
    }
}
