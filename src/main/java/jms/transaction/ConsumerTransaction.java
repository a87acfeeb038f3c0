/*
 * Receiving side of a queue transaction: each operation first checks that the transaction is still
 * open, then delegates to the channel's BaseQueue and passes target to identify the caller.
 * commit() closes the transaction through Transaction. rollback() hands the autoAck flag to the
 * queue and then closes it, after which every further call throws SwapException.
 */
package jms.transaction;

import app.queue.AbstractMessageHandler;
import app.queue.BaseQueue;
import app.queue.QueueException2;
import app.queue.QueueOperationException;
import app.queue.QueueExpiryTimer;
import app.queue.SwapException;
import jms.TransactionHandler;
import selector.node.MessageSelector;

import javax.jms.Message;

public class ConsumerTransaction extends Transaction
{
    /**
     * Passed to the queue on rollback.
     */
    boolean autoAck;
    /**
     * Queue captured once at construction from channel.getQueue().
     */
    BaseQueue session;

    public ConsumerTransaction(QueueExpiryTimer channel, Object target, TransactionHandler registry, boolean autoAck)
    {
        super(channel, target, registry);
        this.autoAck = autoAck;
        this.session = channel.getQueue();
    }

    /**
     * Receives without waiting, through the queue's receiveNoWait.
     */
    public Message receive() throws SwapException, QueueOperationException
    {
        checkOpen();
        return session.receiveNoWait(target);
    }
    
    public Message receiveSelected(MessageSelector selector) throws SwapException, QueueOperationException
    {
        checkOpen();
        
        return session.receiveSelected(target, selector);
    }
    
    public Message receiveTimeout(long timeout) throws SwapException, QueueOperationException, QueueException2
    {
        checkOpen();

        return session.receiveTimed(target, timeout);
    }

    public Message receiveSelectedTimeout(long timeout, MessageSelector selector) throws SwapException, QueueOperationException, QueueException2
    {
        checkOpen();

        return session.receiveSelectedTimed(target, selector, timeout);
    }

    /**
     * Sets target as the request's attachment before the queue dispatches it.
     */
    public void sendCommand(AbstractMessageHandler request) throws SwapException, QueueOperationException
    {
        checkOpen();

        request.setAttachment(target);
        session.dispatchRequest(request);
    }

    /**
     * Hands the request to the queue's removeRequest.
     */
    public void sendRequest(AbstractMessageHandler request) throws SwapException, QueueOperationException
    {
        checkOpen();

        session.removeRequest(request);
    }

    /**
     * Passes the durable subscription name, together with target, to the queue's acknowledge call.
     */
    public void unsubscribe(String durableSubName) throws SwapException, QueueOperationException
    {
        checkOpen();
        
        session.acknowledge(target, durableSubName);
    }

    public String sendMessage(Message message) throws SwapException, QueueOperationException
    {
        checkOpen();
        return session.getAsid(target, message);
    }

    public void commit() throws QueueOperationException, SwapException
    {
        super.commit();
    }

    /**
     * The queue rolls back first, and the transaction is closed only if that call returns, so a
     * failed rollback leaves it open.
     */
    public void rollback() throws QueueOperationException, SwapException
    {
        checkOpen();
        session.rollback(target, autoAck);
        setClosed(true);
    }


}
