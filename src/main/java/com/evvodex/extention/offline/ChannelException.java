/*
 * Checked exception for a channel failure, with or without a message.
 */
package com.evvodex.extention.offline;

public class ChannelException extends Exception {

	public ChannelException() {
		super();
	}

	public ChannelException(String info) {
		super(info);
	}
}
