/*
 * Publishes process CPU figures from SystemInformation as a dynamic MBean, reading them fresh on
 * each attribute access, plus a writable interval value that this class only stores.
 */
package com.evvodex.jmx.management.capability;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;
import com.evvodex.jmx.management.capability.cpu.SystemInformation;

import javax.management.MBeanAttributeInfo;

public class CpuMonitor extends AbstractDynamicMBean {

	private static long lastProcessCpuTime = 0;
	private static long lastSampleTime = 0;

	private int interval = 3000;

	protected String getMBeanDescription() {
		return I18NTools.getString("com.evvodex.jmx.management.capability", "CPUMonitor.MBeanDescription");
	}

	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		// Attribute names must match the getter suffixes, including the spelling CPUUseage.
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("CPUNumber", "int", "CPU数量（颗）", true, false, false),
				new MBeanAttributeInfo("CPUUseage", "double", "应用服务器程序占全部CPU使用率（％）", true, false, false),
				new MBeanAttributeInfo("CPUTime", "double", "应用服务器程序占全部CPU时间(秒)", true, false, false),
				new MBeanAttributeInfo("Interval", "int", "采集CPU数据的间隔时间（毫秒）", true, true, false), };
	}

	public int getCPUNumber() {
		return SystemInformation.getCPUs();
	}

	public double getCPUTime() {
		// Dividing by 1000.0 makes the result a double, so 2500 becomes 2.5.
		return SystemInformation.getProcessCPUTime() / 1000.0;
	}

	public double getCPUUseage() {
		// This scales the fraction to a percentage: 0.37 becomes 37.0.
		return SystemInformation.getProcessCPUUsage() * 100;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

}
