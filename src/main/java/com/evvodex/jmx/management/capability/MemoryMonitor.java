/*
 * Reports heap usage from the platform MemoryMXBean in mebibytes as a dynamic MBean. Each getter
 * takes its own MemoryUsage snapshot, so values read together can come from different moments. The
 * interval attribute is only stored and returned.
 */
package com.evvodex.jmx.management.capability;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanAttributeInfo;

public class MemoryMonitor extends AbstractDynamicMBean {

	private int interval = 3000;

	protected String getMBeanDescription() {
		return I18NTools.getString("com.evvodex.jmx.management.capability", "MemoryMonitorMBean.MBeanDescription");
	}

	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		// Names must match the getter suffixes, including the spelling UseageMemory.
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("MaxMemory", "double", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "MemoryMonitorMBean.MaxMemory"), true, false, false),
				new MBeanAttributeInfo("InitMemory", "double", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "MemoryMonitorMBean.InitMemory"), true, false, false),
				new MBeanAttributeInfo("UseageMemory", "double", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "MemoryMonitorMBean.UseageMemory"), true, false, false),
				new MBeanAttributeInfo("CommittedMemory", "double", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "MemoryMonitorMBean.CommittedMemory"), true, false, false),
				new MBeanAttributeInfo("Interval", "int", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "MemoryMonitorMBean.Interval"), true, true, false) };
	}

	public double getMaxMemory() {
		// getMax returns -1 when no maximum is defined. This turns that into about -9.5e-7 rather
		// than a size, so callers should treat a negative value as undefined.
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() / 1024.0 / 1024;
	}

	public double getInitMemory() {
		// getInit can also be -1 when undefined, which gives the same small negative result.
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getInit() / 1024.0 / 1024;
	}

	public double getUseageMemory() {
		// Used bytes are divided by 1024 twice, so 52428800 bytes gives 50.0.
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024.0 / 1024;
	}

	public double getCommittedMemory() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted() / 1024.0 / 1024;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}
}
