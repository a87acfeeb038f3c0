package queue.store;

import I18N.I18NTools;

import com.evvodex.Kernel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import subscription.SubscriptionScheduler;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;

/**
 * A pool of JDBC connections. Idle connections are closed by a timer, and free connections are
 * checked periodically.
 */
public class JdbcConnectionPool implements TimerListener  {
    static Logger LOG = Logger.getLogger("queue.JDBCConnectionPool");

    private String url;

    private Properties connectionProps;

    // The minimum size of the connection pool
    private int minSize;

    // The maximum size of the connection pool
    //
    private int maxSize;

    // Connection timeout since the idle timer started
    //
    private long idleTimeout;

    // keepAlive time interval
    private long keepAliveInterval;

    // A pool of PooledConnection objects.
    private Set connections;

    // A local lock to sync threads
    //
    private final Object lock;

    // Used to track if this object has been shut down.
    boolean closed;

    private ConnectionChecker connectionChecker;

    SubscriptionScheduler timer;

    // Counts the connections opened, numbering each PooledConnection
    private int opened;

    /**
     * Construct the connection pool with the given parameters and
     * set the initial pool size
     * @param url The jdbc url for connecting to the database
     * @param userName The user name
     * @param password The password
     */
    JdbcConnectionPool(String url, String userName, String password) throws StoreException {
        if (LOG.isDebugEnabled())
            LOG.debug(I18NTools.getString("com.evvodex", "LOG.56"));

        timer = (SubscriptionScheduler)Kernel.getInstance().getService("kernel$timer");

        // Defaults are 10 and 30 connections, a 3600000 ms (one hour) idle timeout and a 1800000
        // ms (30 minute) keep-alive interval.
        minSize = com.evvodex.admin.Configuration.getInt("queues#jdbc#min", 10);
        maxSize = com.evvodex.admin.Configuration.getInt("queues#jdbc#max", 30);
        idleTimeout = com.evvodex.admin.Configuration.getLong("queues#jdbc#timeout", 3600000L);
        keepAliveInterval = com.evvodex.admin.Configuration.getLong("queues#jdbc#keepinterval", 1800000L);

        // Ordered by lastUsed through PooledConnection.compareTo, oldest first.
        connections = new TreeSet();
        lock = new Object();
        closed = false;

        connectionChecker = new ConnectionChecker();

        this.url = url;
        try {
            connectionProps = new java.util.Properties();
            connectionProps.put("user", userName);
            connectionProps.put("lockWaitTime", "60000" );
            connectionProps.put("password", password);

            // Set HSQLDB to use disktables as default instead of memory
            if ( url.startsWith("jdbc:hsqldb")) {
                connectionProps.put("hsqldb.default_table_type", new String("cached"));
            }

            // The minimum number of connections is opened up front. Any open failure aborts
            // construction with a StoreException.
            for (int i = 0; i < minSize; i++) {
                connections.add(new PooledConnection(openConnection()));
            }
        } catch (SQLException e) {
            for (Iterator iterator = connections.iterator(); iterator.hasNext(); )
                ((PooledConnection)iterator.next()).closeConnection();
            connections.clear();
            throw new StoreException(e.toString());
        }

        // A timeout or interval of zero or less disables that timer. shutdown uses the same test
        // when unscheduling.
        if (idleTimeout > 0)
            timer.schedule(idleTimeout, this, true);

        if (keepAliveInterval > 0)          // start the connectionChecker only if it is necessary
            timer.schedule(keepAliveInterval, connectionChecker, true);
    }

    /**
     * Get a new/existing connection to use. The get is blocking if no
     * connection is currently free.
     * @exception StoreException if the pool has been shut down or a connection cannot be opened
     */
    public PooledConnection getConnection() throws StoreException {
        PooledConnection pooledConnection = null;

        // Blocks under the lock until a connection is free, a new one can be opened, or the pool
        // is closed.
        synchronized (lock) {
            while (!closed) {
                for(Iterator iterator = connections.iterator(); iterator.hasNext(); ) {
                    PooledConnection candidate = (PooledConnection)iterator.next();
                    if (candidate.isFree()) {
                        pooledConnection = candidate;
                        break;
                    }
                }

                // A negative maxSize means there is no upper limit on the number of connections.
                if (pooledConnection == null && (maxSize < 0 || connections.size() < maxSize)) {
                    try {
                        pooledConnection = new PooledConnection(openConnection());
                    } catch (SQLException e) {
                        throw new StoreException(e.toString());
                    }
                    connections.add(pooledConnection);
                }

                if (pooledConnection != null) {
                    pooledConnection.markBusy();
                    return pooledConnection;
                } else {
                    try {
                        // Woken by release or shutdown. An interrupt restores the interrupt status
                        // and ends the wait with a StoreException.
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new StoreException(e.toString());
                    }
                }
            }
        }
        // Reached only once closed is set. Threads waiting at shutdown end up here.
        throw new StoreException("System has shutdown");
    }

    private Connection openConnection() throws SQLException {
        return DriverManager.getConnection(url, connectionProps);
    }

    /**
     * Closes free connections that have been idle too long, keeping at least
     * the minimum pool size
     */
    public void onTimer(TimerEvent event) {
        Iterator i;
        PooledConnection pooledConnection;
        long now;
        int cnt;

        now = System.currentTimeMillis();

        synchronized (lock) {
            cnt = connections.size();
            // Iteration runs from least recently used and never drops the pool below minSize.
            for(i = connections.iterator(); i.hasNext() && cnt > minSize; ) {
                pooledConnection = (PooledConnection)i.next();
                // Since later entries were used more recently, the first connection that is not
                // idle ends the scan. Idle connections that are busy are skipped.
                if (pooledConnection.isIdleSince(now)) {
                    if (pooledConnection.isFree()) {
                        pooledConnection.closeConnection();
                        i.remove();
                        cnt--;
                    }
                } else
                    break;
            }
        }
    }

    /**
     * Shutdown the connection pool. Unschedules the timer tasks, closes the
     * connection of all pooled connections and wakes up waiting threads.
     */
    void shutdown() {
        // unschedule timer tasks
        try {
            if (idleTimeout > 0)
                timer.unschedule(idleTimeout, this);
            if (keepAliveInterval > 0)
                timer.unschedule(keepAliveInterval, connectionChecker);
            // Waiters wake to find closed set and fail with "System has shutdown".
            synchronized (lock) {
                for(Iterator iterator = connections.iterator(); iterator.hasNext(); ) {
                    PooledConnection pooledConnection = (PooledConnection)iterator.next();
                    pooledConnection.closeConnection();
                }

                connections.clear();
                closed = true;
                lock.notifyAll();
            }
        } catch (Exception e) {}
    }


    /**
     * Validates each free connection with a query. A connection that fails is closed and dropped,
     * and the pool is then refilled.
     */
    class ConnectionChecker implements TimerListener {
        public void onTimer(TimerEvent event) {
            PooledConnection pooledConnection;
            Connection connection;
            Iterator i;
            ResultSet rs;

            String sqlStatement = JdbcMessageStore.dursubTable;

            synchronized (lock) {
                for(i = connections.iterator(); i.hasNext(); ) {
                    pooledConnection = (PooledConnection)i.next();
                    if (pooledConnection.isFree()) {
                        Statement statement = null;
                        rs = null;
                        try {
                            connection = pooledConnection.getConnection();

                            statement = connection.createStatement();
                            // The query is used only to exercise the connection; its rows are not
                            // read.
                            rs = statement.executeQuery("select " + " DURABLEQUEUENAME" + " from " + " " + sqlStatement);

                        } catch (SQLException e) {
                            // Removing through the iterator keeps the iteration valid.
                            pooledConnection.closeConnection();
                            i.remove();
                        } finally {
                            try { if (rs != null) rs.close(); if (statement != null) statement.close(); }
                            catch (SQLException e) { }
                        }

                    }
                }

                // add connections if the pool's size goes down under minimum pool size
                int oldTotalCnt = connections.size();
                if (oldTotalCnt < minSize) {
                    try {
                        // For example, with minSize 10 and 3 connections dropped, 3 new ones are
                        // opened.
                        for (int j = 0; j < minSize - oldTotalCnt; j++) {
                            connections.add(new PooledConnection(openConnection()));
                        }
                    } catch (SQLException e) {
                       // One failed open ends the refill; the next run tries again.
                       if (LOG.isEnabledFor(Priority.WARN))
                          LOG.warn(I18NTools.getString("com.evvodex", "LOG.57") + e.toString());
                    }
                }

            }
        }

    }

    /**
     * A pooled connection is used to encapsulate a connection to the database along with
     * the time it was last used and its free flag.
     */

    class PooledConnection implements Comparable {
        private Connection connection;
        long lastUsed;
        /**
         * Holds the free flag: true means free. New connections start free.
         */
        private boolean inUse;
        /**
         * Opening order, so connections opened in the same millisecond stay distinct in the set.
         */
        final int serial = ++opened;

        /**
         * Constructor for the PooledConnection object
         * @param connection The database connection
         */
        PooledConnection(Connection connection) {
            this.connection = connection;
            this.lastUsed = System.currentTimeMillis();
            this.inUse = true;
        }

        synchronized boolean isIdleSince(long now) {
            // True once at least idleTimeout ms have passed since last use.
            if (now - lastUsed >= idleTimeout)
                return true;
            return false;
        }

        synchronized void setLastUsed(long value) {
            lastUsed = value;
        }

        /**
         * Gets the connection attribute of the PooledConnection object
         * @return The connection value
         */
        public Connection getConnection() {
            return connection;
        }

        /**
         * Marks the connection as free
         */
        void markFree() {
            inUse = true;
        }

        /**
         * Marks the connection as busy
         */
        void markBusy() {
            inUse = false;
        }

        /**
         * Returns whether the connection is free
         */
        boolean isFree() {
            return inUse;
        }

        /**
         * Closes the database connection
         */
        void closeConnection() {
            try {
                connection.close();
            } catch (SQLException e) {
            }
        }

        /**
         * Returns the connection to the pool and wakes threads blocked in getConnection.
         */
        void release() {
            markFree();
            synchronized (lock) {
                // lastUsed is the sort key, so the entry is removed before changing it and added
                // back afterwards. Changing it in place would leave the set misordered.
                connections.remove(this);
                setLastUsed(System.currentTimeMillis());
                connections.add(this);
                lock.notifyAll();
            }
        }

        /**
         * Orders by the sign of the lastUsed difference; equal times fall back to the opening order.
         */
        public int compareTo(Object o) {
            PooledConnection other = (PooledConnection)o;
            return (lastUsed - other.lastUsed) > 0L ? 1 : (lastUsed - other.lastUsed) == 0 ? serial - other.serial : -1;
        }

    }

}
