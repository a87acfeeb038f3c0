/*
 * Base for queue handlers that hand out transactions. Each transaction created is recorded in a
 * Vector and removed again when it reports back through onChanged. On close, each recorded
 * transaction not yet closed is rolled back, and then the list is emptied. Subclasses call
 * addTransaction for every transaction they create so that close can find it.
 */
package jms;

import java.util.Vector;

import app.queue.QueueOperationException;
import app.queue.QueueExpiryTimer;
import app.queue.QueueHandler;
import app.queue.QueueStateException;
import jms.transaction.Transaction;

import org.apache.log4j.Logger;

/**
 * QueueHandler base class which copes with JMS transaction cleanup
 */ 

public abstract class TransactionHandler extends QueueHandler {
    //-------------------------------------------------------------------------
    //------------------ Static class variables -------------------------------
    //-------------------------------------------------------------------------
    static Logger logger = Logger.getLogger("queue.QTransHandler");
    
    //-------------------------------------------------------------------------
    //------------------ Private instance variables ---------------------------
    //-------------------------------------------------------------------------

    Vector transactions = new Vector();

    //-------------------------------------------------------------------------
    //------------------ Constructors -----------------------------------------
    //-------------------------------------------------------------------------

    TransactionHandler(QueueExpiryTimer queue) {
	super(queue);
	    
    }

    //-------------------------------------------------------------------------
    //------------------ Public interface -------------------------------------
    //-------------------------------------------------------------------------

    void addTransaction(Transaction trans) {
	// Vector methods are synchronized, so single adds and removes from different threads do not
	// corrupt the list.
	transactions.addElement(trans);
    }

    //-------------------------------------------------------------------------
    //------------------ Methods called by transactions ----------------------
    //-------------------------------------------------------------------------

    /**
     * Called by child receiver or sender when it is closing
     */ 
    public void onChanged(Transaction child) {
	// Called back by the transaction itself; a transaction not in the list is simply ignored,
	// because removeElement returns false.
	transactions.removeElement(child);
    }

    //-------------------------------------------------------------------------
    //------------------ Queue Handler methods --------------------------------
    //-------------------------------------------------------------------------

    /**
     * @see QueueHandler#close
     */ 
    public void close() throws QueueOperationException, QueueStateException {
	if (logger.isDebugEnabled()) logger.debug("QTransHandler being closed");
	// checkOpen runs first, so a handler that is already closed is refused before super.close()
	// and the rollbacks can run a second time.
	checkOpen();
	super.close();
	for (int i = 0; i<transactions.size(); i++) {
	    Transaction  t = (Transaction)transactions.elementAt(i);
	    // Transactions that are already closed are left as they are, with no second rollback
	    // attempted.
	    if (t.isClosed()) continue;
		try {
		    // A failed rollback is swallowed, so the remaining transactions are still rolled back
		    // and the list is still cleared.
		    t.rollback();
		} catch (Exception e) {}
	}
	// Emptied afterwards so the handler keeps no references to the finished transactions.
	transactions.clear();
    }

}
