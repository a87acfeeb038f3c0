/*
 * Queue-only session. Receivers and senders are first registered with the server over the
 * session's RequestChannel, and the consumer or producer id it returns is wrapped in a local
 * object. Selectors are normalised and parsed locally before any request is sent, so a malformed
 * selector fails without a round trip. Every topic operation throws IllegalStateException.
 */
package com.evvodex.jms;

import dispatch.RequestChannel;
import protocol.CreateReceiverRequest;
import protocol.CreateReceiverResponse;
import protocol.CreateSenderRequest;
import protocol.CreateSenderResponse;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import selector.node.QueueException;
import selector.node.Selector2;
import selector.node.SelectorSyntaxException;

public class QueueSessionImpl extends SessionBase implements QueueSession {
	protected QueueSessionImpl(ConnectionImpl conn, boolean transacted, int acknowledgeMode, int session, RequestChannel transport, String prefix) {
		super(conn, transacted, acknowledgeMode, session, transport, prefix);
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		checkOpen();
		// Delegates with a null selector, so no parsing takes place.
		return createReceiver(queue, null);
	}

	public QueueReceiver createReceiver(Queue queue, String selector) throws JMSException {
		checkOpen();
		if (queue == null) {
			throw new InvalidDestinationException("queue is null!");
		}
		// An empty selector is treated as no selector, so it is neither parsed nor sent.
		if (selector != null && selector.equals("")) {
			selector = null;
		}
		if (selector != null) {
			try {
				new Selector2().parse(selector);
			} catch (QueueException qe) {
				throw new InvalidSelectorException("Wrong selector:" + qe.getMessage());
			} catch (SelectorSyntaxException se) {
				throw new InvalidSelectorException("Wrong selector:" + se.getMessage());
			}
		}

		CreateReceiverResponse response = null;
		try {
			// The cast to QueueDestination is inside the try, so a Queue of another class ends up
			// wrapped in a JMSException.
			response = (CreateReceiverResponse) super.transport.sendRequest(new CreateReceiverRequest(super.sessionId, (QueueDestination) queue, selector));
		} catch (Exception e) {
			throw new JMSException(e.toString());
		}
		if (response.isSuccess()) {
			int consumerId = response.getConsumerId();
			QueueReceiverImpl receiver = new QueueReceiverImpl(super.transacted, super.acknowledgeMode, super.sessionId, super.transport, queue,
					selector, this);
			// The consumer id from the server becomes the receiver's destination id before the
			// session registers the receiver.
			receiver.setDestinationId(consumerId);
			registerConsumer(receiver);
			return receiver;
		} else {
			throw new JMSException(response.getError().toString());
		}
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		checkOpen();
		if (queue == null) {
			// A null queue makes no request and gives a sender with producer id -1.
			return new QueueSenderImpl(this, queue, super.sessionId, -1, super.transport, super.destinationPrefix);
		}

		CreateSenderResponse response = null;
		try {
			response = (CreateSenderResponse) super.transport.sendRequest(new CreateSenderRequest(super.sessionId, (QueueDestination) queue));
		} catch (Exception e) {
			throw new JMSException(e.toString());
		}
		if (response.isSuccess()) {
			return new QueueSenderImpl(this, queue, super.sessionId, response.getProducerId(), super.transport, super.destinationPrefix);
		} else {
			throw new JMSException(response.getError().toString());
		}
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		// Each topic operation throws without checking whether the session is open.
		throw new javax.jms.IllegalStateException("Queue Session does not supported this operation!");
	}

	public Topic createTopic(String topicName) throws JMSException {
		throw new javax.jms.IllegalStateException("Queue Session does not supported this operation!");
	}

	public void unsubscribe(String name) throws JMSException {
		throw new javax.jms.IllegalStateException("Queue Session does not supported this operation!");
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		throw new javax.jms.IllegalStateException("Queue Session does not supported this operation!");
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		throw new javax.jms.IllegalStateException("Queue Session does not supported this operation!");
	}
}
