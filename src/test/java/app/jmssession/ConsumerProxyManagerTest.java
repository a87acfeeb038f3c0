/*
 * Starts a subsystem on a free port and opens one connection with two sessions. A listener on one
 * session blocks inside onMessage, and the other session sends a message and then closes while
 * that push is still in progress. The test then releases the listener, closes the connection and
 * waits until the server holds no connections. Finally, a fresh client checks that the queue is
 * empty.
 */
package app.jmssession;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import org.junit.Test;

public class ConsumerProxyManagerTest {

    /**
     * A session closing while a message is pushed to another session of the same connection
     * leaves that push alone: it is acknowledged and not delivered again.
     */
    @Test(timeout = 60000)
    public void closingASessionLeavesTheOtherSessionsPushes() throws Exception {
        int port = ServicesFixture.freePort();
        Kernel kernel = SubsystemTest.start("blocking", "jmp", port);
        try {
            QueueConnectionFactory factory = new ConnectionFactoryImpl("jmp", "127.0.0.1", port, 60000);
            QueueConnection connection = factory.createQueueConnection("guest", "guest");
            connection.setClientID("client1");
            QueueSession listening = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSession closing = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = listening.createQueue("testqueue");
            final CountDownLatch inListener = new CountDownLatch(1);
            final CountDownLatch release = new CountDownLatch(1);
            listening.createReceiver(queue).setMessageListener(new MessageListener() {
                public void onMessage(Message message) {
                    inListener.countDown();
                    try {
                        // Holding the listener here keeps the push in progress while the other
                        // session closes.
                        release.await();
                    } catch (InterruptedException e) {
                    }
                }
            });
            connection.start();
            closing.createSender(queue).send(closing.createTextMessage("once"));
            assertTrue(inListener.await(10, TimeUnit.SECONDS));
            // Closed only once the listener has the message, so the close overlaps the unfinished
            // push.
            closing.close();
            release.countDown();
            // Gives the released listener time to return, so auto acknowledge can complete before
            // the connection closes.
            Thread.sleep(1000);
            connection.close();

            Subsystem jms = (Subsystem) kernel.getService("kernel$jms");
            // Polls until the server has dropped every connection, so the first client's state
            // cannot affect the check. The test timeout bounds the wait.
            while (jms.connections.size() > 0) {
                Thread.sleep(100);
            }
            connection = factory.createQueueConnection("guest", "guest");
            // A different client ID makes this a new client rather than the first one
            // reconnecting.
            connection.setClientID("client2");
            QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            connection.start();
            // A null after two seconds means the message was acknowledged and not delivered again.
            assertNull(session.createReceiver(queue).receive(2000));
            connection.close();
        } finally {
            kernel.halt();
        }
    }
}
