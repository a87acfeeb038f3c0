/*
 * Publishes messages either to the topic fixed at creation or to one named on each call, never
 * both. Every publish checks the producer is open, lets prepareMessage produce the message to
 * send, sets its destination and the client id property JMS_ILINK_CID, and hands it to
 * dispatchMessage. The fixed-topic forms pass this producer's id, and the per-call forms pass -1.
 */
package com.evvodex.jms;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class TopicPublisherImpl extends ProducerImpl implements TopicPublisher {

    String clientId;

    public TopicPublisherImpl(
            SessionBase session,
            Topic destination,
            int ackMode,
            int destId,
            dispatch.RequestChannel transport,
            String idPrefix,
            String clientId)
    {
        super(session, destination, ackMode, destId, transport, idPrefix);
        this.clientId = clientId;        
    }

    public Topic getTopic() throws JMSException {
        ensureOpen();
        return (Topic)destination;
    }

    public void publish(Message msg) throws JMSException {
        ensureOpen();
        // Needs the fixed topic; a publisher created without one must use the overloads that take
        // a topic.
        if (destination == null) throw new UnsupportedOperationException("Topic can't be null!");
        // Later setters act on the message returned by prepareMessage, which is the one
        // dispatched.
        msg = prepareMessage(msg);
        msg.setJMSDestination(destination);
        msg.setStringProperty("JMS_ILINK_CID", clientId);
        dispatchMessage(producerId, msg);
    }

    public void publish(Message msg, int deliveryMode, int priority, long timeToLive) throws JMSException {
        ensureOpen();
        if (destination == null) throw new UnsupportedOperationException("Topic can't be null!");
        msg = prepareMessage(msg);
		msg.setJMSDeliveryMode(deliveryMode);
		msg.setJMSPriority(priority);
		// A timeToLive of 0 keeps expiration at 0, which means no expiry; otherwise it becomes an
		// absolute time, e.g. 5000 at current time T gives T+5000.
		msg.setJMSExpiration(timeToLive != 0 ? System.currentTimeMillis() + timeToLive : timeToLive);
		msg.setJMSDestination(destination);
        msg.setStringProperty("JMS_ILINK_CID", clientId);
        dispatchMessage(producerId, msg);
    }

    public void publish(Topic dest, Message msg) throws JMSException {
        ensureOpen();
        if (destination != null) throw new UnsupportedOperationException("Topic has been defined!");
        if (dest == null) throw new InvalidDestinationException("The destination object is null!");
        msg = prepareMessage(msg);
        msg.setJMSDestination(dest);
        msg.setStringProperty("JMS_ILINK_CID", clientId);
        dispatchMessage(-1, msg);
    }

    public void publish(Topic dest, Message msg, int deliveryMode, int priority, long timeToLive) throws JMSException {
        ensureOpen();
        // Here the null check on dest runs before the fixed-topic check, the reverse of the
        // shorter overload, so when both apply this one throws InvalidDestinationException.
        if (dest == null) throw new InvalidDestinationException("The destination object is null!");
        if (destination != null) throw new UnsupportedOperationException("Topic has been defined!");
        msg = prepareMessage(msg);
		msg.setJMSDeliveryMode(deliveryMode);
		msg.setJMSPriority(priority);
		msg.setJMSExpiration(timeToLive != 0 ? System.currentTimeMillis() + timeToLive : timeToLive);
		msg.setJMSDestination(dest);
        msg.setStringProperty("JMS_ILINK_CID", clientId);
        dispatchMessage(-1, msg);
    }
}
