/*
 * Sending side of a queue transaction: after checking that the transaction is open, send()
 * enqueues a message on the channel's BaseQueue under target, and commit or rollback then closes
 * the transaction.
 */
package jms.transaction;

import app.queue.BaseQueue;
import app.queue.QueueOperationException;
import app.queue.QueueExpiryTimer;
import app.queue.SwapException;
import jms.TransactionHandler;
import throttle.ThrottleStats;

import javax.jms.Message;

public class ProducerTransaction extends Transaction
{
	BaseQueue session;
	
    public ProducerTransaction(QueueExpiryTimer channel, Object target, TransactionHandler registry)
    {
        super(channel, target, registry);
        session = channel.getQueue();
    }

	/**
	 * Returns the listener's computeDelay() value, or 0 when the queue has no listener.
	 */
	public long getLogSize()
    {
    	ThrottleStats stats = session.getListener();
    	
    	return (stats != null ? stats.computeDelay() : 0);
    }
    
    public void send(Message message) throws QueueOperationException, SwapException
    {
        checkOpen();
        session.enqueueMessage(target, message);
    }

    public void commit() throws QueueOperationException, SwapException
    {
        super.commit();
    }

    /**
     * Rolls back with false in the flag position that ConsumerTransaction fills from autoAck.
     */
    public void rollback() throws QueueOperationException, SwapException
    {
        checkOpen();
        session.rollback(target, false);
        setClosed(true);
    }


}
