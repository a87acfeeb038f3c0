package com.evvodex.extention.offline;

import com.evvodex.extention.offline.protocol.OfflineMessage;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class encapsulates the JMS channel used to receive the request messages
 * and send the responses and notifications.
 *  
 */
public class JmsChannel {

	private TopicSubscriber subscriber;

	private RequestListener listener;

	private TopicConnectionFactory connectionFactory = null;
	private Topic controlTopic = null;
	private Topic iqServerTopic = null;
	private TopicSession session;
	private TopicConnection connection;
	private TopicPublisher publisher;
	private volatile boolean closed = false;

	/**
	 * Constructor with parameters of connection factory name, control topic name 
	 * send IQNotify topic name and a Listener object that handles the request message
	 * at server side.
	 * 
	 * @param tcfName
	 * @param controlTopicName
	 * @param iqServerTopicName
	 * @param listener
	 * @throws NamingException
	 * @throws JMSException
	 */
	public JmsChannel(String tcfName,String url,String controlTopicName, String iqServerTopicName, RequestListener listener)
			throws NamingException, JMSException {
		this.listener = listener;
		lookupResources(tcfName,url,controlTopicName, iqServerTopicName);
		createEndpoints();
	}

	private void createEndpoints() throws JMSException {
		connection = connectionFactory.createTopicConnection();
		session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		subscriber = session.createSubscriber(controlTopic);
		publisher = session.createPublisher(null);

	}

	/**
	 * Close this cahnnel.
	 */
	public synchronized void close() {
		if (closed)
			return;
		closed = true;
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
			session.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
		try {
			connection.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
	
	private void reconnect() throws JMSException{
		close();
		createEndpoints();
		closed = false;
		connection.start();
	}
	/**
	 * Send the response message to destination
	 * 
	 * @param reply the destination of the receiver
	 * @param message the content of the message
	 * @throws JMSException
	 */
	public synchronized void send(Topic reply, Serializable message) throws JMSException {
		if (closed)
			throw new JMSException("The channel has been closed!");
		ObjectMessage objectMessage = session.createObjectMessage(message);
		try {
			publisher.publish(reply, objectMessage);
		} catch (JMSException e) {
			reconnect();
			publisher.publish(reply, objectMessage);
		}
	}
	
	/**
	 * Notify the event to IQServer.
	 * @param notify
	 * @throws JMSException
	 */
	public synchronized void broadcast(Serializable notify)throws JMSException{
		if (closed)
			throw new JMSException("The channel has been closed!");
		if(iqServerTopic == null)
			return;
		ObjectMessage objectMessage = session.createObjectMessage(notify);
		try {
			publisher.publish(iqServerTopic, objectMessage);
		} catch (JMSException e) {
			reconnect();
			publisher.publish(iqServerTopic, objectMessage);
		}
	}

	/**
	 * Listen the request message and call the RequestListener if the message arrival.
	 * 
	 * @throws JMSException
	 */
	public void listen() throws JMSException {
		connection.start();
		while (!closed) {
			try {
				ObjectMessage objMessage = (ObjectMessage) subscriber.receive(10000);
				if (objMessage != null){
					OfflineMessage content = (OfflineMessage) objMessage.getObject();
					listener.onRequest(objMessage.getJMSReplyTo(), content);
				}
			} catch (JMSException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void lookupResources(String factoryName,String url,String controlTopicName, String iqServerTopicName) throws NamingException {
		Properties properties = new Properties();
		properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.evvodex.naming.ILINKContextFactoryImpl");
		properties.put(Context.PROVIDER_URL,url);
		InitialContext jndiContext = new InitialContext(properties);
		connectionFactory = (TopicConnectionFactory) jndiContext.lookup(factoryName);
		controlTopic = (Topic) jndiContext.lookup(controlTopicName);
		iqServerTopic = (Topic) jndiContext.lookup(iqServerTopicName);
		jndiContext.close();
	}
}
