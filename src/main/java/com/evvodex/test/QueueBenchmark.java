/*
 * Measures queue throughput: each instance looks up a connection factory and a queue, opens one
 * connection, then starts one receiver thread and ten sender threads that share that connection
 * and queue. Each sender sends 500 persistent messages; the receiver takes 5000 messages, sleeping
 * 10 ms and acknowledging each one. Every thread writes its elapsed time into its own slot of
 * timings, and any JMS failure sets the instance's errorFlag. main builds eleven instances on
 * different queues so all of them run at once, joins every thread, then prints the total time and
 * one report per queue.
 */
package com.evvodex.test;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

/**
 * QueueBenchmark:同步的，benchmark测试 <br>
 */
public class QueueBenchmark {
	QueueConnectionFactory connectionFactory = null;

	Queue queue = null;

	QueueConnection connection = null;

	/**
	 * Set to 1 by either task on a JMS failure; printReport then skips the timings.
	 */
	int errorFlag = 0;

	/**
	 * Slot 0 holds the receiver thread, slots 1 to 10 the sender threads.
	 */
	Thread[] workers;

	// 10 个发送者
	final static int senderCount = 10;

	// 一个发送者发送的总包数
	final static int messagesPerSender = 500;

	// 接受者(下标0)和每一个发送者的记时
	long[] timings;

	/**
	 * Used by printReport as the label for this instance's line.
	 */
	String queueName;

	// 构造器
	public QueueBenchmark(String queueName) throws InterruptedException {
		// Lookups run in order factory, connection, queue; any failure ends the whole process with
		// status 1, so a constructed instance always has all three set.
		this.queueName = queueName;
		try {
			// 从JNDI得到链接工厂
			connectionFactory = (QueueConnectionFactory) com.evvodex.test.JndiLookup
					.lookup(JndiLookup.queueConnectionFactoryName);
			System.out.println("First phase successfully!");
			// 从工厂中得到链接
			connection = connectionFactory.createQueueConnection();
			System.out.println("queueconnection successfully!");
			// 从JNDI得到队列
			queue = (Queue) com.evvodex.test.JndiLookup.lookup(queueName);
			System.out.println("queue successfully!");
		} catch (JMSException e) {
			System.out.println("Connection problem: " + e.toString());
			System.exit(1);
		} catch (NamingException e) {
			System.out.println("JNDI lookup problem: " + e.toString());
			System.exit(1);
		}

		// One slot per thread: index 0 for the receiver, 1 to senderCount for the senders, so 11
		// slots.
		timings = new long[senderCount + 1];
		workers = new Thread[senderCount + 1];

		// 创建接受者线程并启动
		workers[0] = new Thread(new ReceiverTask(0));
		// The receiver is started first and calls connection.start() itself; senders do not need
		// the connection started to send.
		workers[0].start();

		// 创建发送者线程并启动
		for (int i = 1; i < senderCount + 1; i++) {
			workers[i] = new Thread(new SenderTask(i));
			workers[i].start();
		}

	}

	// 结果报告
	public void printReport() {
		System.out.print(queueName+"===>");
		// Only meaningful after all workers have been joined, since the timings are written by the
		// worker threads.
		if (errorFlag != 0) {
			System.out.println("failed, timings incomplete");
			return;
		}
		System.out.print("receiver time:  " + timings[0]);

		long sum = 0;

		for (int i = 1; i < timings.length; i++) {
			sum += timings[i];
		}

		// Integer division over the ten sender slots, so for slot sums of 1234 ms the average
		// printed is 123.
		System.out.println("   average sender time:  " + sum / senderCount);
	}

	// getter
	public Thread[] getWorkers() {
		return this.workers;
	}

	public static void main(String[] argv) {
		long begin = System.currentTimeMillis();
		try {
			// 创建新的工作
			QueueBenchmark benchmarkTest = new QueueBenchmark("testqueue");
			QueueBenchmark benchmarkA = new QueueBenchmark("A");
			QueueBenchmark benchmarkB = new QueueBenchmark("B");
			QueueBenchmark benchmarkC = new QueueBenchmark("C");
			QueueBenchmark benchmarkD = new QueueBenchmark("D");
			QueueBenchmark benchmarkE = new QueueBenchmark("E");
			QueueBenchmark benchmarkF = new QueueBenchmark("F");
			QueueBenchmark benchmarkG = new QueueBenchmark("G");
			QueueBenchmark benchmarkH = new QueueBenchmark("H");
			QueueBenchmark benchmarkI = new QueueBenchmark("I");
			QueueBenchmark benchmarkJ = new QueueBenchmark("J");
			
			// Joining each instance's 11 threads in turn waits for all of them; since every
			// instance started its threads in its constructor, they ran concurrently and join also
			// makes their timings visible here.
			Thread[] workers = benchmarkTest.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkA.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkB.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkC.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkD.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkE.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkF.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkG.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkH.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkI.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			workers = benchmarkJ.getWorkers();
			for (int i = 0; i < workers.length; i++) {
				workers[i].join();
			}
			
			// Covers construction, JNDI lookups and all eleven runs together.
			long end = System.currentTimeMillis();
			System.out.println("Total spent time:        " + (end - begin));
			benchmarkTest.printReport();
			benchmarkA.printReport();
			benchmarkB.printReport();
			benchmarkC.printReport();
			benchmarkD.printReport();
			benchmarkE.printReport();
			benchmarkF.printReport();
			benchmarkG.printReport();
			benchmarkH.printReport();
			benchmarkI.printReport();
			benchmarkJ.printReport();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("Press Q to exit...");
		// Blocks until q, Q or end of input, then System.exit ends the process.
		JndiLookup.waitForQuit();
		JndiLookup.exit(0);
	}

	// 接受者
	class ReceiverTask implements Runnable {
		QueueSession session = null;

		QueueReceiver receiver = null;

		TextMessage message = null;

		/**
		 * Shadows the outer errorFlag, which is why the failure path sets both explicitly.
		 */
		int errorFlag = 0;

		int index;

		ReceiverTask(int index) {
			this.index = index;
		}

		public void run() {
			try {
				// CLIENT_ACKNOWLEDGE means each message counts as consumed only when
				// message.acknowledge() is called in the loop.
				session = connection.createQueueSession(false,
						Session.CLIENT_ACKNOWLEDGE);
				receiver = session.createReceiver(queue);
				connection.start();
				System.out.println("ready to receive message... ");
				long start = System.currentTimeMillis();
				// 总接收包数
				int allCount = 5000;
				int receivedCount = 0;
				int packId = 0;
				for (int i = 0; i < allCount; i++) {
					message = (TextMessage) receiver.receive();
					//模拟业务处理
					try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
					message.acknowledge();
					System.out.println(i);
				}

				long end = System.currentTimeMillis();
				// Time includes the 10 ms pause per message, so at least about 50 seconds for 5000
				// messages.
				timings[index] = end - start;
			} catch (JMSException jmse2) {
				System.out.println("Exception occurred: " + jmse2.toString());
				errorFlag = 1;
				QueueBenchmark.this.errorFlag = 1;
			}
		}
	}

	// 发送者
	class SenderTask implements Runnable {
		QueueSession session = null;

		QueueSender sender = null;

		String text = new String("你好");

		TextMessage message = null;

		int index;

		SenderTask(int index) {
			this.index = index;
		}

		public void run() {
			long start;
			long end;
			try {
				session = connection.createQueueSession(false,
						Session.AUTO_ACKNOWLEDGE);
				sender = session.createSender(queue);
				// One TextMessage is built once and the same object is sent 500 times.
				message = session.createTextMessage();
				message.setText(text);
				sender.setDeliveryMode(DeliveryMode.PERSISTENT);

				// Starts after session and sender setup, so only the send loop is timed.
				start = System.currentTimeMillis();
				for (int i = 0; i < messagesPerSender; i++) {
					sender.send(message);
				}

				end = System.currentTimeMillis();

				// On a JMSException this slot stays 0 and errorFlag marks the report as failed.
				timings[index] = end - start;
			} catch (JMSException jmse) {
				System.out
						.println("Exception occurred: " + jmse.toString());
				// SenderTask has no errorFlag of its own, so this sets the enclosing
				// QueueBenchmark's flag.
				errorFlag = 1;
			}
		}
	}
}
