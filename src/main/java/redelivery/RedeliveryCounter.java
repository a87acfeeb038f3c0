/*
 * Updates a JMS message's redelivery markers in place and returns the same object: the redelivered
 * flag is set and JMSXDeliveryCount is incremented.
 */
package redelivery;

import javax.jms.Message;

public class RedeliveryCounter implements MessageProcessor
{

	public RedeliveryCounter()
	{
		
	}

	/*
	 * Marks the message as redelivered and increments JMSXDeliveryCount.
	 */
	public Message process(Message message,Object obj) 
	{

		try
		{
			message.setJMSRedelivered(true);
			// A missing property gives 1; an existing 3 becomes 4.
			int deliveryCount = 1;
			if(message.propertyExists("JMSXDeliveryCount"))
			{
				deliveryCount = message.getIntProperty("JMSXDeliveryCount");
				deliveryCount += 1;
			}
		    message.setIntProperty("JMSXDeliveryCount", deliveryCount);
		}catch(Exception anyException)
		{
			
		}
	   return message;
	}

}
