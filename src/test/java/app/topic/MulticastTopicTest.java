/*
 * Starts two brokers as separate processes that share the multicast topic, connects a subscriber
 * to each, and publishes once on broker A. Both subscribers must get the message exactly once. A's
 * subscriber gets it from its own broker; B's gets it over the multicast link. The extra
 * one-second receives check that neither side sees a second copy. The broker processes are
 * destroyed in finally even when an assertion fails.
 */
package app.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvodex.BrokerProcess;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two brokers, each in a JVM of its own, share the shipped multicast topic. The LRMP stand-in runs
 * in its loopback mode: the packets go to two ports of 127.0.0.1, no multicast group is joined.
 */
public class MulticastTopicTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Process broker(String name, List group, int port) throws Exception {
        // Each broker gets its own folder, client port and a free pub/sub port; the JVM options in
        // the group list go to the process, and both brokers use the same multicast address.
        BrokerProcess broker = new BrokerProcess(group, ServicesFixture.BROKER, dir.newFolder(name),
                "server/name=" + name, "server/demons/main/port=" + port,
                "server/demons/pubsub/port=" + ServicesFixture.freePort(), "topics/multicast/address=239.255.68.69");
        // Blocks until the process reports it has started, so a connect that follows finds the
        // listener up.
        broker.await(BrokerProcess.STARTED);
        return broker.process;
    }

    TopicConnection connect(int port) throws Exception {
        TopicConnection connection = new ConnectionFactoryImpl("jmp", "127.0.0.1", port, 60000)
                .createTopicConnection("guest", "guest");
        connection.start();
        return connection;
    }

    @Test(timeout = 120000)
    public void aPublicationReachesTheOtherBrokerOnceAndIsNotEchoed() throws Exception {
        // One system property listing two free ports; the same list goes to both brokers so they
        // use the same port pair.
        List group = Arrays.asList(new String[] {"-Dinria.net.lrmp.loopback=" + ServicesFixture.freePort()
                + "," + ServicesFixture.freePort()});
        int portA = ServicesFixture.freePort();
        int portB = ServicesFixture.freePort();
        Process a = broker("a", group, portA);
        // Stays null if starting B fails, so the finally block destroys only the processes that
        // were started.
        Process b = null;
        try {
            b = broker("b", group, portB);
            TopicConnection connectionA = connect(portA);
            TopicConnection connectionB = connect(portB);
            TopicSession onA = connectionA.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSession onB = connectionB.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = onA.createTopic("multicasttopic");
            TopicSubscriber subscriberA = onA.createSubscriber(topic);
            TopicSubscriber subscriberB = onB.createSubscriber(onB.createTopic("multicasttopic"));
            onA.createPublisher(topic).publish(onA.createTextMessage("hello"));

            // B's subscriber can get the message only by way of the link between the two brokers.
            assertEquals("hello", ((TextMessage) subscriberB.receive(10000)).getText());
            assertEquals("hello", ((TextMessage) subscriberA.receive(10000)).getText());
            // One more second of waiting on each side must yield nothing: no duplicate on B and no
            // copy echoed back to A.
            assertNull(subscriberB.receive(1000));
            assertNull(subscriberA.receive(1000));
            connectionA.close();
            connectionB.close();
        } finally {
            a.destroy();
            if (b != null)
                b.destroy();
        }
    }
}
