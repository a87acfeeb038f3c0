/*
 * Dynamic MBean describing a message queue. Name, cache size, maximum message count and mode are
 * fixed at construction and exposed read-only. LeftMessage and TotalMessage start at zero and are
 * declared writable, so MBeanManager.setBeanAttribute can update them through the server.
 * Descriptions are looked up with I18NTools under com.evvodex.jmx.
 */
package com.evvodex.jmx;

import I18N.I18NTools;

import mx4j.AbstractDynamicMBean;

import javax.management.MBeanAttributeInfo;

public class QueueMBean extends AbstractDynamicMBean{
	private int cacheSize;
	private int maxMessageNum;
	private int leftMessage;
	private long totalMessage;
	private String mode;
	private String name;
	public QueueMBean(String name,int cacheSize,int maxMessageNum,String mode){
		this.name = name;
		this.cacheSize = cacheSize;
		this.maxMessageNum = maxMessageNum;
		this.mode = mode;
		this.leftMessage = 0;
		this.totalMessage = 0L;
	}
	
	public int getLeftMessage() {
		return leftMessage;
	}

	public void setLeftMessage(int leftMessage) {
		this.leftMessage = leftMessage;
	}

	public long getTotalMessage() {
		return totalMessage;
	}

	public void setTotalMessage(long totalMessage) {
		this.totalMessage = totalMessage;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public int getMaxMessageNum() {
		return maxMessageNum;
	}

	public String getMode() {
		return mode;
	}

	public String getName() {
		return name;
	}

	protected String getMBeanDescription() {
		return I18NTools.getString("com.evvodex.jmx","QueueMBean.MBeanDescription");
	}

	/**
	 * Each entry gives the attribute name, type and localized description, then the readable,
	 * writable and is-getter flags. Every name matches a getter of this class, and only
	 * LeftMessage and TotalMessage have setters and the writable flag.
	 */
	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		return  new MBeanAttributeInfo[] { 
				new MBeanAttributeInfo("Name", "java.lang.String",I18NTools.getString("com.evvodex.jmx","QueueMBean.Name"), true, false, false),
				new MBeanAttributeInfo("CacheSize", "int",I18NTools.getString("com.evvodex.jmx","QueueMBean.CacheSize"), true, false, false),
				new MBeanAttributeInfo("MaxMessageNum", "java.lang.Integer",I18NTools.getString("com.evvodex.jmx","QueueMBean.MaxMessageNum"), true, false, false),
				new MBeanAttributeInfo("Mode", "java.lang.String",I18NTools.getString("com.evvodex.jmx","QueueMBean.Mode"), true, false, false),
				new MBeanAttributeInfo("LeftMessage", "int",I18NTools.getString("com.evvodex.jmx","QueueMBean.LeftMessage"), true, true, false),
				new MBeanAttributeInfo("TotalMessage", "long",I18NTools.getString("com.evvodex.jmx","QueueMBean.TotalMessage"), true, true, false)
				}; 
	}

}
