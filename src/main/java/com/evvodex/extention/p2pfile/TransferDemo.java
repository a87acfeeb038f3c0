/*
 * Runs a two-thread transfer on one machine: a sender task opens a passive file socket, a receiver
 * task is built against that port on localhost, and two files are then sent one after the other
 * over the same pair. The tasks share the outer localPort and fileLength fields, so SenderTask
 * must be constructed before ReceiverTask. The receiver thread is started a second before the
 * sender, and each task prints its results and closes its endpoint when done.
 */
package com.evvodex.extention.p2pfile;

import java.io.File;
import java.io.IOException;

public class TransferDemo {

    int localPort;
    long fileLength;

    class ReceiverTask implements Runnable {

        P2PFile receiver = null;

        public ReceiverTask() {

            try {
                // The timeout of 3000000 ms is fifty minutes; it reads localPort, so it relies on
                // SenderTask having been built first.
                receiver = P2PFileFactory.createFileReceiver(FileSocketFactory.createFileSocketActive("localhost",
                        localPort), 3000000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            try {
                /* test for normal receive */
                File f = new File("D:\\temp\\xlsql-Y7.zip");
                fileLength = f.length();
                // The second argument passed is the length of the local file read just before.
                boolean result = receiver.receive("\\xlsql-Y7.zip", fileLength, "dir1\\dir2");
                System.out.println("receiver:" + result);

                File f1 = new File("D:\\temp\\PractilineSCLCSetup.exe");
                fileLength = f1.length();
                System.out.println("receive second:");
                receiver.receive("\\PractilineSCLCSetup.exe", fileLength, "dir1\\dir2");
            } catch (P2PFileException e) {
                e.printStackTrace();
            } finally {
                try {
                    receiver.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class SenderTask implements Runnable {

        P2PFile sender = null;

        public SenderTask() {

            try {
                FileSocket fss = FileSocketFactory.createFileSocketPASV();
                // Publishes the listening port through the outer field for ReceiverTask's
                // constructor.
                localPort = fss.getLocalPort();
                sender = P2PFileFactory.createFileSender(fss, 3000000);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            try {
                boolean result = sender.send("D:\\temp\\xlsql-Y7.zip");

                System.out.println("first:" + result);
                synchronized (this) {
                    // Pauses the sender for up to two seconds between the files; nothing in this
                    // class notifies this object, so the wait runs the full time unless
                    // interrupted.
                    this.wait(2000);
                }
                System.out.println("send second:");
                result = sender.send("D:\\temp\\PractilineSCLCSetup.exe");
                System.out.println("second:" + result);
            } catch (P2PFileException e) {
                System.out.println(e.getMessage());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                try {
                    sender.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    TransferDemo() {

        // the sender opens the passive socket whose port the receiver connects to
        Thread sThread = new Thread(new SenderTask());
        // Must follow SenderTask's construction, because until that runs localPort is still 0.
        Thread rThread = new Thread(new ReceiverTask());
        rThread.start();
        try {
            // Gives the receiver thread a one second head start before the sender begins writing.
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
        }

        sThread.start();

        try {
            // Waits for both transfers to end; an interruption is ignored.
            sThread.join();
            rThread.join();
        } catch (InterruptedException e2) {
        }

    }

    public static void main(String[] args) {
        new TransferDemo();
    }
}
