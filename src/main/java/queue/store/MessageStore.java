package queue.store;

import java.util.SortedSet;

import javax.jms.Message;

/**
 * A MessageStore associates message keys with message content
 */
public interface MessageStore {

    /**
     * Creates a new queue entry for storing a message
     */
    public MessageKey createEntry(String queueName, Message message, long sequence);

    /**
     * Checks whether this queue in known by the message store
     */
    public boolean hasQueue(String queueName);

    /**
     * Saves a message into the message store. A message key is returned
     * that can be used to load the message
     */
    public MessageKey saveMessage(String queueName, Message message) throws Exception;

    /**
     * Write message entry with key
     */
    public void writeMessage(MessageKey key, Message message) throws Exception;

    /**
     * Removes a message from the message store
     */
    public void deleteMessage(MessageKey messageKey) throws Exception;

    /**
     * Deletes all messages for a queue
     */
    void deleteQueue(String queueName) throws Exception;

    /**
     * List keys for a queue name
     */
    SortedSet listKeys(String queueName) throws Exception;

    /**
     * Loads the message based on the message key
     */
    public Message readMessage(MessageKey messageKey) throws Exception;

}
