/*
 * Creates a batch of numbered queues through the broker's admin API. main parses the options into
 * a QueueSetup instance's fields and uses one default name prefix when no -q was given. It then
 * prints what it will create and calls connectAdmin and createQueues in that order, since
 * createQueues uses the admin that connectAdmin sets. Every error path exits with status 1, and
 * success closes the admin and exits with 0.
 */
package com.evvodex.test;

import com.evvodex.admin.Admin;
import com.evvodex.admin.AdminImpl;

/**
 * Creates numbered queues on the broker through the admin API
 */
public class QueueSetup {
    private static final String DEFAULT_HOST = "localhost";

    private static final int DEFAULT_PORT = 1111;

    private static final String DEFAULT_USER = "admin";

    private static final String DEFAULT_PASSWORD = "pass";

    private static final String DEFAULT_QUEUE_NAME = "TestQueue-";

    private static final int DEFAULT_QUEUES_PER_NAME = 4;

    private String host = "localhost";

    private int port = DEFAULT_PORT;

    private String user = DEFAULT_USER;

    private String password = DEFAULT_PASSWORD;

    /**
     * Holds the -q prefixes in order, up to 50 names. queueNameCount tracks how many slots are
     * used.
     */
    private String[] queueNames = new String[50];

    private int queueNameCount = 0;

    /**
     * Queues created per prefix, numbered 1 through numQueues.
     */
    private int numQueues = DEFAULT_QUEUES_PER_NAME;

    /**
     * Null until connectAdmin succeeds.
     */
    private Admin admin;

    /**
     * Connect the admin
     */
    private void connectAdmin() throws Exception {
        // Built from the parsed host, port and credentials before connecting.
        admin = new AdminImpl("jmp", host,port,user, password);

        try {
            admin.connect();
        } catch (Exception jex) {
            // Clearing the field means admin is non-null only after a successful connect. The
            // exception goes back to main, which reports it and exits with 1.
            admin = null;
            throw jex;
        }
    }

    /**
     * Create queues
     */
    private void createQueues() throws Exception {
        // For each prefix, appends 1 to numQueues directly, so prefix TestQueue- with the default
        // 4 gives TestQueue-1 to TestQueue-4. An exception from createQueue stops both loops and
        // propagates to main.
        for (int q = 0; q < queueNameCount; q++) {
            for (int n = 1; n <= numQueues; n++) {
                admin.createQueue(queueNames[q] + n);
                System.out.println("Sucessfully create queue, " + queueNames[q] + n + ",if it did not exist.");

            }
        }
    }

    /**
     * Main
     */
    public static void main(String[] args) {

        // initialize broker, queue and number properties
        QueueSetup queueSetup = new QueueSetup();

        // Read arguments
        for (int i = 0; i < args.length; i++) {
            // Each value option checks that a next argument exists and does not start with '-'
            // before consuming it with ++i.
            String opt = args[i];
            if (!opt.startsWith("-")) {
                System.err.println("error: unexpected argument - " + opt);
                printUsage();
                System.exit(1);
            } else if (opt.equals("-b")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing broker name:port");
                    System.exit(1);
                }
                // -b sets only the host. The port comes from -port.
                queueSetup.host = args[++i];
            } else if (opt.equals("-u")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing administrator user name");
                    System.exit(1);
                }
                queueSetup.user = args[++i];
            } else if (opt.equals("-p")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing administrator password");
                    System.exit(1);
                }
                queueSetup.password = args[++i];
            } else if (opt.equals("-q")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing queue name");
                    System.exit(1);
                }
                // Each -q appends another prefix, so repeated -q options create queues for every
                // prefix.
                queueSetup.queueNames[queueSetup.queueNameCount] = args[++i];
                queueSetup.queueNameCount++;
            } else if (opt.equals("-port")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing port");
                    System.exit(1);
                }
                try {
                    queueSetup.port = Integer.parseInt(args[++i]);
                    // Negative ports are rejected, and parse errors are caught and also exit with
                    // 1.
                    if (queueSetup.port < 0) {
                        System.err.println("error: port must be >= 0");
                        System.exit(1);
                    }
                } catch (NumberFormatException nfex) {
                    System.err.println("error: port must be valid integer >= 0.");
                    System.exit(1);
                }
            } else if (opt.equals("-numQs")) {
                if (i == args.length - 1 || args[i + 1].startsWith("-")) {
                    System.err.println("error: missing -numQs");
                    System.exit(1);
                }
                try {
                    queueSetup.numQueues = Integer.parseInt(args[++i]);
                    // Only negatives are rejected. A value of 0 passes, and createQueues then
                    // makes no queues.
                    if (queueSetup.numQueues < 0) {
                        System.err.println("error: numQs must be >0");
                        System.exit(1);
                    }
                } catch (NumberFormatException nfex) {
                    System.err.println("error: numQs must be a valid integer > 0.");
                    System.exit(1);
                }
            } else if (opt.equals("-h")) {
                printUsage();
                System.exit(1);

            } else {
                System.err.println("error: unexpected option in command line: " + opt);
                printUsage();
                System.exit(1);
            }

        }

        // apply default input
        if (queueSetup.queueNameCount == 0) {
            // Without any -q, the single default prefix is used.
            queueSetup.queueNames[queueSetup.queueNameCount] = DEFAULT_QUEUE_NAME;
            queueSetup.queueNameCount++;
        }

        System.out.println("=============================================");
        System.out.println("Number of each to create: \t" + queueSetup.numQueues);
        String queueList = "";
        for (int i = 0; i < queueSetup.queueNameCount; i++) {
            // Every name gets a trailing comma and space, including the last.
            queueList = queueList + queueSetup.queueNames[i] + ", ";
        }
        System.out.println("Queue Name(s): \t" + queueList);
        
        System.out.println("=============================================");

        try {
            queueSetup.connectAdmin();
            queueSetup.createQueues();
        } catch (Exception jex) {
            System.err.println("Program terminated - Exception: " + jex.getMessage());
            jex.printStackTrace();
            System.exit(1);
        }

        // admin is still set here only when connect and creation both succeeded, because every
        // exception path above exits first.
        if (queueSetup.admin != null) {
            queueSetup.admin.close();
        }

        System.exit(0);
    }

    /**
     * Usage of the app
     */
    private static void printUsage() {
        // Printed to standard error.
        StringBuffer usage = new StringBuffer();

        usage.append("\nusage: java SonicQueueSetup (options) ...\n\n");
        usage.append("options:\n");
        usage.append("  -b ip        Specify ip of broker.\n");
        usage.append("               Default broker: " + DEFAULT_HOST);
        usage.append("\n  -port port   Specify port of broker.\n");
        usage.append("               Default broker: " + DEFAULT_HOST);
        usage.append("\n  -u name      Specify administrator user name. (Required)\n");
        usage.append("               Default broker: " + DEFAULT_USER + "\n");
        usage.append("  -p password  Specify password for user.\n");
        usage.append("               Default password: " + DEFAULT_PASSWORD + "\n");
        usage.append("  -q name      Name of queue to create.\n");
        usage.append("               This parameter can be used repeatedly to create multiple queue names.\n");
        usage.append("               Default name: " + DEFAULT_QUEUE_NAME + "\n");
        usage.append("  -numQs n     Number of queues to create for each queue name).\n");
        usage
                .append("               Queue(s) will be names will be postfixed with a queue id. \n");
        usage.append("               [e.g. options \"-q TestQueue_ -q AgainQueue -numQs 3\" creates:\n");
        usage
                .append("                     TestQueue_1, TestQueue_2, TestQueue_3, \n                     AgainQueue1, AgainQueue1, AgainQueue3] \n");

        usage.append("               Default number of queues: " + DEFAULT_QUEUES_PER_NAME + "\n");
        usage.append("  -r retrieve  Create queues with this retrieve extent.\n");
        usage.append("  -h           This help screen.\n");
        System.err.println(usage);
    }
}
