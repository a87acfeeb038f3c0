package com.evvodex;

import app.core.ConnectionInfo;
import com.evvodex.admin.Configuration;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Starts the kernel behind the licence check with kernel$jmx, kernel$threadpool and kernel$timer,
 * or with the engine services over the shipped configuration. The JMX agent keeps the first
 * configuration it reads, so all name the same free ports; every server socket, the agent's RMI
 * ones included, is on 127.0.0.1.
 */
public class ServicesFixture {

    public static int httpPort;
    private static int rmiPort;
    public static int imagePort;
    private static File config;

    public static synchronized Kernel start() throws Exception {
        if (config == null) {
            ports();
            config = tempFile("<config><kernel>"
                    + "<component name=\"kernel$jmx\" class=\"app.config.JmxService\"/>"
                    + "<component name=\"kernel$threadpool\" class=\"app.threadpool.ThreadPoolManager\"/>"
                    + "<component name=\"kernel$timer\" class=\"subscription.SubscriptionScheduler\"/>"
                    + "</kernel><jmxservice><httpport>" + httpPort + "</httpport><rmiport>" + rmiPort
                    + "</rmiport><imageport>" + imagePort + "</imageport><bindaddress>127.0.0.1</bindaddress><user>system</user><password>8888</password>"
                    + "</jmxservice><threadpools><SystemPOOL/><TestPOOL><maxthreads>2</maxthreads>"
                    + "<queuethreshold>0</queuethreshold></TestPOOL></threadpools></config>");
        }
        return start(config, KernelTest.TEST_LICENCE);
    }

    /**
     * Starts the kernel with the shipped conf/USConfig.xml up to kernel$advisory (the engine
     * services; network, routing, sessions and manager left out), the JMX agent on the ports above,
     * the store's files under dir, no multicast group joined, and the settings given as
     * "path/of/element=value".
     */
    public static synchronized Kernel startEngine(File dir, String... settings) throws Exception {
        return startServices(ENGINE, KernelTest.TEST_LICENCE, dir, settings);
    }

    /** The same with the services named, under the licence given. */
    public static synchronized Kernel startServices(List services, ConnectionInfo licence, File dir,
            String... settings) throws Exception {
        ports();
        Document doc = new SAXBuilder().build(new File("conf/USConfig.xml"));
        Element root = doc.getRootElement();
        List components = root.getChild("kernel").getChildren("component");
        for (int i = components.size() - 1; i >= 0; i--)
            if (!services.contains(((Element) components.get(i)).getAttributeValue("name")))
                components.remove(i);
        set(root, "jmxservice/httpport=" + httpPort);
        set(root, "jmxservice/rmiport=" + rmiPort);
        set(root, "jmxservice/imageport=" + imagePort);
        set(root, "queues/jdbc/connectionurl=jdbc:hsqldb:file:" + new File(dir, "db/ilinkdb").getPath());
        set(root, "queues/file/swapdir=" + new File(dir, "swap").getPath());
        set(root, "topics/durablestoredir=" + new File(dir, "dur").getPath());
        set(root, "topics/multicast/address=");
        for (int i = 0; i < settings.length; i++)
            set(root, settings[i]);
        File file = new File(dir, "USConfig.xml");
        FileWriter out = new FileWriter(file);
        new XMLOutputter().output(doc, out);
        out.close();
        return start(file, licence);
    }

    public static final List ENGINE = Arrays.asList(new String[] {"kernel$jmx", "kernel$threadpool",
            "kernel$timer", "kernel$security", "kernel$queue", "kernel$topic", "kernel$naming",
            "kernel$advisory"});

    /** The engine, the network and the sessions: a broker clients connect to. */
    public static final List BROKER = with(ENGINE, "kernel$network", "kernel$jms");

    /** The broker with kernel$mgr, which answers admin requests. */
    public static final List MANAGED = with(BROKER, "kernel$mgr");

    public static List with(List list, String... more) {
        List all = new ArrayList(list);
        all.addAll(Arrays.asList(more));
        return all;
    }

    /**
     * Starts the services named with the main listener on the port given, the pubsub one on a free
     * port and without server socket reuse (the network service then stops at once), and the
     * settings given.
     */
    public static Kernel startBroker(List services, ConnectionInfo licence, File dir, int port,
            String... settings) throws Exception {
        List all = with(Arrays.asList(settings), "server/demons/main/port=" + port,
                "server/demons/pubsub/port=" + freePort(), "net/serversocketreuse=false");
        return startServices(services, licence, dir, (String[]) all.toArray(new String[all.size()]));
    }

    private static void set(Element root, String setting) {
        String[] path = setting.substring(0, setting.indexOf('=')).split("/");
        Element e = root;
        for (int i = 0; i < path.length; i++) {
            if (e.getChild(path[i]) == null)
                e.addContent(new Element(path[i]));
            e = e.getChild(path[i]);
        }
        e.setText(setting.substring(setting.indexOf('=') + 1));
    }

    private static Kernel start(File file, ConnectionInfo licence) throws Exception {
        Kernel kernel = Kernel.getInstance();
        kernel.configPath = file.getPath();
        Configuration.load(file.getPath());
        kernel.start(licence);
        return kernel;
    }

    /** The JMX agent keeps the first configuration it reads: every one here names the same ports. */
    private static void ports() throws IOException {
        if (httpPort != 0)
            return;
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        });
        httpPort = freePort();
        rmiPort = freePort();
        imagePort = freePort();
    }

    /** A temporary file, deleted on exit, holding the text given. */
    public static File tempFile(String text) throws IOException {
        File file = File.createTempFile("test", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** A file of random bytes, seeded with its size. */
    public static File randomFile(File dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    public static synchronized int freePort() throws IOException {
        // Below the ephemeral range, so that no outgoing connection takes the port before the
        // broker binds it; each port is handed out once per JVM.
        while (true) {
            int port = 20000 + RANDOM.nextInt(12000);
            if (!handedOut.add(Integer.valueOf(port)))
                continue;
            try {
                new ServerSocket(port, 50, InetAddress.getLoopbackAddress()).close();
                return port;
            } catch (IOException taken) {
            }
        }
    }

    private static final java.util.Random RANDOM = new java.util.Random();
    private static final java.util.Set handedOut = new java.util.HashSet();
}
