/*
 * Base for outbound connectors whose target comes from the config's queue name and priority. start
 * connects once and, when the config TTL is positive, registers with the kernel timer so that each
 * onTimer tick calls connect again. Both connectors here make connect return early while their
 * connection is alive, so the timer acts as a reconnect loop. disconnect unregisters from the
 * timer.
 */
package errors;

import app.endpoint.NamedServiceConfig;

import com.evvodex.Kernel;

import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;

import subscription.SubscriptionScheduler;

public abstract class AbstractConnector implements TimerListener
{
    SubscriptionScheduler timer;
    NamedServiceConfig config;
    /**
     * Set by the first disconnect so the timer is unregistered once; start does not clear it.
     */
    boolean scheduled = false;
    int retryInterval;
    int maxRetries;

    /**
     * 抽象连接类
     * @param config
     */
    public AbstractConnector(NamedServiceConfig config)
    {
        this.config = config;
        this.timer = (SubscriptionScheduler) Kernel.getInstance().getService("kernel$timer");
    }

    public NamedServiceConfig getConfig()
    {
        return config;
    }

    /**
     * 定时器事件，连接时
     * @param evt
     */
    public void onTimer(TimerEvent evt)
    {
        connect();
    }

    /**
     * 开始连接，ttl大于0时与定时器绑定
     */
    public void start()
    {
        connect();

        // With a TTL of 0 or less no timer is registered, so connect runs only this once.
        if (config.getTtl() > 0)
            timer.schedule(config.getTtl(), this, true);
    }

    abstract public void connect();

    public void disconnect()
    {
        if (!scheduled)
        {
            scheduled = true;

            // Unregisters using the same TTL value that start scheduled with.
            timer.unschedule(config.getTtl(), this);
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        // Renders as queueName:priority, so a queue name of localhost and a priority of 9000 give
        // localhost:9000.
        buf.append(config.getQueueName());
        buf.append(":");
        buf.append(config.getPriority());

        return buf.toString();
    }
}
