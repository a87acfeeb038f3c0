/*
 * Load-tests a JMS broker by sending fixed-size bytes messages to a set of queues from many daemon
 * threads, and prints send rates for each timed interval. main parses the command-line options.
 * The constructor then opens the connections, spreads sessions over connections and queues over
 * sessions, and gives each sender thread its own session and a queue chosen round-robin. After the
 * user presses ENTER, the threads send in a loop while main sleeps through each interval, then
 * pulls and resets every thread's counter to compute interval, rolling and overall rates. Totals
 * and per-interval figures are updated under the object's monitor, and shutdown closes every
 * connection and ends the process.
 */
package com.evvodex.test;

import com.evvodex.jms.ConnectionFactoryImpl;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

public class PtpSenderApp
{ 
    private static final String VERSION = "1.07";
    private static final int DEFAULT_SENDERS = 50; 
    private static final int DEFAULT_CONNECTIONS = 50; 
    private static final int DEFAULT_SESSIONS = 50; 
    private static final int DEFAULT_QUEUES = 10; 
    private static final String DEFAULT_QUEUE_PREFIX = "TestQueue-"; 
    private static final int DEFAULT_INTERVAL_TIME = 60; // seconds 
    private static final int DEFAULT_INTERVALS = 5;
    private static final String DEFAULT_HOST = "localhost";      
    private static final int DEFAULT_PORT = 1111;  
    private static final String DEFAULT_USER = "admin";
    private static final String DEFAULT_PASSWORD = "pass";
    /**
     * Message body size in kilobytes; SenderTask multiplies it by 1024, so the default body is
     * 1024 bytes.
     */
    private static final int DEFAULT_MESSAGE_SIZE = 1; 
    private static final int DEFAULT_DELIVERY_MODE = DeliveryMode.PERSISTENT;

    private QueueConnectionFactory connectionFactory;
    /**
     * Each connection is started in the constructor, sessions are created on these, and shutdown
     * closes every non-null entry.
     */
    private QueueConnection[] connections;
    /**
     * Indexed by sender: sender i uses sessions[i], so this array must hold at least as many
     * sessions as there are senders. main keeps the two counts equal.
     */
    private QueueSession[] sessions;

    private SenderTask[] senders = null; 
    private Thread[] threads = null; 
    private String queueNamePrefix = DEFAULT_QUEUE_PREFIX;
    
    /**
     * Running count of messages over all finished intervals. It is a double so the rate divisions
     * are floating point, and it is written only under the object's monitor.
     */
    private double totalMessages = 0;
    /**
     * Sum of the measured interval lengths in milliseconds, used as the divisor for the overall
     * rate.
     */
    private long totalDuration = 0;
    /**
     * One slot per reporting interval, filled in by finishInterval in interval order.
     */
    private double[] intervalMessages = null;
    private long[] intervalDurations = null;
    /**
     * Process exit code used by shutdown. It stays -1 for setup or send failures, and main sets it
     * to 0 only after all intervals complete.
     */
    private int exitStatus = -1;
    
    public PtpSenderApp(String host, int port, String user, String password, int numSenders, 
	    int msgSizeKb, int deliveryMode, 
            int numSessions, int numConnections,
            int numIntervals,
            int numQueues, String qnamePrefix)
    {
        // Arrays are sized first so that shutdown, if reached from a failure below, can walk the
        // connections and skip slots not yet filled.
        connections = new QueueConnection[numConnections];
        sessions = new QueueSession[numSessions];
        senders = new SenderTask[numSenders];
        threads = new Thread[numSenders];

        // Queues are needed only while wiring senders, so they stay local.
        Queue[] queues = new Queue[numQueues];

        intervalMessages = new double[numIntervals];
        intervalDurations = new long[numIntervals];

        queueNamePrefix = qnamePrefix;

        try
        {
            // Create connection factory and establish number of connections
            connectionFactory = new ConnectionFactoryImpl("jmp", host, port, 120000L);
            for (int i = 0; i < numConnections; i++)
            {
                connections[i] = connectionFactory.createQueueConnection(user, password);
                connections[i].start();
            }

            // Create non-transacted auto-ack sessions in a round-robin fashion, based upon the number of connections 
            for (int i = 0; i < numSessions; i++)
            {
                // Session i goes to connection i % numConnections; with 3 connections, session 7
                // lands on connection 1.
                sessions[i] = connections[i % numConnections].createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            }

            // Create queues in a round-robin fashion, based upon the number of sessions 
            for (int i = 0; i < numQueues; i++)
            {
                // Queue names are 1-based: with the default prefix, queue 0 is TestQueue-1 and
                // queue 9 is TestQueue-10.
                queues[i] = sessions[i % numSessions].createQueue(queueNamePrefix + (i + 1));
            }

            // Create a sender task for each sender, and create a thread for the sender 
            for (int i = 0; i < numSenders; i++)
            {
                // Sender i takes its own session sessions[i] and queue i % numQueues. With 50
                // senders and 10 queues, sender 12 sends to queue index 2 (TestQueue-3), and each
                // queue gets five senders.
                senders[i] = new SenderTask(i, sessions[i], queues[i % numQueues], msgSizeKb, deliveryMode);
                threads[i] = new Thread(senders[i]);
                // Daemon threads do not hold the JVM open, so the process can end even while a
                // sender is blocked in a send.
                threads[i].setDaemon(true);
            }
        }
        catch(JMSException e)
    	{
    	    // Any setup failure is reported, then shutdown closes whatever connections were opened
    	    // and exits with the unchanged status -1, so main never reaches its intervals.
    	    System.out.println("PtpSenderApp: JMSException while in PtpSenderApp constructor:");
    	    e.printStackTrace();
            shutdown();
    	}
    } // End of constructor

    private void startSenders() 
    {
        // Called once, from main's first interval, since a Thread cannot be started twice.
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].start();
        }
    } // End of startSenders

    private void stopSenders()
    {
        for (int i = 0; i < senders.length; i++)
        {
            // The null check lets this run from shutdown when the constructor failed before every
            // SenderTask was built.
            if (senders[i] != null)
            {
                // stop only clears a flag; a thread finishes its current send before it sees the
                // flag and leaves its loop.
                senders[i].stop();
            }
        }
    } // End of stopSenders

    private synchronized void collectInterval(int idx)
    {
        for (int i = 0; i < senders.length; i++)
        {
            // takeSentCount returns and zeroes each sender's counter in one step, so a send is
            // counted in at most one interval. Sends that finish after this pass land in the next
            // interval.
            intervalMessages[idx] += senders[i].takeSentCount();
        }
        totalMessages += intervalMessages[idx];
    } // End of collectInterval

    private synchronized void finishInterval(int idx, long duration)
    {
        /**
         * Publish the total duration measured for this interval 
         */
        intervalDurations[idx] = duration;
        // Durations accumulate in milliseconds, so getOverallRate divides by the total measured
        // time, not by the interval count times the configured length.
        totalDuration += intervalDurations[idx];

        /**
         * Collect the send counts from the sender tasks for this interval.
         */
        collectInterval(idx);
    } // End of finishInterval

    /**
     * Number of most recent intervals whose rates are averaged in the rolling column.
     */
    private static final int ROLLING_WINDOW = 5;

    /**
     * One decimal place with at least one digit before the point: 1234.56 prints as 1234.6.
     */
    private static final DecimalFormat RATE_FORMAT = new DecimalFormat("#0.0");

    private void printHeader()
    {
        // Draws the column legend as a staircase, one column name per line, in the same order that
        // formatInterval writes its fields.
        System.out.println("----------------------------------------------------------------------------------------------------------------"); 
        System.out.println("Interval #"); 
        System.out.println("|\t \t "); 
        System.out.println("|\t \t Interval Send Rate (msg\\sec)");  
        System.out.println("|\t \t |"); 

        System.out.println("|\t \t |\t \t Rolling Send Rate (msg\\sec) [Last " + ROLLING_WINDOW + "] intervals"); 
        System.out.println("|\t \t |\t \t |\t \t"); 

        System.out.println("|\t \t |\t \t |\t \t Interval Msg Total"); 
        System.out.println("|\t \t |\t \t |\t \t |"); 
        System.out.println("|\t \t |\t \t |\t \t |\t \t Cumulative Msg Total"); 
        System.out.println("----------------------------------------------------------------------------------------------------------------"); 

    } // End of printHeader 

    /**
     * Builds one tab-separated row: interval number from 1, interval rate, rolling rate, this
     * interval's count and the running total. It must run after finishInterval for the same index,
     * or the rates read unset slots.
     */
    private synchronized String formatInterval(int idx)  
    {   
        String intervalMsg = "Interval " + (idx+1); 
        intervalMsg += "\t " + RATE_FORMAT.format(getIntervalRate(idx)); 
        intervalMsg += "\t  \t" + RATE_FORMAT.format(getRollingRate(idx, ROLLING_WINDOW));;

        // Counts are doubles, so they print with a trailing .0, such as 3000.0.
        intervalMsg += "\t \t" + intervalMessages[idx]; 
        intervalMsg += "\t \t" + getTotalMessages();

        return intervalMsg; 
    } // End of formatInterval()   

    private synchronized double getTotalMessages() 
    {
        return totalMessages;
    } // End of getTotalMessages 

    private synchronized double getIntervalRate(int idx)
    {
        // intervalDurations is a long in milliseconds and is divided by 1000.0, so fractional
        // seconds are kept: 60,900 ms counts as 60.9 s. A zero-length interval divides by zero and
        // yields Infinity or NaN, since the numerator is a double.
        return intervalMessages[idx] / (intervalDurations[idx] / 1000.0);
    } // End of getIntervalRate()

    private synchronized double getOverallRate()
    {
        // Same seconds conversion as the interval rate, applied to the total duration.
        return totalMessages / (totalDuration / 1000.0);
    } // End of getOverallRate

    /**
     * Averages the rates of intervals first..idx, with first clipped at 0. For idx 2 and window 5,
     * first becomes 0 and three rates are averaged; for idx 7, intervals 3 through 7 are used.
     */
    private synchronized double getRollingRate(int idx, int window)
    {
        double result = 0;
        int count = 0;
        int first = idx - window + 1;
        if (first < 0) first = 0;
        for (int i = first; i <= idx; i++)
        {
            // Same seconds conversion as getIntervalRate; this averages per-interval rates
            // rather than dividing summed messages by summed time.
            result += (intervalMessages[i] / (intervalDurations[i] / 1000.0));
            count += 1;
        }
        result /= count;
        return result;
    } // End of getRollingRate

    /**
     * Reached from main at the end, from a failing constructor, or from a sender thread whose send
     * failed. It stops the sender loops, closes connections one by one so that a failing close
     * does not leave the rest open, then ends the JVM.
     */
    private void shutdown()
    {
        stopSenders();
        for (int i = 0; i < connections.length; i++)
        {
            try 
            {
        	if (connections[i] != null) 
        	{
                    connections[i].close();
                }
            } 
            catch(javax.jms.JMSException e)
            {
                System.out.println("In exit(): Caught JMSException trying to close connection(s)");
                e.printStackTrace();
            }
        }
        // The process exits with exitStatus, which is -1 unless main marks a completed run with 0.
        System.exit(exitStatus);
    } // End of shutdown

    /**
     * Parses the options, prints the settings, builds the app, runs numIntervals timed intervals,
     * then prints the overall rate and shuts down.
     */
    public static void main(String[] args)
    {
        String host = DEFAULT_HOST;
        int port = DEFAULT_PORT;
        String user = DEFAULT_USER;
        String password = DEFAULT_PASSWORD;
        int numSenders = DEFAULT_SENDERS;
        int numConnections = DEFAULT_CONNECTIONS;
        int numSessions = DEFAULT_SESSIONS;
        int numQueues = DEFAULT_QUEUES;
        String queueNamePrefix = DEFAULT_QUEUE_PREFIX;
        int messageSize = DEFAULT_MESSAGE_SIZE; // kilobytes
        int deliveryMode = DEFAULT_DELIVERY_MODE;
        int numIntervals = DEFAULT_INTERVALS;
        int intervalSecs = DEFAULT_INTERVAL_TIME; // seconds

        for (int i = 0; i < args.length; i++) 
        {
            String arg = args[i];
            // Option values are consumed with ++i inside the branches, so a bare word reaching
            // this check is a value with no option before it.
            if (!arg.startsWith("-")) 
            {
                System.err.println("error: unexpected argument - " + arg);
                printUsage();
                System.exit(-1);
            }
            else if (arg.equals("-host")) 
            {
                // A next argument starting with '-' is taken as another option rather than a
                // value, so negative numbers are rejected as missing values in every option below.
                if (i == args.length - 1 || args[i + 1].startsWith("-")) 
                {
                    System.err.println("error: missing broker name");
                    System.exit(-1);
                }
                host = args[++i];
            } 
            else if (arg.equals("-port")) 
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) 
                {
                    System.err.println("error: missing port");
                    System.exit(-1);
                }
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is
                // not caught here and ends main.
                port = Integer.parseInt(args[++i]);
            } 
            else if (arg.equals("-u"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing user name"); 
                    System.exit(-1); 
                }

                user = args[++i]; 
            }
            else if (arg.equals("-p"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing password"); 
                    System.exit(-1); 
                }

                password = args[++i]; 
            }
            else if (arg.equals("-nsenders")) // Number of senders
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing -nsenders"); 
                    System.exit(-1); 
                }

                // Sets the session count too, because each sender indexes its own session; there
                // is no separate option for sessions.
                numSenders = numSessions = Integer.parseInt(args[++i]); 
            }
            else if (arg.equals("-nconns")) 
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing -nconns"); 
                    System.exit(-1); 
                }

                numConnections = Integer.parseInt(args[++i]); 
            }
            else if (arg.equals("-qname"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing queue name"); 
                    System.exit(-1); 
                }

                queueNamePrefix = args[++i]; 
            }
            else if (arg.equals("-nqueues")) 
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing -nqueues");
                    System.exit(-1);
                }
                numQueues = Integer.parseInt(args[++i]);
            } 
            else if (arg.equals("-msize")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) 
                {
                    System.err.println("error: missing -msize");
                    System.exit(-1);
                }
		messageSize = Integer.parseInt(args[++i]);
            }
            else if (arg.equals("-dmode"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing -dmode");
                    System.exit(-1);
                }
                // Any case-insensitive prefix of the two names is accepted: p or Pers picks
                // PERSISTENT, while n or non_ picks NON_PERSISTENT.
                String token = args[++i].trim().toUpperCase();

                if ("PERSISTENT".startsWith(token)) deliveryMode = DeliveryMode.PERSISTENT;
                else if ("NON_PERSISTENT".startsWith(token)) deliveryMode = DeliveryMode.NON_PERSISTENT;
                else 
                {
                    try
                    {
                        // A number is used as the raw delivery mode with no range check, so 2
                        // equals PERSISTENT and other values are labelled non-standard by
                        // deliveryModeName.
                        deliveryMode = Integer.parseInt(token);
                    }
                    catch (NumberFormatException e)
                    {
                        System.err.println("error: illegal value for -dmode [PERSISTENT | NON_PERSISTENT]");
                        System.exit(-1);
                    }
                }
            }
            else if (arg.equals("-nintervals"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing -nintervals");
                    System.exit(-1);
                }
                numIntervals = Integer.parseInt(args[++i]);
            }
            else if (arg.equals("-intervalTime"))
            {
                if (i == args.length - 1 || args[i + 1].startsWith("-"))
                {
                    System.err.println("error: missing -intervalTime");
                    System.exit(-1);
                }
                intervalSecs = Integer.parseInt(args[++i]);
            }
            else if (arg.equals("-h"))
            {
        	printUsage(); 
                System.exit(-1);
            }
            else 
            {
        	System.out.println("Unrecognized parameter.  Use parameter -h for help with parameters");
        	printUsage();
            	System.exit(-1);  
            }
	}
        System.out.println("===========================");
        System.out.println("CODE VERSION: " + VERSION);
        System.out.println("Broker url: " + host + ":" + port);
        System.out.println("Username: " + user);
        // The password is not echoed; a fixed mask is printed instead.
        System.out.println("Password: ********");
        System.out.println("Number of Senders: " + numSenders);
        System.out.println("Number of Connections: " + numConnections);
        System.out.println("Number of Sessions: " + numSessions);
        System.out.println("Number of Queues: " + numQueues);
        System.out.println("Queue name prefix: " + queueNamePrefix);
        System.out.println("Message size: " + messageSize + " Kb");
        System.out.println("Delivery Mode: " + deliveryModeName(deliveryMode));
        System.out.println("Number of Reporting intervals: " + numIntervals);
        System.out.println("Seconds per interval: " + intervalSecs);
        System.out.println("===========================");

        System.out.println("Please wait for PtpSenderApp to finish setting up for test...");

        // Create and init PtpSenderApp object
        PtpSenderApp app = new PtpSenderApp(host, port, user, password, 
		   numSenders, messageSize, deliveryMode,
		   numSessions, numConnections,
		   numIntervals,
		   numQueues, queueNamePrefix);

        // Senders start only on the first pass, after ENTER, so connection setup time lies outside
        // every interval.
        boolean firstRun = true; 
        long[] startTimes = new long[numIntervals];
        long[] stopTimes = new long[numIntervals];
        for (int i = 0; i < numIntervals; i++)
        {
            if (firstRun)
            {
                // wait for the user before starting the senders 
                firstRun = false; 

                System.out.println("**** Please press <ENTER> to start test intervals.***"); 

                try
                {
                    System.in.read(); 
                }
                catch(IOException e) 
                {
                    System.out.println("IOException reading from system.ini. exiting app."); 
                    System.exit(-1); 
                }

                // start senders; 
                app.startSenders(); 
                // The first start time is taken after the threads are started, so thread start-up
                // counts toward interval 1.
                startTimes[i] = System.currentTimeMillis();

                // print header 
                app.printHeader();  
            }

            try
            {
                // intervalSecs * 1000 is int arithmetic in milliseconds; the default 60 gives
                // 60,000 ms. An interruption only prints and falls through, so that interval is
                // measured shorter rather than retried.
                Thread.currentThread().sleep(intervalSecs * 1000);
            } 
            catch(java.lang.InterruptedException e) 
            { 
                e.printStackTrace(); 
            } 

            // Each non-final stop time is reused as the next start, so intervals abut and no sends
            // fall between them; time spent collecting and printing counts toward the next
            // interval. If interval 0 stops 60,040 ms after its start, interval 1 starts at that
            // same instant.
            if (i == numIntervals - 1)
            {
                stopTimes[i] = System.currentTimeMillis();
            }
            else
            {
                stopTimes[i+1] = System.currentTimeMillis();
                startTimes[i+1] = stopTimes[i+1];
                stopTimes[i] = stopTimes[i+1];
            }
            // The duration passed is measured wall time, so a late wake-up shows in the rate:
            // 3,000 messages over 60,040 ms gives about 49.97 msg/sec, printed as 50.0.
            app.finishInterval(i, stopTimes[i] - startTimes[i]);
            System.out.println(app.formatInterval(i)); 
        }
        System.out.println("\n ---Testing intervals finished.---"); 
        // The overall rate is printed unformatted, at full double precision.
        System.out.println("Overall Send Msg Rate (msg/sec): " + app.getOverallRate() + "\n"); 

        // Senders are stopped before the connections close, so sends that then fail see running as
        // false and do not call shutdown again.
        app.stopSenders(); 
        // Marking success just before shutdown makes the process exit with 0.
        app.exitStatus = 0;
        app.shutdown();
    } // End of main

    private static void printUsage() 
    {
        StringBuffer use = new StringBuffer();

        use.append("usage: java PtpSenderApp (options) ...\n\n");
        use.append("options:\n");
        use.append("  -host name                 Specify hostname of broker.\n");
        use.append("                             Default broker: " + DEFAULT_HOST + "\n");
        use.append("  -port port                 Specify port of broker.\n");
        use.append("                             Default broker: " + DEFAULT_PORT + "\n");
        use.append("  -u name                   Specify unique user name. \n");
        use.append("                             Default user name: " + DEFAULT_USER + "\n");
        use.append("  -p password               Specify password for user.\n");
        use.append("                             Default password: " + DEFAULT_PASSWORD + "\n");
        use.append("  -nsenders numSenders      Specify number of senders.\n");
        use.append("                             Default number of senders: " + DEFAULT_SENDERS + "\n");
        use.append("  -nconns numConns          Specify number of connections.\n");
        use.append("                             Default number of connections: " + DEFAULT_CONNECTIONS + "\n");
        use.append("  -qname qnameprefix        Specify queue name prefix.\n");
        use.append("                             Default queue name prefix: " + DEFAULT_QUEUE_PREFIX + "\n");
        use.append("  -nqueues numQueues        Specify number of queues.\n");
        use.append("                             Default number of queues: " + DEFAULT_QUEUES + "\n");
        use.append("  -msize msgSize            Specify message size in Kb.\n");
        use.append("                             Default message size: " + DEFAULT_MESSAGE_SIZE + "\n");
        use.append("  -dmode deliveryMode       Specify delivery mode. (persistent | non_persistent)\n");
        use.append("                             Default deliver mode is: " + deliveryModeName(DEFAULT_DELIVERY_MODE) + "\n");
        use.append("  -nintervals numIntervals  Specify number of intervals.\n");
        use.append("                             Default number of intervals: " + DEFAULT_INTERVALS + "\n");
        use.append("  -intervalTime intTime     Specify number of secs per interval.\n");
        use.append("                             Default number of secs per intervals: " + DEFAULT_INTERVAL_TIME + "\n");
        use.append("  -h                        This help screen.\n");
        System.out.println(use);
    }

    private static String deliveryModeName(int deliveryMode)
    {
        // Maps the two standard constants to their names and prints any other number from -dmode
        // as is.
        switch(deliveryMode)
        {
        case DeliveryMode.PERSISTENT: 
            return "PERSISTENT";
        case DeliveryMode.NON_PERSISTENT: 
            return "NON_PERSISTENT";
        default:
            return String.valueOf(deliveryMode) + " [non-standard value]";
        }
    }

    /**
     * Sends one prebuilt message repeatedly on its own session until stopped, counting each
     * successful send for the reporting thread.
     */
    private class SenderTask implements Runnable
    {
        private QueueSession session = null;
        private QueueSender sender = null;
        private Queue queue = null;
        private int deliveryMode;
        private int senderIndex;
        /**
         * Priority 4 and time-to-live 0 are passed with every send; in JMS, a time-to-live of zero
         * means the message does not expire.
         */
        private int priority = 4;
        private int timeToLive = 0;
        private BytesMessage message = null;
        private int messageSizeKb;

        /**
         * Sends since the last takeSentCount; the sending thread increments it and main reads and
         * resets it, both under lock.
         */
        private int sentCount = 0;
        private Object lock = new Object();

        /**
         * volatile so that stop, called from another thread, is seen by the loop without locking.
         */
        private volatile boolean running = false;

        public SenderTask(int senderIndex, QueueSession session, Queue queue, int messageSizeKb, int deliveryMode)
        {
            this.senderIndex = senderIndex;
            this.session = session;
            this.messageSizeKb = messageSizeKb;
            this.deliveryMode = deliveryMode;
            this.queue = queue;
            try
            {
                // One message is built per sender and sent again on every loop pass, so building
                // the body is not part of the measured sends.
                message = this.session.createBytesMessage();

                // Body length is 1024 times messageSizeKb bytes: 1 KB gives 1024 bytes holding the
                // pattern 0..255 four times over.
                byte[] messageBytes = new byte[1024 * messageSizeKb];
                for (int i = 0; i < messageBytes.length; i++)
                {
                    messageBytes[i] = (byte)(i & 0xFF);
                }
                message.writeBytes(messageBytes);

                sender = this.session.createSender(this.queue);
                sender.setDisableMessageID(false);
                sender.setDisableMessageTimestamp(false);
                // This sets only the producer default; run passes deliveryMode explicitly on each
                // send, which overrides it.
                sender.setDeliveryMode(DeliveryMode.PERSISTENT);
            }
            catch(javax.jms.JMSException e)
            {
                System.out.println("In SenderObject constructor: JMSException while setting up senderObj[" +
                        senderIndex + "]");
                e.printStackTrace();
                // shutdown here is the enclosing app's, so a failed sender setup ends the whole
                // process with status -1.
                shutdown();
            }
        } // end of SenderTask constructor

        public int takeSentCount()
        {
            synchronized(lock)
            {
                // Read and reset happen under one lock, so a send that completes in between is
                // neither lost nor counted twice.
                int result = sentCount;
                sentCount = 0;
                return result;
            }
        } // End of takeSentCount()

        public void stop() { running = false; }

        public void run()
        {
            running = true;
            while (running)
            {
                try
                {
                    // The count is raised only after send returns, so a failed send is not
                    // counted.
                    sender.send(message, deliveryMode, priority, timeToLive);
                    synchronized(lock)
                    {
                        sentCount += 1;
                    }
                }
                catch(javax.jms.JMSException e)
                {
                    // After stop, exceptions from sends cut off by the connection close are
                    // ignored and the loop exits. While still running, a send error is reported
                    // and ends the process through shutdown.
                    if (running)
                    {
                        System.out.println("JMSException in SenderObject[" + senderIndex + "] while sending");
                        e.printStackTrace();
                        shutdown();
                    }
                }
            }
        } // End of SenderTask.run()
    } // End of SenderTask class

} // End of PtpSenderApp class
