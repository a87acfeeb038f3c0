/*
 * Implements a queue over a MessageCache of messages by key, a MessageStore for persistent copies,
 * and a DoubleConcurrentSet that splits keys into free and locked. Each handle is a TransactionTag
 * whose id indexes a set in transactions. enqueueMessage collects outgoing messages there until
 * commit stores them, and received keys are locked and collected there until commit, acknowledge
 * or rollback. Blocking receivers wait on dispatchLock and capacity-bound commits wait on
 * commitLock, and each is woken when the other side changes the keys. dispatchRequest serves
 * asynchronous handlers at once or parks them in pendingMessages. start must precede any handle
 * use.
 */
package app.queue;

import I18N.I18NTools;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArraySet;
import app.core.ConcurrentIdMap;
import app.core.DoubleConcurrentSet;
import app.threadpool.Pool;
import app.threadpool.Task;
import jms.transaction.TransactionTag;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;
import queue.store.MessageCache;
import queue.store.MessageKey;
import queue.store.MessageStore;
import redelivery.RedeliveryCounter;
import selector.node.MessageSelector;
import subscription.SubscriptionScheduler;
import throttle.ThrottleStats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Queue with transaction and session handles, backed by a message cache and a message store.
 */
public class TransactionalQueue extends BaseQueue {
    static Logger logger = Logger.getLogger("queue.Default");

    /**
     * Messages by key. Receivers read the message from here, and a rollback with redeliver
     * replaces the entry with the processed copy.
     */
    MessageCache store;
    /**
     * Holds persistent copies and is touched only for keys whose isPersistent() is true. At start,
     * its listKeys builds the key set for a non-transacted queue that already has data.
     */
    MessageStore messageStore;
    /**
     * Key set with a free part that receivers scan and a locked part for received, unsettled keys.
     * It is null until start creates it.
     */
    DoubleConcurrentSet cache;
    /**
     * Guards choosing, marking and locking a free key, so two receivers cannot take the same key.
     * It is also the monitor that blocked receivers wait on.
     */
    final Object dispatchLock;
    /**
     * A transactional commit waits on this monitor for room; consumer commits, acknowledges and
     * rollbacks notify it. It also guards updates to dispatchedCount.
     */
    final Object commitLock;
    /**
     * Maps handle ids to per-handle sets. enqueueMessage adds Message objects and receives add
     * MessageKey objects; commit reads a type 1 set as messages and a type 0 set as keys. Null
     * until start.
     */
    ConcurrentIdMap transactions;
    /**
     * Parked asynchronous handlers, keyed by the slot index that add returns. TimeoutTask carries
     * this index to find its handler again.
     */
    final ConcurrentIdMap pendingMessages;
    int pendingCount;
    long timeout;
    boolean running;
    /**
     * Applied to the stored message on rollback with redeliver; its result replaces the stored
     * copy.
     */
    RedeliveryCounter messageConverter;

    /**
     * Schedules a TimeoutTask for each parked handler that has a timeout; the task unschedules
     * itself when it runs.
     */
    SubscriptionScheduler timer;
    Pool dispatcher;
    /**
     * Total number of messages stored by successful transactional commits. It is updated under
     * commitLock but read by getDispatchedCount without it.
     */
    long dispatchedCount;
    /**
     * Supplies the sequence passed to createEntry for each stored message, so stored order follows
     * commit order.
     */
    SequenceGenerator clock;

    Pool executor;

    /**
     * Only wires collaborators. cache and transactions stay null until start builds them, so a
     * fresh queue cannot serve handles.
     */
    public TransactionalQueue(MessageCache store,
                              MessageStore  messageStore,
                              long  timeout,
                              SubscriptionScheduler timer,
                              Pool dispatcher,
                              Pool executor) {
        this.store = store;
        this.messageStore = messageStore;
        this.cache = null;
        this.dispatchLock = new Object();
        this.commitLock = new Object();
        this.transactions = null;
        this.pendingCount = 0;
        this.pendingMessages = new ConcurrentIdMap(100);
        this.running = false;
        this.messageConverter = new RedeliveryCounter();
        this.timeout = timeout;
        this.timer = timer;
        this.dispatcher = dispatcher;
        this.executor = executor;
        this.dispatchedCount = 0L;
        this.clock = new SequenceGenerator();
    }

    public MessageCache getStore() {
        return store;
    }

    /**
     * Besides the subscriber count pushed by the base class, pushes the current queue size, but
     * only once start has created the key set.
     */
    public void setListener(ThrottleStats listener) {
        super.setListener(listener);
        if (listener != null && cache != null) {
            listener.setQueueSize(cache.getCount());
        }
    }

    /**
     * Converts only between the two explicit modes. With the queue in PERSISTENT_MODE, a
     * non-persistent message becomes persistent, and the reverse holds for NON_PERSISTENT_MODE. A
     * message that already matches is left alone. Failures are logged and printed rather than
     * thrown, so storing goes on.
     */
    private void setPersistence(Message message) {
        // align the message's delivery mode with the queue's configured delivery mode
        try {
            int mode = message.getJMSDeliveryMode();
            if ((deliveryMode == PERSISTENT_MODE) && (mode == NON_PERSISTENT_MODE)) {
                message.setJMSDeliveryMode(PERSISTENT_MODE);
            } else if ((deliveryMode == NON_PERSISTENT_MODE) && (mode == PERSISTENT_MODE)) {
                message.setJMSDeliveryMode(NON_PERSISTENT_MODE);
            }
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.WARN)) {
                logger.warn("Set message persistence error", e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Adds one committed message to the queue: it creates the key, writes a persistent copy when
     * needed, puts the message in the store and adds the key to the free set. On failure it tries
     * to undo those steps and returns null, which tells commit to stop.
     */
    private MessageKey storeMessage(Message message, long sequence) {
        MessageKey messageKey;

        // A transacted queue keeps each message's own mode. Only a non-transacted queue with an
        // explicit mode rewrites the mode, and it does so before createEntry receives the message.
        if (!transacted && deliveryMode != DEFAULT_MODE) {
            setPersistence(message);
        }

        messageKey = messageStore.createEntry(getName(), message, sequence);
        // Keys of a transacted queue are forced non-persistent, so nothing is written to
        // messageStore for them and commitMessage never deletes them from it.
        if (transacted) {
            messageKey.setPersistent(false);
        }
        try {
            if (messageKey.isPersistent()) {
                messageStore.writeMessage(messageKey, message);
            }

            // The key joins the free set only after the message is in the store, so a receiver
            // that finds the key can fetch its message.
            store.put(messageKey, message);
            cache.addFree(messageKey);
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error(I18NTools.getString("com.evvodex", "LOG.5") + name, e);
            }
            cache.remove(messageKey);
            try {
                messageStore.deleteMessage(messageKey);
                store.remove(messageKey);
            } catch (Exception ee) {
                if (logger.isEnabledFor(Priority.WARN)) {
                    logger.warn("remove message from swap error", ee);
                }
            }
            messageKey = null;
        }

        return messageKey;
    }

    /**
     * Empties pendingMessages under its monitor and re-offers each handler through
     * dispatchRequest. Each handler is removed before it is re-offered, so one that again finds no
     * message is parked afresh. While the queue is stopped, every handler gets onError instead.
     */
    private void clearPending() {
        synchronized (pendingMessages) {
            Iterator iter = pendingMessages.values().iterator();
            while (iter.hasNext()) {
                AbstractMessageHandler handler = (AbstractMessageHandler) iter.next();
                iter.remove();
                if (handler != null) {
                    dispatchRequest(handler);
                }
            }
        }
    }

    /**
     * Removes a key for good: from the key set, from the store and, when persistent, from
     * messageStore. Returns false if the store or messageStore fails; by then the key is already
     * out of the key set.
     */
    private boolean commitMessage(MessageKey key) {
        boolean success = true;

        cache.remove(key);
        try {
            store.remove(key);
            if (key.isPersistent()) {
                messageStore.deleteMessage(key);
            }
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error(I18NTools.getString("com.evvodex", "LOG.51") + name, e);
            }
            success = false;
        }

        return success;
    }
    /**
     * Registers an empty set in transactions and returns a tag carrying its id. Type 1 handles
     * commit by storing the collected messages; type 0 handles commit by removing the received
     * keys.
     */
    private TransactionTag createHandle(int type) {
        int sequence = transactions.add(new CopyOnWriteArraySet());
        return new TransactionTag(type, sequence);
    }

    /**
     * Fails if already running. A fresh transactions map drops every handle from an earlier run.
     * running is set only after the key set exists, so a failure while listing keys leaves the
     * queue stopped.
     */
    public void start() throws QueueOperationException {
        if (running) {
            throw new QueueOperationException("queue is alrady running");
        }

        transactions = new ConcurrentIdMap(1000, 64);
        try {
            if (!transacted && messageStore.hasQueue(getName())) {
                cache = new DoubleConcurrentSet(messageStore.listKeys(getName()));
            } else {
                cache = new DoubleConcurrentSet();
            }
            
            running = true;
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("start queue error", e);
            }
            throw new QueueOperationException("swap.getAllPersistentMessagesSwapIdFromSwap : " + e);
        }
    }

    /**
     * running is cleared before the wake-up. Receivers blocked on dispatchLock therefore see a
     * stopped queue and throw, and re-offered pending handlers get onError. The key set and
     * messageStore are left untouched.
     */
    public void stop() throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        running = false;
        store.clear();

        synchronized (dispatchLock) {
            dispatchLock.notifyAll();
        }

        clearPending();

    }

    public boolean isRunning() {
        return running;
    }

    public Object getTransactionHandle() throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }
        // type 1: transactional handle
        return createHandle(1);
    }

    public Object getSessionHandle() throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }
        // type 0: non-transactional handle
        return createHandle(0);
    }

    /**
     * On the normal path, a type 1 handle stores every collected message as a new free key in
     * iteration order, and a type 0 handle removes every received key for good. The set is then
     * cleared and the handle id removed, so later use of the handle fails with Invalid
     * transaction. A failure is thrown only after that cleanup.
     */
    public void commit(Object handle) throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        CopyOnWriteArraySet pool;
        TransactionTag tag = (TransactionTag)handle;
        MessageKey m  = null;
        boolean success = true;
        int     count = 0;
        int     total = 0;
        int     transId = tag.getTxId();

        pool = (CopyOnWriteArraySet)transactions.get(transId);
        // An unknown or empty handle is simply removed, and the queue size is still refreshed.
        if (pool == null || pool.size() <= 0) {
            transactions.remove(transId);
            if (listener != null) {
                listener.setQueueSize(cache.getCount());
            }

            return;
        }

        if (tag.getType() == 1) {

            // A positive priority acts as a capacity. For example, with 8 keys counted and
            // priority 10, committing 3 messages waits because 8 + 3 > 10, and proceeds once the
            // count drops to 7.
            if (priority > 0 && (cache.getCount() + pool.size()) > priority) {
                // wait until the queue has room for the pending messages
                synchronized (commitLock) {
                    // The condition is re-checked in a loop because consumer commits, acknowledges
                    // and rollbacks all notify commitLock, whether or not enough room has
                    // appeared.
                    while ((cache.getCount() + pool.size()) > priority) {
                        try {
                            commitLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A rollback of this handle during the wait clears its set, and then nothing is
                // left to store.
                if (pool.size() == 0) {
                    return;
                }
            }

            ArrayList keyList;
            synchronized (pool) {
                total = pool.size();
                keyList = new ArrayList(total);
                Iterator iter = pool.iterator();
                /*
                 * append message to queue one by one,
                 * should NOT move to next message if a message can not be stored
                 */
                while (iter.hasNext()) {
                    // Each message takes the next clock value, so sequences follow the order in
                    // which the set is iterated.
                    m = storeMessage((Message)iter.next(), clock.nextId());
                    if (m == null) {
                        break;
                    }
                    keyList.add(m);
                }
            }

            // m holds the last key stored. It is null when storeMessage failed partway; otherwise
            // every collected message was stored.
            if (m != null) {
                success = true;

                if (listener != null) {
                    listener.recordSent(total);
                }

                synchronized (commitLock) {
                    dispatchedCount += total;
                }
                // New free keys exist, so blocked receivers are woken first and then parked
                // handlers are re-offered.
                synchronized (dispatchLock) {
                    dispatchLock.notifyAll();
                }

                clearPending();
            } else {
                success = false;

                for (int i = 0; i < keyList.size(); i++) {
                    // undo the messages stored so far
                    commitMessage((MessageKey)keyList.get(i));
                }
            }

            keyList.clear();

        } else { //NON_TRANSACTIONAL
            // Stops at the first key whose removal fails. Keys before it are already gone, and
            // recordReceived is skipped because success is false.
            synchronized (pool) {
                for (Iterator iter = pool.iterator();
                     iter.hasNext(); ) {
                    m = (MessageKey)iter.next();
                    success = commitMessage(m);
                    if (!success) {
                        break;
                    }

                    ++count;
                }
            }

            if (success && listener != null) {
                listener.recordReceived(count);
            }

            // Removed keys free capacity, so a commit waiting on commitLock re-checks its
            // condition.
            synchronized (commitLock) {
                commitLock.notifyAll();
            }
        }

        pool.clear();
        transactions.remove(transId);

        if (listener != null) {
            listener.setQueueSize(cache.getCount());
        }

        if (!success) {
            // if any Message commit fail, throw new exception.
            throw new QueueOperationException("internal commit FAILED");
        }
    }

    /**
     * For a session handle (type 0), every received key is unmarked and returned to the free set.
     * With redeliver, each stored message is also replaced by messageConverter's processed copy.
     * For a type 1 handle, the collected messages are just discarded. An unknown handle is
     * ignored. A reprocessing failure throws at once, so later keys stay locked and the handle
     * stays registered.
     */
    public void rollback(Object handle, boolean redeliver) throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        CopyOnWriteArraySet msgSet;
        TransactionTag tag = (TransactionTag)handle;
        MessageKey key;
        Message m,message;
        int transId = tag.getTxId();

        msgSet = (CopyOnWriteArraySet)transactions.get(transId);
        if (msgSet == null) {
            return;
        }

        if (tag.getType() == 0) {
            for (Iterator iter = msgSet.iterator();
                 iter.hasNext(); ) {
                key = (MessageKey)iter.next();
                key.setMarked(false);

                cache.unlock(key);

                if(redeliver) {
                    try {
                        // store the processed copy of the message again
                        message = store.get(key);
                        m = messageConverter.process(message, null);
                        if (key.isPersistent()) {
                            // The persistent copy is deleted and written again, so messageStore
                            // holds the processed message under the same key.
                            messageStore.deleteMessage(key);
                            messageStore.writeMessage(key, m);
                        }
                        store.put(key, m);
                    } catch (Exception e) {
                        if (logger.isEnabledFor(Priority.WARN)) {
                            logger.warn("rollback failed.", e);
                        }
                        throw new QueueOperationException("rollback failed. Exception: " + e.getMessage());
                    }
                }
            }

            // Released keys can satisfy blocked receivers and parked handlers.
            synchronized (dispatchLock) {
                dispatchLock.notifyAll();
            }

            clearPending();
        }

        msgSet.clear();
        transactions.remove(transId);

        // Notified for both types. A commit waiting on this same handle then finds its set empty
        // and returns.
        synchronized (commitLock) {
            commitLock.notifyAll();
        }
    }

    /**
     * Works in two passes: keys are collected from the free set first and removed afterwards, so
     * no key is removed while the free set is being iterated. A key counts as expired when its
     * getSize() value is positive and below the current time in milliseconds. Locked keys are
     * never checked, and removal failures are ignored.
     */
    public void expireMessages() throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        ArrayList expires = new ArrayList();
        long now = System.currentTimeMillis();
        for (Iterator iter = cache.freeIterator(); iter.hasNext(); ) {
            MessageKey key = (MessageKey)iter.next();

            // collect expired messages that are not marked
            if (key.getSize() > 0 && key.getSize() < now && !key.isMarked()) {
                expires.add(key);
            }
        }

        for (int count = 0; count < expires.size(); ++count) {
            commitMessage((MessageKey)expires.get(count));
        }

        expires.clear();
    }

    void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }
        return timeout;
    }

    public long getMessageCount() throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }
        return cache.getCount();
    }

    /**
     * With timeout 0, the timed branch is never reached, so the catch only logs. A null result
     * means there is no free key right now.
     */
    public Message receiveNoWait(Object handle) throws QueueOperationException {
        Message message = null;
        try {
            message = receiveSelectedTimed(handle, null, 0);
        } catch (QueueException2 e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("get message failed.",e);
            }
        }
        return message;
    }

    /**
     * Timeout -1 blocks until a matching key appears, or throws QueueOperationException once the
     * queue stops.
     */
    public Message receiveSelected(Object handle, MessageSelector selector) throws QueueOperationException {
        Message message = null;
        try {
            message = receiveSelectedTimed(handle, selector, -1);
        } catch (QueueException2 e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("get message failed.",e);
            }
        }
        return message;
    }

    public Message receiveTimed(Object handle, long timeout) throws QueueOperationException, QueueException2 {
        return receiveSelectedTimed(handle, null, timeout);
    }

    /**
     * Timeout 0 returns null at once when nothing is free. A negative timeout waits with no limit.
     * A positive one waits at most that long overall: 500 with 200 already spent waits 300 more,
     * then throws QueueException2. The received key stays locked under the handle until
     * commit, acknowledge or rollback.
     */
    public Message receiveSelectedTimed(Object handle, MessageSelector selector, long timeout) throws QueueOperationException, QueueException2 {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        long startTime = 0;
        TransactionTag  tag= (TransactionTag)handle;
        // The start time is taken once, so every wait after an unrelated wake-up counts against
        // the same total.
        if (timeout > 0) {
            startTime = System.currentTimeMillis();
        }
        Message message = null;
        CopyOnWriteArraySet pool;
        MessageKey key = null;

        while (message == null) {
            // The handle is re-checked on each pass. A handle committed or rolled back by another
            // thread during a wait fails with Invalid transaction.
            int txId = tag.getTxId();

            pool = (CopyOnWriteArraySet)transactions.get(txId);
            if (pool == null) {
                throw new QueueOperationException("Invalid transaction");
            }
            try {

                synchronized (dispatchLock) {
                    // Without a selector, the first free key is taken. With one, each free key's
                    // message is fetched and tested in iteration order until one matches.
                    Iterator iter = cache.freeIterator();
                    while (iter.hasNext()) {
                        key = (MessageKey)iter.next();
                        if (selector == null) {

                            break;
                        } else {
                            message = store.get(key);
                            if (selector.matches(message)) {

                                break;
                            }
                            key = null;
                            message = null;
                        }
                    }

                    if (key != null) {
                        // Marking and locking happen under dispatchLock, so the key leaves the
                        // free set before another receiver can scan it.
                        key.setMarked(true);
                        cache.lock(key);
                        if (message == null) {
                            message = store.get(key);
                        }
                    } else {
                        if (timeout == 0) {
                            break;
                        } else if (timeout < 0) {
                            try {
                                // Woken by a transactional commit, a session rollback or stop; the
                                // loop then scans the free set again.
                                dispatchLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            long remaining = timeout - (System.currentTimeMillis() - startTime);
                            if (remaining <= 0) {
                                throw new QueueException2("timeout occurred");
                            }
                            try {
                                dispatchLock.wait(remaining);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // After any wake-up, a stopped queue ends the wait.
                        if (!running) {
                            throw new QueueOperationException("queue is not running");
                        }
                    }
                }

                if (key != null) {
                    // The handle is checked again after leaving dispatchLock. If it is gone, the
                    // key is unmarked and unlocked so other receivers can take it.
                    int txId2 = tag.getTxId();
                    pool = (CopyOnWriteArraySet)transactions.get(txId2);
                    if (pool != null) {
                        pool.add(key);
                    } else {
                        key.setMarked(false);
                        cache.unlock(key);
                        throw new QueueOperationException("Invalid transaction");
                    }
                }
            } catch (Exception e) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception occured in getting message.", e);
                }
                // Every failure is rewrapped, including the QueueOperationExceptions thrown above.
                // Only QueueException2 passes through unchanged.
                if (e instanceof QueueException2) {
                    throw (QueueException2)e;
                }
                throw new QueueOperationException("Exception occured in getting message: " + e.getMessage());
            }
        }

        // Only a delivered message gets its key string under JMS_ILINK_ASID, and getAsid returns
        // that string. A failure to set the property is only printed.
        if(message!=null) {
            //set asid property to message
            try{
                message.setStringProperty("JMS_ILINK_ASID", key.toString());
            }catch(JMSException ex){
                ex.printStackTrace();
            }
        }
        return message;
    }

    private class ConsumerDispatchTask implements Task {

        ConsumerDispatchTask(AbstractMessageHandler handler) {
            super();
        }

        ConsumerDispatchTask() {
            super();
        }

        public boolean shouldRun() {
            return true;
        }

        public boolean isLongRunning() {
            return false;
        }

        public String getPoolName() {
            return "ClientConsumerPOOL";
        }

        public String getDescription() {
            return "ExecMassageHandler";
        }

        public void run() {
            Iterator iter = pendingMessages.values().iterator();
            while (iter.hasNext()) {
                AbstractMessageHandler handler = (AbstractMessageHandler)iter.next();
                iter.remove();
                if (handler != null) {
                    dispatchRequest(handler);
                }
            }
        }

        public void cancel() {
        }
    }

    /**
     * Non-blocking counterpart of receiveSelectedTimed for handlers. The handle comes from
     * handler.getAttachment(), a found message goes to onMessage together with its key string, and
     * errors go to onError instead of being thrown.
     */
    public void dispatchRequest(AbstractMessageHandler handler) {
        // skip handlers that should no longer run
        if (!handler.shouldRun()) {
            return;
        }

        if (!running) {
            //client will get exception
            handler.onError(new QueueOperationException("queue is not running"));
            return;
        }

        MessageSelector selector = handler.getSelector();
        Message message = null;
        MessageKey key = null;
        TransactionTag tag = (TransactionTag)handler.getAttachment();
        int txId = tag.getTxId();
        CopyOnWriteArraySet pool = (CopyOnWriteArraySet)transactions.get(txId);
        if (pool == null) {
            handler.onError(new QueueOperationException("Invalid transaction"));
            return;
        }

        try{
            synchronized (dispatchLock) {
                // With a selector, every free key's message is tested in order. Without one, only
                // the first free key is taken.
                if (selector != null) {
                    Iterator iter = cache.freeIterator();
                    while (iter.hasNext()) {
                        key = (MessageKey)iter.next();
                        message = store.get(key);
                        if (selector.matches(message)) {

                            break;
                        } else {
                            key = null;
                            message = null;
                        }
                    }
                } else {
                    if (!cache.getFreeSet().isEmpty()) {
                        key = (MessageKey)cache.firstFree();
                    }

                }

                if (key != null) {
                    // As in receiveSelectedTimed, marking and locking under dispatchLock stops two
                    // dispatches from taking the same key.
                    key.setMarked(true);
                    cache.lock(key);
                    if (message == null) {
                        message = store.get(key);
                    }
                    //set asid property to message
                    try{
                        message.setStringProperty("JMS_ILINK_ASID", key.toString());
                    }catch(JMSException ex){
                        // ignored
                    }
                }
            }
        }catch(Exception e){
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Exception occured in getting message.", e);
            }
            handler.onError(new QueueOperationException("Exception ocurred: " + e.getMessage()));
            return;
        }
        // The key joins the handle's set before onMessage runs, so a handler that acknowledges or
        // commits inside onMessage finds it there.
        if(key != null){
            if (pool != null) {
                pool.add(key);
            } else {
                key.setMarked(false);
                cache.unlock(key);
                handler.onError(new QueueOperationException("Invalid transaction"));
                return;
            }
            handler.onMessage(key.toString(), message);
            return;
        }
        // No message was found, so the handler is parked until clearPending re-offers it. The
        // returned slot index is what the timeout task later uses.
        int index = pendingMessages.add(handler);

        // The handler's getConsumerId() value is used as the delay given to timer.schedule. A
        // value of zero or less parks the handler with no timeout.
        long timeout = handler.getConsumerId();
        if (timeout > 0) {
            // The current time becomes the handler's sequence. onTimeout acts only when the
            // handler in that slot still has this sequence, so a stale timer leaves a handler with
            // a different sequence alone.
            long sequence = System.currentTimeMillis();

            handler.setSequence(sequence);
            timer.schedule(timeout, new TimeoutTask(sequence, timeout, index), true);
        }
    }

    /**
     * Unparks a handler found by lookup; a handler that is not pending is ignored. A scheduled
     * timeout still fires later and finds the slot empty or holding a different sequence.
     */
    public void removeRequest(AbstractMessageHandler handler) {
        int index;

        index = pendingMessages.indexOf(handler);
        if (index != -1) {
            pendingMessages.remove(index);
        }
    }

	public void onTimeout(long sequence, int index) {
		//in case Queue is stopped before a timeout fired
		if(!running){
			return;
		}
		AbstractMessageHandler handler = (AbstractMessageHandler)pendingMessages.get(index);

		//only a pending handler with the same sequence times out
		if (handler != null && sequence == handler.getSequence()) {
			pendingMessages.remove(index);
			// The timeout is reported as QueueException2, the same type that receiveSelectedTimed
			// throws when a timed wait runs out.
			handler.onError(new QueueException2("timout occurred"));
		}		
	}

    /**
     * startTime holds the sequence given to the handler, timeoutMillis the delay needed to
     * unschedule, and slotIndex the pendingMessages slot.
     */
    private class TimeoutTask implements Task, TimerListener {
        long startTime;
        long timeoutMillis;
        int slotIndex;

        TimeoutTask(long startTime, long timeout, int id) {
            this.startTime = startTime;
            this.timeoutMillis = timeout;
            this.slotIndex = id;
        }

        /**
         * Hands the timeout off to the dispatcher pool.
         */
        public void onTimer(TimerEvent evt) {
            dispatcher.submit(this);
        }

        public boolean shouldRun() {
            return true;
        }

        public boolean isLongRunning() {
            return false;
        }

        public String getPoolName() {
            return "QueueTimeoutPOOL";
        }

        public String getDescription() {
            return "TimeoutHandler, id = " + slotIndex;
        }

        /**
         * Unschedules itself with the same delay it was scheduled with, then applies the timeout.
         * Because onTimer only submits, this work runs on the dispatcher pool.
         */
        public void run() {
            timer.unschedule(timeoutMillis, this);
            TransactionalQueue.this.onTimeout(startTime, slotIndex);
        }

        public void cancel() {
        }
    }

    /**
     * Removes one received key for good. The id string is turned into a MessageKey and looked up
     * in the handle's set, so only keys received under this handle are acknowledged; unknown ids
     * and handles are silently ignored. On a storage failure the key is still dropped from the set
     * before the exception.
     */
    public void acknowledge(Object handle, String msgId) throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        TransactionTag  tag= (TransactionTag)handle;
        CopyOnWriteArraySet pool;
        MessageKey key = null;
        int count = 0;
        int txId = tag.getTxId();
        pool = (CopyOnWriteArraySet)transactions.get(txId);

        if (pool != null) {
            MessageKey k = new MessageKey(msgId);
            if (pool.contains(k)) {
                key = k;
            }

            if (key != null) {
                boolean success = commitMessage(key);
                pool.remove(key);

                synchronized(commitLock) {
                    commitLock.notifyAll();
                }

                if (!success) {
                    if (logger.isEnabledFor(Priority.ERROR)) {
                        logger.error("acknowledge Message FAILED");
                    }
                    throw new QueueOperationException("acknowledge Message FAILED");
                } else if (listener != null) {
                    listener.recordReceived(1);
                }
            }
        }
    }
    
    /**
     * Reads back the property set when the message was delivered; the handle is not used.
     */
    public String getAsid(Object handle, Message message) throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }
        
        try {
            return message.getStringProperty("JMS_ILINK_ASID");
        } catch (JMSException e) {
                throw new QueueOperationException(e.getMessage());
        }
    }
    
    /**
     * Only collects the message under the handle; nothing reaches the queue until a type 1 commit.
     * An unknown handle fails.
     */
    public void enqueueMessage(Object handle, Message message) throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        TransactionTag  tag= (TransactionTag)handle;
        CopyOnWriteArraySet pool;
        boolean success = false;
        int transId = tag.getTxId();

        pool = (CopyOnWriteArraySet)transactions.get(transId);
        if (pool != null) {
            pool.add(message);
            success = true;
        }

        if (!success) {
            throw new QueueOperationException("dispatcher message FAILED");
        }
    }
    
    /**
     * Merges the free and locked keys into a new TreeSet, so the result is a separate copy ordered
     * by the keys' natural ordering.
     */
    public SortedSet getAllMessageIds() throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        SortedSet ids = new TreeSet();
        ids.addAll(cache.getFreeSet());
        ids.addAll(cache.getLockedSet());
        return ids;
    }
    
    /**
     * messageId must be a MessageKey. Any failure, including a failed cast, becomes a
     * QueueOperationException.
     */
    public Message getMessageFromCache(Comparable messageId) throws QueueOperationException {
        if (!running) {
            throw new QueueOperationException("queue is not running");
        }

        Message message = null;
        try {
            message = store.get((MessageKey)messageId);
        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Exception occured in getting message from cache.", e);
            }
            throw new QueueOperationException(e.getMessage());
        }
        return message;
    }

    /**
     * Runs whether or not the queue is running. It does nothing when the key set is missing or
     * empty; otherwise it clears the keys and the store and deletes the queue's data from
     * messageStore.
     */
    public void deleteContent() throws QueueOperationException {
        try {
            if (cache != null && cache.getCount() > 0) {
                cache.clear();
                store.clear();
                messageStore.deleteQueue(getName());
            }

        } catch (Exception e) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Exception occured during delete content.", e);
            }
            throw new QueueOperationException("exception during delete content: " + e);
        }
    }
    /**
     * Read without commitLock, so the value can lag behind a commit in progress.
     */
    public long getDispatchedCount(){
        return dispatchedCount;
    }

}
