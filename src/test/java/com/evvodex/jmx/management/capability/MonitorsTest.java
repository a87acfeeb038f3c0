/*
 * Registers four monitor beans in a fresh MBean server under the names m0 to m3 and reads every
 * attribute their MBeanInfo declares, so any getter that throws fails the test. Numeric values
 * must be above zero, except CPUTime; values of other types are read but not checked.
 */
package com.evvodex.jmx.management.capability;

import static org.junit.Assert.assertTrue;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class MonitorsTest {

    @Test
    public void everyDeclaredAttributeIsReadableThroughTheServer() throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        Object[] beans = { new CpuMonitor(), new MemoryMonitor(), new JvmMonitorMBean(), new OperatingSystemMBean() };
        for (int i = 0; i < beans.length; i++) {
            ObjectName name = new ObjectName("ServerMonitor:name=m" + i);
            server.registerMBean(beans[i], name);
            for (MBeanAttributeInfo a : server.getMBeanInfo(name).getAttributes()) {
                Object value = server.getAttribute(name, a.getName());
                if (value instanceof Number && !a.getName().equals("CPUTime")) {
                    // The message names the bean and the attribute at fault, for example
                    // ServerMonitor:name=m2 and the attribute's name.
                    assertTrue(name + " " + a.getName(), ((Number) value).doubleValue() > 0);
                }
            }
        }
    }
}
