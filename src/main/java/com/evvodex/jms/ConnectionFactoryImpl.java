/*
 * Builds JMS queue, topic and generic connections, each over a new socket to one host and port,
 * choosing the socket factory class by protocol name. The factory is loaded by reflection on first
 * use and cached in socketFactory. Every connection gets a fresh socket made with the stored retry
 * settings, and a positive timeout registers the connection with a keeper. Queue and topic
 * creation lock this factory; createConnection does not.
 */
package com.evvodex.jms;

import com.evvodex.net.sf.SocketFactory;

import java.io.Serializable;
import java.net.Socket;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class ConnectionFactoryImpl implements QueueConnectionFactory, TopicConnectionFactory, Serializable {

	final String normalFactoryClass = "com.evvodex.net.sf.NormalSocketFactory";
	final String jsseFactoryClass = "com.evvodex.net.sf.JSSESocketFactory";
	final String plainProtocol = "jmp";
	final String secureProtocol = "jmps";

	String socketFactoryClass = normalFactoryClass;

	SocketFactory socketFactory;
	String host;
	int port;
	long timeout;
	int retryCount;
	int retryDelay;

	public ConnectionFactoryImpl(String protocol, String host, int port) {
		// Only the exact string "jmps" selects the JSSE factory; any other value, including null
		// or "jmp", keeps the plain one.
		if (secureProtocol.equals(protocol))
			socketFactoryClass = jsseFactoryClass;
		this.host = host;
		this.port = port;
		// Default of 60000 ms, which the longer constructors overwrite after this one has run.
		this.timeout = 60000;
		// retryCount and retryDelay default to -1, and are passed unchanged to createSocket.
		retryCount = -1;
		retryDelay = -1;
	}

	public ConnectionFactoryImpl(String protocol, String host, int port, long timeout) {
		this(protocol, host, port);
		this.timeout = timeout;
	}

	/**
	 * Values flow through the chained constructors, so protocol choice and defaults are set once
	 * in the three-argument form before being overwritten here.
	 */
	public ConnectionFactoryImpl(String protocol, String host, int port, long timeout, int retryCount, int retryDelay) {
		this(protocol, host, port, timeout);
		this.retryCount = retryCount;
		this.retryDelay = retryDelay;
	}

	public QueueConnection createQueueConnection() throws JMSException {
		return createQueueConnection(null, null);
	}

	public synchronized QueueConnection createQueueConnection(String username, String password) throws JMSException {
		Socket socket = null;
		try {
			// The class named by socketFactoryClass is created once and reused. A failure in
			// loading it or in making the socket becomes a JMSException naming host and port.
			if (socketFactory == null)
				socketFactory = (SocketFactory) Class.forName(socketFactoryClass).newInstance();
			socket = socketFactory.createSocket(host, port, retryCount, retryDelay);
		} catch (Exception e) {
			throw new JMSException("Can not create socket to " + host + ":" + port + ", message: " + e.getMessage());
		}

		// A null username becomes "anonymous"; the password is passed on as given, null included.
		QueueConnectionImpl connection = new QueueConnectionImpl(username != null ? username : "anonymous", password,
				socket);
		// A timeout of zero or below skips keeper registration, e.g. new
		// ConnectionFactoryImpl("jmp", h, p, 0) yields connections that are never registered.
		if (timeout > 0)
			connection.registerWithKeeper(timeout);

		return connection;
	}

	public TopicConnection createTopicConnection() throws JMSException {
		return createTopicConnection(null, null);
	}

	public synchronized TopicConnection createTopicConnection(String username, String password) throws JMSException {
		Socket socket = null;
		try {
			if (socketFactory == null)
				socketFactory = (SocketFactory) Class.forName(socketFactoryClass).newInstance();
			socket = socketFactory.createSocket(host, port, retryCount, retryDelay);
		} catch (Exception e) {
			throw new JMSException("Create socket failure on " + host + ":" + port + ", reason: " + e.getMessage());
		}

		TopicConnectionImpl connection = new TopicConnectionImpl(username != null ? username : "anonymous", password,
				socket);
		if (timeout > 0)
			connection.registerWithKeeper(timeout);

		return connection;
	}

	public Connection createConnection() throws JMSException {
		return createConnection(null, null);
	}

	/**
	 * Same steps as the queue and topic methods, returning a ConnectionImpl, but without the lock
	 * on this factory.
	 */
	public Connection createConnection(String username, String password) throws JMSException {
		Socket socket = null;
		try {
			if (socketFactory == null)
				socketFactory = (SocketFactory) Class.forName(socketFactoryClass).newInstance();
			socket = socketFactory.createSocket(host, port, retryCount, retryDelay);
		} catch (Exception e) {
			throw new JMSException("Can not create socket to " + host + ":" + port + ", message: " + e.getMessage());
		}

		ConnectionImpl connection = new ConnectionImpl(username != null ? username : "anonymous", password, socket);
		if (timeout > 0)
			connection.registerWithKeeper(timeout);

		return connection;
	}
}
