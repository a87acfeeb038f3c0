/*
 * Measures how fast a JMS broker delivers point-to-point messages to many queue listeners. main
 * parses the options, and the constructor opens connections, spreads sessions over them
 * round-robin, creates queues named by the prefix plus 1..n, and registers one listener per
 * receiver. The connections are started before the user presses Enter; then the counts are cleared
 * and the run is split into fixed-length sleeps. At the end of each interval, recordInterval
 * stores the elapsed milliseconds and drains every listener's count into shared accumulators,
 * which formatInterval turns into interval and rolling rates. Listener threads touch only their
 * own count, under a per-receiver lock, and exit2 closes every connection and ends the JVM.
 */
package com.evvodex.test;

import com.evvodex.jms.ConnectionFactoryImpl;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;

public class PtpReceiverApp {
	/**
	 * Printed in the startup banner only.
	 */
	private final static String version = "1.07";

	// THESE ARE THE UPDATABLE CONSTANTS FOR THIS APP
	private final static int defaultReceivers = 50;
	private final static int defaultConnections = 50;
	private final static int defaultSessions = 50;
	/**
	 * Receivers share queues round-robin, so the defaults give 50 receivers over 10 queues, or 5
	 * listeners per queue.
	 */
	private final static int defaultQueues = 10;
	private final static String defaultQueuePrefix = "TestQueue-";

	// Default test interval in sec; waits to acquire this # of sec before doing a reading
	private final static int defaultIntervalTime = 60;
	/**
	 * Sizes the per-interval arrays and the number of sleep cycles in main.
	 */
	private final static int defaultIntervals = 5;

	private final static String defaultHost = "localhost";
	private final static int defaultPort = 1111;
	private final static String defaultUser = "admin";
	private final static String defaultPassword = "pass";

	private QueueConnectionFactory factory;
	/**
	 * exit2 walks this array and closes each non-null slot.
	 */
	private QueueConnection[] connections;
	private QueueSession[] sessions;
	/**
	 * One message listener per receiver, each with its own counter that accumulateInterval drains.
	 */
	private ReceiverObject[] receivers = null;

	private String queuePrefix = defaultQueuePrefix;

	// Formatting variables (only used for consecutive interval
	// message counting)
	private double totalMessages = 0;
	/**
	 * Sum of every recordInterval duration; it is the divisor in overallRate.
	 */
	private long totalElapsedMs = 0; // in ms
	/**
	 * Indexed by the 0-based interval number; a slot holds the messages drained at the end of that
	 * interval.
	 */
	private double[] intervalCounts = null; // accumulators for msg counts;
	// allocated when PtpReceiverApp is constructed (at main())
	private long[] intervalTimes = null; // accumulators for interval times;
	// allocated when PtpReceiverApp is constructed (at main())
	// number of consecutive intervals to use to calc the rolling rate
	private final static int rollingWindow = 5;
	/**
	 * Always at least one integer digit and exactly one decimal, e.g. 1234.56 prints as 1234.6.
	 */
	private final static DecimalFormat rateFormat = new DecimalFormat("#0.0");

	// constructor
	public PtpReceiverApp(String host, int port, String user, String password,
			int numReceivers, int numSessions, int numConnections,
			int numIntervals, int numQueues, String queuePrefix) {

		// Receiver i takes sessions[i], so numReceivers must not exceed numSessions; connections
		// and queues are only indexed by modulo.
		connections = new QueueConnection[numConnections];
		sessions = new QueueSession[numSessions];
		receivers = new ReceiverObject[numReceivers];
		Queue[] queues = new Queue[numQueues];

		// One slot per interval; main never writes past numIntervals - 1.
		intervalCounts = new double[numIntervals];
		intervalTimes = new long[numIntervals];

		this.queuePrefix = queuePrefix;

		try {
			// Build the factory
			factory = new ConnectionFactoryImpl("jmp", host, port, 120000l);

			// Build the connections and sessions.
			for (int i = 0; i < numConnections; i++)
				connections[i] = factory.createQueueConnection(user, password);

			// Session i opens on connection i % numConnections, e.g. 50 sessions over 10
			// connections gives 5 per connection. The next loops map queue i to session i %
			// numSessions with a 1-based name (TestQueue-1 through TestQueue-10 by default) and
			// receiver i to queue i % numQueues.
			for (int i = 0; i < numSessions; i++)
				sessions[i] = connections[i % numConnections]
						.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

			// Set up queues
			for (int i = 0; i < numQueues; i++)
				queues[i] = sessions[i % numSessions]
						.createQueue(queuePrefix + (i + 1));

			// Start receivers on each destination in each session
			for (int i = 0; i < numReceivers; i++)
				receivers[i] = new ReceiverObject(i, sessions[i],
						queues[i % numQueues]);

		} catch (JMSException jme) {
			// Setup stops at the first failure; exit2() closes the connections opened so far and
			// ends the JVM with -1.
			System.out
					.println("PtpReceiverApp: JMSException while in PtpReceiverApp constructor:");
			jme.printStackTrace();
			exit2();
		}
	}

	/**
	 * Listeners were registered in the constructor, but no onMessage calls arrive until their
	 * connection is started here. Messages received between this call and the Enter key are
	 * counted, then discarded by resetReceivers.
	 */
	private void startReceiving2() {
		try {
			for (int i = 0; i < connections.length; i++)
				// start
				connections[i].start();
		} catch (JMSException jme) {
			System.out
					.println("PtpReceiverApp: JMSException while in startReceiving() method");
			jme.printStackTrace();
			exit2();
		}

		return;
	}

	private void resetReceivers() {
		// clear interval counters in each receiver
		for (int i = 0; i < receivers.length; i++) {
			// Prints and zeroes each count so the first interval starts from a clean baseline.
			receivers[i].resetCount();
		}
	}

	/**
	 * Each receiver's count is read and zeroed in one step, so a message is counted in exactly one
	 * interval; one arriving after its receiver is drained goes to the next. Called while
	 * recordInterval already holds this monitor, which Java allows because the lock is reentrant.
	 */
	private synchronized void accumulateInterval(int intervalNum) {
		// For consecutive interval statistics
		for (int i = 0; i < receivers.length; i++) { // for each receiver,
			// accumulate the msg
			// count for the
			// specified interval
			intervalCounts[intervalNum] += receivers[i].takeCount();
		}

		// E.g. three receivers drained at 100, 120 and 80 add 300 here and to the running total.
		totalMessages += intervalCounts[intervalNum]; // accumulate the total
		// # msgs
	}

	/**
	 * Must be called once per interval, in order: the count stored is whatever built up since the
	 * previous drain, and a second call for the same slot would add into it again.
	 */
	private synchronized void recordInterval(int intervalNum, long intervalMs) {

		intervalTimes[intervalNum] = intervalMs; // record msg time
		totalElapsedMs += intervalTimes[intervalNum]; // accumulate the total
		// elapsed time

		// Grab the receivers' counts so they can be cleared.
		accumulateInterval(intervalNum);
	}

	/**
	 * Column legend for the rows built by formatInterval, one rate or total per tab-indented
	 * column.
	 */
	private void printHeader() {
		System.out
				.println("----------------------------------------------------------------------------------------------------------------");
		System.out.println("Interval #");
		System.out.println("|\t \t ");
		System.out.println("|\t \t Interval Receive Rate (msg\\sec)");
		System.out.println("|\t \t |");
		System.out
				.println("|\t \t |\t \t Rolling Receive Rate (msg\\sec) [Last "
						+ rollingWindow + "] intervals");
		System.out.println("|\t \t |\t \t |\t \t");
		System.out.println("|\t \t |\t \t |\t \t Interval Msg Total");
		System.out.println("|\t \t |\t \t |\t \t |");
		System.out.println("|\t \t |\t \t |\t \t |\t \t Cumulative Msg Total");
		System.out
				.println("----------------------------------------------------------------------------------------------------------------");
	}

	/**
	 * Builds one tab-separated row: the 1-based interval number, this interval's rate, the rolling
	 * rate, this interval's count, and the cumulative count.
	 */
	private synchronized String formatInterval(int intervalNum) {
		// accessed in main()

		return "Interval " + (intervalNum + 1) + "\t "
				+ rateFormat.format(intervalRate(intervalNum))
				+ "\t  \t"
				+ rateFormat.format(rollingRate(intervalNum, rollingWindow))
				+ "\t \t" + intervalCounts[intervalNum] + "\t \t"
				+ getTotalMessages();
	}

	private synchronized double getTotalMessages() {
		return totalMessages;
	}

	/**
	 * E.g. 300 messages over 60000 ms gives 300 / 60.0 = 5.0 msg/sec; with 0 ms the double
	 * division gives Infinity, or NaN when the count is also 0.
	 */
	private synchronized double intervalRate(int intervalNum) {
		// accessed in formatInterval
		return intervalCounts[intervalNum] / (intervalTimes[intervalNum] / 1000.0);
	}

	/**
	 * Divides total messages by total time, so longer intervals weigh more, unlike rollingRate,
	 * which averages the rates.
	 */
	private synchronized double overallRate() {
		// calc rate over all intervals
		return totalMessages / (totalElapsedMs / 1000.0);
	}

	/**
	 * Averages the per-interval rates for at most windowSize intervals ending at intervalNum. With
	 * a window of 5 and intervalNum 1, startAt is -3 and is clamped to 0, so intervals 0 and 1 are
	 * averaged; with intervalNum 6 it covers 2 through 6.
	 */
	private synchronized double rollingRate(int intervalNum, int windowSize) {
		// calc rate for current interval and "windowSize" intervals before it

		int numberOfIntervals = 0; // track # of intervals involved in the
		// calculation (last n intervals)
		int startAt = (intervalNum - windowSize) + 1; // calc the starting
		// interval
		double rate = 0.0;

		if (startAt < 0)
			startAt = 0;

		for (int i = startAt; i <= intervalNum; i++) { // add the
			// individual rates
			// together
			rate += intervalCounts[i] / (intervalTimes[i] / 1000.0);
			numberOfIntervals++;
		}

		// An unweighted mean: each interval's rate counts equally whatever its length.
		return rate / numberOfIntervals; // avg the rates
	}

	/**
	 * Connection slots can be null when setup failed partway. A close failure is logged so the
	 * remaining connections still get closed. This method ends the JVM with status -1; a normal
	 * run ends through exit2(0).
	 */
	private void exit2() {
		exit2(-1);
	}

	/**
	 * A close failure is only logged, so later connections are still closed before the JVM ends
	 * with the given status.
	 */
	private void exit2(int status) {
		for (int i = 0; i < connections.length; i++) {
			try {
				if (connections[i] != null)
					connections[i].close();
			} catch (JMSException jme) {
				System.out
						.println("In exit(): Caught JMSException trying to close connection(s)");
				jme.printStackTrace();
			}
		}
		System.exit(status);
	}

	// //////////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) {

		// Defaults that the command-line options below may override.
		String host = defaultHost;
		int port = defaultPort;
		String user = defaultUser;
		String password = defaultPassword;
		int numReceivers = defaultReceivers;
		int numConns = defaultConnections;
		int numSessions = defaultSessions;
		String queuePrefix = defaultQueuePrefix;
		int numQueues = defaultQueues;
		int numIntervals = defaultIntervals;
		int intervalTime = defaultIntervalTime; // sec. to wait before
		// displaying update

		int argIndex = 0;
		String arg = null;
		//
		// Parse command line options.
		//
		while (argIndex < args.length) {
			arg = args[argIndex];
			if (!arg.startsWith("-")) {
				System.err.println("error: unexpected argument - " + arg);
				printUsage();
				System.exit(-1);
			} else if (arg.equals("-host")) {
				// Short-circuit order matters: when the flag is last, argIndex is not advanced and
				// the run exits; a value starting with "-" also counts as missing, so negative
				// numbers cannot be given.
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing broker name");
					System.exit(-1);
				}
				host = args[argIndex];
			} else if (arg.equals("-port")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing port");
					System.exit(-1);
				}
				// A value that is not a number makes Integer.parseInt throw NumberFormatException,
				// which leaves main uncaught.
				port = Integer.parseInt(args[argIndex]);
			} else if (arg.equals("-u")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing user name");
					System.exit(-1);
				}
				user = args[argIndex];
			} else if (arg.equals("-p")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing password");
					System.exit(-1);
				}
				password = args[argIndex];
			} else if (arg.equals("-nreceivers")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing -nreceivers");
					System.exit(-1);
				}
				// Keeps the session count equal to the receiver count, since each receiver uses
				// the session at its own index.
				numSessions = numReceivers = Integer.parseInt(args[argIndex]);
			} else if (arg.equals("-nintervals")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing -nintervals");
					System.exit(-1);
				}
				numIntervals = Integer.parseInt(args[argIndex]);
			} else if (arg.equals("-qname")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing queue name");
					System.exit(-1);
				}
				queuePrefix = args[argIndex];
			} else if (arg.equals("-nqueues")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing -nqueues");
					System.exit(-1);
				}
				numQueues = Integer.parseInt(args[argIndex]);
			} else if (arg.equals("-nconns")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing -nconns");
					System.exit(-1);
				}
				numConns = Integer.parseInt(args[argIndex]);
			} else if (arg.equals("-intervalTime")) {
				if (argIndex == args.length - 1 || args[++argIndex].startsWith("-")) {
					System.err.println("error: missing -intervalTime");
					System.exit(-1);
				}
				intervalTime = Integer.parseInt(args[argIndex]);

			} else if (arg.equals("-h")) {
				printUsage();
				System.exit(-1);
			} else {
				System.out.println("Unrecognized parameter.  Use parameter -h for help with parameters");
				printUsage();
				System.exit(-1);
			}
			argIndex++;
		}
		System.out.println("===========================");
		System.out.println("CODE VERSION: " + version);
		System.out.println("Broker url: " + host + ":" + port);
		System.out.println("Username: " + user);
		System.out.println("Password: ********");
		System.out.println("Number of Receivers: " + numReceivers);
		System.out.println("Number of Connections: " + numConns);
		System.out.println("Number of Sessions: " + numSessions);
		System.out.println("Number of Queues: " + numQueues);
		System.out.println("Queue name prefix: " + queuePrefix);
		System.out.println("Number of Reporting intervals: " + numIntervals);
		System.out.println("Seconds per interval: " + intervalTime);
		System.out.println("===========================");

		System.out.println("Please wait for PtpReceiverApp to finish setting up for test...");
		// All broker setup happens here; on a JMS failure the constructor ends the process instead
		// of returning.
		PtpReceiverApp sender = new PtpReceiverApp(host, port, user, password,
				numReceivers, numSessions, numConns, numIntervals, numQueues,
				queuePrefix);

		boolean beginTest = true;
		long[] intervals = new long[numIntervals]; // start time (in ms) of
		// each interval
		long[] intervalEnds = new long[numIntervals]; // end time (in ms) of
		// each interval
		for (int i = 0; i < numIntervals; i++) {
			// True only on the first pass: start delivery, wait for Enter, clear the warm-up
			// counts, then stamp the first interval's start.
			if (beginTest) {
				beginTest = false;
				sender.startReceiving2(); // start receivers
				System.out.println("***Please press <ENTER> to start test intervals.***");
				try {
					// Blocks until one byte is readable, which on a line-buffered console means
					// the Enter key.
					System.in.read();
				} catch (IOException e) {
					System.out.println("IOException reading from system.ini. exiting app.");
					System.exit(-1);
				}
				sender.resetReceivers();
				intervals[i] = System.currentTimeMillis(); // assign the start to the interval
				// the test is about to start

				sender.printHeader(); // print to screen

			}

			try {
				// The interval's real length is taken from the clock below, so a late wake-up or
				// an interrupt changes the measured time rather than the assumed one.
				Thread.currentThread().sleep(intervalTime * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// the end of this interval is also the start of the next one
			if (i == numIntervals - 1)
				intervalEnds[i] = System.currentTimeMillis();
			else
				intervals[i + 1] = intervalEnds[i] = System.currentTimeMillis();

			// E.g. a start of 1000 ms and an end of 61005 ms record 60005 ms; because each end is
			// the next start, no time is lost between intervals.
			sender.recordInterval(i, intervalEnds[i] - intervals[i]);

			System.out.println(sender.formatInterval(i));

		}
		System.out.println("\n ---Testing intervals finished.---");

		// Printed unformatted, unlike the per-interval rates.
		System.out.println("Overall Receive Msg Rate (msg/sec): "
				+ sender.overallRate() + "\n");

		// Status 0 marks a normal end; connections are closed before exit.
		sender.exit2(0); // shut down
	}

	/**
	 * Built into one buffer and printed to standard output, while the option errors go to standard
	 * error.
	 */
	private static void printUsage() {
		StringBuffer msg = new StringBuffer();

		msg.append("usage: java PtpReceiverApp (options) ...\n\n");
		msg.append("options:\n");
		msg.append("  -host name                 Specify hostname of broker.\n");
		msg.append("                             Default broker: localhost\n");
		msg.append("  -port port                 Specify port of broker.\n");
		msg.append("                             Default broker: 1111\n");
		msg.append("  -u name                   Specify unique user name. \n");
		msg.append("                             Default user name: admin\n");
		msg.append("  -p password               Specify password for user.\n");
		msg.append("                             Default password: pass\n");
		msg.append("  -nreceivers count         Specify number of receivers.\n");
		msg.append("                             Default number of receivers: " + defaultReceivers + "\n");
		msg.append("  -nconns numConns          Specify number of connections.\n");
		msg.append("                             Default number of connections: " + defaultConnections + "\n");
		msg.append("  -qname qnameprefix        Specify queue name prefix.\n");
		msg.append("                             Default queue name prefix: " + defaultQueuePrefix + "\n");
		msg.append("  -nqueues numQueues        Specify number of queues.\n");
		msg.append("                             Default number of queues: " + defaultQueues + "\n");
		msg.append("  -nintervals numIntervals  Specify number of intervals.\n");
		msg.append("                             Default number of intervals: " + defaultIntervals + "\n");
		msg.append("  -intervalTime intTime     Specify number of secs per interval.\n");
		msg.append("                             Default number of secs per interval: " + defaultIntervalTime + "\n");
		msg.append("  -h                        This help screen.\n");

		System.out.println(msg);
	}

	/**
	 * A listener whose onMessage runs on the provider's delivery thread while the main thread
	 * drains the count, so messageCount is read and written only under lock.
	 */
	private class ReceiverObject implements MessageListener {
		private int index;
		private QueueSession session = null;
		private QueueReceiver receiver = null;
		private Queue queue = null;
		private BytesMessage lastMessage = null;
		private int messageCount = 0;
		private Object lock = new Object(); // used to protect messageCount

		public ReceiverObject(int index, QueueSession session, Queue queue) {
			this.index = index;
			this.session = session;
			this.queue = queue;
			try {
				// Each receiver belongs to its own session; the listener is set here but gets no
				// messages until the connection is started.
				lastMessage = this.session.createBytesMessage();
				receiver = this.session.createReceiver(this.queue);
				receiver.setMessageListener(this);
			} catch (JMSException jme) {
				System.out.println("In ReceiverObject constructor: JMSException while setting up receiverObj["
						+ index + "]");
				jme.printStackTrace();
				// Calls the outer instance's exit2, which closes every connection, since all are
				// created before any receiver.
				exit2();
			}
		}

		/**
		 * Reads and zeroes the count under one lock, so an increment from onMessage lands either
		 * in this count or in the next.
		 */
		public int takeCount() {
			int count;
			synchronized (lock) { // protect messageCount from interference
				count = messageCount;
				messageCount = 0;
			}
			return count;
		}
		public void resetCount() {
			synchronized (lock) {
				// The printed value is the count being discarded, e.g. messages received before
				// the test began.
				System.out.println("Clearing id: " + index + " clearing: " + messageCount);
				messageCount = 0;
			}
		}
		public void onMessage(Message msg) {
			try {
				// A message that is not a BytesMessage makes this cast throw ClassCastException;
				// the catch below logs it and the message is not counted.
				lastMessage = (BytesMessage) msg;
				if (lastMessage != null) {
					synchronized (lock) { // protect messageCount from
						// interference
						messageCount++;
					}
				}
			} catch (RuntimeException rt) {
				System.out.println("In onMessage(): runtime exception for receiverObj[" + index + "]");
				rt.printStackTrace();
			}
		}
	}
}
