/*
 * Implements a JNDI Context that resolves names by exchanging messages over JMS instead of keeping
 * a local table. The constructor reads the provider URL and an optional "connection.timeout" from
 * the environment, parses the URL, and opens one topic connection, session and publisher on the
 * "internal.naming" topic before marking the context open. lookup, bind and rebind each create a
 * temporary reply topic, publish a request object naming that topic as reply-to, and block for a
 * single reply; unbind publishes without waiting. Apart from close and getEnvironment, every other
 * Context operation throws OperationNotSupportedException.
 */
package com.evvodex.naming;

import app.visitor.NamedNode;
import app.visitor.NamedProducer;
import app.visitor.NamedSession;
import app.visitor.NamedTopic;

import com.evvodex.jms.ConnectionFactoryImpl;
import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.TemporaryQueueImpl;
import com.evvodex.jms.TemporaryTopicImpl;
import com.evvodex.jms.TopicDestination;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.ObjectMessage;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class ContextImpl implements Context, Serializable {
	/**
	 * Kept exactly as passed in and handed back unchanged by getEnvironment.
	 */
	Hashtable environment;
	ConnectionInfo connectionInfo = null;
	TopicConnection connection;
	TopicSession session;
	TopicPublisher publisher;
	/**
	 * Starts true so a constructor that fails part way leaves the context closed; lookup, bind,
	 * rebind and unbind all refuse to run while it is true.
	 */
	boolean closed = true;

	long timeout; //the timeout period for sending and receiving on JMS

	public ContextImpl(Hashtable table) throws NamingException {

		environment = table;
		// Any value of zero or below makes the receives wait without limit; with
		// "connection.timeout" set to "5000", each request waits at most 5000 milliseconds for its
		// reply.
		timeout = -1;

		String url = (String) environment.get(Context.PROVIDER_URL);
		if (url == null)
			throw new NamingException(" provider's url is Null! ");
		// The setting is optional, but text that is not a whole number aborts construction with a
		// NamingException.
		String tim = (String) environment.get("connection.timeout");
		if (tim != null) {
			try {
				timeout = Long.parseLong(tim);
			} catch (NumberFormatException e) {
				throw new NamingException("Value of connection timeout error:"
						+ e.getMessage());
			}
		}
		// An unsupported scheme or a missing or non-numeric port throws here, before any
		// connection is attempted.
		connectionInfo = UrlParser.parseUrl(url);
		String schemeID = connectionInfo.getScheme();

		connection = null;
		try {
			ConnectionFactoryImpl factory = new ConnectionFactoryImpl(schemeID,
					connectionInfo.getHost(), connectionInfo.getPort(),
					0L);

			connection = factory.createTopicConnection(connectionInfo
					.getUsername(), connectionInfo.getPassword());

			// A non-transacted session; it and the single publisher are shared by every request,
			// which is why the request methods are synchronized.
			session = connection.createTopicSession(false, 0);
			publisher = session.createPublisher(new TopicDestination(
					"internal.naming"));
			// The connection must be started for the reply subscribers to receive anything.
			connection.start();
			closed = false;
		} catch (Exception e) {
			// Releases whatever connection was opened before the failure; the cause is rethrown as
			// a NamingException carrying only its message.
			close();
			throw new NamingException(e.getMessage());
		}
	}

	public Object addToEnvironment(String propName, Object propVal)
			throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	/**
	 * Accepts only the temporary topic and queue implementations; the object is cast to
	 * QueueDestination and sent inside a NamedProducer, and any other type is rejected as
	 * unsupported.
	 */
	public synchronized void bind(String name, Object obj)
			throws NamingException {
		if (closed)
			throw new NamingException("context is closed!");

		if ((obj instanceof TemporaryTopicImpl)
				|| (obj instanceof TemporaryQueueImpl)) {
			TemporaryTopic replyTopic = null;
			TopicSubscriber subscriber = null;
			try {
				// A new temporary topic per call keeps this request's reply apart from replies to
				// any other request.
				replyTopic = session.createTemporaryTopic();
				subscriber = session
						.createSubscriber(replyTopic);

				ObjectMessage msg = session.createObjectMessage();
				msg.setObject(new NamedProducer(name, (QueueDestination) obj));
				msg.setJMSReplyTo(replyTopic);
				msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				// In JMS terms, priority 9 is the highest of the 0 to 9 range, and a time to live
				// of 0 means the request never expires.
				publisher.publish(msg, DeliveryMode.NON_PERSISTENT,
						9, 0);
				TextMessage reply = null;
				if (timeout > 0) {
					reply = (TextMessage) subscriber.receive(timeout);
				} else {
					reply = (TextMessage) subscriber.receive();
				}

				// The reply protocol: no reply means the wait timed out, a reply with non-null
				// text carries an error message, and a reply with null text means success.
				String message = null;
				if (reply != null)
					message = reply.getText();

				// Cleanup runs before the outcome checks; the exceptions those checks throw land
				// in the catch below, where release repeats the cleanup and ignores its errors.
				subscriber.close();
				replyTopic.delete();

				if (reply == null)
					throw new NamingException("Connection timeout!");
				if (message != null)
					throw new Exception(message);

			} catch (Exception e) {
				// Frees the subscriber and temporary topic on any failure, including a
				// ClassCastException if the reply is not a TextMessage.
				release(subscriber, replyTopic);
				throw new NamingException(e.getMessage());
			}
		} else {
			throw new OperationNotSupportedException("not supported");
		}

	}

	public void bind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	/**
	 * Errors from closing the connection are ignored and the context is marked closed regardless;
	 * in JMS, closing a connection also closes its session and publisher.
	 */
	public synchronized void close() throws NamingException {
		try {
			if (connection != null)
				connection.close();
		} catch (Exception ex) {
		}
		closed = true;
	}

	/**
	 * Best-effort cleanup: each step has its own try so a failed close still lets the temporary
	 * topic be deleted, and null arguments are skipped.
	 */
	private static void release(TopicSubscriber subscriber, TemporaryTopic replyTopic) {
		try {
			if (subscriber != null)
				subscriber.close();
		} catch (Exception ex) {
		}
		try {
			if (replyTopic != null)
				replyTopic.delete();
		} catch (Exception ex) {
		}
	}

	public String composeName(String name, String prefix)
			throws NamingException {
		throw new OperationNotSupportedException("not supported");

	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public Hashtable getEnvironment() throws NamingException {
		return environment;
	}

	public String getNameInNamespace() throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public NameParser getNameParser(String name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public NamingEnumeration list(String name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public NamingEnumeration list(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	/**
	 * The reply must be an ObjectMessage: no reply within the timeout gives "Connection timeout!",
	 * a reply holding a null object gives NameNotFoundException, and otherwise the carried object
	 * is returned.
	 */
	public synchronized Object lookup(String name) throws NamingException {
		if (closed)
			throw new NamingException("context is closed!");

		Object retobj = null;
		boolean timeoutoccur = false;
		TemporaryTopic replyTopic = null;
		TopicSubscriber subscriber = null;
		if (name == null) {
			throw new OperationNotSupportedException(
					"The name to be lookup cannot be null!");
		} else {
			try {				
				replyTopic = session.createTemporaryTopic();
				subscriber = session
						.createSubscriber(replyTopic);
				connection.start();
				
				ObjectMessage msg = session.createObjectMessage();
				// The request is a NamedTopic carrying just the name to resolve.
				msg.setObject(new NamedTopic(name));
				msg.setJMSReplyTo(replyTopic);
				msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				publisher.publish(msg, DeliveryMode.NON_PERSISTENT,
						9, 0);

				ObjectMessage reply = null;
				if (timeout > 0) {
					reply = (ObjectMessage) subscriber.receive(timeout);
				} else {
					reply = (ObjectMessage) subscriber.receive();
				}

				// timeoutoccur records a missing reply so the outcome can be reported only after
				// the subscriber and topic have been cleaned up.
				if (reply != null) {
					retobj = reply.getObject();
				} else {
					timeoutoccur = true;
				}

				subscriber.close();
				replyTopic.delete();

			} catch (Exception e) {
				release(subscriber, replyTopic);
				throw new NamingException(e.getMessage());
			}
		}

		if (timeoutoccur)
			throw new NamingException("Connection timeout!");
		else if (retobj == null)
			throw new NameNotFoundException(
					name + " is not defined in JNDI!");
		else
			return retobj;

	}

	public Object lookup(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public Object lookupLink(String name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public Object lookupLink(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	/**
	 * Follows the same request and reply protocol as bind, with the same type rule, but wraps the
	 * destination in a NamedSession instead of a NamedProducer.
	 */
	public synchronized void rebind(String name, Object obj)
			throws NamingException {

		if (closed)
			throw new NamingException("context is closed!");

		if ((obj instanceof TemporaryTopicImpl)
				|| (obj instanceof TemporaryQueueImpl)) {
			TemporaryTopic replyTopic = null;
			TopicSubscriber subscriber = null;
			try {
				replyTopic = session.createTemporaryTopic();
				subscriber = session
						.createSubscriber(replyTopic);

				ObjectMessage msg = session.createObjectMessage();
				msg.setObject(new NamedSession(name,
						(QueueDestination) obj));
				msg.setJMSReplyTo(replyTopic);
				msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				publisher.publish(msg, DeliveryMode.NON_PERSISTENT,
						9, 0);

				TextMessage reply = null;
				if (timeout > 0) {
					reply = (TextMessage) subscriber.receive(timeout);
				} else {
					reply = (TextMessage) subscriber.receive();
				}

				String message = null;
				if (reply != null)
					message = reply.getText();

				subscriber.close();
				replyTopic.delete();

				if (reply == null)
					throw new NamingException("Connection timeout!");
				if (message != null)
					throw new Exception(message);
				return;

			} catch (Exception e) {
				release(subscriber, replyTopic);
				throw new NamingException(e.getMessage());
			}
		} else {
			throw new OperationNotSupportedException("not supported");
		}

	}

	public void rebind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public Object removeFromEnvironment(String name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public void rename(String oldname, String newname) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	public void rename(Name oldname, Name newname) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}

	/**
	 * Fire-and-forget: no reply topic is created, so the caller never learns whether the name
	 * existed; only failures to build or publish the message are reported.
	 */
	public synchronized void unbind(String name) throws NamingException {

		if (closed)
			throw new NamingException("context is closed!");

		try {
			ObjectMessage msg = session.createObjectMessage();
			msg.setObject(new NamedNode(name));
						
			msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			publisher.publish(msg, DeliveryMode.NON_PERSISTENT,
					9, 0);

		} catch (Exception e) {
			throw new NamingException(e.getMessage());
		}
	}

	public void unbind(Name name) throws NamingException {
		throw new OperationNotSupportedException("not supported");
	}
}
