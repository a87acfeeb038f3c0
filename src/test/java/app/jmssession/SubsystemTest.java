/*
 * Runs one JMS client against a broker started with security on and a one-connection licence, once
 * for each listener setup returned by modes(). Each test gets a fresh broker on a free port from
 * startBroker, and stopBroker halts whatever broker the kernel field holds at the end. The tests
 * check a send and receive on a queue, that a wrong password is refused, that a second connection
 * is refused, and that a host outside the allowed list is disconnected.
 */
package app.jmssession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.ConnectionInfo;
import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.Collection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * A client of the sample programs' kind against the broker started behind the licence check, with
 * security on and a licence allowing one connection, over a blocking, a non-blocking and a JSSE
 * listener on 127.0.0.1.
 */
@RunWith(Parameterized.class)
public class SubsystemTest {

    static {
        // The JSSE socket factories enable one anonymous cipher suite only; the JDK disables those
        // by default.
        Security.setProperty("jdk.tls.disabledAlgorithms",
                Security.getProperty("jdk.tls.disabledAlgorithms").replaceAll("\\banon,\\s*", ""));
    }

    /**
     * Licence passed to every broker here. It allows exactly one connection, and
     * refusesAConnectionPastTheLicenceLimit depends on that limit.
     */
    static final ConnectionInfo ONE_CONNECTION = new ConnectionInfo() {
        public boolean isEnabled() {
            return true;
        }

        public int getMaxConnections() {
            return 1;
        }
    };

    /**
     * Three runs, named from both values, for example "blocking jmps"; "nonblocking" is tried only
     * with the jmp socket type.
     */
    @Parameters(name = "{0} {1}")
    public static Collection modes() {
        return Arrays.asList(new Object[][] {
                {"blocking", "jmp"}, {"nonblocking", "jmp"}, {"blocking", "jmps"}});
    }

    String tcpMode;
    String socketType;
    int port;
    Kernel kernel;

    public SubsystemTest(String tcpMode, String socketType) {
        this.tcpMode = tcpMode;
        this.socketType = socketType;
    }

    @Before
    public void startBroker() throws Exception {
        // Each test takes a new free port, so a broker left over from an earlier run cannot hold
        // the port that connect() targets.
        port = ServicesFixture.freePort();
        kernel = start(tcpMode, socketType, port);
    }

    /**
     * Starts the engine services, the network and the sessions of the shipped configuration with
     * security on, and its listeners on free ports of 127.0.0.1, the first one on the port given.
     */
    static Kernel start(String tcpMode, String socketType, int port) throws Exception {
        // "s1test" becomes the suffix of client IDs checked in sendsToAQueueAndReceivesIt, and
        // auth/enabled=true makes the broker check the guest password.
        return ServicesFixture.startBroker(ServicesFixture.BROKER, ONE_CONNECTION,
                Files.createTempDirectory("s1").toFile(), port, "server/name=s1test",
                "server/demons/main/sockettype=" + socketType, "net/tcpmode=" + tcpMode, "auth/enabled=true");
    }

    @After
    public void stopBroker() {
        // In closesAConnectionFromAHostThatIsNotAllowed the field points to the replacement broker
        // by this point, so that broker is the one halted.
        kernel.halt();
    }

    QueueConnection connect(String password) throws JMSException {
        // Always logs in as "guest"; only the password varies, and the listener is reached on the
        // port chosen in startBroker.
        return new ConnectionFactoryImpl(socketType, "127.0.0.1", port, 60000).createQueueConnection("guest", password);
    }

    @Test(timeout = 60000)
    public void sendsToAQueueAndReceivesIt() throws Exception {
        QueueConnection connection = connect("guest");
        assertNotNull(connection.getMetaData());
        connection.setClientID("client1");
        // The broker appends "@" and its configured server name to the ID the client set, giving
        // "client1@s1test".
        assertEquals("client1@s1test", connection.getClientID());
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("testqueue");
        session.createSender(queue).send(session.createTextMessage("hello"));
        // The message was sent before start(); it waits in the queue and is delivered only after
        // the connection starts.
        connection.start();
        // Waits at most 10 s; on timeout receive returns null and getText below fails the test.
        TextMessage received = (TextMessage) session.createReceiver(queue).receive(10000);
        assertEquals("hello", received.getText());
        connection.close();
    }

    @Test(timeout = 60000)
    public void refusesAWrongPassword() throws Exception {
        try {
            connect("wrong");
            fail("a wrong password was accepted");
        } catch (JMSException expected) {
            // Besides throwing, the broker must name the cause: the message text has to contain
            // "invalid password".
            assertTrue(expected.getMessage().indexOf("invalid password") >= 0);
        }
    }

    @Test(timeout = 60000)
    public void refusesAConnectionPastTheLicenceLimit() throws Exception {
        QueueConnection first = connect("guest");
        try {
            // With the licence limit of 1 and the first connection still open, this second login
            // must throw.
            connect("guest");
            fail("a second connection was accepted");
        } catch (JMSException expected) {
        }
        first.close();
    }

    @Test(timeout = 60000)
    public void closesAConnectionFromAHostThatIsNotAllowed() throws Exception {
        // For the jmps socket type the test returns at once and checks nothing.
        if (socketType.equals("jmps"))
            return;
        // Replaces the broker from startBroker with one on a new port that allows only
        // "otherhost", with no auth and the default socket type.
        kernel.halt();
        port = ServicesFixture.freePort();
        kernel = ServicesFixture.startBroker(ServicesFixture.BROKER, ONE_CONNECTION,
                Files.createTempDirectory("s1").toFile(), port, "server/name=s1test", "net/tcpmode=" + tcpMode,
                "server/demons/main/allowedhosts=otherhost");
        Socket socket = new Socket("127.0.0.1", port);
        // Without this timeout, a broker that kept the socket open would block read() until the
        // test timeout.
        socket.setSoTimeout(10000);
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }
}
