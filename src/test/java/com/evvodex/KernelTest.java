/*
 * Tests starting and halting the Kernel singleton over configurations written to temporary files.
 * A configured component is created, registered under its name, announced once to a listener
 * registered before start, and gone after halt. A component whose class cannot be loaded makes
 * start throw ClassNotFoundException and leaves the service started before it unregistered.
 * Because the Kernel is one instance shared by all tests, each test sets configPath and reloads
 * Configuration before start.
 */
package com.evvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.ConnectionInfo;
import app.kernel.RootHolder;
import com.evvodex.admin.Configuration;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import service.ServiceEvent;
import service.ServiceListener;
import subscription.SubscriptionScheduler;

public class KernelTest {

    /** A licence written for the tests: the kernel starts behind the licence check. */
    public static final ConnectionInfo TEST_LICENCE = new ConnectionInfo() {
        public boolean isEnabled() {
            return true;
        }

        public int getMaxConnections() {
            return -1;
        }
    };

    @Test
    public void startsTheConfiguredServiceFiresTheListenerAndStopsItOnHalt() throws Exception {
        File file = ServicesFixture.tempFile(
                "<config><kernel><component name=\"kernel$timer\" class=\"subscription.SubscriptionScheduler\"/>"
                + "</kernel></config>");
        final List events = new ArrayList();
        Kernel kernel = Kernel.getInstance();
        kernel.configPath = file.getPath();
        Configuration.load(file.getPath());
        // Asking for a service with a listener before start registers the listener; the test
        // expects exactly one onAvailable after start, with the service as its source.
        kernel.getService("kernel$timer", new ServiceListener() {
            public void onAvailable(ServiceEvent event) {
                events.add(event.getSource());
            }
        });

        kernel.start(TEST_LICENCE);
        Object timer = kernel.getService("kernel$timer");
        assertTrue(timer instanceof SubscriptionScheduler);
        assertEquals("kernel$timer", ((BaseService) timer).getName());
        assertEquals(1, events.size());
        assertEquals(timer, events.get(0));
        // After start, the root holder's server environment entry carries the kernel's host name
        // as server_name.
        assertEquals(kernel.getHostName(), RootHolder.getInstance().getChild("server_enviroment_entity")
                .getProperty("server_name").getValue());

        kernel.halt();
        assertNull(kernel.getService("kernel$timer"));
    }

    @Test
    public void aMissingComponentClassStopsTheServicesAlreadyStarted() throws Exception {
        File file = ServicesFixture.tempFile(
                "<config><kernel><component name=\"kernel$timer\" class=\"subscription.SubscriptionScheduler\"/>"
                + "<component name=\"kernel$none\" class=\"no.such.Service\"/></kernel></config>");
        Kernel kernel = Kernel.getInstance();
        kernel.configPath = file.getPath();
        Configuration.load(file.getPath());
        try {
            // kernel$timer comes first in the XML, so it is started before no.such.Service fails;
            // the assertion after the catch checks that it was stopped again.
            kernel.start(TEST_LICENCE);
            fail("started with a missing class");
        } catch (ClassNotFoundException e) {
        }
        assertNull(kernel.getService("kernel$timer"));
    }
}
