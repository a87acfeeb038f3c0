/*
 * Sends administration requests to a messaging server over JMS and checks the server's text
 * replies. The constructor only stores settings; connect must succeed before any operation,
 * because it opens the session, a temporary reply queue with its receiver, and a sender to the
 * management queue. Each create or delete method checks its arguments, packs them into a
 * Properties-based or name-based request tagged with a fixed byte code, and passes it to
 * sendRequest, which blocks until the server answers. shutdown, reboot and getConfiguration go
 * through sendCommand, which does not read a reply itself. The closed flag gates both send paths,
 * and repeat calls to connect or close return at once.
 */
package com.evvodex.admin;

import com.evvodex.jms.ConnectionFactoryImpl;

import request.AdminRequest;
import request.CommandRequest;
import request.NameRequest;
import request.PropertiesRequest;
import request.PropertyRequest;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

public class AdminImpl implements Admin
{
	/**
	 * JMS objects created by connect and shared by every request; the session, sender and receiver
	 * belong to the connection, so closing it in close releases them all.
	 */
	QueueConnection connection;
	QueueSession session;
	TemporaryQueue replyQueue;
	QueueReceiver receiver;
	QueueSender sender;

	/**
	 * Connection settings kept from the constructor and read only by connect.
	 */
	String protocol;
	String host;
	int port;
	String user;
	String password;
	/**
	 * True until connect succeeds and again after close; sendRequest and sendCommand refuse to run
	 * while it is true.
	 */
	boolean closed;
	
	/**
	 * Only stores settings, with no network work; because closed starts true, any request made
	 * before connect fails at once.
	 */
	public AdminImpl(String protocol, String host, int port, String user,
		String password)
	{
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		closed = true;
	}
	
	public void connect() throws AdminException, Exception
	{
		// Already connected: a second call does not open another connection.
		if (!closed)
			return;
			
		// Only jmp and jmps are accepted, and this check runs before any network work; e.g.
		// protocol "http" throws AdminException here.
		if (!"jmp".equals(this.protocol) && !"jmps".equals(this.protocol))
			throw new AdminException("Wrong listener type");
		
		try {
			// Builds the factory from the stored settings and logs in with the stored user and
			// password.
			ConnectionFactoryImpl factory = new ConnectionFactoryImpl(
				protocol, host, port, 10000L);
			connection = factory.createQueueConnection(user, password);
			// Non-transacted, auto-acknowledge session: each reply is acknowledged when receive
			// returns, so no commit is needed anywhere.
			session = connection.createQueueSession(false, 
				Session.AUTO_ACKNOWLEDGE);
			// Every request names this temporary queue as JMSReplyTo, so the server's answers come
			// back to this one receiver.
			replyQueue = session.createTemporaryQueue();
			receiver = session.createReceiver(replyQueue);
			// All requests go to the queue named ilinkmgrq; non-persistent delivery matches the
			// mode set on each message in sendRequest and sendCommand.
			sender = session.createSender(session.createQueue("ilinkmgrq"));
			sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			// Without start the receiver is handed no messages, so receive in sendRequest would
			// block.
			connection.start();
			
			// Set only after every step succeeded, so a failed connect leaves closed true and
			// later requests keep failing fast.
			closed = false;
		}
		catch (Exception e) {
			// Closes a half-opened connection; an error from that close is ignored so the original
			// failure is the one reported.
			if (connection != null) {
				try {
					connection.close();
				}
				catch (Exception ce) {
				}
			}
			// Rethrown as a plain Exception carrying only the message text.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Sends request code 1 with the keys demon, port and host; e.g. ("d1", 8080, null) sends
	 * port=8080 and host=localhost because a null host is replaced.
	 */
	public void createDemon(String name, int port, String host)
		throws Exception
	{
		if (name == null)
			throw new Exception("Demon name can not be null");
		if (port <= 0)
			throw new Exception("Port must be grater than zero");
		if (host == null)
			host = "localhost";
			
		Properties property = new Properties();
		property.setProperty("demon", name);
		property.setProperty("port", Integer.toString(port));
		property.setProperty("host", host);
		PropertiesRequest request = new PropertiesRequest((byte) 1,
			property);
		sendRequest(request);
	}

	/**
	 * Same request code 1 as the three-argument form, adding sockettype and allowedhosts only when
	 * they are non-null.
	 */
	public void createDemon(String name, int port, String host, String socketType,
		String allowedHosts) throws Exception
	{
		if (name == null)
			throw new Exception("Demon name can not be null");
		if (port <= 0)
			throw new Exception("Port must be grater than zero");
		if (host == null)
			host = "localhost";
			
		Properties property = new Properties();
		property.setProperty("demon", name);
		property.setProperty("port", Integer.toString(port));
		property.setProperty("host", host);
		if (socketType != null)
			property.setProperty("sockettype", socketType);
		if (allowedHosts != null)
			property.setProperty("allowedhosts", allowedHosts);
		PropertiesRequest request = new PropertiesRequest((byte) 1,
			property);
		sendRequest(request);
	}

	/**
	 * Adds four buffer keys, each written only when above zero, so 0 or a negative value leaves
	 * that key out; e.g. serverSendBuffer 65536 adds ssendbuffer=65536.
	 */
	public void createDemon(String name, int port, String host, String socketType,
		String allowedHosts, int serverSendBuffer, int serverReceiveBuffer,
		int channelSendBuffer, int channelReceiveBuffer) throws Exception
	{
		if (name == null)
			throw new Exception("Demon name can not be null");
		if (port <= 0)
			throw new Exception("Port must be grater than zero");
		if (host == null)
			host = "localhost";
			
		Properties property = new Properties();
		property.setProperty("demon", name);
		property.setProperty("port", Integer.toString(port));
		property.setProperty("host", host);
		// A non-null socket type must be exactly jmp or jmps, case-sensitive, or the method throws
		// before anything is sent.
		if (socketType != null) {
			if (!(socketType.equals("jmp") || socketType.equals("jmps")))
				throw new Exception("Socket type's value should be <jmp> or <jmps>");
			property.setProperty("sockettype", socketType);
		}
		if (allowedHosts != null)
			property.setProperty("allowedhosts", allowedHosts);
		if (serverSendBuffer > 0)
			property.setProperty("ssendbuffer", Integer.toString(serverSendBuffer));
		if (serverReceiveBuffer > 0)
			property.setProperty("sreceivebuffer", Integer.toString(serverReceiveBuffer));
		if (channelSendBuffer > 0)
			property.setProperty("csendbuffer", Integer.toString(channelSendBuffer));
		if (channelReceiveBuffer > 0)
			property.setProperty("creceivebuffer", Integer.toString(channelReceiveBuffer));

		PropertiesRequest request = new PropertiesRequest((byte) 1,
			property);
		sendRequest(request);
	}
	
	public void deleteDemon(String name) throws Exception
	{
		if (name == null)
			throw new Exception("Demon name can not be null");
		// Delete requests carry just a name instead of Properties, each with its own request code.
		NameRequest request = new NameRequest((byte) 2, name); 
		sendRequest(request);
	}

	/**
	 * The alias appears twice: as the aliase key and inside the path jndi#alias#<alias>#ref whose
	 * value is the factory name; e.g. alias a1 and factory f gives jndi#alias#a1#ref=f.
	 */
	public void createAliaseForConnectionFactory(String alias, String factoryName)
		throws Exception
	{
		if (alias == null || factoryName == null)
			throw new Exception("Factory name and its map can not be null");
	
		Properties property = new Properties();
		property.setProperty("aliase", alias);
		property.setProperty("jndi#alias#" + alias + "#ref", factoryName);
		PropertiesRequest request = new PropertiesRequest((byte) 8,
			property); 
		sendRequest(request);
	}

	public void deleteAliaseForConnectionFactory(String alias)
		throws Exception
	{
		if (alias == null)
			throw new Exception("Factory name can not be null");
		NameRequest request = new NameRequest((byte) 9, alias); 
		sendRequest(request);
	}
	
	/**
	 * Sends only the queue key; all three createQueue forms share request code 42 and differ only
	 * in the extra keys.
	 */
	public void createQueue(String name) throws Exception
	{
		if (name == null)
			throw new Exception("Queue name can not be null");
			
		Properties property = new Properties();
		property.setProperty("queue", name);
		PropertiesRequest request = new PropertiesRequest((byte) 42,
			property);
		sendRequest(request);
	}
		
	/**
	 * Per-queue settings go as #-separated paths under queues#queuedef#<name>; e.g. name q1 with
	 * cacheSize 100 writes queues#queuedef#q1#cachesize=100. cacheSize and maxMessages are always
	 * sent, even when zero or negative, while mode is left out when null.
	 */
	public void createQueue(String name, int cacheSize, int maxMessages, String mode)
		throws Exception
	{
		if (name == null)
			throw new Exception("Queue name can not be null");

		Properties property = new Properties();
		property.setProperty("queue", name);
		String tmp = "queues#queuedef#" + name + "#cachesize";
		String expirationOption = "queues#queuedef#" + name + "#maxmessages";
		String modeOption = "queues#queuedef#" + name + "#mode";
		property.setProperty(tmp, Integer.toString(cacheSize));
		property.setProperty(expirationOption, Integer.toString(maxMessages));
		if (mode != null)
			property.setProperty(modeOption, mode);
		PropertiesRequest request = new PropertiesRequest((byte) 42,
			property);
		sendRequest(request);
	}
	
	/**
	 * Adds cleanupinterval from expiration and flowcontrolstartsize to the keys of the
	 * four-argument form; only mode is optional, and every number is sent as given.
	 */
	public void createQueue(String name, int cacheSize, long expiration, int maxMessages,
		String mode, int flowControl) throws Exception
	{
		if (name == null)
			throw new Exception("Queue name can not be null");

		Properties property = new Properties();
		property.setProperty("queue", name);
		String cs = "queues#queuedef#" + name + "#cachesize";
		String es = "queues#queuedef#" + name + "#cleanupinterval";
		String expirationOption = "queues#queuedef#" + name + "#maxmessages";
		String modeOption = "queues#queuedef#" + name + "#mode";
		String flowControlOption = "queues#queuedef#" + name + "#flowcontrolstartsize";
		property.setProperty(cs, Integer.toString(cacheSize));
		property.setProperty(es, Long.toString(expiration));
		property.setProperty(expirationOption, Integer.toString(maxMessages));
		if (mode != null)
			property.setProperty(modeOption, mode);
		property.setProperty(flowControlOption, Integer.toString(flowControl));
		PropertiesRequest request = new PropertiesRequest((byte) 42,
			property);
		sendRequest(request);
	}
	
	public void deleteQueue(String queueName) throws Exception
	{
		if (queueName == null)
			throw new Exception("Queue name can not be null");
		
		NameRequest request = new NameRequest((byte) 43, queueName);
		sendRequest(request);
	}

	/**
	 * The topic name is sent as given with request code 51; no format check is made here.
	 */
	public void createTopic(String topicName) throws Exception
	{
		if (topicName == null)
			throw new Exception("Topic name can not be null");
			
		Properties property = new Properties();
		property.setProperty("topic", topicName);
		PropertiesRequest request = new PropertiesRequest((byte) 51,
			property);
		sendRequest(request);
	}
	
	public void deleteTopic(String topicName) throws Exception
	{
		if (topicName == null)
			throw new Exception("Topic name can not be null");
		
		NameRequest request = new NameRequest((byte) 52, topicName);
		sendRequest(request);
	}

	public void createGroup(String group) throws Exception
	{
		if (group == null)
			throw new Exception("Group name can not be null");
			
		Properties property = new Properties();
		property.setProperty("group", group);
		PropertiesRequest request = new PropertiesRequest((byte) 11,
			property);
		sendRequest(request);
	}
	
	public void deleteGroup(String group) throws Exception
	{
		if (group == null)
			throw new Exception("Group name can not be null");
		NameRequest request = new NameRequest((byte) 12, group);
		sendRequest(request);
	}
	
	/**
	 * Grants a queue name or pattern to a group with only the group and queue keys, leaving
	 * browse, send and receive out of the request.
	 */
	public void addGrantedQueueForGroup(String group, String grantedQueue)
		throws Exception
	{
		if (group == null || grantedQueue == null)
			throw new Exception("Group name and queue grant name can not be null");
		
		Properties property = new Properties();
		property.setProperty("group", group);
		property.setProperty("queue", grantedQueue);
		PropertiesRequest request = new PropertiesRequest((byte) 13,
			property);
		sendRequest(request);
	}
	
	/**
	 * Shares request code 13 with the two-argument form and adds browse, send and receive as the
	 * strings true or false.
	 */
	public void addGrantedQueueForGroup(String group, String grantedQueue, boolean allowBrowser,
		boolean allowSender, boolean allowReceiver) throws Exception
	{
		if (group == null || grantedQueue == null)
			throw new Exception("Group name and queue grant name can not be null");
		
		Properties property = new Properties();
		property.setProperty("group", group);
		property.setProperty("queue", grantedQueue);
		property.setProperty("browse", new Boolean(allowBrowser).toString());
		property.setProperty("send", new Boolean(allowSender).toString());
		property.setProperty("receive", new Boolean(allowReceiver).toString());
		PropertiesRequest request = new PropertiesRequest((byte) 13,
			property);
		sendRequest(request);
	}
	
	public void deleteGrantedQueueForGroup(String group, String quqeue) throws Exception
	{
		if (group == null || quqeue == null)
			throw new Exception("Group name and queue grant name can not be null");
		
		// The grant is identified by group and queue joined with a colon, e.g. group g and queue
		// q.* sends the name g:q.*.
		NameRequest request = new NameRequest((byte) 14,
			group + ":" + quqeue);
		sendRequest(request);
	
	}

	/**
	 * Topic grants mirror the queue grants: request code 18 with only the group and topic keys.
	 */
	public void addGrantedTopicForGroup(String group, String grantedTopicBaseName)
		throws Exception
	{
		if (group == null || grantedTopicBaseName == null)
			throw new Exception("Group name and topic grant name can not be null");
		
		Properties property = new Properties();
		property.setProperty("group", group);
		property.setProperty("topic", grantedTopicBaseName);
		PropertiesRequest request = new PropertiesRequest((byte) 18,
			property);
		sendRequest(request);
	}

	/**
	 * Adds publish, subscribe and durable as true or false strings to the same request code 18.
	 */
	public void addGrantedTopicForGroup(String group, String grantedTopicBaseName,
		boolean allowPublisher, boolean allowSubscriber, boolean allowDurableSubscriber)
		throws Exception
	{
		if (group == null || grantedTopicBaseName == null)
			throw new Exception("Group name and topic grant name can not be null");
		
		Properties property = new Properties();
		property.setProperty("group", group);
		property.setProperty("topic", grantedTopicBaseName);
		property.setProperty("publish", new Boolean(allowPublisher).toString());
		property.setProperty("subscribe", new Boolean(allowSubscriber).toString());
		property.setProperty("durable", new Boolean(allowDurableSubscriber).toString());
		PropertiesRequest request = new PropertiesRequest((byte) 18,
			property);
		sendRequest(request);
	}

	public void deleteGrantedTopicForGroup(String group, String grantedTopicBaseName)
		throws Exception
	{
		if (group == null || grantedTopicBaseName == null)
			throw new Exception("Group name and topic grant name can not be null");
		
		// Uses the same group:name form as deleteGrantedQueueForGroup, but with request code 19.
		NameRequest request = new NameRequest((byte) 19,
			group + ":" + grantedTopicBaseName);
		sendRequest(request);
	}
	
	/**
	 * Each limit is written only when above zero, so 0 means that limit is not configured; e.g.
	 * (rg, 10, 0, 5, 0) sends only maxsession=10 and maxproducer=5.
	 */
	public void createResourceGroup(String name, int session,
		int tmpQueue, int producer, int consumer) throws Exception
	{
		if (name == null)
			throw new Exception("Resource group's name can not be null");

		Properties property = new Properties();
		property.setProperty("resourcegroup", name);
		if (session > 0)
			property.setProperty("maxsession", Integer.toString(session));
		if (tmpQueue > 0)
			property.setProperty("maxtmpqueue", Integer.toString(tmpQueue));
		if (producer > 0)
			property.setProperty("maxproducer", Integer.toString(producer));
		if (consumer > 0)
			property.setProperty("maxconsumer", Integer.toString(consumer));
		PropertiesRequest request = new PropertiesRequest((byte) 23,
			property);
		sendRequest(request);
	}

	public void deleteResourceGroup(String name) throws Exception
	{
		if (name == null)
			throw new Exception("Resource group's name can not be null");
		NameRequest request = new NameRequest((byte) 24, name);
		sendRequest(request);
	}

	public void createUser(String name, String password, String group, String resourceGroup,
		String allowHosts) throws Exception
	{
		// Only the name is required; each other field is left out of the request when null, so
		// null means not configured rather than an empty value.
		if (name == null)
			throw new Exception("User name can not be null");

		Properties property = new Properties();
		property.setProperty("user", name);
		if (password != null)
			property.setProperty("password", password);
		if (group != null)
			property.setProperty("group", group);
		if (resourceGroup != null)
			property.setProperty("resourcegroup", resourceGroup);
		if (allowHosts != null)
			property.setProperty("allowedhosts", allowHosts);
		PropertiesRequest request = new PropertiesRequest((byte) 29, property);
		sendRequest(request);
	}

	public void deleteUser(String name) throws Exception
	{
		if (name == null)
			throw new Exception("User name can not be null");

		NameRequest request = new NameRequest((byte) 30, name);
		sendRequest(request);
	}
	
	/**
	 * Goes through sendCommand, so it returns as soon as the command is sent, without reading any
	 * reply.
	 */
	public void shutdown() throws Exception
	{
		sendCommand(new CommandRequest((byte) 61));
	}
	
	/**
	 * Like shutdown, sent with no reply read.
	 */
	public void reboot() throws Exception
	{
		sendCommand(new CommandRequest((byte) 62));
	}
	
	public void setConfigurationProperty(byte groupId, String key, String value)
		throws Exception
	{
		// Only the key is checked; the group id and #-separated key are passed through unchanged
		// and value may be null.
		if (key == null)
			throw new Exception("property name can not be null");
		PropertyRequest request = new PropertyRequest(groupId, key, value);
		sendRequest(request);
	}
	
	public String getConfiguration()
		throws Exception
	{
		// Sent through sendCommand, which does not wait, so this method reads the reply itself
		// below.
		CommandRequest request = new CommandRequest((byte) 59);
		sendCommand(request);
		// Blocks with no timeout until a message arrives on the reply queue.
		TextMessage reply = (TextMessage) receiver.receive();
		String message = reply.getText();
		// A reply that does not start with < is taken as error text rather than XML and becomes
		// the exception message.
		if (!message.startsWith("<"))
			throw new Exception(message);
			
		// Writes to tmp.xml relative to the working directory, replacing any earlier copy; the
		// same relative name is returned.
		BufferedWriter out = new BufferedWriter(new FileWriter("tmp.xml"));
		try {
			out.write(message);
			out.flush();
		}
		finally {
			// Closing in finally releases the file even when the write fails.
			out.close();
		}
		
		return "tmp.xml";
	}
	
	public void close()
	{
		// Does nothing when already closed or never connected.
		if (closed)
			return;
			
		try {
			// An error from closing the connection is ignored, so close never throws.
			connection.close();
		}
		catch (Exception e) {
		}
		// Set even when connection.close failed, so later requests fail fast instead of using the
		// old session.
		closed = true;
	}
	
	// Sends a request and waits for the server's "ok" reply
	private void sendRequest(AdminRequest request) throws Exception
	{
		if (closed)
			throw new Exception("The admin object has closed!");
	
		// setObject takes a Serializable, so the request is cast; a request type that is not
		// Serializable fails here with ClassCastException.
		ObjectMessage message = session.createObjectMessage();
		message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		// JMSReplyTo names the temporary queue whose receiver reads the answer below.
		message.setJMSReplyTo(replyQueue);
		message.setObject((Serializable) request);
		sender.send(message);
		// receive has no timeout, so a server that never replies blocks the caller indefinitely.
		TextMessage reply = (TextMessage) receiver.receive();
		// Any reply other than ok, in any letter case, becomes the exception message; e.g. "OK"
		// passes.
		if (!reply.getText().equalsIgnoreCase("ok"))
			throw new Exception(reply.getText());
	}
	
	// Sends a command without waiting for a reply
	private void sendCommand(CommandRequest command) throws Exception
	{
		if (closed)
			throw new Exception("The admin object has closed!");
		
		// Built the same way as in sendRequest, but any reply is left on the queue for the caller
		// to read, as getConfiguration does.
		ObjectMessage message = session.createObjectMessage();
		message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		message.setJMSReplyTo(replyQueue);
		message.setObject(command);
		sender.send(message);
	}
}
