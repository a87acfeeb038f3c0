/*
 * JMS message producer tied to one session and, optionally, one fixed destination. Each send
 * overload checks that the producer and the session are open and applies its own destination rule.
 * prepareMessage then stamps headers and properties, and dispatchMessage delivers the result. In a
 * transacted session the message goes to the session's writeFrame; otherwise it is sent as a
 * RoutingEnvelope over the shared RequestChannel and the caller waits for the SendMessageResponse.
 * The fixed-destination overloads pass producerId, and the overloads that take a destination pass
 * -1.
 */
package com.evvodex.jms;

import dispatch.AckMessage;
import dispatch.RequestChannel;
import message.JmsMessage;
import protocol.CloseProducerRequest;
import protocol.RoutingEnvelope;
import protocol.SendMessageResponse;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Topic;

public class ProducerImpl implements MessageProducer {
	boolean isClosed = false;
	int sessionId;
	int producerId;
	RequestChannel transport;
	String idPrefix;
	SessionBase session;
	Destination destination;

	boolean disableMessageId = false;
	boolean disableMessageTimestamp = false;
	/**
	 * Defaults apply to the overloads without per-call values: persistent delivery, priority 4 and
	 * a time to live of 0, which means no expiration.
	 */
	int deliveryMode = DeliveryMode.PERSISTENT;
	int priority = 4;
	long timeToLive = 0;

	/**
	 * Counter used in generated message ids; prepareMessage resets it to 0 when it reaches
	 * Integer.MAX_VALUE.
	 */
	int messageSequence = 0;

	public ProducerImpl(SessionBase session, Destination dest, int sessionId, int producerId, RequestChannel transport, String prefix) {
		this.session = session;
		this.sessionId = sessionId;
		this.producerId = producerId;
		this.transport = transport;
		// Appended to every generated message id.
		this.idPrefix = prefix;
		this.destination = dest;
	}

	protected void ensureOpen() throws JMSException {
		if (isClosed) {
			throw new JMSException("Message producer is closed");
		}
		// The session's own check also runs, so a closed session makes every guarded call fail
		// even when this producer is open.
		session.checkOpen();
	}

	/**
	 * Returns the message that must be sent from here on. A message that is not a JmsMessage is
	 * replaced by the result of MessageConverter, so the later casts to JmsMessage hold.
	 */
	Message prepareMessage(Message message) throws JMSException {
		if (!(message instanceof JmsMessage)) {
			message = MessageConverter.copyMessage(message);
		}
		((JmsMessage) message).prepareForSend();

		// The session's selector holds the connection's user name, as set in createSession.
		message.setStringProperty("JMSXUserID", session.getSelector());

		message.setJMSDeliveryMode(deliveryMode);
		message.setJMSPriority(priority);
		// Example: a time to live of 60000 at time T gives expiration T+60000, and a time to live
		// of 0 gives expiration 0.
		message.setJMSExpiration(timeToLive != 0L ? System.currentTimeMillis() + timeToLive : timeToLive);
		if (!disableMessageTimestamp) {
			message.setJMSTimestamp(System.currentTimeMillis());
		}
		if (!disableMessageId) {
			StringBuffer buf = new StringBuffer(64);
			// Example: at time T with counter 5 the id is "T-5-" followed by the prefix, and the
			// counter becomes 6.
			buf.append(System.currentTimeMillis()).append("-").append(messageSequence++).append("-").append(idPrefix);
			message.setJMSMessageID(buf.toString());
			// The check comes after the increment, so the counter resets as soon as it reaches
			// MAX_VALUE and that value never appears in an id.
			if (messageSequence == Integer.MAX_VALUE) {
				messageSequence = 0;
			}
		}

		// A value the caller already set is kept; only a missing property is set to false.
		if (message.getStringProperty("JMS_ILINK_BC") == null) {
			message.setBooleanProperty("JMS_ILINK_BC", false);
		}
		return message;
	}

	void dispatchMessage(int destId, Message message) throws JMSException {
		// A transacted send makes no round trip here. Both paths reach sendCompleted only if no
		// exception was thrown.
		if (session.getTransacted()) {
			session.writeFrame(destId, (JmsMessage) message);
		} else {
			SendMessageResponse ackFrame = null;
			try {
				ackFrame = (SendMessageResponse) transport.sendRequest(new RoutingEnvelope(this.sessionId, destId, (JmsMessage) message, true));
			} catch (Exception e) {
				throw new JMSException(e.toString());
			}
			if (!ackFrame.isSuccess()) {
				throw new JMSException(ackFrame.getError().toString());
			}
			// A positive delay in the reply pauses the sending thread. An interrupt ends the pause
			// early and the thread's interrupt status is kept.
			long stallTime = ackFrame.getDelay();
			if (stallTime > 0) {
				try {
					Thread.sleep(stallTime);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		((JmsMessage) message).sendCompleted();
	}

	public void setDisableMessageID(boolean value) throws JMSException {
		ensureOpen();
		disableMessageId = value;
	}

	public boolean getDisableMessageID() throws JMSException {
		ensureOpen();
		return disableMessageId;
	}

	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		ensureOpen();
		disableMessageTimestamp = value;
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		ensureOpen();
		return disableMessageTimestamp;
	}

	public void setDeliveryMode(int mode) throws JMSException {
		ensureOpen();
		// Only the two JMS delivery modes are accepted; the per-call send overloads set their
		// arguments on the message without this check.
		if (mode != DeliveryMode.PERSISTENT && mode != DeliveryMode.NON_PERSISTENT) {
			throw new JMSException("Delivery mode is invalid!");
		}
		this.deliveryMode = mode;
	}

	public int getDeliveryMode() throws JMSException {
		ensureOpen();
		return deliveryMode;
	}

	public void setPriority(int priority) throws JMSException {
		ensureOpen();
		// Accepts the JMS range 0 to 9 inclusive.
		if (priority < 0 || priority > 9) {
			throw new JMSException("Priority is invalid!");
		}
		this.priority = priority;
	}

	public int getPriority() throws JMSException {
		ensureOpen();
		return priority;
	}

	public void setTimeToLive(long ttl) throws JMSException {
		ensureOpen();
		// Zero is allowed and means no expiration.
		if (ttl < 0) {
			throw new JMSException("TTL is invalid!");
		}
		this.timeToLive = ttl;
	}

	public long getTimeToLive() throws JMSException {
		ensureOpen();
		return timeToLive;
	}

	public Destination getDestination() throws JMSException {
		// No open check, so the destination can still be read after close.
		return destination;
	}

	public void close() throws JMSException {
		// Closing an already closed producer, or any producer of a closed session, is a silent
		// no-op.
		if (isClosed || session.isClosed()) {
			return;
		}
		// Marked closed before the request, so the producer stays closed even if the server's
		// reply is a failure.
		isClosed = true;

		// A producer id of -1 has nothing to release on the server, so no request is sent.
		if (producerId == -1) {
			return;
		}

		AckMessage ackFrame = null;
		try {
			ackFrame = transport.sendRequest(new CloseProducerRequest(sessionId, producerId));
		} catch (Exception e) {
			throw new JMSException(e.toString());
		}
		if (!ackFrame.isSuccess()) {
			throw new JMSException(ackFrame.getError().toString());
		}
	}

	public void send(Message message) throws JMSException {
		ensureOpen();

		if (destination == null) {
			throw new InvalidDestinationException("The destination object is null!");
		}

		message = prepareMessage(message);
		message.setJMSDestination(destination);
		// Topic messages also carry the session's client id.
		if (destination instanceof Topic) {
			message.setStringProperty("JMS_ILINK_CID", session.getClientId());
		}
		dispatchMessage(this.producerId, message);
	}

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		ensureOpen();
		if (destination == null) {
			throw new InvalidDestinationException("The destination object is null!");
		}

		message = prepareMessage(message);
		// These per-call values overwrite the ones prepareMessage took from the producer's
		// defaults; the expiration follows the same rule.
		message.setJMSDeliveryMode(deliveryMode);
		message.setJMSPriority(priority);
		message.setJMSExpiration(timeToLive != 0L ? System.currentTimeMillis() + timeToLive : timeToLive);
		message.setJMSDestination(destination);
		if (destination instanceof Topic) {
			message.setStringProperty("JMS_ILINK_CID", session.getClientId());
		}
		dispatchMessage(this.producerId, message);
	}

	public void send(Destination destination, Message message) throws JMSException {
		ensureOpen();
		// Rejected when the call names no destination, or when both this producer and the call
		// name one.
		if (destination == null) {
			throw new InvalidDestinationException("The destination object is null!");
		}
		if (destination != null && this.destination != null) {
			throw new InvalidDestinationException("The destination object has been set!");
		}

		message = prepareMessage(message);
		message.setJMSDestination(destination);
		if (destination instanceof Topic) {
			message.setStringProperty("JMS_ILINK_CID", session.getClientId());
		}
		// The id -1 is used because this overload sends to a destination given per call, not to a
		// producer registered for one.
		dispatchMessage(-1, message);
	}

	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		ensureOpen();
		if (destination == null) {
			throw new InvalidDestinationException("The destination object is null!");
		}
		if (destination != null && this.destination != null) {
			throw new InvalidDestinationException("The destination queue object has been set!");
		}

		message = prepareMessage(message);

		message.setJMSDeliveryMode(deliveryMode);
		message.setJMSPriority(priority);
		message.setJMSExpiration(timeToLive != 0L ? System.currentTimeMillis() + timeToLive : timeToLive);
		message.setJMSDestination(destination);
		if (destination instanceof Topic) {
			message.setStringProperty("JMS_ILINK_CID", session.getClientId());
		}
		dispatchMessage(-1, message);
	}
}
