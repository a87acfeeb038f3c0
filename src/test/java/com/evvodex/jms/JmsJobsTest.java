/*
 * Exercises the JMS client API end to end against one broker shared by the class. It covers plain
 * and listener receives, selectors, topics and durable subscriptions, browsing, transactions,
 * client acknowledgement, temporary destinations, every message body type and persistence over a
 * restart. Each helper that opens a connection records it in connections, and close runs after
 * every test to close them all. The static kernel and port are replaced in
 * keepsAPersistentMessageOverARestart. Because factory reads port on each call, connections made
 * after the restart reach the new broker.
 */
package com.evvodex.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.queue.QueueSubsystem;
import com.evvodex.Kernel;
import com.evvodex.KernelTest;
import com.evvodex.ServicesFixture;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import protocol.CreateConsumerRequest;

/**
 * The JMS jobs of the sample programs through the client library against the broker of the
 * shipped configuration (routing left out), started behind the licence check on free ports of
 * 127.0.0.1. Each test uses its own queue or topic of the shipped configuration.
 */
public class JmsJobsTest {

    /**
     * These are replaced when the broker is restarted on a new port. dir stays the same, and that
     * is what carries stored messages over the restart.
     */
    static Kernel kernel;
    static int port;
    static File dir;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    List connections = new ArrayList();

    @BeforeClass
    public static void startBroker() throws Exception {
        dir = Files.createTempDirectory("e4").toFile();
        port = ServicesFixture.freePort();
        kernel = start(dir, port);
    }

    /**
     * The shipped configuration without routing, its listeners on free ports, the stores under dir;
     * without server socket reuse the network service stops at once.
     */
    static Kernel start(File dir, int port) throws Exception {
        return ServicesFixture.startBroker(ServicesFixture.MANAGED, KernelTest.TEST_LICENCE, dir, port);
    }

    @AfterClass
    public static void stopBroker() {
        kernel.halt();
    }

    @After
    public void close() throws Exception {
        // Closing a connection also closes its sessions and consumers, so none of them outlives
        // its test.
        for (int i = 0; i < connections.size(); i++)
            ((Connection) connections.get(i)).close();
    }

    static ConnectionFactoryImpl factory() {
        return new ConnectionFactoryImpl("jmp", "127.0.0.1", port, 60000);
    }

    QueueConnection queueConnection() throws Exception {
        // Every connection logs in as guest/guest. Without start, no messages would be delivered
        // to consumers on this connection.
        QueueConnection connection = factory().createQueueConnection("guest", "guest");
        connections.add(connection);
        connection.start();
        return connection;
    }

    TopicConnection topicConnection(String clientId) throws Exception {
        TopicConnection connection = factory().createTopicConnection("guest", "guest");
        connections.add(connection);
        // The client id has to be set before start. Durable subscriptions are tied to it, which is
        // why the durable test passes durable1.
        if (clientId != null)
            connection.setClientID(clientId);
        connection.start();
        return connection;
    }

    /**
     * Each call opens a new connection, so two sessions from this helper never share one.
     */
    QueueSession session(boolean transacted, int ack) throws Exception {
        return queueConnection().createQueueSession(transacted, ack);
    }

    static String text(Message message) throws Exception {
        // Returns null for a null message, so assertNull can check a receive that timed out.
        return message == null ? null : ((TextMessage) message).getText();
    }

    @Test(timeout = 20000)
    public void receivesBlockingTimedAndNoWait() throws Exception {
        QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("A");
        QueueReceiver receiver = session.createReceiver(queue);
        // On the empty queue, both receiveNoWait and a 200 ms receive return null.
        assertNull(receiver.receiveNoWait());
        assertNull(receiver.receive(200));
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("one"));
        sender.send(session.createTextMessage("two"));
        sender.send(session.createTextMessage("three"));
        // The three messages come back in send order, one through each kind of receive.
        assertEquals("one", text(receiver.receive()));
        assertEquals("two", text(receiver.receive(5000)));
        // The pause gives the third message time to reach the consumer, because receiveNoWait
        // returns only what has already arrived.
        Thread.sleep(200);
        assertEquals("three", text(receiver.receiveNoWait()));
    }

    @Test(timeout = 20000)
    public void deliversToAMessageListener() throws Exception {
        QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("B");
        final BlockingQueue received = new ArrayBlockingQueue(10);
        // The listener runs on a delivery thread, so it passes each message to a blocking queue
        // that the test polls for up to 5 seconds.
        session.createReceiver(queue).setMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                received.add(message);
            }
        });
        // The message is sent from a second connection, so delivery crosses connections.
        QueueSession other = session(false, Session.AUTO_ACKNOWLEDGE);
        other.createSender(queue).send(other.createTextMessage("heard"));
        assertEquals("heard", text((Message) received.poll(5, TimeUnit.SECONDS)));
    }

    @Test(timeout = 20000)
    public void selectsByProperty() throws Exception {
        QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("C");
        QueueSender sender = session.createSender(queue);
        for (int i = 1; i <= 3; i++) {
            TextMessage message = session.createTextMessage("m" + i);
            message.setIntProperty("n", i);
            message.setStringProperty("colour", i == 2 ? "red" : "blue");
            sender.send(message);
        }
        // Only m2 is red, with n = 2, which is greater than 1, so the selector matches just that
        // message. m1 and m3 stay on the queue and reach the plain receiver in order.
        QueueReceiver red = session.createReceiver(queue, "colour = 'red' AND n > 1");
        assertEquals("colour = 'red' AND n > 1", red.getMessageSelector());
        assertEquals("m2", text(red.receive(5000)));
        assertNull(red.receive(200));
        red.close();
        QueueReceiver rest = session.createReceiver(queue);
        assertEquals("m1", text(rest.receive(5000)));
        assertEquals("m3", text(rest.receive(5000)));
    }

    @Test(timeout = 20000)
    public void createsTheQueueACreateConsumerRequestNames() throws Exception {
        ConnectionImpl connection = (ConnectionImpl) queueConnection();
        // The raw protocol request is sent straight to the broker, bypassing the JMS API. The
        // check is that the broker creates the queue it names.
        assertTrue(connection.transport.sendRequest(new CreateConsumerRequest("made")).isSuccess());
        assertTrue(((QueueSubsystem) kernel.getService("kernel$queue")).queueExists("made"));
    }

    @Test(timeout = 20000)
    public void publishesToEverySubscriber() throws Exception {
        QueueSubsystem queues = (QueueSubsystem) kernel.getService("kernel$queue");
        // The broker's queue count is taken first. The non-durable subscribers must leave no queue
        // behind once they are closed.
        int before = queues.getQueueNames().length;
        TopicSession session = topicConnection(null).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("TestTopic-1");
        TopicSubscriber first = session.createSubscriber(topic);
        TopicSubscriber second = topicConnection(null).createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
                .createSubscriber(topic);
        TopicPublisher publisher = session.createPublisher(topic);
        publisher.publish(session.createTextMessage("news"));
        assertEquals("news", text(first.receive(5000)));
        assertEquals("news", text(second.receive(5000)));
        // Each subscriber gets its one copy and nothing more.
        assertNull(first.receive(200));
        first.close();
        second.close();
        assertEquals(before, queues.getQueueNames().length);
    }

    @Test(timeout = 20000)
    public void keepsADurableSubscriptionWhileItsSubscriberIsAway() throws Exception {
        TopicSession session = topicConnection("durable1").createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("TestTopic-2");
        // The durable subscription sub belongs to client id durable1.
        TopicSubscriber subscriber = session.createDurableSubscriber(topic, "sub");
        TopicPublisher publisher = session.createPublisher(topic);
        publisher.publish(session.createTextMessage("first"));
        assertEquals("first", text(subscriber.receive(5000)));
        subscriber.close();
        // This message is published while no subscriber is open. The durable subscription keeps it
        // until a subscriber returns under the same name.
        publisher.publish(session.createTextMessage("while away"));
        subscriber = session.createDurableSubscriber(topic, "sub");
        assertEquals("while away", text(subscriber.receive(5000)));
        subscriber.close();
        // After unsubscribe the subscription is gone, so the next message has nowhere to be kept
        // and the new subscriber sees nothing.
        session.unsubscribe("sub");
        publisher.publish(session.createTextMessage("after unsubscribe"));
        subscriber = session.createDurableSubscriber(topic, "sub");
        assertNull(subscriber.receive(500));
        subscriber.close();
        // The subscription is removed again so that no durable state is left behind.
        session.unsubscribe("sub");
    }

    @Test(timeout = 20000)
    public void browsesWithoutConsuming() throws Exception {
        QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("D");
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("b1"));
        sender.send(session.createTextMessage("b2"));
        // The browser lists the messages in send order and leaves them on the queue, where the
        // receiver then finds both.
        QueueBrowser browser = session.createBrowser(queue);
        Enumeration e = browser.getEnumeration();
        assertTrue(e.hasMoreElements());
        assertEquals("b1", text((Message) e.nextElement()));
        assertTrue(e.hasMoreElements());
        assertEquals("b2", text((Message) e.nextElement()));
        assertFalse(e.hasMoreElements());
        browser.close();
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("b1", text(receiver.receive(5000)));
        assertEquals("b2", text(receiver.receive(5000)));
    }

    @Test(timeout = 20000)
    public void closesABrowserTwiceAndAfterItsSession() throws Exception {
        QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        QueueBrowser browser = session.createBrowser(session.createQueue("D"));
        browser.close();
        browser.close();
        QueueBrowser other = session.createBrowser(session.createQueue("D"));
        session.close();
        other.close();
    }

    @Test(timeout = 20000)
    public void commitsAndRollsBackInOrder() throws Exception {
        // In a transacted session, sends and receives take effect only at commit. rollback
        // discards uncommitted sends and gives back the messages received since the last commit.
        QueueSession session = session(true, Session.SESSION_TRANSACTED);
        Queue queue = session.createQueue("E");
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("dropped"));
        // The rollback discards the message "dropped", so it never reaches the queue.
        session.rollback();
        for (int i = 0; i < 10; i++)
            sender.send(session.createTextMessage("t" + i));
        QueueReceiver receiver = session.createReceiver(queue);
        // The ten sends are not committed yet, so the queue still looks empty.
        assertNull(receiver.receive(200));
        session.commit();
        for (int i = 0; i < 10; i++)
            assertEquals("t" + i, text(receiver.receive(5000)));
        // Rolling back the ten receives puts the messages back. They arrive again in order, marked
        // as redelivered.
        session.rollback();
        for (int i = 0; i < 10; i++) {
            Message message = receiver.receive(5000);
            assertEquals("t" + i, text(message));
            assertTrue(message.getJMSRedelivered());
        }
        session.commit();
        // The second commit consumed them for good, so the queue is empty.
        assertNull(receiver.receive(200));
    }

    @Test(timeout = 20000)
    public void repliesThroughTemporaryDestinations() throws Exception {
        final QueueSession server = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue requests = server.createQueue("F");
        // The listener replies to whatever destination JMSReplyTo names. The same handler
        // therefore serves the temporary queue and the temporary topic.
        server.createReceiver(requests).setMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                try {
                    MessageProducer producer = server.createProducer(message.getJMSReplyTo());
                    producer.send(server.createTextMessage("re: " + text(message)));
                    producer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        QueueSession client = session(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue replies = client.createTemporaryQueue();
        TextMessage request = client.createTextMessage("q");
        request.setJMSReplyTo(replies);
        client.createSender(requests).send(request);
        assertEquals("re: q", text(client.createReceiver(replies).receive(5000)));
        replies.delete();

        TopicSession topicClient = topicConnection(null).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryTopic topicReplies = topicClient.createTemporaryTopic();
        // The subscriber exists before the request is sent, because a non-durable topic subscriber
        // only gets messages published while it is subscribed.
        TopicSubscriber subscriber = topicClient.createSubscriber(topicReplies);
        request = client.createTextMessage("t");
        request.setJMSReplyTo(topicReplies);
        client.createSender(requests).send(request);
        assertEquals("re: t", text(subscriber.receive(5000)));
    }

    @Test(timeout = 20000)
    public void acknowledgesAndRecoversOnClientAcknowledge() throws Exception {
        // In client-acknowledge mode, received messages stay unacknowledged until acknowledge is
        // called, and recover redelivers all of them.
        QueueSession session = session(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = session.createQueue("G");
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("c1"));
        sender.send(session.createTextMessage("c2"));
        QueueReceiver receiver = session.createReceiver(queue);
        assertEquals("c1", text(receiver.receive(5000)));
        Message second = receiver.receive(5000);
        assertEquals("c2", text(second));
        session.recover();
        Message again = receiver.receive(5000);
        assertEquals("c1", text(again));
        assertTrue(again.getJMSRedelivered());
        assertEquals("c2", text(receiver.receive(5000)));
        // Acknowledging the redelivered c1 acknowledges every message the session has received so
        // far, c2 included. The later recover then has nothing to return, and a new connection
        // finds the queue empty.
        again.acknowledge();
        receiver.close();
        session.recover();
        QueueReceiver next = session(false, Session.AUTO_ACKNOWLEDGE).createReceiver(queue);
        assertNull(next.receive(500));
    }

    @Test(timeout = 20000)
    public void carriesEveryMessageType() throws Exception {
        QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("H");
        QueueSender sender = session.createSender(queue);
        Message plain = session.createMessage();
        plain.setStringProperty("kind", "plain");
        plain.setJMSCorrelationID("corr");
        sender.send(plain);
        sender.send(session.createTextMessage("text"));
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeInt(7);
        bytes.writeUTF("bytes");
        bytes.writeBytes(new byte[] {1, 2, 3});
        sender.send(bytes);
        MapMessage map = session.createMapMessage();
        map.setString("s", "map");
        map.setLong("l", 5L);
        map.setBoolean("b", true);
        sender.send(map);
        StreamMessage stream = session.createStreamMessage();
        stream.writeString("stream");
        stream.writeDouble(2.5);
        stream.writeBytes(new byte[] {9});
        sender.send(stream);
        ArrayList object = new ArrayList();
        object.add("object");
        sender.send(session.createObjectMessage(object));

        QueueReceiver receiver = session.createReceiver(queue);
        Message m = receiver.receive(5000);
        assertEquals("plain", m.getStringProperty("kind"));
        assertEquals("corr", m.getJMSCorrelationID());
        // No delivery mode was set, and PERSISTENT is the JMS default for send. The broker also
        // assigned a message id.
        assertEquals(DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());
        assertNotNull(m.getJMSMessageID());
        assertEquals("text", text(receiver.receive(5000)));
        BytesMessage b = (BytesMessage) receiver.receive(5000);
        assertEquals(7, b.readInt());
        assertEquals("bytes", b.readUTF());
        byte[] three = new byte[3];
        // readBytes returns the number of bytes it copied, which is 3 here.
        assertEquals(3, b.readBytes(three));
        assertArrayEquals(new byte[] {1, 2, 3}, three);
        MapMessage mm = (MapMessage) receiver.receive(5000);
        assertEquals("map", mm.getString("s"));
        assertEquals(5L, mm.getLong("l"));
        assertTrue(mm.getBoolean("b"));
        StreamMessage sm = (StreamMessage) receiver.receive(5000);
        assertEquals("stream", sm.readString());
        // A delta of 0 works because 2.5 is exact in binary floating point.
        assertEquals(2.5, sm.readDouble(), 0);
        byte[] one = new byte[1];
        assertEquals(1, sm.readBytes(one));
        assertEquals(9, one[0]);
        assertEquals(object, ((ObjectMessage) receiver.receive(5000)).getObject());
    }

    @Test(timeout = 30000)
    public void keepsAPersistentMessageOverARestart() throws Exception {
        QueueSession session = session(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("I");
        QueueSender sender = session.createSender(queue);
        // The message is sent persistent, at priority 4, with a time to live of 0, which means it
        // never expires.
        sender.send(session.createTextMessage("kept"), DeliveryMode.PERSISTENT, 4, 0);
        // This test's connections are closed and forgotten before the broker stops, so the @After
        // close later sees only the connection made after the restart.
        close();
        connections.clear();
        kernel.halt();
        // The restarted broker gets a new free port but the same dir, so it reloads the stored
        // message from there.
        port = ServicesFixture.freePort();
        kernel = start(dir, port);
        session = session(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(session.createQueue("I"));
        // The message sent before the restart is delivered by the new broker.
        assertEquals("kept", text(receiver.receive(5000)));
    }
}
