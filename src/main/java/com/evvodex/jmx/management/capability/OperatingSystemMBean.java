/*
 * Exposes read-only operating system facts as a dynamic MBean. Architecture, processor count, name
 * and version come from the platform OperatingSystemMXBean. Machine info and the memory figures
 * come from SystemInformation and are passed through with no unit conversion. Every getter queries
 * its source on each call, and the class holds no state of its own.
 */
package com.evvodex.jmx.management.capability;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;
import com.evvodex.jmx.management.capability.cpu.SystemInformation;

import java.lang.management.ManagementFactory;

import javax.management.MBeanAttributeInfo;

public class OperatingSystemMBean extends AbstractDynamicMBean {

	public String getArch() {
		return ManagementFactory.getOperatingSystemMXBean().getArch();
	}

	public int getAvailableProcessors() {
		// This is the number of processors available to this JVM, not necessarily all the
		// processors in the machine.
		return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	}

	public String getOperateName() {
		return ManagementFactory.getOperatingSystemMXBean().getName();
	}

	public String getVersion() {
		return ManagementFactory.getOperatingSystemMXBean().getVersion();
	}

	public String getMachineInfo() {
		return SystemInformation.getSysInfo();
	}

	/**
	 * The value is returned exactly as SystemInformation gives it, with no unit conversion, unlike
	 * the MiB figures of the heap monitors.
	 */
	public long getMaxMem() {
		return SystemInformation.getMaxMem();
	}

	public long getFreeMem() {
		return SystemInformation.getFreeMem();
	}

	public long getMemoryUsage() {
		return SystemInformation.getMemoryUsage();
	}

	public long getMemoryResident() {
		return SystemInformation.getMemoryResident();
	}

	protected String getMBeanDescription() {
		return I18NTools.getString("com.evvodex.jmx.management.capability", "OperatingSystemMBean.MBeanDescription");

	}

	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		// Each name must match a getter suffix, for example OperateName with getOperateName. The
		// types are declared as wrapper classes, while the getters return primitive int and long.
		// Every entry has isWritable set to false, and the class has no setters.
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("Arch", "java.lang.String", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.Arch"), true, false, false),
				new MBeanAttributeInfo("AvailableProcessors", "java.lang.Integer", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.AvailableProcessors"), true,
						false, false),

				new MBeanAttributeInfo("OperateName", "java.lang.String", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.OperateName"), true, false,
						false),
				new MBeanAttributeInfo("Version", "java.lang.String", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.Version"), true, false, false),
						
				new MBeanAttributeInfo("MachineInfo", "java.lang.String", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.MachineInfo"), true, false, false),
				new MBeanAttributeInfo("MaxMem", "java.lang.Long", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.MaxMem"), true, false, false),
				new MBeanAttributeInfo("FreeMem", "java.lang.Long", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.FreeMem"), true, false, false),
				new MBeanAttributeInfo("MemoryUsage", "java.lang.Long", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.MemoryUsage"), true, false, false),
				new MBeanAttributeInfo("MemoryResident", "java.lang.Long", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "OperatingSystemMBean.MemoryResident"), true, false, false),
				};
	}
}
