/*
 * Walks a queue's messages one at a time in ascending id order and returns only those the selector
 * accepts. nextMessage loads the sorted id set on its first call. It then keeps asking nextId for
 * the successor of lastId and fetches that message from the queue's cache. Once no id remains, it
 * closes itself, which also clears the cursor state.
 */
package browser;

import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;

import javax.jms.Message;

import app.queue.QueueOperationException;
import app.queue.QueueExpiryTimer;
import app.queue.QueueHandler;
import app.queue.QueueStateException;
import selector.node.MessageSelector;

/**
 * MessageIterator
 * Steps through the messages of a queue in id order, skipping those the filter rejects.
 */

public class MessageIterator extends QueueHandler{

    //-------------------------------------------------------------------------
    //------------------ Protected instance variables -------------------------
    //-------------------------------------------------------------------------

    MessageSelector filter;
    /**
     * Loaded on the first nextMessage call and reused by later calls; set back to null by close.
     */
    SortedSet sortedIds = null;
    /**
     * Cursor holding the last id examined, whether or not its message was returned; null means
     * start from the smallest id.
     */
    Comparable lastId = null;
    Properties properties;


    public MessageIterator(QueueExpiryTimer queue, MessageSelector filter, Properties properties){
	super(queue);
	this.filter = filter;
	this.properties = properties;
    }

    /**
     * returns the next id if there is one.
     */
    private Comparable nextId(Comparable lastId){
	Comparable nextId = null;
	if(lastId!=null){
	    Iterator iterator = sortedIds.iterator();
	    while(iterator.hasNext()){
		Comparable curId = (Comparable)iterator.next();
		// Strictly greater, so the id just visited is not returned again; e.g. ids 3, 5, 9 with
		// lastId 5 give 9.
		if(curId.compareTo(lastId) > 0){
		    nextId = curId;
		    break;
		}
	    }//while
	}else if(!sortedIds.isEmpty()) nextId = (Comparable)sortedIds.first();

	return nextId;
    }




    public synchronized Message nextMessage() throws QueueOperationException, QueueStateException{
	checkOpen();
	Message message = null;
	if(sortedIds == null){
	    sortedIds = queue.getQueue().getAllMessageIds();
	}
	boolean processed = false;
	while(!processed){
	    Comparable candidate = nextId(lastId);
	    if(candidate == null) processed = true;//end of list
	    else{
		// Advanced before the lookup, so an id whose message is missing from the cache or rejected
		// by the filter is passed over rather than retried.
		lastId = candidate;
		Message tentative = queue.getQueue().getMessageFromCache(lastId);
		if((tentative != null) && 
		   (filter == null || (filter != null && filter.matches(tentative)))){
		    message = tentative;
		    processed = true;
		}
	    }
	}
	
	// Running out of ids closes the handler, so the caller gets null and the cursor is reset.
	if(message==null) close();
	return message;
    }

    public void close() throws QueueOperationException, QueueStateException{
	super.close();
	sortedIds = null;
	lastId = null;
    }

	
}
