package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.QueueDestination;
import jms.transaction.ConsumerTransaction;
import jms.transaction.ProducerTransaction;
import message.TextMessageImpl;
import javax.jms.DeliveryMode;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwapQueueTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static void send(QueueSubsystem queues, String queue, String text) throws Exception {
        TextMessageImpl message = new TextMessageImpl();
        message.setJMSDestination(new QueueDestination(queue));
        message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        message.setText(text);
        ProducerTransaction sender = queues.openSender(queue, null).createSender();
        sender.send(message);
        sender.commit();
    }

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
    public void theFileStoreWithTheQueueFilterRecoversAQueueWhoseNameHasADollar() throws Exception {
        String[] fileStore = {"queues/swaptype=file", "queues/file/queuefilter=true"};
        Kernel kernel = ServicesFixture.startEngine(dir.getRoot(), fileStore);
        try {
            send((QueueSubsystem) kernel.getService("kernel$queue"), "proxy$B", "kept");
        } finally {
            kernel.halt();
        }
        kernel = ServicesFixture.startEngine(dir.getRoot(), fileStore);
        try {
            assertEquals("kept", receive((QueueSubsystem) kernel.getService("kernel$queue"), "proxy$B"));
        } finally {
            kernel.halt();
        }
    }
}
