/*
 * Starts one broker for the whole class and reaches it only through a JNDI InitialContext built on
 * the client's context factory. One test looks up the connection factories, the queue and the
 * topic the configuration names, and passes a text message through each. The other test binds a
 * temporary queue, looks it up and unbinds it. Both tests share the static kernel and context,
 * which are opened once before them and closed after them.
 */
package com.evvodex.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvodex.Kernel;
import com.evvodex.KernelTest;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.QueueDestination;
import java.nio.file.Files;
import java.util.Hashtable;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JNDI through InitialContext and the client's context factory against the broker started behind
 * the licence check with the shipped configuration, its listeners on free ports of 127.0.0.1.
 */
public class ILINKContextFactoryImplTest {

    static Kernel kernel;
    static Context context;

    @BeforeClass
    public static void startBroker() throws Exception {
        // The broker listens on this port, and the provider URL below points at the same one.
        int port = ServicesFixture.freePort();
        kernel = ServicesFixture.startBroker(ServicesFixture.BROKER, KernelTest.TEST_LICENCE,
                Files.createTempDirectory("n1").toFile(), port, "server/name=n1test");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.evvodex.naming.ILINKContextFactoryImpl");
        env.put(Context.PROVIDER_URL, "jmp://127.0.0.1:" + port);
        env.put("connection.timeout", "10000");
        context = new InitialContext(env);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // The context is closed first, then the kernel, which is the reverse of the setup order.
        context.close();
        kernel.halt();
    }

    @Test(timeout = 60000)
    public void theSamplesFactoriesQueueAndTopicCarryAMessage() throws Exception {
        QueueConnection queues = ((QueueConnectionFactory) context.lookup("QueueConnectionFactory")).createQueueConnection();
        QueueSession session = queues.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = (Queue) context.lookup("testqueue");
        // The message is sent before the connection is started; it waits on the queue until the
        // receiver created after start takes it.
        session.createSender(queue).send(session.createTextMessage("to the queue"));
        queues.start();
        // If nothing arrives, receive returns null after 10 seconds, getText then throws and the
        // test fails.
        assertEquals("to the queue", ((TextMessage) session.createReceiver(queue).receive(10000)).getText());
        queues.close();

        TopicConnection topics = ((TopicConnectionFactory) context.lookup("TopicConnectionFactory")).createTopicConnection();
        TopicSession topicSession = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = (Topic) context.lookup("testtopic");
        // The subscriber is created before publishing, because a non-durable topic subscriber only
        // gets messages published while it exists.
        TopicSubscriber subscriber = topicSession.createSubscriber(topic);
        topics.start();
        topicSession.createPublisher(topic).publish(topicSession.createTextMessage("to the topic"));
        assertEquals("to the topic", ((TextMessage) subscriber.receive(10000)).getText());
        topics.close();
    }

    @Test(timeout = 60000)
    public void aBoundTemporaryQueueIsFoundUntilUnbound() throws Exception {
        QueueConnection connection = ((QueueConnectionFactory) context.lookup("QueueConnectionFactory")).createQueueConnection();
        TemporaryQueue temporary = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createTemporaryQueue();
        context.bind("replies", temporary);
        // Only the queue names are compared; the looked-up object is read as a QueueDestination.
        assertEquals(temporary.getQueueName(), ((QueueDestination) context.lookup("replies")).getQueueName());
        context.unbind("replies");
        try {
            context.lookup("replies");
            // Reached only if the lookup after unbind succeeds; the expected NameNotFoundException
            // skips it.
            fail("an unbound name was found");
        } catch (NameNotFoundException expected) {
        }
        connection.close();
    }
}
