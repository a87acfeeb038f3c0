/*
 * Abstract base for queues that holds a name, a description, a limit named priority, a delivery
 * mode, the transacted flag and a ThrottleStats listener. The listener is told the subscriber
 * count whenever the count or the listener changes. Subclasses supply the lifecycle, handle-based
 * transactions, receiving, asynchronous dispatch and content management.
 */
package app.queue;

import java.util.SortedSet;

import javax.jms.Message;

import selector.node.MessageSelector;
import throttle.ThrottleStats;

public abstract class BaseQueue {
    /**
     * DEFAULT_MODE leaves each message's own delivery mode alone. The other two are written into
     * messages with setJMSDeliveryMode, and their values 1 and 2 match the JMS non-persistent and
     * persistent modes.
     */
    public static final int DEFAULT_MODE = 0;
    public static final int PERSISTENT_MODE = 2;
    public static final int NON_PERSISTENT_MODE = 1;

    /**
     * Package-private and not synchronized; TransactionalQueue passes getName to messageStore to
     * key its stored data.
     */
    String name;
    String description;

    /**
     * Volatile so readers outside any lock see updates. The -1 default means no limit, because
     * TransactionalQueue only enforces a positive value.
     */
    protected volatile  int priority = -1;
    protected volatile  int deliveryMode = DEFAULT_MODE;
    protected boolean transacted = false;
    /**
     * In this class, listener and subscriberCount are only read and written inside synchronized
     * methods, so the count pushed to the listener matches the stored count.
     */
    protected ThrottleStats listener = null;
    protected int subscriberCount = 0;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }

    /**
     * The new listener gets the current count at once, so it starts in step without waiting for
     * the next subscriber change.
     */
    public synchronized void setListener(ThrottleStats throttle) {
        listener = throttle;
        if (throttle != null) {
            throttle.setActive(subscriberCount);
        }
    }

    public synchronized ThrottleStats getListener() {
        return listener;
    }

    public synchronized void addSubscriber() {
        subscriberCount += 1;
        if (listener != null) {
            listener.setActive(subscriberCount);
        }
    }

    /**
     * The count is not clamped, so a call without a matching addSubscriber makes it negative, and
     * that value is pushed to the listener.
     */
    public synchronized void removeSubscriber() {
        subscriberCount -= 1;
        if (listener != null) {
            listener.setActive(subscriberCount);
        }
    }

    public void setPriority(int limit) {
        priority = limit;
    }

    public int getPriority() {
        return priority;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public boolean isTransacted() {
        return transacted;
    }

    public void setDeliveryMode(int mode) {
        deliveryMode = mode;
    }

    public int getDeliveryMode() {
        return deliveryMode;
    }

    public abstract void start() throws QueueOperationException;

    public abstract void stop() throws QueueOperationException;

    public abstract boolean isRunning();

    /**
     * Handles are opaque to callers and are passed back unchanged to commit, rollback, the receive
     * methods, acknowledge and enqueueMessage.
     */
    public abstract Object getTransactionHandle() throws QueueOperationException;

    public abstract Object getSessionHandle() throws QueueOperationException;

    public abstract void commit(Object handle) throws QueueOperationException;

    public abstract void rollback(Object handle,boolean redeliver) throws QueueOperationException;

    public abstract void expireMessages() throws QueueOperationException;

    public abstract long getTimeout() throws QueueOperationException;

    public abstract long getMessageCount() throws QueueOperationException;

    public abstract Message receiveNoWait(Object handle) throws QueueOperationException;
    
    public abstract Message receiveSelected(Object handle, MessageSelector selector) throws QueueOperationException;

    public abstract Message receiveTimed(Object handle, long timeout) throws QueueOperationException, QueueException2;

    public abstract Message receiveSelectedTimed(Object handle, MessageSelector selector, long timeout) throws QueueOperationException, QueueException2;

    public abstract void acknowledge (Object handle,String  msgId) throws QueueOperationException ;

    public abstract void dispatchRequest(AbstractMessageHandler handler);

    public abstract void removeRequest(AbstractMessageHandler handler);

    public abstract void onTimeout(long sequence, int id);

    public abstract String getAsid(Object handle, Message message) throws QueueOperationException;

    public abstract void enqueueMessage(Object handle, Message message) throws QueueOperationException;

    public abstract SortedSet getAllMessageIds() throws QueueOperationException;

    public abstract Message getMessageFromCache(Comparable messageId) throws QueueOperationException;

    public abstract void deleteContent() throws QueueOperationException;

    public abstract long getDispatchedCount();

    @Override
    public String toString() {
        // Uses description, not name; string concatenation shows a null description as "null".
        return "Queue:" + description;
    }
}
