/*
 * Event that a SubscriptionScheduler passes to timer listeners, carrying the tick's long time
 * value.
 */
package net.zenbevex;

import java.util.EventObject;

import subscription.SubscriptionScheduler;

/**
 * 定时器事件
 */
public class TimerEvent extends EventObject
{
    long time;

    public TimerEvent(SubscriptionScheduler source, long time)
    {
        super(source);

        this.time = time;
    }

    public long getTime()
    {
        return time;
    }
}
