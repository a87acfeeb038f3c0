/*
 * Measures how fast a broker delivers topic messages to many listeners. main parses the options
 * and builds the app, whose constructor spreads sessions over connections, topics over sessions
 * and listeners over topics. main then starts the connections and waits for ENTER. Each Subscriber
 * counts messages under its own lock on the delivery thread, while main sleeps one interval at a
 * time and then has recordInterval drain every listener's count into intervalCounts and the
 * running totals. A report line with the interval and rolling rates follows each interval, and the
 * overall rate follows the last one, before closeConnections(0) closes everything and exits the
 * JVM.
 */
package com.evvodex.test;

import com.evvodex.jms.ConnectionFactoryImpl;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Creates a number of subscribers spread over the given connections, sessions
 * and topics, counts the messages they receive and, after each interval,
 * prints the interval, rolling and overall receive rates and message totals.
 */
public class PubSubSubscriberApp {
    private static final String CODE_VERSION = "1.07";

    private static final int DEFAULT_SUBSCRIBERS = 25;

    private static final int DEFAULT_CONNECTIONS = 25;

    private static final int DEFAULT_SESSIONS = 25;

    private static final int DEFAULT_TOPICS = 10;

    private static final String DEFAULT_TOPIC_PREFIX = "TestTopic-";

    private static final int DEFAULT_INTERVAL_SECONDS = 60;

    private static final int DEFAULT_INTERVALS = 5;

    private static final String DEFAULT_HOST = "localhost";

    private static final int DEFAULT_PORT = 7456;

    private static final String DEFAULT_USER = "admin";

    private static final String DEFAULT_PASSWORD = "pass";

    /**
     * Built once in the constructor from the host and port, and every connection comes from it.
     */
    private TopicConnectionFactory connectionFactory;

    /**
     * Sized by numConnections. Entries stay null past the point where setup failed, which is why
     * closeConnections checks each one.
     */
    private TopicConnection[] connections;

    /**
     * Session i belongs to connection i % numConnections. All sessions are non-transacted and
     * auto-acknowledge.
     */
    private TopicSession[] sessions;

    /**
     * One listener per slot. Subscriber i always uses sessions[i], so there must be at least as
     * many sessions as subscribers.
     */
    private Subscriber[] subscribers = null;

    private String topicPrefix = DEFAULT_TOPIC_PREFIX;

    /**
     * Sum of every recorded interval count, held as a double so it can add the double interval
     * counts directly.
     */
    private double totalCount = 0;

    /**
     * Sum of all recorded interval lengths in milliseconds, used as the divisor of the overall
     * rate.
     */
    private long totalMillis = 0;

    /**
     * Messages received in each interval, indexed from 0. Each slot is filled once by
     * sumIntervalCounts.
     */
    private double[] intervalCounts = null;

    /**
     * Measured wall-clock length of each interval in milliseconds. It includes the time main
     * spends recording and printing the previous interval, so it is at least the sleep time.
     */
    private long[] intervalMillis = null;

    private static final int ROLLING_WINDOW = 5; // # of intervals in rolling rate average

    /**
     * One decimal place, so 49.583 prints as 49.6.
     */
    private static final DecimalFormat RATE_FORMAT = new DecimalFormat("#0.0");

    /**
     * Constructor - Setup all the connections, sessions, topics, and subscribers
     * for the testing
     */
    public PubSubSubscriberApp(String host, int port, String user, String password, int numSubscribers,
            int numSessions, int numConnections, int numIntervals, int numTopics, String topicNamePrefix) {

        // create arrays
        connections = new TopicConnection[numConnections];
        sessions = new TopicSession[numSessions];
        subscribers = new Subscriber[numSubscribers];

        // Topics are needed only while wiring subscribers, so they stay local.
        Topic[] topics = new Topic[numTopics];
        // Per-interval slots start at zero, which sumIntervalCounts relies on when it adds to
        // them.
        intervalCounts = new double[numIntervals];
        intervalMillis = new long[numIntervals];

        topicPrefix = topicNamePrefix;
        try {

            // Load JMP provider
            connectionFactory = new ConnectionFactoryImpl("jmp", host, port, 120000L);
            // All connections use the same credentials. None is started here, so no message is
            // delivered before startConnections.
            for (int i = 0; i < numConnections; i++) {
                connections[i] = connectionFactory.createTopicConnection(user, password);
            }

            // create sessions
            for (int i = 0; i < numSessions; i++) {
                // Round-robin: with 25 sessions on 10 connections, connection 0 owns sessions 0,
                // 10 and 20.
                sessions[i] = connections[i % numConnections].createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            }

            // create topics
            for (int i = 0; i < numTopics; i++) {
                // Names are numbered from 1, so the default prefix gives TestTopic-1 to
                // TestTopic-10. The session is used only to make the Topic object.
                topics[i] = sessions[i % numSessions].createTopic(topicPrefix + (i + 1));
            }

            // create subscribers
            for (int i = 0; i < numSubscribers; i++) {
                // Subscriber i listens on topic i % numTopics, so with 25 subscribers and 10
                // topics, topic index 0 gets subscribers 0, 10 and 20. The Subscriber constructor
                // registers itself as the listener.
                subscribers[i] = new Subscriber(i, sessions[i], topics[i % numTopics]);
            }
        } catch (JMSException e) {
            System.out.println("PubSubSubscriberApp: JMSException while in PubSubSubscriberApp constructor:");
            e.printStackTrace();
            // Any setup failure ends the process with status -1 here, so main never gets a
            // half-built app.
            closeConnections();
        }
    }

    /**
     * Start the connections to begin receiving messages
     */
    private void startConnections() {
        try {
            // start all the connections
            for (int i = 0; i < connections.length; i++) {
                // Starting a connection enables delivery to every listener on its sessions. This
                // happens before the ENTER prompt, so the counts gathered while waiting are later
                // discarded by resetSubscribers.
                connections[i].start();
            }
        } catch (JMSException e) {
            System.out.println("PubSubSubscriberApp: JMSException while in startReceiving() method");
            e.printStackTrace();
            closeConnections();
        }
    }

    /**
     * Clear each subscriber's message count so info is correct for next interval
     */
    private void resetSubscribers() {
        // Called once, right after ENTER, so the first interval counts only messages received
        // after the test begins.
        for (int i = 0; i < subscribers.length; i++) {
            subscribers[i].clearCount();
        }
    }

    /**
     * Collect each subscriber's count of messages received for the current interval
     */
    private synchronized void sumIntervalCounts(int intervalIdx) {
        for (int i = 0; i < subscribers.length; i++) {
            // takeCount reads and zeroes each count in one locked step, so a message arriving
            // during this loop is counted in exactly one interval.
            intervalCounts[intervalIdx] += subscribers[i].takeCount();
        }
        // Keeps totalCount equal to the sum of every recorded interval.
        totalCount += intervalCounts[intervalIdx];
    }

    /**
     * Store the length of the interval and its message sum in interval arrays
     */
    private synchronized void recordInterval(int intervalIdx, long intervalLength) {
        // The length is stored before the counts, and both feed the rate methods that
        // formatIntervalReport calls right after.
        intervalMillis[intervalIdx] = intervalLength;
        totalMillis += intervalMillis[intervalIdx];
        sumIntervalCounts(intervalIdx);
    }

    /**
     * Print Header info
     */
    private void printHeader() {

        System.out
                .println("----------------------------------------------------------------------------------------------------------------");
        System.out.println("Interval #");
        System.out.println("|\t \t ");
        System.out.println("|\t \t Interval Receive Rate (msg\\sec)");
        System.out.println("|\t \t |");
        System.out.println("|\t \t |\t \t Rolling Receive Rate (msg\\sec) [Last " + ROLLING_WINDOW + "] intervals");
        System.out.println("|\t \t |\t \t |\t \t");
        System.out.println("|\t \t |\t \t |\t \t Interval Msg Total");
        System.out.println("|\t \t |\t \t |\t \t |");
        System.out.println("|\t \t |\t \t |\t \t |\t \t Cumulative Msg Total");
        System.out
                .println("----------------------------------------------------------------------------------------------------------------");
    }

    /**
     * Format the string to be printed upon completion of the interval report
     */
    private synchronized String formatIntervalReport(int intervalIdx) {
        // Columns follow printHeader: number, interval rate, rolling rate, interval total and
        // cumulative total, separated by tabs. The two totals print as doubles, such as 3000.0.
        String str = "Interval " + (intervalIdx + 1);
        str += "\t ";
        str += RATE_FORMAT.format(intervalRate(intervalIdx));
        str += "\t  \t";
        // Averages up to ROLLING_WINDOW intervals ending at this one.
        str += RATE_FORMAT.format(rollingRate(intervalIdx, ROLLING_WINDOW));
        str += "\t \t";
        str += intervalCounts[intervalIdx];
        str += "\t \t";
        str += getTotalCount();
        return str;
    }

    /**
     * Total messages for all intervals
     */
    private synchronized double getTotalCount() {
        return totalCount;
    }

    /**
     * Message rate for the indicated interval
     */
    private synchronized double intervalRate(int intervalIdx) {
        // intervalMillis / 1000.0 keeps the fraction of a second. For example, 3000 messages over
        // 60500 ms gives 3000 / 60.5 = 49.6. A zero-length interval divides a double by zero,
        // which yields Infinity or NaN rather than an exception.
        return (intervalCounts[intervalIdx] / (intervalMillis[intervalIdx] / 1000.0));
    }

    /**
     * Overall message rate for all intervals
     */
    private synchronized double getOverallRate() {
        // Uses the same seconds conversion as intervalRate, applied to the summed length of all
        // intervals.
        return (totalCount / (totalMillis / 1000.0));
    }

    /**
     * Rolling message rate using numIntervals most recent
     */
    private synchronized double rollingRate(int latestIntervalIdx, int numIntervals) {
        double tempRollingRate = 0.0;
        int count = 0;

        // First interval in the window: for latest index 6 and a window of 5 this is 2, covering
        // intervals 2 to 6.
        int intervalIdx = latestIntervalIdx - numIntervals + 1;
        // Early intervals have fewer predecessors. For latest index 2 the start of -2 is clamped
        // to 0, so only 3 intervals are averaged.
        if (intervalIdx < 0) {
            intervalIdx = 0;
        }
        for (int i = intervalIdx; i <= latestIntervalIdx; i++) {
            // Adds each interval's own rate, so the result is an unweighted mean of rates rather
            // than total messages over total time. Rates of 40 and 60 average to 50 even if the
            // intervals differ in length.
            tempRollingRate += (intervalCounts[i] / (intervalMillis[i] / 1000.0));
            count++;
        }
        // With the window of 5 used here, count is at least 1 because the loop always includes
        // latestIntervalIdx.
        return tempRollingRate / count;
    }

    /**
     * Close all the connections and exit the program
     */
    private void closeConnections() {
        closeConnections(-1);
    }

    /**
     * Close all the connections and exit the program with the given status
     */
    private void closeConnections(int status) {
        // close all the connections
        for (int i = 0; i < connections.length; i++) {
            try {
                // Null entries are connections never created because setup stopped early.
                if (connections[i] != null) {
                    // A failure closing one connection is printed, and the loop goes on to the
                    // rest before exiting.
                    connections[i].close();
                }
            } catch (JMSException e) {
                System.out.println("In exit(): Caught JMSException trying to close connection(s)");
                e.printStackTrace();
            }
        }
        // Error paths exit with status -1; a normal run from main exits with status 0.
        System.exit(status);
    }

    /**
     * Main
     */
    public static void main(String[] args) {

        // initialize defaults
        String host = DEFAULT_HOST;
        int port = DEFAULT_PORT;
        String user = DEFAULT_USER;
        String password = DEFAULT_PASSWORD;
        int numSubscribers = DEFAULT_SUBSCRIBERS;
        int numConnections = DEFAULT_CONNECTIONS;
        int numSessions = DEFAULT_SESSIONS;
        String topicPrefix = DEFAULT_TOPIC_PREFIX;
        int numTopics = DEFAULT_TOPICS;
        int numIntervals = DEFAULT_INTERVALS;
        int intervalDurationSeconds = DEFAULT_INTERVAL_SECONDS;

        // Read arguments
        for (int i = 0; i < args.length; i++) {
            // Each option that takes a value checks that a next argument exists and does not start
            // with '-', then consumes it with ++i. A value beginning with '-' therefore counts as
            // missing.
            String opt = args[i];
            if (!opt.startsWith("-")) {
                System.err.println("error: unexpected argument - " + opt);
                printUsage();
                System.exit(-1);
            } else if (opt.equals("-host")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing broker name");
                    System.exit(-1);
                }
                host = args[++i];
            } else if (opt.equals("-port")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing port");
                    System.exit(-1);
                }
                // A non-numeric value makes parseInt throw NumberFormatException. Nothing catches
                // it, so main ends with a stack trace.
                port = Integer.parseInt(args[++i]);
            } else if (opt.equals("-u")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing user name");
                    System.exit(-1);
                }
                user = args[++i];
            } else if (opt.equals("-p")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing password");
                    System.exit(-1);
                }
                password = args[++i];
            } else if (opt.equals("-nsubscribers")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing -nsubscribers");
                    System.exit(-1);
                }
                // Sets the subscriber and session counts together. There is no separate session
                // option, which keeps subscriber i paired with sessions[i].
                numSessions = numSubscribers = Integer.parseInt(args[++i]);
            } else if (opt.equals("-nintervals")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing -nintervals");
                    System.exit(-1);
                }
                numIntervals = Integer.parseInt(args[++i]);
            } else if (opt.equals("-tname")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing topic name");
                    System.exit(-1);
                }
                topicPrefix = args[++i];
            } else if (opt.equals("-ntopics")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing -ntopics");
                    System.exit(-1);
                }
                numTopics = Integer.parseInt(args[++i]);
            } else if (opt.equals("-nconns")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing -nconns");
                    System.exit(-1);
                }
                numConnections = Integer.parseInt(args[++i]);
            } else if (opt.equals("-intervalTime")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing -intervalTime");
                    System.exit(-1);
                }
                intervalDurationSeconds = Integer.parseInt(args[++i]);
            } else if (opt.equals("-h")) {
                printUsage();
                // -h prints usage and exits with -1, like the errors.
                System.exit(-1);
            } else {
                System.out.println("Unrecognized parameter.  Use parameter -h for help with parameters");
                printUsage();
                System.exit(-1);
            }
        }

        System.out.println("===========================");
        System.out.println("CODE VERSION: " + CODE_VERSION);
        System.out.println("Broker url: " + host + ":" + port);
        System.out.println("Username: " + user);
        System.out.println("Password: " + "********");
        System.out.println("Number of Subscribers: " + numSubscribers);
        System.out.println("Number of Connections: " + numConnections);
        System.out.println("Number of Sessions: " + numSessions);
        System.out.println("Number of Topics: " + numTopics);
        System.out.println("Topic name prefix: " + topicPrefix);
        System.out.println("Number of Reporting intervals: " + numIntervals);
        System.out.println("Seconds per interval: " + intervalDurationSeconds);
        System.out.println("===========================");

        System.out.println("Please wait for PubSubSubscriberApp to finish setting up for test...");
        // The constructor does all setup and exits the JVM itself if setup fails.
        PubSubSubscriberApp pubSubSubscriberApp = new PubSubSubscriberApp(host, port, user, password, numSubscribers,
                numSessions, numConnections, numIntervals, numTopics, topicPrefix);

        // Setup before beginning intervals
        boolean wait = false;
        // Timestamps for each interval. The start of interval i+1 reuses the end of interval i.
        long[] startIntervalMillis = new long[numIntervals];
        long[] endIntervalMillis = new long[numIntervals];
        // Run all the intervals
        for (int i = 0; i < numIntervals; i++) {
            // The wait flag makes this setup run only on the first pass.
            if (wait == false) {
                wait = true;
                pubSubSubscriberApp.startConnections();

                // start the receiving only after user presses return (enter)
                System.out.println("***Please press <ENTER> to start test intervals.***");
                try {
                    // Blocks until a byte arrives on standard input. The byte itself is ignored.
                    System.in.read();
                } catch (IOException e) {
                    System.out.println("IOException reading from system.ini. exiting app.");
                    System.exit(-1);
                }

                // reset counts and time; print header
                pubSubSubscriberApp.resetSubscribers();
                // Counts are cleared before the start time is taken, so the first interval covers
                // only messages from this point on.
                startIntervalMillis[0] = System.currentTimeMillis();
                pubSubSubscriberApp.printHeader();

            }

            try {
                // Sleeps for the nominal interval, but the rates use the measured length below. An
                // interrupt is printed and simply ends the interval early.
                Thread.currentThread().sleep(intervalDurationSeconds * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // single timer for both start and end of interval
            if (i != (numIntervals - 1)) {
                // One timestamp ends interval i and starts interval i+1, so intervals have no gap
                // or overlap.
                startIntervalMillis[i + 1] = System.currentTimeMillis();
                endIntervalMillis[i] = startIntervalMillis[i + 1];
            } else {
                // The last interval has no successor, so only its end is taken.
                endIntervalMillis[i] = System.currentTimeMillis();
            }

            // Interval length in milliseconds: a start of 1000 and an end of 61500 give 60500.
            pubSubSubscriberApp.recordInterval(i, (endIntervalMillis[i] - startIntervalMillis[i]));

            // display the report line for this interval
            System.out.println(pubSubSubscriberApp.formatIntervalReport(i));

        }
        System.out.println("\n ---Testing intervals finished.---");
        // display the overall receive rate over all intervals
        System.out.println("Overall Receive Msg Rate (msg/sec): " + pubSubSubscriberApp.getOverallRate() + "\n");
        // Closes the connections and exits with status 0, so nothing after this runs.
        pubSubSubscriberApp.closeConnections(0);
    }

    /**
     * Usage of the app
     */
    private static void printUsage() {
        // Defaults come from the constants, so the help text tracks them.
        StringBuffer usage = new StringBuffer();
        usage.append("usage: java PubSubSubscriberApp (options) ...\n\n");
        usage.append("options:\n");
        usage.append("  -host name                 Specify hostname of broker.\n");
        usage.append("                             Default broker: " + DEFAULT_HOST + "\n");
        usage.append("  -port port                 Specify port of broker.\n");
        usage.append("                             Default broker: " + DEFAULT_PORT + "\n");
        usage.append("  -u name                   Specify unique user name. \n");
        usage.append("                             Default user name: " + DEFAULT_USER + "\n");
        usage.append("  -p password               Specify password for user.\n");
        usage.append("                             Default password: " + DEFAULT_PASSWORD + "\n");
        usage.append("  -nsubscribers count       Specify number of subscribers.\n");
        usage.append("                             Default number of subscribers: " + DEFAULT_SUBSCRIBERS + "\n");
        usage.append("  -nconns numConns          Specify number of connections.\n");
        usage.append("                             Default number of connections: " + DEFAULT_CONNECTIONS + "\n");
        usage.append("  -tname tnameprefix        Specify topic name prefix.\n");
        usage.append("                             Default topic name prefix: " + DEFAULT_TOPIC_PREFIX + "\n");
        usage.append("  -ntopics numTopics        Specify number of topics.\n");
        usage.append("                             Default number of topics: " + DEFAULT_TOPICS + "\n");
        usage.append("  -nintervals numIntervals  Specify number of intervals.\n");
        usage.append("                             Default number of intervals: " + DEFAULT_INTERVALS + "\n");
        usage.append("  -intervalTime intTime     Specify number of secs per interval.\n");
        usage.append("                             Default number of secs per interval: "
                + DEFAULT_INTERVAL_SECONDS + "\n");
        usage.append("  -h                        This help screen.\n");
        System.out.println(usage);
    }

    /**
     * Subscriber class simply receives an onMessage call, re-casts the message as
     * BytesMessage and counts the messages received
     * 
     */
    private class Subscriber implements MessageListener {
        private TopicSession session = null;
        private TopicSubscriber subscriber = null;
        private Topic topic = null;

        private int index;
        /**
         * Starts as an empty bytes message from the session and is replaced by each message
         * received.
         */
        private BytesMessage lastMessage = null;
        /**
         * Messages since the last takeCount or clearCount. It is touched only under lock, since
         * onMessage runs on a delivery thread and main takes the counts.
         */
        private int count = 0;
        /**
         * Private monitor for count, separate from the app's own monitor.
         */
        private Object lock = new Object();

        /**
         * Constructor for subscriberObj
         * 
         * @param topic Topic that this subscriberObj receives messages on
         */
        public Subscriber(int index, TopicSession session, Topic topic) {
            this.index = index;
            this.session = session;
            this.topic = topic;

            try {
                lastMessage = this.session.createBytesMessage();
                // Once the connection starts, onMessage is called for each message on this topic.
                subscriber = this.session.createSubscriber(this.topic);
                subscriber.setMessageListener(this);

            } catch (JMSException e) {
                System.out.println("In SubscriberObject constructor: JMSException while setting up subscriberObj["
                        + index + "]");
                e.printStackTrace();
                // Calls the outer app's closeConnections, which closes all connections and exits
                // with -1.
                closeConnections();
            }
        }

        public int takeCount() {
            int count1;

            // Read and reset under one lock, so no increment made between the two steps is lost.
            synchronized (lock) {
                count1 = count;
                count = 0;
            }

            return count1;
        }

        public void clearCount() {
            synchronized (lock) {

                // Prints how many pre-test messages each subscriber discards.
                System.out.println("Clearing id: " + index + " clearing: " + count);
                count = 0;
            }
        }

        /**
         * Called when subscriber receives a message. Cast the message to a bytes
         * message and increment the count of read messages.
         */
        public void onMessage(Message msg) {
            try {
                // A message that is not a BytesMessage makes the cast throw ClassCastException,
                // which is caught below, so that message is not counted.
                lastMessage = (BytesMessage) msg;
                // A null msg casts to null and is not counted.
                if (lastMessage != null) {
                    synchronized (lock) {
                        count++;
                    }

                }
            } catch (RuntimeException e) {
                // The error is printed and swallowed, so the listener keeps receiving.
                System.out.println("In onMessage(): runtime exception for subscriberObj[" + index + "]");
                e.printStackTrace();
            }

        }
    }
}
