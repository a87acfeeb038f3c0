package com.evvodex.jms;

import protocol.ConsumeRequest;
import protocol.ConsumeResponse;
import protocol.CreatePublisherRequest;
import protocol.CreatePublisherResponse;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import selector.node.Selector2;
import selector.node.SelectorSyntaxException;
import selector.node.QueueException;
import dispatch.RequestChannel;

/**
 *
 * Implements the Session interface of the JMS API. Corresponds with a connection. <BR><BR>
 *
 * A TopicSession provides methods for creating TopicPublishers and TopicSubscribers.<BR><BR>
 */

public class TopicSessionImpl extends SessionBase implements TopicSession
{
    /**
     * This client id is handed to every publisher this session creates.
     */
    String clientId;

    protected TopicSessionImpl(ConnectionImpl connection, boolean isTransacted, int ackMode, int sessionId, RequestChannel transport, String destinationPrefix, String clientId)
    {
        super(connection,isTransacted,ackMode,sessionId, transport,destinationPrefix);
        this.clientId   = clientId;
    }

  /**
   * Creates a TopicSubscriber for the destination topic without a selector.
   */

  public TopicSubscriber createSubscriber(Topic topic) throws JMSException
  {
      // This means no selector and noLocal false.
      return createSubscriber(topic, null, false);
  }

  /**
   * Creates a TopicSubscriber for the destination topic. <BR><BR>
   *
   * <DD>messageSelector (<code>String</code>) = message selector.
   * Only messages with properties matching the message selector expression are delivered.
   * If its value is null or the empty string, it is not used.<BR>
   * Examples:<BR>
   * price > 5 AND price < 10<BR>
   * <BR>
   * <DD>noLocal (<code>boolean</code>) = whether the subscriber skips messages sent by its own connection.
   */

  public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException
  {
      checkOpen();

      if (topic == null)
          throw new InvalidDestinationException("Topic can not be null!");

      // The empty string is normalized to null, so the server and the subscriber see one form for
      // "no selector".
      if (messageSelector != null && messageSelector.equals(""))
          messageSelector = null;
      if (messageSelector != null)
      {
          // only validates the selector syntax
          try
          {
              // The parse only rejects bad syntax before any server call. The parsed selector is
              // discarded and the string itself is sent.
              Selector2 msgSel = new Selector2();
              msgSel.parse(messageSelector);
          }
          catch (QueueException ex)
          {
              // Both parse exception types map to InvalidSelectorException.
              throw new InvalidSelectorException("Wrong selector:" +
                  ex.getMessage());
          }
          catch (SelectorSyntaxException ex)
          {
              throw new InvalidSelectorException("Wrong selector:" +
                  ex.getMessage());
          }
      }

      ConsumeResponse resp = null;
      // A Topic that is not a TopicDestination fails its cast inside this try, so it surfaces as a
      // JMSException.
      try
      {
          // contact the server
          resp = (ConsumeResponse) (transport.sendRequest(new ConsumeRequest(super.
              sessionId, (TopicDestination)topic, messageSelector, noLocal)));
      }
      catch (Exception ex)
      {
          throw new JMSException(ex.toString());
      }
      if (resp.isSuccess() == true)
      {
          int consumerId = resp.getConsumerId();
          TopicSubscriberImpl ret = new TopicSubscriberImpl(super.transacted,
              super.acknowledgeMode, super.sessionId, super.transport, topic,
              messageSelector,this, noLocal);
          // The server-assigned consumer id is set before registration, so the session never holds
          // a subscriber without one.
          ret.setDestinationId(consumerId);
          registerConsumer(ret);
          return ret;
      }
      else
      {
          throw new JMSException(resp.getError().toString());
      }
  }

  /**
   * create a TopicPublisher to publish message to the topic associated by the parameter topic. <BR><BR>
   * If parameter topic is null, this is an unidentified publisher.<BR>
   *
   */

  public TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    this.checkOpen();

    // A null topic creates the publisher locally with destination id -1 and sends no server
    // request.
    if (topic == null)
        return new TopicPublisherImpl(this, topic, super.sessionId, -1, super.transport, super.destinationPrefix,clientId);

    CreatePublisherResponse resp = null;
    // A Topic that is not a TopicDestination fails its cast here and is reported as a
    // JMSException.
    try
    {
        // contact the server
        resp = (CreatePublisherResponse) (super.transport.sendRequest(new
                                                   CreatePublisherRequest(sessionId, (TopicDestination)topic)));
    }
    catch (Exception ex)
    {
        throw new JMSException(ex.toString());
    }

    if (resp.isSuccess() == true)
    {
      return new TopicPublisherImpl(this, topic, sessionId, resp.getProducerId(),super.transport,super.destinationPrefix,clientId);
    }
    else
    {
        throw new JMSException(resp.getError().toString());
    }
  }

  /**
   * This operation is not supported in Topic Session.
   */

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    // Queue operations throw IllegalStateException without checking whether the session is open.
    throw new javax.jms.IllegalStateException("Topic Session does not supported this operation!");
  }

  /**
   * This operation is not supported in Topic Session.
   */

  public Queue createQueue(String queueName) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Topic Session does not supported this operation!");
  }

  /**
   * This is rejected like the other queue operations, with no open check.
   */
  public QueueBrowser createBrowser(Queue queue) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Topic Session does not supported this operation!");
  }

  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
  {
    throw new javax.jms.IllegalStateException("Topic Session does not supported this operation!");
  }

}
