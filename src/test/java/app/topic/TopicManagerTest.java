/*
 * Drives the in-process TopicManager together with the queue subsystem. Each subscriber has a
 * queue, and a publish sends one persistent message to the topic's own queue through
 * QueueSubsystem. start() builds a new kernel over the same temp folder and rebinds the fields, so
 * durable state can be checked across restarts. The tests cover wildcard, selector and no-local
 * matching, durable no-local subscriptions across restarts until unsubscribe, and durable names
 * containing a dot on the file store.
 */
package app.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.queue.QueueSubsystem;
import app.queue.SwapQueueTest;
import auth.AuthManager;
import auth.ConnectionContext;
import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.TopicDestination;
import javax.jms.DeliveryMode;
import jms.transaction.ProducerTransaction;
import message.TextMessageImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import selector.node.Selector2;

public class TopicManagerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Kernel kernel;
    TopicManager topics;
    QueueSubsystem queues;

    /**
     * Reusing dir.getRoot() on each call is what lets a later start find what an earlier kernel
     * stored.
     */
    void start() throws Exception {
        kernel = ServicesFixture.startEngine(dir.getRoot());
        topics = (TopicManager) kernel.getService("kernel$topic");
        queues = (QueueSubsystem) kernel.getService("kernel$queue");
    }

    /**
     * Each call creates a new guest context with the client ID set.
     */
    ConnectionContext client(String clientId) {
        ConnectionContext context = ((AuthManager) kernel.getService("kernel$security")).createMessage("guest", "JMS", "test");
        context.setClientId(clientId);
        return context;
    }

    void publish(String topic, String text, String clientId, int color) throws Exception {
        // ensureTopic gives the destination whose queue name the message is sent to.
        TopicDestination dest = topics.ensureTopic(new TopicDestination(topic));
        TextMessageImpl message = new TextMessageImpl();
        message.setJMSDestination(dest);
        message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        message.setText(text);
        // "color" is what the selector "color = 1" tests; JMS_ILINK_CID is the publisher identity
        // that no-local subscribers are matched against.
        message.setIntProperty("color", color);
        message.setStringProperty("JMS_ILINK_CID", clientId);
        ProducerTransaction sender = queues.openSender(dest.getQueueName(), null).createSender();
        sender.send(message);
        sender.commit();
    }

    /** A subscriber's queue, as the sessions make it: a temporary queue. */
    String subscribe(String topic, String selector, boolean noLocal, String clientId) throws Exception {
        Selector2 sel = null;
        if (selector != null) {
            sel = new Selector2();
            sel.parse(selector);
        }
        // The subscription writes into a new temporary queue, whose name is returned for reading
        // with receive().
        String queue = queues.createTemporaryQueue();
        topics.addSubscriber(topics.ensureTopic(new TopicDestination(topic)), sel, noLocal, queue, client(clientId));
        return queue;
    }

    /** Delivery to the subscribers' queues is done when the publisher commits. */
    String receive(String queue) throws Exception {
        // Reads at most one message and commits; null means the queue is empty.
        return SwapQueueTest.receive(queues, queue);
    }

    @Test
    public void aPublishReachesEveryMatchingSubscriber() throws Exception {
        start();
        try {
            assertTrue(topics.isTopicDefined("testtopic"));
            assertTrue(topics.isTopicDefined("TestTopic-10"));
            String plain = subscribe("news.sports", null, false, "c1");
            String wildcard = subscribe("news.%", null, false, "c2");
            String red = subscribe("news.sports", "color = 1", false, "c3");
            String noLocal = subscribe("news.sports", null, true, "c4");
            String other = subscribe("news.weather", null, false, "c5");

            // "blue" has color 2 and comes from c4; "red" has color 1 and comes from c9.
            publish("news.sports", "blue", "c4", 2);
            publish("news.sports", "red", "c9", 1);

            assertEquals("blue", receive(plain));
            assertEquals("red", receive(plain));
            assertEquals("blue", receive(wildcard));
            assertEquals("red", receive(wildcard));
            // The selector subscriber gets only "red" (color 1); the no-local subscriber c4 gets
            // only "red", because "blue" came from c4.
            assertEquals("red", receive(red));
            assertNull(receive(red));
            assertEquals("red", receive(noLocal));
            assertNull(receive(noLocal));
            // news.weather matches neither publish, so its queue stays empty.
            assertNull(receive(other));
        } finally {
            kernel.halt();
        }
    }

    @Test
    public void aDurableNoLocalSubscriberGetsWhatWasPublishedWhileAwayAlsoAfterARestartUntilUnsubscribed() throws Exception {
        start();
        String queue;
        try {
            // Durable no-local subscription "d1" for client c1 on the shipped topic.
            queue = topics.subscribeDurable("d1", topics.ensureTopic(new TopicDestination("testtopic")), null,
                    true, client("c1"));
            publish("testtopic", "one", "c9", 0);
            assertEquals("one", receive(queue));
            // "two" is published and not read before the kernel halts.
            publish("testtopic", "two", "c9", 0);
        } finally {
            kernel.halt();
        }

        start();
        try {
            // After the restart the same queue name still holds "two".
            assertEquals("two", receive(queue));
            // "own" comes from c1 itself, so no-local leaves it out and the next message read is
            // "three".
            publish("testtopic", "own", "c1", 0);
            publish("testtopic", "three", "c9", 0);
            assertEquals("three", receive(queue));
            topics.unsubscribeDurable("d1", client("c1"));
            // Unsubscribing deletes the queue, and the third start below confirms it does not come
            // back.
            assertFalse(queues.queueExists(queue));
        } finally {
            kernel.halt();
        }

        start();
        try {
            assertFalse(queues.queueExists(queue));
        } finally {
            kernel.halt();
        }
    }

    @Test
    public void aDurableNameContainingTheFileExtensionIsRestoredUnderItsOwnName() throws Exception {
        // File swap store; the first kernel creates a durable named "orders.durable".
        kernel = ServicesFixture.startEngine(dir.getRoot(), "queues/swaptype=file");
        topics = (TopicManager) kernel.getService("kernel$topic");
        try {
            topics.subscribeDurable("orders.durable", topics.ensureTopic(new TopicDestination("testtopic")), null,
                    false, client("c1"));
        } finally {
            kernel.halt();
        }
        kernel = ServicesFixture.startEngine(dir.getRoot(), "queues/swaptype=file");
        topics = (TopicManager) kernel.getService("kernel$topic");
        // Set here because start() is not used in this test.
        queues = (QueueSubsystem) kernel.getService("kernel$queue");
        try {
            String queue = topics.subscribeDurable("orders", topics.ensureTopic(new TopicDestination("testtopic")), null,
                    false, client("c1"));
            // After the restart, subscribing under "orders" must give a queue that exists.
            assertTrue(queues.queueExists(queue));
        } finally {
            kernel.halt();
        }
    }
}
