/*
 * Exercises the queue subsystem of an in-process engine directly, without JMS connections. send
 * and receive each run one committed transaction; TopicManagerTest reuses receive. The tests cover
 * the shipped queues, that a refused browse creates no queue, how delete and purge affect a queue
 * holding a message, and recovery of a persistent message on the file store after the engine
 * restarts on the same directory.
 */
package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import auth.AuthException;
import auth.AuthManager;
import auth.ConnectionContext;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.QueueDestination;
import jms.transaction.ConsumerTransaction;
import jms.transaction.ProducerTransaction;
import message.TextMessageImpl;
import java.util.Arrays;
import javax.jms.DeliveryMode;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwapQueueTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Sends one persistent text message and commits it, so it is stored before this method
     * returns.
     */
    static void send(QueueSubsystem queues, String queue, String text) throws Exception {
        TextMessageImpl message = new TextMessageImpl();
        message.setJMSDestination(new QueueDestination(queue));
        message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        message.setText(text);
        ProducerTransaction sender = queues.openSender(queue, null).createSender();
        sender.send(message);
        sender.commit();
    }

    /**
     * Takes at most one message in its own transaction and commits, which removes it from the
     * queue; returns null when receive() gives null.
     */
    public static String receive(QueueSubsystem queues, String queue) throws Exception {
        ConsumerTransaction receiver = queues.openReceiver(queue, null, null).createReceiver(false);
        TextMessage message = (TextMessage) receiver.receive();
        receiver.commit();
        return message == null ? null : message.getText();
    }

    @Test
    public void aQueueOfTheShippedConfigurationExistsAndTakesAMessage() throws Exception {
        Kernel kernel = ServicesFixture.startEngine(dir.getRoot());
        try {
            QueueSubsystem queues = (QueueSubsystem) kernel.getService("kernel$queue");
            // These three queues must exist without any send, so they come from the configuration
            // the engine starts with.
            assertTrue(queues.queueExists("testqueue"));
            assertTrue(queues.queueExists("J"));
            assertTrue(queues.queueExists("TestQueue-10"));
            send(queues, "testqueue", "hello");
            assertEquals("hello", receive(queues, "testqueue"));
        } finally {
            kernel.halt();
        }
    }

    @Test
    public void aRefusedBrowseMakesNoQueueAndDeleteAndPurgeKeepToTheQueueNamed() throws Exception {
        Kernel kernel = ServicesFixture.startEngine(dir.getRoot(), "auth/enabled=true");
        try {
            QueueSubsystem queues = (QueueSubsystem) kernel.getService("kernel$queue");
            // A guest context that the later openBrowser call is checked against.
            ConnectionContext guest = ((AuthManager) kernel.getService("kernel$security")).createMessage("guest", "JMS", "test");
            try {
                queues.openBrowser("secret", guest, null);
                fail("guest browsed a queue it has no grant for");
            } catch (AuthException expected) {
            }
            // The browse was refused, so no queue named "secret" may have been created as a side
            // effect.
            assertFalse(queues.queueExists("secret"));

            send(queues, "testqueue", "kept");
            // The queue still holds "kept", and after this call both the queue and its entry in
            // queueStore must still be there.
            queues.deleteQueue("testqueue", true);
            assertTrue(queues.queueExists("testqueue"));
            assertNotNull(queues.queueStore.getChild("testqueue"));

            // After the purge the name is gone from getQueueNames, yet a new send and receive on
            // the same name still work.
            queues.purgeQueue("testqueue");
            assertFalse(Arrays.asList(queues.getQueueNames()).contains("testqueue"));
            send(queues, "testqueue", "after");
            assertEquals("after", receive(queues, "testqueue"));
        } finally {
            kernel.halt();
        }
    }

    @Test
    public void theFileStoreWithTheQueueFilterRecoversAQueueWhoseNameHasADollar() throws Exception {
        // File swap store with its queue filter, for a queue name that contains '$'.
        String[] fileStore = {"queues/swaptype=file", "queues/file/queuefilter=true"};
        Kernel kernel = ServicesFixture.startEngine(dir.getRoot(), fileStore);
        try {
            send((QueueSubsystem) kernel.getService("kernel$queue"), "proxy$B", "kept");
        } finally {
            kernel.halt();
        }
        // Second engine on the same directory: the message committed by the first engine must be
        // read back from the files.
        kernel = ServicesFixture.startEngine(dir.getRoot(), fileStore);
        try {
            assertEquals("kept", receive((QueueSubsystem) kernel.getService("kernel$queue"), "proxy$B"));
        } finally {
            kernel.halt();
        }
    }
}
