/*
 * Starts one broker for the whole class and moves a 300000-byte random file over JMS with
 * FileSender and FileReceiver, once to a queue and once to a topic. The receiver runs on its own
 * thread and records its progress values and any exception in a list and an array. The test thread
 * reads these after the send returns and the thread is joined. The last case checks that a topic
 * send fails when fewer receivers are ready than the sender requires.
 */
package com.evvodex.extention.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvodex.Kernel;
import com.evvodex.KernelTest;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.jms.Connection;
import javax.jms.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Files sent through the broker, started behind the licence check, to a queue and to a topic. */
public class FileTransferTest {

    /**
     * Both are set once in startBroker and shared by every test. The kernel is halted in
     * stopBroker.
     */
    static Kernel kernel;
    static ConnectionFactoryImpl factory;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startBroker() throws Exception {
        int port = ServicesFixture.freePort();
        kernel = ServicesFixture.startBroker(ServicesFixture.BROKER, KernelTest.TEST_LICENCE,
                Files.createTempDirectory("x1").toFile(), port);
        // Clients use the jmp protocol on the same free port the broker listens on.
        factory = new ConnectionFactoryImpl("jmp", "127.0.0.1", port, 60000);
    }

    @AfterClass
    public static void stopBroker() {
        kernel.halt();
    }

    /** Receives one file into dir on another thread, recording the progress events. */
    Thread receive(final FileReceiver receiver, final File dir, final List events, final Exception[] failure) {
        // The listener is added before the thread starts, so no progress event is lost.
        receiver.addListeners(new ProgressListener() {
            public void notifyEvent(ProgressEvent event) {
                events.add(Long.valueOf(event.getTransfered()));
            }
        });
        Thread thread = new Thread() {
            public void run() {
                try {
                    receiver.receive(dir.getPath());
                } catch (Exception e) {
                    // A thread cannot throw to the test, so the exception is handed back through
                    // the array and rethrown by sendAndReceive.
                    failure[0] = e;
                }
            }
        };
        thread.start();
        return thread;
    }

    void sendAndReceive(boolean topic) throws Exception {
        sendAndReceive(topic, false);
    }

    /** With waitWithoutLimit the receiver's timeout is 0, which means no limit. */
    void sendAndReceive(boolean topic, boolean waitWithoutLimit) throws Exception {
        File file = ServicesFixture.randomFile(tmp.newFolder(), "data.bin", 300000);
        File dir = tmp.newFolder();
        Connection in = topic ? (Connection) factory.createTopicConnection() : factory.createQueueConnection();
        Connection out = topic ? (Connection) factory.createTopicConnection() : factory.createQueueConnection();
        Session session = in.createSession(false, Session.AUTO_ACKNOWLEDGE);
        FileReceiver receiver = topic
                ? FileTransFactory.creatTopicReceiver(in, session.createTopic("testtopic"))
                : FileTransFactory.creatQueueReceiver(in, session.createQueue("testqueue"));
        FileSender sender = topic
                ? FileTransFactory.creatTopicSender(out, session.createTopic("testtopic"))
                : FileTransFactory.creatQueueSender(out, session.createQueue("testqueue"));
        if (waitWithoutLimit)
            receiver.setTimeout(0);
        // The receiver connects and starts its thread before the sender connects, so it is already
        // waiting when the file is sent.
        receiver.connect();
        List received = new ArrayList();
        Exception[] failure = new Exception[1];
        Thread thread = receive(receiver, dir, received, failure);
        List sent = new ArrayList();
        sender.addListeners(new ProgressListener() {
            public void notifyEvent(ProgressEvent event) {
                sent.add(Long.valueOf(event.getTransfered()));
            }
        });
        sender.connect();
        // The file path becomes a subdirectory on the receiving side, so the file lands at
        // sub/data.bin under dir.
        sender.setFilePath("sub");
        assertEquals(1, sender.send(file.getPath(), 8192));
        // The join waits at most 20000 ms. If the receiver is still running after that, the file
        // comparison below fails instead of hanging.
        thread.join(20000);
        sender.close();
        receiver.close();
        in.close();
        out.close();

        if (failure[0] != null)
            throw failure[0];
        assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(dir, "sub/data.bin").toPath()));
        // More than one progress event shows the file arrived in pieces. The last value on each
        // side must equal the file length, 300000.
        assertTrue(received.size() > 1);
        assertEquals(Long.valueOf(file.length()), received.get(received.size() - 1));
        assertEquals(Long.valueOf(file.length()), sent.get(sent.size() - 1));
    }

    @Test(timeout = 60000)
    public void fileSentToAQueueArrivesWhole() throws Exception {
        sendAndReceive(false);
    }

    @Test(timeout = 60000)
    public void fileSentToATopicArrivesWhole() throws Exception {
        sendAndReceive(true);
    }

    @Test(timeout = 60000)
    public void queueReceiverWithTimeoutZeroWaitsWithoutLimit() throws Exception {
        sendAndReceive(false, true);
    }

    @Test(timeout = 60000)
    public void topicSendWithTooFewReadyReceiversFails() throws Exception {
        Connection out = factory.createTopicConnection();
        Session session = out.createSession(false, Session.AUTO_ACKNOWLEDGE);
        FileSender sender = FileTransFactory.creatTopicSender(out, session.createTopic("testtopic"));
        // With a 1000 ms timeout, two required responses and no receiver of this test listening on
        // testtopic, send must throw ReceiverNotReadyException.
        sender.setTimeout(1000);
        sender.setLeastResponse(2);
        sender.connect();
        try {
            sender.send(ServicesFixture.randomFile(tmp.newFolder(), "data.bin", 1000).getPath());
            fail("sent without ready receivers");
        } catch (ReceiverNotReadyException expected) {
        }
        sender.close();
        out.close();
    }
}
