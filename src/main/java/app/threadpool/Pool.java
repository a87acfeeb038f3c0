/*
 * A named task pool: submit work, read idle and busy counts, stop it.
 */
package app.threadpool;

public interface Pool
{
    public String getName();

    public int getIdleCount();

    public int getRunningCount();

    public void submit(Task task);

    public void shutdown();
}
