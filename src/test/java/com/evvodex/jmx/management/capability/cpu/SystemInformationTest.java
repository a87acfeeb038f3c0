/*
 * Burns CPU until two SystemInformation samples are far enough apart in CPU time and wall time. It
 * then checks the usage figure derived from those samples against the CPU count, and checks the
 * memory, heap and process figures against each other.
 */
package com.evvodex.jmx.management.capability.cpu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemInformationTest {

    @Test
    public void cpuTimeGrowsWithBusyWorkAndMemoryFiguresArePositive() throws Exception {
        SystemInformation.CpuSample start = SystemInformation.sample();
        long deadline = System.currentTimeMillis() + 10000;
        double x = 0;
        SystemInformation.CpuSample end;
        // CPU time is in ms: spin until it has grown by 200 ms (a loaded machine may take longer)
        do {
            for (int i = 0; i < 1000000; i++)
                x += Math.sqrt(x + 1);
            end = SystemInformation.sample();
        } while ((end.cpuTimeNanos - start.cpuTimeNanos < 200 || end.timeMillis - start.timeMillis < 300)
                && System.currentTimeMillis() < deadline);
        assertTrue(x > 0);
        assertTrue(end.cpuTimeNanos - start.cpuTimeNanos >= 200);
        double usage = SystemInformation.cpuUsageBetween(start, end);
        // Usage may reach the number of CPUs, with 0.1 allowed on top; on 4 CPUs, for example, any
        // value in (0, 4.1] passes.
        assertTrue(usage > 0 && usage <= SystemInformation.getCPUs() + 0.1);

        long rss = SystemInformation.getMemoryResident();
        assertTrue(rss > 0 && rss <= SystemInformation.getMemoryUsage());
        assertTrue(SystemInformation.getFreeMem() > 0 && SystemInformation.getFreeMem() <= SystemInformation.getMaxMem());
        assertTrue(SystemInformation.getProcessID() == ProcessHandle.current().pid());
    }
}
