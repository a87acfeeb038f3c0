package com.evvodex.jms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

import dispatch.RequestChannel;

/**
 *
 * Implements the QueueSender interface of the JMS API. Corresponds with a session. <BR><BR>
 *
 * It will transfer a message corresponding to a queue. <BR><BR>
 */

public class QueueSenderImpl extends ProducerImpl
    implements QueueSender
{


  public QueueSenderImpl(SessionBase sess, Queue queue, int sessionId,
                         int destinationId, RequestChannel transport, String clientId)

  {
    super(sess, queue, sessionId, destinationId, transport,clientId);

  }

  /**
   * Sends a Message to the queue specified in queue object. <BR><BR>
   */

  public void send(Message message) throws JMSException
  {
    // A sender created without a queue cannot use this overload and must name the queue on each
    // call.
    ensureOpen();
    if (destination == null)
        throw new InvalidDestinationException("The destination queue object is null!");
    // And send
    Message msg = prepareMessage(message);
    // The destination is set on the prepared message, not on the caller's original.
    msg.setJMSDestination(destination);
        dispatchMessage(producerId, msg);
  }

  /**
   * Sends a Message to the queue specified in queue object. <BR><BR>
   *
   * <DD>deliveryMode (<code>int</code>) = delivery mode of the message (PERSISTENT or NON_PERSISTENT).
   * See interface javax.jms.DeliveryMode.<BR>
   * <BR>
   * <DD>priority (<code>int</code>) = Priority of the message (0 - 9).<br>
   * <BR>
   * <DD>timeToLive (<code>long</code>) = Time to live of a message in milliseconds.<br>
   */

  public void send(Message message, int deliveryMode, int priority, long timeToLive)
      throws JMSException
  {
    ensureOpen();
    if (destination == null)
        throw new InvalidDestinationException("The destination queue object is null!");

    Message msg = prepareMessage(message);
    msg.setJMSDeliveryMode(deliveryMode);
    msg.setJMSPriority(priority);
    // A timeToLive of 0 means the message never expires and is stored as expiration 0. Otherwise
    // it becomes an absolute time, e.g. now 1,000,000 ms with timeToLive 5,000 gives 1,005,000.
    msg.setJMSExpiration((timeToLive != 0) ? System.currentTimeMillis() + timeToLive : timeToLive);
    msg.setJMSDestination(destination);
        dispatchMessage(producerId, msg);
  }

  /**
   * Sends a Message to the queue object specified. <BR><BR>
   */

  public void send(Queue queue, Message message) throws JMSException
  {
      // This is the reverse rule: the queue-taking overloads work only on a sender created without
      // a queue.
      ensureOpen();
      if (queue == null)
          throw new InvalidDestinationException("The destination object is null!");
      if (destination != null)
          throw new InvalidDestinationException("The destination queue object has been set!");
      Message msg = prepareMessage(message);
      msg.setJMSDestination(queue);
      // -1 is passed in place of producerId because the destination is given per call.
      dispatchMessage(-1, msg);
  }

  /**
   * Sends a Message to the queue object specified. <BR><BR>
   *
   * <DD>message (<code>Message</code>) = message to be send<BR>
   * <BR>
   * <DD>deliveryMode (<code>int</code>) = delivery mode of the message (PERSISTENT or NON_PERSISTENT).
   * See interface javax.jms.DeliveryMode.<BR>
   * <BR>
   * <DD>priority (<code>int</code>) = Priority of the message (0 - 9).
   * <BR>
   * <DD>timeToLive (<code>long</code>) = Time to live of a message in milliseconds.
   * <BR>
   */

  public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive)
      throws JMSException
  {
      ensureOpen();
      if (queue == null)
          throw new InvalidDestinationException("The destination object is null!");
      if (destination != null)
          throw new InvalidDestinationException("The destination queue object has been set!");
      Message msg = prepareMessage(message);
      msg.setJMSDeliveryMode(deliveryMode);
      msg.setJMSPriority(priority);
      msg.setJMSExpiration((timeToLive != 0) ? System.currentTimeMillis() + timeToLive : timeToLive);
      msg.setJMSDestination(queue);
      dispatchMessage(-1, msg);
  }


  /**
   * Gets the associated queue.
   */

  public Queue getQueue() throws JMSException
  {
    ensureOpen();
    // This returns null when the sender was created without a queue.
    return (Queue) destination;
  }

}
