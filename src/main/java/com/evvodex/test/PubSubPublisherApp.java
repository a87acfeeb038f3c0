package com.evvodex.test;

import com.evvodex.jms.ConnectionFactoryImpl;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * <p>Publish throughput test: several publisher threads publish messages to a set of topics
 *   and the publish rates are reported for each timed interval.</p>
 *   <p>Example output:<br>
 *   Interval 1	0.0	  	0.0	 	0		 	20
 *	</p>
 */

public class PubSubPublisherApp
{
	//==================--Set test parameter Default values here--=================
	private static final String codeVersion	= "1.07";

	private static final int defaultPublishers			=25;
	private static final int defaultConnections			=25;
	private static final int defaultSessions			=25;
	private static final int defaultTopics				=10;
	private static final String defaultTopicPrefix 		="TestTopic-";
	private static final int defaultIntervalSeconds		=60;
	private static final int defaultIntervals			=5;
	private static final String defaultHost				="localhost";
	private static final int defaultPort				=7456;
	private static final String defaultUser				="admin";
	private static final String defaultPassword			="pass";
	private static final int defaultDeliveryMode		= DeliveryMode.NON_PERSISTENT;
	private static final int defaultMessageSize			= 1;


	//--private class data--
    private TopicConnectionFactory connectionFactory;
    private TopicConnection[] connections;
    private TopicSession[] sessions;
	private Publisher[] publishers = null;			  
	private Thread[] publisherThreads = null;
	private String topicPrefix	= defaultTopicPrefix;
	
	//--Object to keep track of test totals--//
	private double cumulativeTotal = 0;		// cumulative total message count
	private long totalElapsedMillis = 0;	// total elapsed milliseconds

	//--test intervals totals--//
	private double intervalCounts[] = null;			// interval message count
	private long intervalDurations[] = null;		// millisecond duration of interval message count
	private static final int rollingWindow = 5;		// number of intervals averaged for the rolling rate (also shown in the header text)

	// Format for the rate values in the interval output
	private static final DecimalFormat rateFormat =new DecimalFormat("#0.0");


	//==================================--PubSubPublisherApp methods--==============================================//
	//==========================================--Public methods--==================================================//
	public PubSubPublisherApp(String host, int port, String userName, String password, 
							   int numPublishers, int messageSize, int deliveryMode, int numSessions,
							   int numConnections, int numIntervals, int numTopics, String topicPrefix)
	{
		//--initialize objects--//
		connections =	new TopicConnection[numConnections];
		sessions =		new TopicSession[numSessions];
		publishers =	new Publisher[numPublishers];
		publisherThreads = new Thread[numPublishers];
		Topic[] topics = new Topic[numTopics];
		intervalCounts = new double[numIntervals]; 
		intervalDurations = new long[numIntervals];
		this.topicPrefix = topicPrefix;
	  
		try
		{
			//--setup connectionFactory for remote connection, connection, session and topic & publisher objects--//
			this.connectionFactory = new ConnectionFactoryImpl("jmp",
                    host,
                    port,
					120000L);
			// Every count must be at least 1. A zero makes the % in the loops below throw
			// ArithmeticException, which this catch does not handle.
			int i;
			for(i=0; i<numConnections; i++)
			{
				connections[i] = 		connectionFactory.createTopicConnection(userName, password);
				connections[i].start();
			}
			for(i=0; i<numSessions; i++)
			{
				// Sessions are spread round-robin over the connections. With 4 connections,
				// session 5 uses connection 1; with the defaults of 25 and 25, each session gets
				// its own connection.
				sessions[i] =			connections[i % numConnections].createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
			}	
			for(i=0; i < numTopics; i++)
			{
				// Topic numbers start at 1, giving "TestTopic-1" to "TestTopic-10" with the
				// defaults.
				topics[i] = 				sessions[i % numSessions].createTopic(this.topicPrefix + (i + 1));
			}

			for(i=0; i<numPublishers; i++)
			{	
				// Publisher i uses session i, so there must be at least as many sessions as
				// publishers; main keeps the two equal. Topics are shared round-robin: with 25
				// publishers and 10 topics, TestTopic-1 to TestTopic-5 get three publishers each
				// and TestTopic-6 to TestTopic-10 get two.
				publishers[i] = new Publisher(i,sessions[i],topics[i % numTopics],messageSize,deliveryMode);
				publisherThreads[i] = new Thread(publishers[i]);
				// Daemon threads do not keep the JVM alive by themselves.
				publisherThreads[i].setDaemon(true);
			}
		}
		catch (JMSException jmse)
		{
			System.out.println("PubSubPublisherApp: JMSException while in PubSubPublisherApp constructor:");
			jmse.printStackTrace();			
            // Closes whatever connections were created before the failure and exits, so a
            // half-built test never runs. stopPublishers skips the null slots of a partial build.
            shutdown();
		}
	}


	//Starts each publisher thread object run method
	private void startPublishers()
	{
		//-- Start publisherObj run() methods --//
		for ( int i = 0; i <publisherThreads.length; i++ )
		{
			publisherThreads[i].start();
		}
	}

	private void stopPublishers()
	{
		for(int i=0; i < publishers.length; i++)
		{
			if (publishers[i] != null)
			{
				publishers[i].stop();
			}
		}
	}	
	
	//Calculates running test totals for and cumulatively throughout test run
	private synchronized void accumulateInterval(int intervalCount)

	{
		int i;
		//get total published for last interval
		for (i=0; i < publishers.length; i++)
		{
			// Each slot starts at zero and is recorded once. Messages published between the
			// interval's end timestamp and this call are counted toward this interval.
			intervalCounts[intervalCount] += publishers[i].takeCount();
		}
		cumulativeTotal += intervalCounts[intervalCount];
	}
	
	//records an interval total messages and running duration millisecond value
	private synchronized void recordInterval(int intervalCount, long intDuration)

	{
		// The duration is stored before the counts are taken, so the slot is complete when
		// formatInterval reads it.
		intervalDurations[intervalCount] = intDuration;
		totalElapsedMillis += intervalDurations[intervalCount];
		accumulateInterval(intervalCount);
	}
	
	private void printHeader()
	{
		System.out.println("----------------------------------------------------------------------------------------------------------------");		
		System.out.println("Interval #");					
		System.out.println("|\t \t ");					
		System.out.println("|\t \t Interval Publish Rate (msg\\sec)");		
		System.out.println("|\t \t |");					
		System.out.println("|\t \t |\t \t Rolling Publish Rate (msg\\sec) [Last 5] intervals");				
		System.out.println("|\t \t |\t \t |\t \t");					
		System.out.println("|\t \t |\t \t |\t \t Interval Msg Total");					
		System.out.println("|\t \t |\t \t |\t \t |");					
		System.out.println("|\t \t |\t \t |\t \t |\t \t Cumulative Msg Total");	
		System.out.println("----------------------------------------------------------------------------------------------------------------");				
	}	
	
	//Used to format interval output as in following format:
	//Example output:
	//Interval 1	0.0	  	0.0	 	0		 	20
	private synchronized String formatInterval(int intervalCount)
	{		
		String s = ("Interval "+ (intervalCount + 1));
		//Interval 1			
		s+= ("\t "+ rateFormat.format(intervalRate(intervalCount)));
		//Interval 1	0.0
		s+= ("\t  \t"+rateFormat.format(rollingRate(intervalCount, rollingWindow)));
		//Interval 1	0.0	  	0.0
		s+=("\t \t"+intervalCounts[intervalCount]);
		//Interval 1	0.0	  	0.0	 	987		
		s+=("\t \t"+getCumulativeTotal());
		//Interval 1	0.0	  	0.0	 	987		 45654
		return s;
	}

	private synchronized double getCumulativeTotal()

	{
		return cumulativeTotal;
	}
	
	private synchronized double intervalRate(int intervalCount)

	{
		// The millisecond duration is converted to fractional seconds. For example, 987 messages
		// over 60,400 ms gives 987 / 60.4 = 16.34. A zero duration makes the divisor zero, and the
		// rate becomes Infinity, or NaN when the count is also zero.
		return(intervalCounts[intervalCount] / (intervalDurations[intervalCount] / 1000.0));
	}  
	
	private synchronized double overallRate()

	{
		// Same fractional-second division as intervalRate, taken over all recorded intervals together.
		return(cumulativeTotal / (totalElapsedMillis / 1000.0));
	}
	
	//Calculates the rolling average of the previous number of intervals in the windowSize parameter
	private synchronized double rollingRate(int interval, int windowSize)

	{
		double rollingAvg = 0;
		int n = 0;
		// The window covers up to windowSize intervals ending at this one. With window 5 at index
		// 2, start clamps to 0 and only 3 rates are averaged.
		int start = interval - windowSize + 1;
		if (start < 0 )
		{
			start = 0;
		}
		for ( int k = start; k <= interval; k++ )
		{
			// Each interval's rate uses the same fractional-second division as intervalRate. The rates
			// themselves are averaged; counts are not summed over total time.
			rollingAvg += (intervalCounts[k] / (intervalDurations[k] / 1000.0));
			n++;
		}
		return rollingAvg/n;
	}
	
	//stops the publishers, closes all connections and stops program
	private void shutdown()
	{
		shutdown(-1);
	}

	//stops the publishers, closes all connections and stops program with the given status
	private void shutdown(int status)
	{
		stopPublishers();
		for(int i=0; i < connections.length; i++)
		{
			try {
				if (connections[i] != null)
				{
					connections[i].close();
				}
			} catch (JMSException jmse)
			{
				System.out.println("In exit(): Caught JMSException trying to close connection(s)");
				jmse.printStackTrace();
			}
		}
		// Error paths use status -1; a normal end of the test uses status 0.
		System.exit(status);
	}
	

	//==========================================--Public methods--==================================================//
    public static void main(String[] args)
    {
		//--Set test environment params--//
		String host 		= defaultHost;
		int port			= defaultPort;
		String userName 	= defaultUser;
		String password		= defaultPassword;
		int numPublishers	= defaultPublishers;
		int numSessions		= defaultSessions;
		int numConnections	= defaultConnections;
		int numIntervals	= defaultIntervals;
		int numSecsPerInt	= defaultIntervalSeconds;
		int numTopics		= defaultTopics;
		String topicPrefix	= defaultTopicPrefix;
		int messageSize		= defaultMessageSize;
		int deliveryMode	= defaultDeliveryMode;
		
		boolean firstLoop = false;
		
		//--Parse command-line args; Override testing params as appropriate--//
		for (int i = 0; i < args.length; i++)
		{
			String param = args[i];
			if (!param.startsWith("-"))
			{
				System.err.println("error: unexpected argument - "+ param);
				printUsage();       
				System.exit(-1);
			}
			//name of server
			else if (param.equals("-host"))
			{
				// A following value that starts with "-" is treated as missing, so no option can
				// take a negative number. For numeric options, non-numeric input makes
				// Integer.parseInt throw NumberFormatException, ending the program with a stack
				// trace.
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing broker name");
					System.exit(-1);
				}
				host = args[(++i)];
			}
			//Host's port
			else if (param.equals("-port"))					
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing port");
					System.exit(-1);
				}
				port = Integer.parseInt(args[(++i)]);
			}
			//userName				
			else if (param.equals("-u"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing user name");
					System.exit(-1);
				}
				userName = args[(++i)];
			}			
			//--password--//
			else if (param.equals("-p"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing password");
					System.exit(-1);
				}
				password = args[(++i)];
			}		
			// number of publishers
			else if (param.equals("-npublishers"))
			{
			  if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
			  {
					System.err.println("error: missing -npublishers");
					System.exit(-1);
			  }
			  // Sessions are tied one-to-one to publishers, so setting the publisher count sets
			  // the session count too; no option sets sessions alone.
			  numSessions = numPublishers = Integer.parseInt(args[(++i)]);
			}
			//number of connections
			else if (param.equals("-nconns"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing -nconns");
					System.exit(-1);
				}
				numConnections = Integer.parseInt(args[(++i)]);
			}		
			//topic name prefix
			else if (param.equals("-tname"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing topic name");
					System.exit(-1);
				}
				topicPrefix = args[(++i)];
			}
			//number of topics
			else if (param.equals("-ntopics"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing -ntopics");
					System.exit(-1);
				}
				numTopics = Integer.parseInt(args[(++i)]);
			}	
			//size of messages to be sent in Kb
			else if (param.equals("-msize"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing -msize");
					System.exit(-1);
				}
				messageSize = Integer.parseInt(args[(++i)]);
			}	
			else if (param.equals("-dmode"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing -dmode");
					System.exit(-1);
				}				
				
				String _deliveryMode = args[(++i)].trim().toUpperCase();
				
				// Any prefix matches: "P" or "pers" selects PERSISTENT, while "N" or "non" selects
				// NON_PERSISTENT. An empty value matches PERSISTENT, since every string starts
				// with "".
				if("PERSISTENT".startsWith(_deliveryMode))
					deliveryMode = DeliveryMode.PERSISTENT;
				else if("NON_PERSISTENT".startsWith(_deliveryMode))
					deliveryMode = DeliveryMode.NON_PERSISTENT;
				else
				{
					//Try for a numeric representation
					try
					{
						// Any other integer is accepted as is, and deliveryModeName shows it as
						// non-standard.
						deliveryMode = Integer.parseInt(_deliveryMode);
					}
					catch (NumberFormatException nfe)
					{
						System.err.println("error: illegal value for -dmode [PERSISTENT | NON_PERSISTENT]");
						System.exit(-1);
					}
				}
			}				
			//number of intervals to run test and measure
			else if (param.equals("-nintervals"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing -nintervals");
					System.exit(-1);
				}
				numIntervals = Integer.parseInt(args[(++i)]);
			}
			//number of seconds per interval running test
			else if (param.equals("-intervalTime"))
			{
				if ((i == (args.length - 1)) || (args[i + 1].startsWith("-")) )
				{
					System.err.println("error: missing -intervalTime");
					System.exit(-1);
				}
				numSecsPerInt = Integer.parseInt(args[(++i)]);
			}
			//Help screen
			else if (param.equals("-h"))
			{
				printUsage();
				System.exit(-1);
			}
			//Catches unrecognized or invalid flags
			else
			{
			  System.out.println("Unrecognized parameter.  Use parameter -h for help with parameters");
			  printUsage();
			  System.exit(-1);
			}
		}

		//--Printout user or defaulted test parameters--//
		System.out.println("===========================");
		System.out.println("CODE VERSION: " + codeVersion);
		System.out.println("Broker url: "+ host+":"+port);
		System.out.println("Username: "+ userName);
		// The password is never echoed; only a fixed mask is printed.
		System.out.println("Password: "+ "********");
		System.out.println("Number of Publishers: "+ numPublishers);
		System.out.println("Number of Connections: "+ numConnections);
		System.out.println("Number of Sessions: "+ numSessions);
		System.out.println("Number of Topics: "+ numTopics);
		System.out.println("Topic name prefix: "+ topicPrefix);
		System.out.println("Message size: "+ messageSize +" Kb");
		System.out.println("Delivery Mode: "+ deliveryModeName(deliveryMode));
		System.out.println("Number of Reporting intervals: "+ numIntervals);
		System.out.println("Seconds per interval: "+ numSecsPerInt);
		System.out.println("===========================");
		System.out.println("Please wait for PubSubPublisherApp to finish setting up for test...");
		
		//Creates and initializes all test objects and executes test//
		PubSubPublisherApp thisTest = new PubSubPublisherApp(host, port, userName, password, numPublishers, messageSize, deliveryMode, numSessions, numConnections, numIntervals, numTopics, topicPrefix);
		
		//--start and end timestamps of each interval--//
		long startTime[] = new long[numIntervals];
		long endTime[] = new long[numIntervals];
		
		//-- Measure each interval --//
		for ( int i = 0; i < numIntervals; i++ )
		{
			// Only the first pass waits for ENTER and starts the publishers, so startTime[0] is
			// taken right after the threads start.
			if ( firstLoop == false)
			{
				firstLoop = true;
				//initial press to start test
				System.out.println("**** Please press <ENTER> to start test intervals.***");							
				try {
					System.in.read();
				} catch(IOException ioe)
				{
					System.out.println("IOException reading from system.ini. exiting app.");
					System.exit(-1);
				}

				//--Start PublisherObjects and setup interval timer--//
				thisTest.startPublishers();

				startTime[i] = System.currentTimeMillis();
				thisTest.printHeader();				
			}
			
			//--wait for interval time to elapse--//
			try {
				// The int product overflows above 2,147,483 seconds per interval. An interrupt
				// ends the wait early, but the duration comes from the clock, so the rate still
				// uses the real elapsed time.
				Thread.currentThread().sleep(numSecsPerInt * 1000 );
			} catch (InterruptedException ioe) 
			{
				ioe.printStackTrace();
			}
			
			//registers timer for end of this interval//
			if (i == numIntervals-1 )
			{
				// Compute time at end of last Interval Run Test
				endTime[i] = System.currentTimeMillis();
			} else
			{
				// End of this interval is the start of the next one
				endTime[i] = System.currentTimeMillis();
				// Sharing the boundary leaves no gap between intervals. Time spent recording and
				// printing falls into the next interval.
				startTime[i+1] = endTime[i];
			}

			// record values from this interval & print values
			thisTest.recordInterval(i, endTime[i] - startTime[i]);
			System.out.println(thisTest.formatInterval(i));
		}
		
		//--all intervals finished.  Now stop publishing & calculate--//
        System.out.println("\n ---Testing intervals finished.---");		
        System.out.println("Overall Publish Msg Rate (msg/sec): "+ thisTest.overallRate()+"\n");		

		// shutdown(0) calls stopPublishers again, closes the connections and ends the process with
		// status 0 after a completed run.
		thisTest.stopPublishers();
		
		//--Close all connections and stop program--//
		thisTest.shutdown(0);

    }
    
    private static void printUsage()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("usage: java PubSubPublisherApp (options) ...\n\n");
      sb.append("options:\n");
      sb.append("  -host name                 Specify hostname of broker.\n");
	  sb.append("                             Default broker: "+defaultHost+"\n");	  
      sb.append("  -port port                 Specify port of broker.\n");
	  sb.append("                             Default broker: "+defaultPort+"\n");	  
      sb.append("  -u name                   Specify unique user name. \n");
	  sb.append("                             Default user name: "+defaultUser+"\n");
      sb.append("  -p password               Specify password for user.\n");
	  sb.append("                             Default password: "+defaultPassword+"\n");
      sb.append("  -npublishers count        Specify number of publishers.\n");
	  sb.append("                             Default number of publishers: "+defaultPublishers+"\n");
      sb.append("  -nconns numConns          Specify number of connections.\n");
	  sb.append("                             Default number of connections: "+defaultConnections+"\n");
      sb.append("  -tname prefix             Specify topic name prefix.\n");
	  sb.append("                             Default topic name prefix: "+defaultTopicPrefix+"\n");
      sb.append("  -ntopics numTopics        Specify number of topics.\n");
	  sb.append("                             Default number of topics: "+defaultTopics+"\n");
      sb.append("  -msize msgSize            Specify message size in Kb.\n");
	  sb.append("                             Default message size: "+defaultMessageSize+"\n");
      sb.append("  -dmode deliveryMode       Specify delivery mode. (persistent | non_persistent)\n");
	  sb.append("                             Default deliver mode is: "+deliveryModeName(defaultDeliveryMode)+"\n");
      sb.append("  -nintervals numIntervals  Specify number of intervals.\n");
	  sb.append("                             Default number of intervals: "+defaultIntervals+"\n");
      sb.append("  -intervalTime intTime     Specify number of secs per interval.\n");
	  sb.append("                             Default number of secs per intervals: "+defaultIntervalSeconds+"\n");
      sb.append("  -h                        This help screen.\n");
      System.out.println(sb);
    }

	//returns delivery mode in readable format
    private static String deliveryModeName(int dMode)
    {
        if(dMode == DeliveryMode.PERSISTENT)
            return("PERSISTENT");
        
        if(dMode == DeliveryMode.NON_PERSISTENT)
            return("NON_PERSISTENT");
        
        // Any value other than the two JMS constants, such as a number given to -dmode, is printed
        // with this marker.
        return(dMode+" [non-standard value]");
    }

	private class Publisher implements Runnable
	{
	
		private TopicSession session = null;
		private TopicPublisher publisher = null;
		private Topic topic = null;
		private int messageSizeKb;
		private int publisherIndex;
		/**
		 * Priority 4 is the JMS default, and a time-to-live of 0 means messages never expire.
		 */
		private int priority = 4;
		private int timeToLive = 0;
		private BytesMessage message = null;
		private int deliveryMode;
		private int intervalCount = 0;
		private Object lock = new Object();
		private volatile boolean running = false;
	
			
		public Publisher(int pubIndex, TopicSession topicSession, Topic topic, int messageSize, int deliveryMode)

		{
			this.publisherIndex = pubIndex;
			this.session = topicSession;
			this.deliveryMode = deliveryMode;
			this.messageSizeKb = messageSize;
			this.topic = topic;
			
			try
			{
				//Fill the message with a repeating 0..255 byte pattern
				this.message = this.session.createBytesMessage();
				// messageSize is in Kb, so a value of 2 gives a 2048-byte body. The same message
				// object is republished on every send.
				byte[] bytes = new byte[1024 * messageSize];
				for ( int i = 0; i < bytes.length; i++)
				{
					bytes[i] =(byte) (i & 0xFF);
				}
				this.message.writeBytes(bytes);

				//create publisher and set publisher conditions
				this.publisher = this.session.createPublisher(this.topic);
				this.publisher.setDisableMessageID(false);
				this.publisher.setDisableMessageTimestamp(false);
				// This default is not what is sent: run() passes the configured deliveryMode on
				// every publish call, which overrides the publisher's defaults.
				this.publisher.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
			}
			catch(JMSException jmse)
			{
				System.out.println("In PublisherObject constructor: JMSException while setting up publisherObj["+ pubIndex +"]");		
				jmse.printStackTrace();
				shutdown();
			}
		}
		
		//multi-thread safe way to take and reset accumulated message sent count
		public int takeCount()

		{
			synchronized(lock)
			{
				// The read and reset happen under the same lock run() uses for increments, so no
				// publish is lost or counted twice between them.
				int returnCount = intervalCount;
				intervalCount = 0;
				return returnCount;
			}
		}
		
		public void stop()
		{
			// The loop ends only after the publish in progress returns.
			running = false;
		}
		
		public void run()
		{
			running = true;
			while ( running )
			{
				try{
					publisher.publish(message,deliveryMode,priority,timeToLive);
					synchronized(lock) { intervalCount++; }
				}
				catch ( JMSException jmse )
				{
					// After stop(), exceptions such as those caused by shutdown closing the
					// connections are not reported. The loop then exits on its next check.
					if ( running )
					{
						System.out.println("JMSException in PublisherObject["+publisherIndex+"] while publishing");
						jmse.printStackTrace();
						shutdown();
					}
				}
			}
		}
	}
}
