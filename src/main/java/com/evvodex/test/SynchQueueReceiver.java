/*
 * Receives 10000 text messages one at a time from the queue named by the single command-line
 * argument, pausing 10 ms and acknowledging each, then prints the elapsed time. The connection
 * factory and queue come from JndiLookup; the connection is closed in a finally block and the
 * process exits with status 0, or 1 on any JMS error.
 */
package com.evvodex.test;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

/**
 * 同步，接收者							 <br>
 * 												<br>
 * 将监听固定的queue,调用JNDI发现（类似于注册）<br>
 * 去取得指定的连接工厂和队列 				<br>
 */
public class SynchQueueReceiver {

	public static void main(String[] argv) {
		Object qResource = null;
		Object qResourceFactory = null;
		Queue queue = null;
		QueueConnection connection = null;
		Object inMessage = null;
		Object message = null;
		Object receiverdQueue = null;
		int exitResult = 0;
		String queueName = null;

		// Exactly one argument is required; otherwise the process exits with status 1.
		if (argv.length != 1) {
			System.out.println("Usage: java SynchQueueReceiver <queue_name>");
			System.exit(1);
		}

		queueName = new String(argv[0]);

		System.out.println("Queue name is " + queueName);

		// JNDI公用类，在另外一个类中
		try {
			qResourceFactory = JndiLookup.lookup(JndiLookup.queueConnectionFactoryName);
			connection=((QueueConnectionFactory) qResourceFactory).createQueueConnection();
			queue = (Queue) JndiLookup.lookup(queueName);
		} catch (JMSException jmse) {
			System.out.println("Connection problem: " + jmse.toString());
			System.exit(1);
		} catch (NamingException jmse1) {
			System.out.println("JNDI lookup problem: " + jmse1.toString());
			System.exit(1);
		}

		try {
			QueueSession session = connection.createQueueSession(
					false,
					Session.CLIENT_ACKNOWLEDGE);
			QueueReceiver receiver = session
					.createReceiver(queue);
			// Delivery to the receiver begins only after start(), so this comes after the receiver
			// is created.
			connection.start();
			
			long start=System.currentTimeMillis();
			for (int i = 0; i < 10000; i++) {
				System.out.println("receiving message "+i);
				
				// Blocks until a message arrives, so the loop ends only after all 10000 messages
				// have been received.
				TextMessage textMessage = (TextMessage) receiver.receive();
				//模拟业务处理
				try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
				textMessage.acknowledge();
			}
			long end=System.currentTimeMillis();
			System.out.println("time spent:"+(end-start));
		} catch (JMSException jmse2) {
			System.out.println("Exception occurred: " + jmse2.toString());
			exitResult = 1;
		} finally {
			// Closing runs on success and on failure; an error while closing also makes the exit
			// status 1.
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException jmse2) {
					exitResult = 1;
				}
			}
		}

		JndiLookup.exit(exitResult);
	}
}
