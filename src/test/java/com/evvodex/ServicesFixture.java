package com.evvodex;

import com.evvodex.admin.Configuration;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Starts the kernel behind the licence check with kernel$jmx, kernel$threadpool and kernel$timer.
 * One configuration per test run (the JMX agent keeps the first one it reads), on free ports, with
 * every server socket, the agent's RMI ones included, on 127.0.0.1.
 */
public class ServicesFixture {

    public static int httpPort;
    private static File config;

    public static synchronized Kernel start() throws Exception {
        if (config == null) {
            RMISocketFactory.setSocketFactory(new RMISocketFactory() {
                public Socket createSocket(String host, int port) throws IOException {
                    return new Socket(host, port);
                }

                public ServerSocket createServerSocket(int port) throws IOException {
                    return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                }
            });
            httpPort = freePort();
            config = File.createTempFile("services", ".xml");
            config.deleteOnExit();
            FileWriter out = new FileWriter(config);
            out.write("<config><kernel>"
                    + "<component name=\"kernel$jmx\" class=\"app.config.JmxService\"/>"
                    + "<component name=\"kernel$threadpool\" class=\"app.threadpool.ThreadPoolManager\"/>"
                    + "<component name=\"kernel$timer\" class=\"subscription.SubscriptionScheduler\"/>"
                    + "</kernel><jmxservice><httpport>" + httpPort + "</httpport><rmiport>" + freePort()
                    + "</rmiport><bindaddress>127.0.0.1</bindaddress><user>system</user><password>8888</password>"
                    + "</jmxservice><threadpools><SystemPOOL/><TestPOOL><maxthreads>2</maxthreads>"
                    + "<queuethreshold>0</queuethreshold></TestPOOL></threadpools></config>");
            out.close();
        }
        Kernel kernel = Kernel.getInstance();
        kernel.configPath = config.getPath();
        Configuration.load(config.getPath());
        kernel.start(KernelTest.TEST_LICENCE);
        return kernel;
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
