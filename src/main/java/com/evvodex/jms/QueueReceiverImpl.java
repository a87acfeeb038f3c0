package com.evvodex.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import dispatch.RequestChannel;

/**
 *
 * Implements the QueueReceiver interface of the JMS API. Corresponds with a session. <BR><BR>
 *
 * It may receive a message corresponding to a queue. <BR><BR>
 */

public class QueueReceiverImpl extends MessageConsumerImpl
    implements QueueReceiver
{
  /**
   * The queue is kept here because the superclass constructor takes no destination.
   */
  Queue queue;

  public QueueReceiverImpl(boolean isTrans, int ackMode, int destinationId, RequestChannel conn,
                            Queue queue, String messageSelector,SessionBase sess)
  {
    super(isTrans,ackMode,destinationId, conn, messageSelector, sess);
    this.queue  = queue;
  }

  /**
   * Gets the associated queue for this receiver.
   */

  public Queue getQueue() throws JMSException
  {
    // This fails once the receiver is closed, even though the queue is held locally.
    ensureOpen();
    return queue;
  }

}
