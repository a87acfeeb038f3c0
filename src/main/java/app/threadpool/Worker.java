/*
 * A worker thread that loops on its pool's takeTask, running each task whose shouldRun is true,
 * and that stops once takeTask returns null or halt is called.
 */
package app.threadpool;

public class Worker extends Thread
{
    AbstractPool owner;
    long idleTimeout;
    Task task;
    volatile boolean stopped = false;

    Worker(ThreadGroup group, Pool owner, long idleTimeout, int seq) {
        super(group, owner.getName() + "_WT_" + seq);
        // The owner must be an AbstractPool, because takeTask is called on it.
        this.owner = (AbstractPool)owner;
        this.idleTimeout = idleTimeout;
        this.task = null;
    }

    public Task getTask() {
        return task;
    }

    void halt() {
        stopped = true;
        if (task != null) {
            task.cancel();
        }
    }

    public void run() {
        task = owner.takeTask(this, idleTimeout, task);

        while (task != null && !stopped) {
            if (task.shouldRun()) {
                try {
                    task.run();
                } catch (Throwable t) {
                    // Hands errors to the thread group, so a failing task does not end the worker.
                    getThreadGroup().uncaughtException(this, t);
                }
            }

            if (!stopped) {
                task = owner.takeTask(this, idleTimeout, task);
            }
        }
    }
}
