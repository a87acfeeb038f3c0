package queue.store;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import javax.jms.Message;

/**
 * Caches messages by key text up to a capacity. Non-persistent overflow is kept in the message
 * store.
 */
public class MessageCache {
    /**
     * Volatile so that setCapacity is seen by every thread calling put and get.
     */
    volatile int capacity;
    Map messages;
    MessageStore store;
    private static int concurrencyLevel = 128;
 
    /**
     * Creates a new message cache with specified capacity and message store
     * that will be used when messages are not in cache but only in store
     */
    public MessageCache(int capacity, MessageStore store) {
        // For example, a capacity of 1000 gives an initial map size of 1600.
        this.capacity = capacity;
        this.store = store;
        // initial map size is 1.2 times the capacity divided by the load factor
        messages = new ConcurrentHashMap((int)(capacity / 0.75d * 1.2d), 0.75f, concurrencyLevel);

        
    }

    /**
     * Sets the capacity of the cache
     */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Returns the capacity of the cache
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * Sets the message store used to load/store non cached messages
     */
    public void setStore(MessageStore store) {
        this.store = store;
    }

    /**
     * Returns the store
     */
    public MessageStore getStore() {
        return store;
    }

    /**
     * Put a message to cache or store. If cache size is below capacity,
     * add to cache. Else store it if it is not cached and not persistent
     */
    public void put(MessageKey messageKey, Message message) throws Exception
    {
        // When the cache is full, a persistent message is neither cached nor written by this
        // method.
        if( messages.size() < capacity ) {
            messages.put(messageKey.toString(), message);
        } else if( messageKey.isPersistent() == false &&
                   messages.get(messageKey.toString()) == null ) {
            store.writeMessage(messageKey, message);
        }
    }

    /**
     * Loads a message based on a key.
     * If the message is not cached we load it from the store.
     * If the cache has free space, the read message is cached.
     */
    public Message get(MessageKey messageKey) throws Exception
    {
        Message message = (Message)messages.get(messageKey.toString());
        // On a miss the message is read from the store and cached only if there is room.
        if( message == null ) {
            message = store.readMessage(messageKey);
            if( messages.size() < capacity) {
                messages.put(messageKey.toString(), message);
                // Once cached, a non-persistent message's swap file is deleted, leaving the cache
                // as its only copy. Persistent files are kept.
                if(!messageKey.isPersistent()) {
                    store.deleteMessage(messageKey);
                }
            }
        }
        return message;
    }

    /**
     * Removes a message from cache. If it is cached it is removed.
     * Else it is removed from the store only if it is not persistent
     */
    public void remove(MessageKey messageKey) throws Exception {
        // A cached message is removed only from the map; any swap file is left.
        if( messages.containsKey(messageKey.toString()) ) {
            messages.remove(messageKey.toString());
        } else if( messageKey.isPersistent() == false ) {
            // Persistent files are never deleted here.
            store.deleteMessage(messageKey);
        }
    }

    /**
     * Removes all messages from the cache. This does not remove messages
     * from store.
     */
    public void clear() {
        // Non-persistent messages held only in the cache are lost.
        messages.clear();
    }
}
