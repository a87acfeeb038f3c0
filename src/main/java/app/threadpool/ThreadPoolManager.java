/*
 * Builds and manages the application's task pools as a kernel service. start reads the pool
 * implementation and each pool's settings from configuration, always creates a fallback pool named
 * "other", registers each pool with the admin entity tree and with JMX, and starts a thread that
 * calls checkGrow on every pool about every 500 ms. dispatch sends a task to the pool it names, or
 * else to "other". While a management connection is open, a timer calls onTimer, which copies each
 * pool's idle and busy counts into the entity tree and the JMX beans. stop halts the growth
 * thread, shuts every pool down and empties the map.
 */
package app.threadpool;

import I18N.I18NTools;

import app.config.JmxService;
import service.ServiceEvent;
import service.ServiceListener;
import app.kernel.Attribute2;
import app.kernel.Entity;
import app.kernel.ListenerSupport;
import app.kernel.RootHolder;

import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.jmx.ThreadPoolMBean;

import net.calralio.ConnectionListener;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;

import subscription.SubscriptionScheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ThreadPoolManager extends PoolManager implements TimerListener
{
    static Logger LOG = Logger.getLogger("TP.Sub");

    /**
     * Wait between the growth thread's rounds of checkGrow calls.
     */
    public static final long POLL_INTERVAL_MS = 500L;

    ListenerSupport jmxManager;
    JmxService jmxRegistry;

    SubscriptionScheduler timer = null;
    /**
     * Maps pool name to pool; getPoolNames, onTimer and stop lock on the map while iterating it.
     */
    HashMap pools = new HashMap();
    /**
     * True between a management connection's onOpen and onClose; rescheduleGather does nothing
     * while it is false.
     */
    boolean gathering = false;
    /**
     * Period of onTimer in ms; stays -1 until start reads it from configuration.
     */
    long gatherInterval = -1L;
    StatsThread statsThread = null;
    Entity poolEntity;

    public ThreadPoolManager() {
        super();
        configuration = null;
        // Fetched at construction, before start, because createPool registers each pool's bean
        // with this service.
        jmxRegistry = (JmxService)Kernel.getInstance().
                                      getService("kernel$jmx");
    }


    public String[] getPoolNames() {
        String[] names = null;

        synchronized (pools) {
            // The keys are copied under the map lock, so later changes to the map do not affect
            // the returned array.
            names = new String[pools.size()];
            Iterator it = pools.entrySet().iterator();
            int i = 0;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                names[i++] = (String)entry.getKey();
            }
        }

        return names;
    }

    public Pool getPool(String name) {
        Pool pool = (Pool)pools.get(name);
        if (pool == null) {
            // Unknown names fall back to "other", which start always creates; the result is null
            // only while "other" is absent, as before start or after stop.
            pool = (Pool)pools.get("other");
        }
        return pool;
    }


    public void dispatch(Task task) {
        Pool pool = getPool(task.getPoolName());
        // With no pool found, the task is dropped without notice.
        if (pool == null) {
            return;
        }

        pool.submit(task);
    }

    public void onTimer(TimerEvent evt) {

        // Holding the map lock keeps stop from clearing the map partway through a pass.
        synchronized (pools) {
            Iterator it = pools.keySet().iterator();
            while (it.hasNext()) {
                // Each pool is refreshed in its own try, so a failure only skips that pool.
                try {
                    String key = (String)it.next();
                    Pool pool = (Pool)pools.get(key);

                    int idling = pool.getIdleCount();
                    int running = pool.getRunningCount();

                    // The child entity and its idling and running attributes are the ones
                    // createPool made for this key.
                    Entity item = poolEntity.getChild(key);
                    Attribute2 attrIdling = item.getProperty("idling");

                    int oldValIdling = ((Integer)attrIdling.getValue()).intValue();

                    // Written only when the count changes, so an unchanged count causes no set on
                    // each tick.
                    if (oldValIdling != idling) {
                        attrIdling.setValue(new Integer(idling));
                    }

                    Attribute2 attrRunning = item.getProperty("running");
                    int oldValRunning = ((Integer)attrRunning.getValue()).intValue();
                    if (oldValRunning != running) {
                        attrRunning.setValue(new Integer(running));
                    }

                    // JMX gets both counts on every tick, changed or not; "Busy" carries the
                    // running count.
                    jmxRegistry.setBeanAttribute(key, "Idle", Integer.valueOf(String.valueOf(idling)));
                    jmxRegistry.setBeanAttribute(key, "Busy", Integer.valueOf(String.valueOf(running)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void start(Configuration conf) throws ServiceException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(I18NTools.getString("com.evvodex", "LOG.9"));
        }
        configuration = conf;

        // Parent node with one child per pool, filled in by createPool.
        poolEntity = new Entity("thread_pool_entity", "线程池");
        RootHolder.getInstance().addChild(poolEntity);

        // "concurrent" selects ConcurrentPool, "synchronized" leads createPool to build a
        // RingBufferPool, and any other value aborts start.
        String whichOne = Configuration.getString("threadpools#impl", "concurrent");
        if (whichOne.equalsIgnoreCase("concurrent")) {
            System.out.println(I18NTools.getString("com.evvodex", "LOG.90"));
        } else if (whichOne.equalsIgnoreCase("synchronized")) {
            System.out.println(I18NTools.getString("com.evvodex", "LOG.901"));
        } else {
            throw new ServiceException(I18NTools.getString("com.evvodex", "LOG.902") + whichOne);
        }

        // Created first so getPool's fallback exists. A configured pool also named "other"
        // is not created again; the fallback already reads the same settings.
        createPool("other", whichOne);
        String[] poolNames = getPoolNamesFromConfig();
        if (poolNames != null && poolNames.length > 0) {
            for (int i=0; i < poolNames.length; i++) {
                // A name listed twice, or the name "other", is created only once.
                if (pools.containsKey(poolNames[i])) {
                    continue;
                }
                createPool(poolNames[i], whichOne);
            }
        }
		try
		{
            // The callback runs when the management service becomes available; only then are the
            // timer and the connection listener set up.
            Kernel.getInstance().getService("kernel$mgr",new ServiceListener() {
                public void onAvailable(ServiceEvent e) {
                    try
                    {
                        timer = (SubscriptionScheduler) Kernel.getInstance().getService(
                            "kernel$timer");
                        jmxManager = (ListenerSupport) Kernel.getInstance().getService("kernel$mgr");
                        jmxManager.addListener(new ConnectionListener() {
                            public void onOpen() {
                                // Set before rescheduling because rescheduleGather ignores calls
                                // while gathering is false; -1 as the old interval means it only
                                // schedules.
                                gathering = true;
                                rescheduleGather(-1L, gatherInterval);
                            }

                            public void onClose() {
                                // Unscheduled while gathering is still true and cleared
                                // afterwards, for the same reason; -1 as the new interval means it
                                // only unschedules.
                                rescheduleGather(gatherInterval, -1L);
                                gathering = false;
                            }
                        });
                    }
                    catch (Exception e1)
                    {
                    }

                }
            });
		}
        catch (Exception e)
        {
            // A failure while registering for the service aborts start; failures inside the
            // callback are swallowed.
            throw new ServiceException(e.getMessage());
        }
        // Defaults to 10000 ms; a value <= 0 turns the timer off.
        gatherInterval = Configuration.getLong("queues#default#gatherinterval", 10000L);

        // Schedules here only if a connection has already opened; later opens schedule through
        // onOpen.
        if (gathering && gatherInterval > 0) {
            timer.schedule(gatherInterval, this, true);
        }

        // Built after every pool exists, because StatsThread copies the pool map once in its
        // constructor.
        statsThread = new StatsThread(this);
        statsThread.start();

    }

    protected void stop() throws ServiceException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(I18NTools.getString("com.evvodex", "LOG.91"));
        }
        // Stops the growth thread before the pools shut down; it checks its flag before each
        // round.
        statsThread.halt();

        synchronized (pools) {
            Iterator it = pools.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                Pool pool = (Pool)entry.getValue();
                pool.shutdown();
            }
            // From here on dispatch finds no pool, not even "other", and drops tasks.
            pools.clear();
        }

        if (gathering && gatherInterval > 0) {
            // Undoes the schedule set up by start or by onOpen.
            timer.unschedule(gatherInterval, this);
        }

        poolEntity.clear();
    }

    private void rescheduleGather(long oldInterval, long newInterval) {
        if (!gathering) return;

        // A non-positive interval means nothing to unschedule or schedule, which is how onOpen and
        // onClose pass -1 for the side they skip.
        if (oldInterval > 0) {
            timer.unschedule(oldInterval, this);
        }

        if (newInterval > 0) {
            timer.schedule(newInterval, this, true);
        }
    }

    private String[] getPoolNamesFromConfig() {
        return Configuration.getStringArray("threadpools");
    }

    private void createPool(String name, String whichPool) {
        // Each setting is read under threadpools#<name>#, with defaults of no minimum threads, no
        // maximum (-1), priority 5, a two-minute idle timeout, threshold 1 and one added thread
        // per growth step.
        int minThreads = Configuration.getInt("threadpools#" + name +
            "#minthreads",
                                              0);
        int maxThreads = Configuration.getInt("threadpools#" + name +
            "#maxthreads",
                                              -1);
        int priority = Configuration.getInt("threadpools#" + name +
            "#priority", 5);
        long idleTimeout = Configuration.getLong("threadpools#" + name +
            "#idletimeout",
                                                 2 * 60 * 1000);
        int queueThreshold = Configuration.getInt("threadpools#" + name +
            "#queuethreshold",
                                                  1);
        int addThreads = Configuration.getInt("threadpools#" + name +
            "#addtionthread",
                                              1);

        AbstractPool pool;
        // Any implementation name other than concurrent gets a RingBufferPool; start has already
        // rejected unknown names.
        if (whichPool.equalsIgnoreCase("concurrent")) {
            pool = new ConcurrentPool(name, minThreads, maxThreads, priority, idleTimeout,
                                  queueThreshold, addThreads);
        } else {
            pool = new RingBufferPool(name, minThreads, maxThreads, priority, idleTimeout,
                                  queueThreshold, addThreads);
        }
        // Added to the map before the entity and the bean, so the pool is usable even if the
        // entity setup below fails.
        pools.put(name, pool);
        try
        {
            Entity e = new Entity(name);
            poolEntity.addChild(e);

            Attribute2 attr = new Attribute2("min");
            e.addProperty(attr.getName(), attr);
            // The Integer class is looked up once and cached in integerClass for the later
            // attributes.
            attr.setType((integerClass == null
                          ? (integerClass = classForName("java.lang.Integer"))
                          : integerClass));
            attr.setDescription("最小值");
            attr.setValue(new Integer(minThreads));

            attr = new Attribute2("max");
            e.addProperty(attr.getName(), attr);
            attr.setType((integerClass == null
                          ? (integerClass = classForName("java.lang.Integer"))
                          : integerClass));
            attr.setDescription("最大值");
            attr.setValue(new Integer(maxThreads));
            attr = new Attribute2("idling");
            e.addProperty(attr.getName(), attr);
            attr.setType((integerClass == null
                          ? (integerClass = classForName("java.lang.Integer"))
                          : integerClass));
            attr.setDescription("空闲线程数");
            // Counts start at 0; onTimer overwrites them when they change.
            attr.setValue(new Integer(0));

            attr = new Attribute2("running");
            e.addProperty(attr.getName(), attr);
            attr.setType((integerClass == null
                          ? (integerClass = classForName("java.lang.Integer"))
                          : integerClass));
            attr.setDescription("运行线程数");
            attr.setValue(new Integer(0));


        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // The bean takes the pool's name, which onTimer uses to update its Idle and Busy
        // attributes.
        ThreadPoolMBean mbean = new ThreadPoolMBean(name, minThreads, maxThreads);
        jmxRegistry.registerBean(name, mbean, 1);
    }

    static Class integerClass;

    static Class classForName(String name) {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            // Turns the checked exception into an error, so callers need no handler.
            throw new NoClassDefFoundError(ex.getMessage());

        }

    }

    /**
     * A background thread that calls checkGrow on each pool about every POLL_INTERVAL_MS until
     * halted.
     */
    private static class StatsThread extends Thread
    {
        boolean stopped = false;
        AbstractPool[] pools;

        StatsThread(ThreadPoolManager poolManager) {
            stopped = false;
            // The snapshot is taken once; pools added to the map afterwards are never checked.
            pools = new AbstractPool[poolManager.pools.size()];
            Iterator it = poolManager.pools.entrySet().iterator();
            int index = 0;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                pools[index++] = (AbstractPool)entry.getValue();
            }
        }

        void halt() {
            stopped = true;

            synchronized (this) {
                // Wakes run from its wait, so it exits without waiting out the interval.
                notify();
            }
        }

        public void run() {
            while (!stopped) {
                synchronized (this) {
                    try {
                        wait(POLL_INTERVAL_MS);
                    } catch (Exception ignore) {
                    }
                }

                // Checked again after the wait, so a halt during the wait skips the next round.
                if (stopped) {
                    return;
                }

                for (int i=0; i < pools.length; i++) {
                    pools[i].checkGrow();
                }
            }
        }
    }
}
