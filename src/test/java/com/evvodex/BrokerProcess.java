package com.evvodex;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.zaltato.ConnectionMessageEvent;
import net.zaltato.ConnectionStateAdapter;
import routing.BaseSubsystem;
import routing.RouteTarget;

/**
 * A broker in a JVM of its own, as the Kernel is one per JVM: the child runs main, which starts the
 * services named of the shipped configuration through ServicesFixture behind the test licence. With
 * kernel$routing it prints "route <broker>" when a route to that broker comes up; then it prints
 * STARTED, and halts when its standard input closes (its parent ended).
 */
public class BrokerProcess {

    public static final String STARTED = "started";

    public final Process process;
    final File dir;

    /** The lines the broker has printed. */
    public final List lines = Collections.synchronizedList(new ArrayList());

    /**
     * Starts a child JVM with the options given, the services named and the settings
     * "path/of/element=value" over the shipped configuration, its files under dir.
     */
    public BrokerProcess(List jvmOptions, List services, File dir, String... settings) throws IOException {
        this.dir = dir;
        List command = new ArrayList();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        command.addAll(jvmOptions);
        command.add(BrokerProcess.class.getName());
        command.add(dir.getPath());
        command.add(String.join(",", services));
        // The agent's ports come from this JVM, which hands each port out once, so brokers started
        // side by side never pick the same one (a busy agent port stops a broker's start).
        command.add("jmxservice/httpport=" + ServicesFixture.freePort());
        command.add("jmxservice/rmiport=" + ServicesFixture.freePort());
        command.add("jmxservice/imageport=" + ServicesFixture.freePort());
        command.addAll(Arrays.asList(settings));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = in.readLine()) != null;)
                        lines.add(line);
                } catch (IOException e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits up to a minute, while the broker runs, for it to print the line; else fails with its output. */
    public void await(String line) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && process.isAlive(); Thread.sleep(50))
            if (lines.contains(line))
                return;
        fail("the broker in " + dir + " did not print " + line + ":\n" + String.join("\n", new ArrayList(lines)));
    }

    public static void main(String[] args) throws Exception {
        Kernel kernel = ServicesFixture.startServices(Arrays.asList(args[1].split(",")), KernelTest.TEST_LICENCE,
                new File(args[0]), Arrays.copyOfRange(args, 2, args.length));
        BaseSubsystem routing = (BaseSubsystem) kernel.getService("kernel$routing");
        if (routing != null) {
            routing.addConnectionListener(new ConnectionStateAdapter() {
                public void onConnected(ConnectionMessageEvent evt) {
                    System.out.println("route " + evt.getMessage());
                }
            });
            RouteTarget[] targets = routing.getRouteTargets();
            for (int i = 0; i < targets.length; i++)
                if (targets[i].isLocal())
                    System.out.println("route " + targets[i].getHost());
        }
        System.out.println(STARTED);
        System.out.flush();
        while (System.in.read() != -1)
            ;
        kernel.halt();
        System.exit(0);
    }
}
