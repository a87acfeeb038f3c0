/*
 * Destination type that adds an expiration value, which stays zero until it is set.
 */
package com.evvodex.extention.file.destination;

public class QueueDestination extends Destination2 {
	private long expiration = 0L;

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
}
