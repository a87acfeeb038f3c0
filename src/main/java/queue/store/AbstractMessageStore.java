/*
 * Supplies the key-building part of a message store. createEntry derives a MessageKey from a JMS
 * message's priority, timestamp, delivery mode and expiration, and saveMessage pairs that key with
 * the subclass's writeMessage. Subclasses supply the actual storage operations.
 */
package queue.store;

import java.util.SortedSet;

import javax.jms.DeliveryMode;
import javax.jms.Message;

public abstract class AbstractMessageStore implements MessageStore {

	
	public MessageKey createEntry(String queueName, Message message, long expirationInMinutes)
	{
		MessageKey mk = null;
		int jmsPriority = 0;
		long publishTime = 0;
		try
		{
			// Priority is inverted: JMS priority 9 becomes 0 and priority 4 becomes 5.
			jmsPriority = (9-message.getJMSPriority());
			publishTime = message.getJMSTimestamp();
			// A zero timestamp is replaced by the current time.
			if(publishTime == 0) publishTime = System.currentTimeMillis();
			boolean persistent = message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT;
			mk = new MessageKey(queueName,persistent,jmsPriority,publishTime
					,message.getJMSExpiration(),expirationInMinutes);
		}
		catch(Exception e)
		{}
		// If any getter threw, mk is still null here, and saveMessage passes that null on to
		// writeMessage.
		return mk;
	}
	
	public MessageKey saveMessage(String queueName, Message message) throws Exception
	{
		MessageKey mk = createEntry(queueName,message,0);
		writeMessage(mk,message);
		return mk;
	}

	public abstract void writeMessage(MessageKey mk, Message message) throws Exception;

	public abstract void deleteMessage(MessageKey mk) throws Exception;

	public abstract void deleteQueue(String queueName) throws Exception;

	public abstract SortedSet listKeys(String queueName) throws Exception;

	public abstract Message readMessage(MessageKey mk) throws Exception;

	public abstract boolean hasQueue(String queueName);
	
}
