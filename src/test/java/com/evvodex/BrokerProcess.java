package com.evvodex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A broker in a JVM of its own, as the Kernel is one per JVM: the child runs main, which starts the
 * engine, the network and the sessions of the shipped configuration through ServicesFixture behind
 * the test licence, prints STARTED and halts when its standard input closes (its parent ended).
 */
public class BrokerProcess {

    static final String STARTED = "broker started";

    /**
     * Starts a child JVM with the options given and the settings "path/of/element=value" over the
     * shipped configuration, its files under dir; returns once the broker has started.
     */
    public static Process start(List jvmOptions, File dir, String... settings) throws Exception {
        List command = new ArrayList();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        command.addAll(jvmOptions);
        command.add(BrokerProcess.class.getName());
        command.add(dir.getPath());
        command.addAll(Arrays.asList(settings));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = output.readLine(); !STARTED.equals(line); line = output.readLine()) {
            if (line == null)
                throw new IllegalStateException("the broker in " + dir + " ended before it started");
            System.out.println(line);
        }
        Thread drain = new Thread() {
            public void run() {
                try {
                    for (String line = output.readLine(); line != null; line = output.readLine())
                        System.out.println(line);
                } catch (IOException e) {
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
        return process;
    }

    public static void main(String[] args) throws Exception {
        List services = new ArrayList(ServicesFixture.ENGINE);
        services.add("kernel$network");
        services.add("kernel$jms");
        Kernel kernel = ServicesFixture.startServices(services, KernelTest.TEST_LICENCE, new File(args[0]),
                Arrays.copyOfRange(args, 1, args.length));
        System.out.println(STARTED);
        while (System.in.read() != -1)
            ;
        kernel.halt();
        System.exit(0);
    }
}
