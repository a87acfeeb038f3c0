/*
 * A service that names its pools, looks one up and routes tasks to it.
 */
package app.threadpool;

import com.evvodex.BaseService;

public abstract class PoolManager extends BaseService
{
    public abstract String[] getPoolNames();

    public abstract Pool getPool(String name);

    public abstract void dispatch(Task task);
}
