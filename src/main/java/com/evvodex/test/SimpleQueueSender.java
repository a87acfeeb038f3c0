/*
 * Sends the same persistent text message 10000 times to a queue found by name through JndiLookup,
 * and logs send timings through log4j. main needs exactly two arguments: the queue name and a
 * log4j configuration file. It looks up the factory and the queue, sends on a non-transacted
 * session, and at the end closes the connection and passes the exit code to JndiLookup.exit.
 */
package com.evvodex.test;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sends text messages to the message queue and has a log file.
 */
public class SimpleQueueSender {

	public static void main(String[] args) {
		Logger logger = Logger.getLogger("Sender");
		QueueConnectionFactory qconFactory = null;
		QueueConnection qconnection = null;
		QueueSession qsession = null;
		Queue queue = null;
		QueueConnection connection = null;
		QueueSender msgSender = null;
		String msgText = new String("你好");
		TextMessage message = null;
		final int NUM_MSGS = 10000;
		int exitResult = 0;

		if (args.length != 2) {
			System.out.println("Usage: java SimpleQueueSender "
					+ "<queue_name> <logConfigFile>");
			System.exit(1);
		}
	    String queueName = new String(args[0]);
		System.out.println("Queue name is " + queueName );

		// Loads the log4j properties, so the debug timing lines go wherever the file directs and
		// appear only if it enables debug for this logger.
		PropertyConfigurator.configure(args[1]);
	    
		try {
			qconFactory = (QueueConnectionFactory) JndiLookup
					.lookup("QueueConnectionFactory");
			
			System.out.println("First phase successfully!");
			// The connection is never started, since sending does not need it.
			connection = qconFactory.createQueueConnection();
			System.out.println("queueconnection successfully!");
			queue = (Queue) JndiLookup.lookup(queueName);
			System.out.println("queue successfully!");
		} catch (JMSException e) {
			System.out.println("Connection problem: " + e.toString());
			System.exit(1);
		} catch (NamingException e) {
			System.out.println("JNDI lookup problem: " + e.toString());
			System.exit(1);
		}

		try {
			qsession = connection.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);
			msgSender = qsession.createSender(queue);
			message = qsession.createTextMessage();
			message.setText(msgText);
			// Persistent delivery applies to every send from this sender.
			msgSender.setDeliveryMode(DeliveryMode.PERSISTENT);	
			long time1 = System.currentTimeMillis();
			for (int i = 0; i < NUM_MSGS; i++) {
				long pretime = System.currentTimeMillis();
				logger.debug(i + ": before sending message: " + pretime);
				msgSender.send(message);
				long aftertime = System.currentTimeMillis();
				logger.debug(i + ": after sending message: " + aftertime);
				// The per-send duration is logged only when it is at least 1 ms.
				if ((aftertime - pretime) != 0)
					logger.debug(i + ": time spent sending the message===>" + (aftertime-pretime) );
			}
			logger.debug("total time spent ===>" + (System.currentTimeMillis()-time1));
		} catch (JMSException e) {
			System.out.println("Exception occurred: " + e.toString());
			exitResult = 1;
		} finally {
			// Runs after a send failure too. A failure to close also sets the exit result to 1.
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException e) {
					exitResult = 1;
				}
			}
		}
		JndiLookup.exit(exitResult);
	}
}
