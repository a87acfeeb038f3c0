/*
 * Reports JVM memory figures from Runtime in mebibytes through a dynamic MBean, along with a
 * writable interval value that the class only stores. Each getter reads Runtime afresh, so values
 * read one after another can come from different moments.
 */
package com.evvodex.jmx.management.capability;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;

import javax.management.MBeanAttributeInfo;

public class JvmMonitorMBean extends AbstractDynamicMBean {

	private int interval = 3000;

	protected String getMBeanDescription() {
		return I18NTools.getString("com.evvodex.jmx.management.capability", "JvmMonitorMBean.MBeanDescription");
	}

	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("UsedMemory", "double", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "JvmMonitorMBean.UsedMemory"), true, false, false),
				new MBeanAttributeInfo("TotalMemory", "double", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "JvmMonitorMBean.TotalMemory"), true, false, false),
				new MBeanAttributeInfo("MaxMemory", "double", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "JvmMonitorMBean.MaxMemory"), true, false, false),
				new MBeanAttributeInfo("Interval", "int", I18NTools.getString(
						"com.evvodex.jmx.management.capability", "JvmMonitorMBean.Interval"), true, true, false) };
	}

	public double getUsedMemory() {
		// Used memory is total minus free, both in bytes. Dividing by 1024.0 twice gives MiB as a
		// double, so a total of 268435456 and free of 134217728 give 128.0.
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024.0 / 1024;
	}

	public double getTotalMemory() {
		return Runtime.getRuntime().totalMemory() / 1024.0 / 1024;
	}

	public double getMaxMemory() {
		// maxMemory returns Long.MAX_VALUE when the JVM has no limit, which shows up here as about
		// 8.8e12.
		return Runtime.getRuntime().maxMemory() / 1024.0 / 1024;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

}
