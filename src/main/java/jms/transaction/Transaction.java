/*
 * Base for the single-use producer and consumer transactions, binding a target to a queue channel
 * and tracking whether the transaction is closed. Subclasses call checkOpen() before each queue
 * operation. commit() or a subclass rollback() marks it closed, which reports the change to the
 * TransactionHandler registry, and from then on checkOpen() throws SwapException.
 */
package jms.transaction;

import app.queue.BaseQueue;
import app.queue.QueueOperationException;
import app.queue.QueueExpiryTimer;
import app.queue.SwapException;
import jms.TransactionHandler;

public abstract class Transaction
{
    QueueExpiryTimer channel;
    boolean closed;
    Object target;
    TransactionHandler registry;

    Transaction(QueueExpiryTimer channel, Object target, TransactionHandler registry)
    {
        this.channel = channel;
        this.target = target;
        this.registry = registry;
        // Opening does not notify the registry; only a change to closed does.
        setClosed(false);
    }

    public String getSessionName()
    {
        return channel.getQueue().getName();
    }

    protected BaseQueue getSession()
    {
        return channel.getQueue();
    }

    /**
     * The queue is looked up through the channel on each call rather than cached.
     */
    public void commit()  throws QueueOperationException, SwapException
    {
        checkOpen();

        channel.getQueue().commit(target);
        setClosed(true);
    }

    public abstract void rollback() throws QueueOperationException, SwapException;

    void setClosed(boolean value)
    {
        closed = value;

        if (closed)
            registry.onChanged(this);
    }

    public boolean isClosed()
    {
        return closed;
    }

    protected void checkOpen() throws SwapException
    {
        if (isClosed())
            throw new SwapException("transaction had been closed!");
    }

    /**
     * Renders as the queue's string and target's string joined by "--".
     */
    public String toString()
    {
        return new StringBuffer()
            .append(channel.getQueue().toString())
            .append("--")
            .append(target.toString())
            .toString();
    }


}
