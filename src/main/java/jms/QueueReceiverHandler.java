package jms;

import java.util.Properties;

import app.queue.QueueException3;
import app.queue.QueueExpiryTimer;
import app.queue.QueueStateException;
import jms.transaction.ConsumerTransaction;

import org.apache.log4j.Logger;

/**
 * QueueReceiverHandler handles a JMS queue channel used by a receiver
 */ 

public class QueueReceiverHandler extends TransactionHandler {
    //-------------------------------------------------------------------------
    //------------------ Static class variables -------------------------------
    //-------------------------------------------------------------------------
    static Logger logger2 = Logger.getLogger("queue.QueueReceiver");
    //-------------------------------------------------------------------------
    //------------------ Private instance variables ---------------------------
    //-------------------------------------------------------------------------

    Properties properties;

    //-------------------------------------------------------------------------
    //------------------ Constructors -----------------------------------------
    //-------------------------------------------------------------------------

    public QueueReceiverHandler(QueueExpiryTimer queue, Properties properties){
	super(queue);
	// Pairs with decrementReceivers in close(). The count is raised as soon as the handler is
	// built.
	queue.getQueue().incrementReceivers();
	this.properties = properties;
    }

    //-------------------------------------------------------------------------
    //------------------ QueueReceiver message handling interface -------------
    //-------------------------------------------------------------------------
    public ConsumerTransaction createReceiver(boolean countUnacked) throws QueueException3, QueueStateException {
	checkOpen();
	// The prefetch comes from the queue, so every receiver on it shares that setting. countUnacked
	// is passed through unchanged.
	ConsumerTransaction qr = new ConsumerTransaction(queue, queue.getQueue().getPrefetch(), this, countUnacked);
	addTransaction(qr);
	return qr;
    }

    //-------------------------------------------------------------------------
    //------------------ Queue Handler methods --------------------------------
    //-------------------------------------------------------------------------

    /**
     * @see QueueHandler#close
     */ 
    public void close() throws QueueException3, QueueStateException {
	if (logger2.isDebugEnabled()) logger2.debug("QueueReceiver being closed");
	// The receiver count drops before super.close() runs checkOpen and rolls back the open
	// transactions.
	queue.getQueue().decrementReceivers();
	super.close();
    }
}
