/*
 * Tracks open connections in a set and mirrors each one as a child Entity under the shared
 * statistics entity, keyed by the connection's toString. add registers a connection and seeds its
 * connect time and throughput attributes. remove marks the connection closed and hands teardown to
 * the thread pool, where DisconnectTask calls removeConnection to drop it from the set, stop it
 * and delete its statistics child. Each updateStats call turns every connection's input and output
 * byte counters into KB/s rates and running KB totals, then zeroes the counters. size, add,
 * remove, closeAll and updateStats all lock the manager, which guards the set and the stats timer.
 */
package connection;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import app.kernel.Attribute2;
import app.kernel.Entity;
import app.threadpool.PoolManager;
import app.threadpool.Task;

import com.evvodex.Kernel;

/**
 * 默认的连接管理器，管理所有的连接,动作，后续处理
 */
public class DefaultConnectionManager implements ConnectionManager
{
    /**
     * Formats with two decimals and comma grouping using US symbols, so 1234.5 becomes 1,234.50;
     * updateStats parses totals back with it, so stored totals must stay in this format.
     */
    DecimalFormat formatter;
    PoolManager threadPool;
    /**
     * Set of Connection2 objects; adding the same connection twice keeps one entry, by the
     * connections' equals.
     */
    HashSet connections;
    /**
     * Time in milliseconds of the previous updateStats pass, or -1 when no baseline exists yet.
     */
    long lastStatsTime;
    /**
     * Parent entity holding one child per connection, each named by that connection's toString.
     */
    Entity statistics;

    /**
     * 默认连接管理器
     * @param statistics
     */
    public DefaultConnectionManager(Entity statistics)
    {
        this.statistics = statistics;
        this.formatter = new DecimalFormat("###,##0.00", new DecimalFormatSymbols(Locale.US));

        this.threadPool = null;
        this.connections = new HashSet();
        this.lastStatsTime = -1;

        // remove dispatches DisconnectTask onto this pool.
        this.threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
    }

    /**
     * 返回连接数
     * @return
     */
    public synchronized int size()
    {
        return connections.size();
    }

    /**
     * 增加连接连接,属性
     * @param conn
     */
    public synchronized void add(Connection2 conn)
    {
        // A null connection is ignored.
        if (conn == null)
            return;

        connections.add(conn);

        // The child is named by toString, the same key updateStats and removeConnection use to
        // find it again, so that string must stay the same for the life of the connection.
        Entity entity = new Entity(conn.toString(),conn.toString());
        statistics.addChild(entity);

        try {
            Attribute2 attribute = new Attribute2("connect_time");
            entity.addProperty(attribute.getName(), attribute);
            // stringClass is loaded once and cached; every attribute is typed as String, the
            // numeric ones included, because their values are stored as formatted text.
            attribute.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            attribute.setDisplayName("连接时间");
            // Records the connect time in medium date and time style for the China locale.
            attribute.setValue(DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.MEDIUM,
                    Locale.CHINA).format(new Date()));

            attribute = new Attribute2("input_throughput_rate");
            entity.addProperty(attribute.getName(), attribute);
            attribute.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            attribute.setDisplayName("接收速率");
            attribute.setValue("0.0");

            attribute = new Attribute2("output_throughput_rate");
            entity.addProperty(attribute.getName(), attribute);
            attribute.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            attribute.setDisplayName("发送速率");
            attribute.setValue("0.0");

            attribute = new Attribute2("input_throughput");
            entity.addProperty(attribute.getName(), attribute);
            attribute.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            attribute.setDisplayName("接收字节数");
            // Totals start at 0.0 so that the first parse in updateStats has a number to read.
            attribute.setValue("0.0");

            attribute = new Attribute2("output_throughput");
            entity.addProperty(attribute.getName(), attribute);
            attribute.setType(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
            attribute.setDisplayName("发送字节数");
            attribute.setValue("0.0");
        } catch (Exception e) {
            // A failure while building attributes is only printed; the connection stays in the set
            // with whatever attributes were added before it.
            e.printStackTrace();
        }
    }

    /**
     * 标记连接关闭，并交给线程池断开
     * @param conn
     */
    public synchronized void remove(Connection2 conn)
    {
        if (conn == null)
            return;

        // A connection that is already closed or stopped needs no further teardown, so it returns
        // early.
        if (conn.isClosed() || conn.isStopped())
            return;

        conn.markClosed();

        // Teardown runs on a pool thread rather than under this lock; removeConnection takes the
        // monitor again only to edit the set.
        threadPool.dispatch(new DisconnectTask(conn));
    }

    /**
     * 所有连接全部关闭
     */
    public synchronized void closeAll()
    {
        // 遍历副本，removeConnection 会修改集合
        for (Iterator i = new ArrayList(connections).iterator();i.hasNext();)
        {
            Connection2 conn = (Connection2) i.next();

            // Runs on the calling thread while the manager lock is held, unlike remove, which
            // hands the work to the pool.
            removeConnection(conn);
        }
    }

    /**
     * 移除并停止连接
     * @param conn
     */
    private void removeConnection(Connection2 conn)
    {
        // Only the set update is locked; stopping and entity removal happen outside the block, so
        // a pool thread does not hold the manager while the connection shuts down.
        synchronized (this)
        {
            connections.remove(conn);
        }

        // Skips stop when the connection has already stopped itself.
        if (!conn.isStopped())
            conn.stop();

        statistics.removeChild(conn.toString());
    }

    /**
     * 重置统计计时
     */
    public void resetStatsTimer()
    {
        // The next updateStats call then only records a fresh baseline and reports nothing.
        lastStatsTime = -1;
    }

    /**
     * 更新连接吞吐量统计
     */
    public synchronized void updateStats()
    {
        long curTime = System.currentTimeMillis();
        // The first call after construction or a reset only sets the baseline, because there is no
        // interval to divide by yet.
        if (lastStatsTime == -1)
        {
            lastStatsTime = curTime;
            return;
        }
        // Whole seconds by integer division, so 2,500 ms elapsed gives 2.
        long seconds = (curTime - lastStatsTime) / 1000L;
        ByteCounter input = null;
        ByteCounter output = null;
        Iterator i;

        i = connections.iterator();
        while (i.hasNext())
        {
            Connection2 conn = (Connection2) i.next();

            if (conn == null)
                continue;

            // Each connection supplies its own counters; for NioConnection these are the
            // SimpleByteCounter instances that its read and write methods update.
            input = conn.getInputChannel();
            output = conn.getOutputChannel();

            // Finds the entity that add created, by the same toString key.
            Entity entity = statistics.getChild(conn.toString());
            Attribute2 input_rate_attr = entity.getProperty("input_throughput_rate");
            Attribute2 output_rate_attr = entity.getProperty("output_throughput_rate");
            Attribute2 input_attr = entity.getProperty("input_throughput");
            Attribute2 output_attr = entity.getProperty("output_throughput");
            try {
                // The rate in KB/s is bytes since the last pass divided by 1024 and by seconds:
                // 4,096 bytes over 2 seconds gives 4096/1024/2 = 2.00.
                input_rate_attr.setValue(formatter.format(new Double(((double) input.getCount()) / 1024.00 / (double) seconds)));
                output_rate_attr.setValue(formatter.format(new Double(((double) output.getCount()) / 1024.00 / (double) seconds)));

                // Running total in KB: the previous formatted total is parsed back, the new
                // kilobytes are added and the sum is formatted again, so "1.50" plus 1,024 bytes
                // gives "2.50".
                input_attr.setValue(formatter.format(formatter.parse((String) input_attr.getValue()).doubleValue() + ((double) input.getCount())/1024.00));
                output_attr.setValue(formatter.format(formatter.parse((String) output_attr.getValue()).doubleValue() + ((double) output.getCount())/1024.00));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Counters are zeroed after every pass, even when formatting failed, so each pass
            // measures only the bytes since the one before.
            input.resetCount();
            output.resetCount();
        }
        // Becomes the baseline for the next interval.
        lastStatsTime = curTime;
    }

    /**
     * Pool task that carries out the deferred teardown queued by remove.
     */
    private class DisconnectTask implements Task
    {
        Connection2 connection;

        DisconnectTask(Connection2 connection)
        {
            this.connection = connection;
        }

        public boolean shouldRun()
        {
            return !connection.isStopped();
        }

        public boolean isLongRunning()
        {
            return false;
        }

        public String getPoolName()
        {
            return "NetworkConnectionMgrPOOL";
        }

        public String getDescription()
        {
            StringBuffer buf = new StringBuffer();

            buf.append("ConnectionManager's Disconnector for Connection: ");
            buf.append(connection);

            return buf.toString();
        }

        public void cancel()
        {
        }

        public void run()
        {
            // Drops the connection from the set, stops it and removes its statistics entity.
            removeConnection(connection);
        }
    }

    public String toString()
    {
        return "ConnectionManager";
    }

    /**
     * Cached Class for java.lang.String, filled on first use by the attribute setup in add.
     */
    static Class stringClass;
    static Class loadClass(String name){
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as an Error instead of a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
