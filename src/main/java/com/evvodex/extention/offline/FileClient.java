package com.evvodex.extention.offline;

import com.evvodex.extention.p2pfile.ProgressMonitor;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;

/**
 * Base for clients that exchange request and reply messages with the server over one topic
 * channel. Each request's code comes from nextId.
 */
public abstract class FileClient {

	protected JmsChannel2 channel;

	/**
	 * Seeded from the low 32 bits of the clock, so it may start negative and wraps past
	 * Integer.MAX_VALUE.
	 */
	private int requestCounter = (int) System.currentTimeMillis();

	protected ProgressMonitor listener = null;

	/**
	 * Constructor of FileClient, initilaize the member variables,on production
	 * environment,you'd better use JNDI to query the connection factory and
	 * destination objects
	 * 
	 * @param connection
	 * @param destination
	 * @throws JMSException
	 */
	public FileClient(TopicConnection connection, Topic destination)
			throws JMSException {
		channel = new JmsChannel2(connection, destination);
	}

	/**
	 * Closes the FileClient<br>
	 * Use it to close the client explicitly when not use it any more
	 */
	public void close() {
		// Closes only the channel. The caller still owns the TopicConnection and closes it, as the
		// main methods do.
		channel.close();
	}

	/**
	 * Returns next message id<br>
	 * This method is synchronized to avoid duplicated ids
	 * 
	 * @return the next unique message id
	 */
	protected synchronized int nextId() {
		return requestCounter++;
	}

	/**
	 * Returns the progress monitor
	 * 
	 * @return progress monitor
	 */
	public ProgressMonitor getListener() {
		return listener;
	}

	/**
	 * Sets the progress monitor
	 * 
	 * @param listener
	 *            the listener for receiving progress event
	 */
	public void setListener(ProgressMonitor listener) {
		this.listener = listener;
	}
}
