/*
 * Dynamic MBean describing a thread pool. Name, min and max are set at construction and read-only,
 * while the idle and busy counts start at zero and are declared writable so they can be updated
 * through the MBean server. Descriptions come from I18NTools under com.evvodex.jmx.
 */
package com.evvodex.jmx;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;

import javax.management.MBeanAttributeInfo;

public class ThreadPoolMBean extends AbstractDynamicMBean{
	private int min;
	private int max;
	private int idle;
	private int busy;
	private String name;
	public ThreadPoolMBean(String name,int min,int max){
		this.name = name;
		this.min = min;
		this.max = max;
		this.idle = 0;
		this.busy = 0;
	}
	
	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getIdle() {
		return idle;
	}

	public int getBusy() {
		return busy;
	}

	public String getName() {
		return name;
	}

	public void setIdle(int idle) {
		this.idle = idle;
	}

	public void setBusy(int busy) {
		this.busy = busy;
	}

	protected String getMBeanDescription() {
		return I18NTools.getString("com.evvodex.jmx","ThreadPoolMBean.MBeanDescription");
	}

	/**
	 * The flags after each description are readable, writable and is-getter; Idle and Busy are the
	 * only writable entries, matching setIdle and setBusy.
	 */
	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		return  new MBeanAttributeInfo[] { 
				new MBeanAttributeInfo("Name", "java.lang.String",I18NTools.getString("com.evvodex.jmx","ThreadPoolMBean.Name"), true, false, false),
				new MBeanAttributeInfo("Min", "java.lang.Integer",I18NTools.getString("com.evvodex.jmx","ThreadPoolMBean.Min"), true, false, false),
				new MBeanAttributeInfo("Max", "java.lang.Integer",I18NTools.getString("com.evvodex.jmx","ThreadPoolMBean.Max"), true, false, false),
				new MBeanAttributeInfo("Idle", "int",I18NTools.getString("com.evvodex.jmx","ThreadPoolMBean.Idle"), true, true, false),
				new MBeanAttributeInfo("Busy", "int",I18NTools.getString("com.evvodex.jmx","ThreadPoolMBean.Busy"), true, true, false)
				}; 
	}

}
