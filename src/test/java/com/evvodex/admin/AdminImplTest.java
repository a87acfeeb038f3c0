/*
 * Starts one managed broker for the whole class, on a free port, and connects one AdminImpl to it
 * that every test shares. Each test sends admin requests and then checks the result in the running
 * services and in the static Configuration keys. Because the broker and its configuration outlive
 * each test, every test deletes the queues, topics, users and groups it creates.
 */
package com.evvodex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.queue.QueueSubsystem;
import app.topic.TopicManager;
import com.evvodex.Kernel;
import com.evvodex.KernelTest;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.io.File;
import java.nio.file.Files;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Admin requests through AdminImpl to kernel$mgr of a broker started behind the licence check,
 * with security on; the admin logs in as guest, whose group may send to ilinkmgrq.
 */
public class AdminImplTest {

    static int port;
    static Kernel kernel;
    static AdminImpl admin;

    @BeforeClass
    public static void startBroker() throws Exception {
        port = ServicesFixture.freePort();
        // server/name=a1test is the value that fetchesTheConfiguration later looks for in the
        // fetched file.
        kernel = ServicesFixture.startBroker(ServicesFixture.MANAGED, KernelTest.TEST_LICENCE,
                Files.createTempDirectory("a1").toFile(), port, "server/name=a1test", "auth/enabled=true",
                "auth/groups/sample/accessedqueues/ilinkmgrq/send=true");
        admin = new AdminImpl("jmp", "127.0.0.1", port, "guest", "guest");
        admin.connect();
    }

    @AfterClass
    public static void stopBroker() {
        // The admin connection is closed before the broker it talks to halts.
        admin.close();
        kernel.halt();
    }

    @Test(timeout = 30000)
    public void createsAndDeletesAQueueAndATopic() throws Exception {
        QueueSubsystem queues = (QueueSubsystem) kernel.getService("kernel$queue");
        TopicManager topics = (TopicManager) kernel.getService("kernel$topic");
        // The mode given is stored under queues#queuedef#adminq#mode in the broker's
        // Configuration.
        admin.createQueue("adminq", 100, 1000, "persistent");
        assertTrue(queues.queueExists("adminq"));
        assertEquals("persistent", Configuration.getString("queues#queuedef#adminq#mode", null));
        admin.createTopic("admintopic");
        assertTrue(topics.isTopicDefined("admintopic"));

        // Deleting must remove both the running queue and its configuration entry; the topic is
        // checked the same way.
        admin.deleteQueue("adminq");
        assertFalse(queues.queueExists("adminq"));
        assertFalse(Configuration.exists("queues#queuedef#adminq"));
        admin.deleteTopic("admintopic");
        assertFalse(topics.isTopicDefined("admintopic"));
        assertFalse(Configuration.exists("topics#topicdef#admintopic"));
    }

    @Test(timeout = 30000)
    public void aGroupsQueueGrantLetsItsUserSendUntilRevoked() throws Exception {
        admin.createGroup("g1");
        admin.createUser("u1", "pw1", "g1", null, null);
        // With these flags u1 may create a sender on testqueue, as the next lines require.
        admin.addGrantedQueueForGroup("g1", "testqueue", false, true, false);
        QueueConnection connection = new ConnectionFactoryImpl("jmp", "127.0.0.1", port, 10000)
                .createQueueConnection("u1", "pw1");
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // Creating the sender is where the grant is checked; it is closed at once.
        session.createSender(session.createQueue("testqueue")).close();

        admin.deleteGrantedQueueForGroup("g1", "testqueue");
        assertFalse(Configuration.exists("auth#groups#g1#accessedqueues#testqueue"));
        try {
            // The same open session is now refused, so the grant is checked each time a sender is
            // created, not only at login.
            session.createSender(session.createQueue("testqueue"));
            fail("the revoked grant still lets u1 send");
        } catch (JMSException expected) {
        }
        connection.close();

        admin.deleteUser("u1");
        admin.deleteGroup("g1");
        assertFalse(Configuration.exists("auth#users#u1"));
        assertFalse(Configuration.exists("auth#groups#g1"));
        try {
            // After deleteUser, a new login with u1's old password must fail.
            new ConnectionFactoryImpl("jmp", "127.0.0.1", port, 10000).createQueueConnection("u1", "pw1").close();
            fail("the deleted user logged in");
        } catch (JMSException expected) {
        }
    }

    @Test(timeout = 30000)
    public void fetchesTheConfiguration() throws Exception {
        // getConfiguration returns the path of a local copy of the broker's configuration, which
        // the finally block deletes.
        File file = new File(admin.getConfiguration());
        try {
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            assertTrue(text.indexOf("<name>a1test</name>") >= 0);
        } finally {
            file.delete();
        }
    }

    @Test(timeout = 30000)
    public void refusesAListenerOnAPortInUse() throws Exception {
        try {
            // port is the main listener's port, so the request must fail with the exact message
            // and write no server#demons#second key.
            admin.createDemon("second", port, "127.0.0.1");
            fail("a second listener on the port of main was accepted");
        } catch (Exception expected) {
            assertEquals("Demon main has allocated this port!", expected.getMessage());
        }
        assertFalse(Configuration.exists("server#demons#second"));
    }
}
