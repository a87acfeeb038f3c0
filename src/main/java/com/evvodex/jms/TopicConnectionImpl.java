/*
 * Topic variant of ConnectionImpl. createTopicSession repeats the server round trip of
 * createSession but wraps the returned id in a TopicSessionImpl, which also receives the current
 * client id.
 */
package com.evvodex.jms;

import protocol.CreateSessionRequest;
import protocol.CreateSessionResponse;

import java.net.Socket;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * the implementation of TopicConnection interface.
 */
public class TopicConnectionImpl extends ConnectionImpl implements TopicConnection {
	protected TopicConnectionImpl(String userName, String password, Socket socket) throws JMSException {
		// The whole socket handshake and login of ConnectionImpl runs here.
		super(userName, password, socket);
	}

	public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
		checkNotClosed();

		CreateSessionResponse response = null;
		try {
			response = (CreateSessionResponse) super.transport.sendRequest(new CreateSessionRequest(transacted, acknowledgeMode));
		} catch (Exception e) {
			throw new JMSException(e.toString());
		}
		if (response.isSuccess()) {
			int sessionId = response.getSessionId();
			// The client id is read once at creation; addSession then blocks setClientID, so it
			// cannot change afterwards.
			TopicSessionImpl session = new TopicSessionImpl(this, transacted, acknowledgeMode, sessionId, super.transport, super.localAddress, this.getClientID());
			session.setSelector(super.userName);
			session.setAckIndex(registerSink(session));
			addSession(session);
			return session;
		} else {
			throw new JMSException(response.getError().toString());
		}
	}

	/**
	 * Adds a Topic overload next to the inherited Destination one; both check for closure and then
	 * throw.
	 */
	public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		checkNotClosed();
		throw new JMSException("createConnectionConsumer is not supported!");
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		checkNotClosed();
		throw new JMSException("createDurableConnectionConsumer is not supported!");
	}
}
