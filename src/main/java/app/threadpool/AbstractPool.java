/*
 * Adds to Pool the two hooks that workers and the growth-check thread call.
 */
package app.threadpool;

public abstract class AbstractPool implements Pool
{
    protected abstract Task takeTask(Worker thread, long idleTimeout, Task currentTask);

    protected abstract void checkGrow();
}
