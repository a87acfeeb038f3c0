package com.evvodex.extention.offline.protocol;

/**
 * Asks for the list of files held for the receiver.
 */
public class AckMessage extends OfflineMessage {
	public AckMessage() {
		super(3);
	}
}
