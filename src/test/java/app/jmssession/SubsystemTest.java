package app.jmssession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.ConnectionInfo;
import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.io.File;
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

    static final ConnectionInfo ONE_CONNECTION = new ConnectionInfo() {
        public boolean isEnabled() {
            return true;
        }

        public int getMaxConnections() {
            return 1;
        }
    };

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
        port = ServicesFixture.freePort();
        kernel = start(tcpMode, socketType, port);
    }

    /**
     * Starts the broker with one listener on the port given and the queue "testqueue", which the
     * user guest (password guest) may send to and receive from.
     */
    static Kernel start(String tcpMode, String socketType, int port) throws Exception {
        File dir = Files.createTempDirectory("s1").toFile();
        return ServicesFixture.start(
                "<component name=\"kernel$security\" class=\"auth.AuthManager\"/>"
                + "<component name=\"kernel$network\" class=\"com.evvodex.net.NetworkSubsystem\"/>"
                + "<component name=\"kernel$queue\" class=\"app.queue.SwapQueue\"/>"
                + "<component name=\"kernel$topic\" class=\"app.topic.DurableQueueStore\"/>"
                + "<component name=\"kernel$naming\" class=\"com.evvodex.naming.NamingSubsystem\"/>"
                + "<component name=\"kernel$advisory\" class=\"com.evvodex.advisory.AdvisoryService\"/>"
                + "<component name=\"kernel$jms\" class=\"app.jmssession.Subsystem\"/>",
                "<server><name>s1test</name><demons><main><port>" + port + "</port>"
                + "<bindaddress>127.0.0.1</bindaddress><sockettype>" + socketType + "</sockettype>"
                + "</main></demons></server>"
                + "<net><tcpmode>" + tcpMode + "</tcpmode><serversocketreuse>false</serversocketreuse></net>"
                + "<queues><swaptype>file</swaptype><file><swapdir>" + dir + "</swapdir></file>"
                + "<queuedef><testqueue/></queuedef></queues>"
                + "<topics><durablestoredir>" + dir + "/dur</durablestoredir></topics>"
                + "<auth><enabled>true</enabled><groups><sample><accessedqueues><testqueue><send>true</send>"
                + "<receive>true</receive></testqueue></accessedqueues></sample></groups>"
                + "<resourcegroups><standard><maxsessions>10</maxsessions><maxproducers>10</maxproducers>"
                + "<maxconsumers>10</maxconsumers></standard></resourcegroups>"
                + "<users><guest><password>guest</password><group>sample</group>"
                + "<resourcegroup>standard</resourcegroup></guest></users></auth>",
                ONE_CONNECTION);
    }

    @After
    public void stopBroker() {
        kernel.halt();
    }

    QueueConnection connect(String password) throws JMSException {
        return new ConnectionFactoryImpl(socketType, "127.0.0.1", port, 60000).createQueueConnection("guest", password);
    }

    @Test(timeout = 60000)
    public void sendsToAQueueAndReceivesIt() throws Exception {
        QueueConnection connection = connect("guest");
        assertNotNull(connection.getMetaData());
        connection.setClientID("client1");
        assertEquals("client1@s1test", connection.getClientID());
        QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("testqueue");
        session.createSender(queue).send(session.createTextMessage("hello"));
        connection.start();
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
            assertTrue(expected.getMessage().indexOf("invalid password") >= 0);
        }
    }

    @Test(timeout = 60000)
    public void refusesAConnectionPastTheLicenceLimit() throws Exception {
        QueueConnection first = connect("guest");
        try {
            connect("guest");
            fail("a second connection was accepted");
        } catch (JMSException expected) {
        }
        first.close();
    }
}
