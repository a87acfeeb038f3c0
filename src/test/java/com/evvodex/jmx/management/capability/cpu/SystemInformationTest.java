package com.evvodex.jmx.management.capability.cpu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemInformationTest {

    @Test
    public void cpuTimeGrowsWithBusyWorkAndMemoryFiguresArePositive() throws Exception {
        SystemInformation.CpuSample start = SystemInformation.sample();
        long spin = System.currentTimeMillis() + 300;
        double x = 0;
        while (System.currentTimeMillis() < spin) {
            x += Math.sqrt(x + 1);
        }
        SystemInformation.CpuSample end = SystemInformation.sample();
        assertTrue(x > 0);
        // CPU time is in ms: 300 ms of spinning is at least 200 ms of CPU, at most a few CPUs' worth
        assertTrue(end.cpuTimeNanos - start.cpuTimeNanos >= 200);
        double usage = SystemInformation.cpuUsageBetween(start, end);
        assertTrue(usage > 0.5 && usage <= SystemInformation.getCPUs() + 0.1);

        long rss = SystemInformation.getMemoryResident();
        assertTrue(rss > 0 && rss <= SystemInformation.getMemoryUsage());
        assertTrue(SystemInformation.getFreeMem() > 0 && SystemInformation.getFreeMem() <= SystemInformation.getMaxMem());
        assertTrue(SystemInformation.getProcessID() == ProcessHandle.current().pid());
    }
}
