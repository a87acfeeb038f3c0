/*
 * A Runnable routed to a pool by name; workers check shouldRun before running it.
 */
package app.threadpool;

public interface Task extends Runnable
{

    public boolean shouldRun();

    public boolean isLongRunning();

    public String getPoolName();

    public String getDescription();

    public void run();

    public void cancel();
}
