package com.evvodex.extention.offline;

import com.evvodex.extention.offline.protocol.OfflineMessage;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The client side of the JMS channel: requests go to the service's control topic, replies come
 * back on a temporary topic named as their JMSReplyTo.
 */
public class JmsChannel2 {
	static long RECEIVE_TIMEOUT = 30000;

	private TopicSession session;
	private TopicPublisher publisher;
	private TemporaryTopic replyTopic;
	private TopicSubscriber subscriber;

	public JmsChannel2(TopicConnection connection, Topic destination) throws JMSException {
		session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		publisher = session.createPublisher(destination);
		replyTopic = session.createTemporaryTopic();
		subscriber = session.createSubscriber(replyTopic);
		connection.start();
	}

	public void send(OfflineMessage message) throws JMSException {
		ObjectMessage objectMessage = session.createObjectMessage(message);
		objectMessage.setJMSReplyTo(replyTopic);
		publisher.publish(objectMessage);
	}

	/**
	 * Returns the body of the next reply, or null when none came in time.
	 */
	public Object receive() throws JMSException {
		ObjectMessage reply = (ObjectMessage) subscriber.receive(RECEIVE_TIMEOUT);
		return reply == null ? null : reply.getObject();
	}

	public void close() {
		try {
			subscriber.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		try {
			publisher.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		try {
			replyTopic.delete();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		try {
			session.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
