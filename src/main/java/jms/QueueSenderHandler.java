/*
 * Queue handler for a message producer. createSender opens a ProducerTransaction on the queue's
 * transaction handle and registers it in the inherited list, so closing the handler rolls back any
 * that are still open. getDelay reports how long the throttle wants the producer to pause before
 * its next send.
 */
package jms;

import java.util.Properties;

import app.queue.QueueOperationException;
import app.queue.QueueExpiryTimer;
import app.queue.QueueStateException;
import jms.transaction.ProducerTransaction;
import throttle.ThrottleStats;

public class QueueSenderHandler extends TransactionHandler  {
    //-------------------------------------------------------------------------
    //------------------ Private instance variables ---------------------------
    //-------------------------------------------------------------------------

    Properties properties;

    //-------------------------------------------------------------------------
    //------------------ Constructors -----------------------------------------
    //-------------------------------------------------------------------------
    public QueueSenderHandler(QueueExpiryTimer queue, Properties properties)  {
	super(queue);
	this.properties = properties;
    }

    //-------------------------------------------------------------------------
    //------------------ QueueSender message handling interface ---------------
    //-------------------------------------------------------------------------
    
    public ProducerTransaction createSender() throws QueueOperationException, QueueStateException {
	checkOpen();
	ProducerTransaction qs = new ProducerTransaction(queue, queue.getQueue().getTransactionHandle(), this);
	addTransaction(qs);
	return qs;
    }  
    
    public long getDelay() {
	ThrottleStats ts = queue.getQueue().getListener();
	// With no throttle listener on the queue there is no delay. Otherwise computeDelay recomputes
	// the value; e.g. a DelayThrottle returns 0 while the queue is at or below its threshold.
	return ts!=null ?ts.computeDelay() : 0L;
    }

    public void close() throws QueueOperationException, QueueStateException {
	// Defers entirely to TransactionHandler.close, which rolls back the producer transactions
	// still open.
	super.close();
    }
}
