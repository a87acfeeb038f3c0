/*
 * Starts each broker as a separate process from a list of "path=value" settings, waits until each
 * has printed BrokerProcess.STARTED, and then runs the tests against them. Each test sends to a
 * queue named "queue@broker" through one broker's client port and receives it by plain queue name
 * on the target broker. Link state is read from the output lines a broker prints, such as "route
 * B". The static maps brokers and clientPorts are filled by start, keyed by broker name, and
 * shared by all tests.
 */
package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.evvodex.BrokerProcess;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Four brokers, each in a JVM of its own on free ports of 127.0.0.1: B listens for links with the
 * password "secret"; A and C link to B with it (the chain A-B-C; C with NIO sockets), D with a wrong
 * one.
 */
public class RoutingTest {

    /**
     * Broker name to its BrokerProcess, used for output lines, await and shutdown.
     */
    static final Map brokers = new HashMap();
    /**
     * Broker name to the Integer client port that connect uses.
     */
    static final Map clientPorts = new HashMap();

    @BeforeClass
    public static void startBrokers() throws Exception {
        // B listens for links on this port, and the connectors of A, C and D aim at it; each other
        // broker gets a free link port of its own.
        int linkPort = ServicesFixture.freePort();
        start("B", linkPort, new String[] {"routing/demons/link/password=secret"});
        start("A", ServicesFixture.freePort(), connector(linkPort, "secret"));
        List c = new ArrayList(Arrays.asList(connector(linkPort, "secret")));
        c.add("net/tcpmode=nonblocking");
        start("C", ServicesFixture.freePort(), (String[]) c.toArray(new String[c.size()]));
        start("D", ServicesFixture.freePort(), connector(linkPort, "wrong"));
        // The wait comes after every broker is launched, so the four start side by side rather
        // than one after another.
        for (Object name : brokers.keySet())
            await((String) name, BrokerProcess.STARTED);
    }

    /**
     * Settings for one connector named toB; its 500 ms retry interval is what the wrong-password
     * test relies on.
     */
    static String[] connector(int port, String password) {
        return new String[] {"routing/connectors/toB/destination=127.0.0.1",
                "routing/connectors/toB/port=" + port, "routing/connectors/toB/retryinterval=500",
                "routing/connectors/toB/password=" + password};
    }

    static void start(String name, int linkPort, String[] settings) throws Exception {
        int clientPort = ServicesFixture.freePort();
        // Defaults every broker shares: its name, client and pubsub ports, no server socket reuse,
        // and a link listener bound to 127.0.0.1.
        List all = new ArrayList(Arrays.asList(new String[] {"server/name=" + name,
                "server/demons/main/port=" + clientPort,
                "server/demons/pubsub/port=" + ServicesFixture.freePort(), "net/serversocketreuse=false",
                "routing/demons/link/port=" + linkPort, "routing/demons/link/bindaddress=127.0.0.1"}));
        // The broker-specific settings are appended after the defaults.
        all.addAll(Arrays.asList(settings));
        // Each broker gets a fresh temporary directory of its own.
        brokers.put(name, new BrokerProcess(Collections.EMPTY_LIST, ServicesFixture.with(ServicesFixture.BROKER,
                "kernel$routing"), Files.createTempDirectory("r1").toFile(), (String[]) all.toArray(new String[0])));
        clientPorts.put(name, new Integer(clientPort));
    }

    static List lines(String broker) {
        return ((BrokerProcess) brokers.get(broker)).lines;
    }

    static void await(String broker, String line) throws Exception {
        ((BrokerProcess) brokers.get(broker)).await(line);
    }

    @AfterClass
    public static void stopBrokers() throws Exception {
        // Every process has its input closed first, so all can wind down together before the
        // per-process waits below.
        for (Object b : brokers.values())
            ((BrokerProcess) b).process.getOutputStream().close();
        for (Object b : brokers.values()) {
            Process process = ((BrokerProcess) b).process;
            // Each process gets up to 150 × 100 ms = 15 s to exit before destroy is called.
            for (int i = 0; i < 150 && process.isAlive(); i++)
                Thread.sleep(100);
            process.destroy();
        }
    }

    static QueueConnection connect(String broker) throws Exception {
        return new ConnectionFactoryImpl("jmp", "127.0.0.1", ((Integer) clientPorts.get(broker)).intValue(), 60000)
                .createQueueConnection("guest", "guest");
    }

    static void send(String broker, String queue, String text) throws Exception {
        QueueConnection connection = connect(broker);
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // A non-transacted, auto-acknowledged session; the connection is closed as soon as the one
        // message is sent.
        session.createSender(session.createQueue(queue)).send(session.createTextMessage(text));
        connection.close();
    }

    static TextMessage receive(String broker, String queue) throws Exception {
        QueueConnection connection = connect(broker);
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = session.createQueue(queue);
        // A JMS connection delivers nothing to receivers until started; receive returns null after
        // 10 s with no message, and the caller's getText then throws.
        connection.start();
        TextMessage message = (TextMessage) session.createReceiver(q).receive(10000);
        connection.close();
        return message;
    }

    @Test(timeout = 90000)
    public void messageSentOnAToAQueueOfBArrivesOnB() throws Exception {
        // Waiting for "route B" on A makes sure the link is up before the send.
        await("A", "route B");
        send("A", "ab@B", "from A");
        assertEquals("from A", receive("B", "ab").getText());
    }

    @Test(timeout = 90000)
    public void chainOfThreeBrokersDeliversFromAToC() throws Exception {
        // "route C" on A means the route through B reaches C, which has no direct connector from
        // A.
        await("A", "route C");
        send("A", "ac@C", "from A to C");
        assertEquals("from A to C", receive("C", "ac").getText());
    }

    @Test(timeout = 90000)
    public void linkWithAWrongPasswordIsRefused() throws Exception {
        await("A", "route B");
        // D has been retrying every 500 ms since it started with A
        Thread.sleep(1000);
        // List.contains matches whole lines, so only an exact "route B" line counts.
        assertFalse(lines("D").contains("route B"));
        assertFalse(lines("B").contains("route D"));
    }

    /**
     * B cannot store a message for a queue whose name is longer than its store's message key
     * allows: it keeps the message in its queue unroutable with the reason.
     */
    @Test(timeout = 90000)
    public void messageBCannotDeliverLandsInUnroutable() throws Exception {
        await("A", "route B");
        // The queue name is 100 'q' characters, sent as that name followed by "@B".
        char[] name = new char[100];
        Arrays.fill(name, 'q');
        send("A", new String(name) + "@B", "undeliverable");
        // B keeps the message in its own queue named "unroutable", read here like any other queue.
        TextMessage message = receive("B", "unroutable");
        assertEquals("undeliverable", message.getText());
        assertNotNull(message.getStringProperty("JMS_ILINK_UR_REASON"));
    }
}
