package jms;

import java.util.Properties;

import app.queue.QueueOperationException;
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
	// Pairs with removeSubscriber in close(). The count is raised as soon as the handler is
	// built.
	queue.getQueue().addSubscriber();
	this.properties = properties;
    }

    //-------------------------------------------------------------------------
    //------------------ QueueReceiver message handling interface -------------
    //-------------------------------------------------------------------------
    public ConsumerTransaction createReceiver(boolean countUnacked) throws QueueOperationException, QueueStateException {
	checkOpen();
	// The prefetch comes from the queue, so every receiver on it shares that setting. countUnacked
	// is passed through unchanged.
	ConsumerTransaction qr = new ConsumerTransaction(queue, queue.getQueue().getSessionHandle(), this, countUnacked);
	addTransaction(qr);
	return qr;
    }

    //-------------------------------------------------------------------------
    //------------------ Queue Handler methods --------------------------------
    //-------------------------------------------------------------------------

    /**
     * @see QueueHandler#close
     */ 
    public void close() throws QueueOperationException, QueueStateException {
	if (logger2.isDebugEnabled()) logger2.debug("QueueReceiver being closed");
	// checkOpen comes first, so a second close cannot drop the receiver count again; then
	// super.close() rolls back the open transactions.
	checkOpen();
	queue.getQueue().removeSubscriber();
	super.close();
    }
}
