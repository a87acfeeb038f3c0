/*
 * Destination type that adds a last-active time, a host string and an integer priority to the
 * inherited name and id. Each value is set and read through plain accessors, with no checks.
 */
package com.evvodex.extention.file.destination;

public class FileHeaderMessage extends Destination2 {
	private long lastActive;
	private String host;
	private int priority;

	public long getLastActive() {
		return lastActive;
	}

	public void setLastActive(long lastActive) {
		this.lastActive = lastActive;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
