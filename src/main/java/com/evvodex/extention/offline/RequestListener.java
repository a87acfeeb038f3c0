package com.evvodex.extention.offline;

import com.evvodex.extention.offline.protocol.OfflineMessage;

import javax.jms.Destination;

/**
 * This interface describes the listener to handle the request message.
 */
public interface RequestListener {
	/**
	 * Call this method if some request message arrives. 
	 * @param reply a destination used to send response
	 * @param message a request message
	 */
	public void onRequest(Destination reply,OfflineMessage message);
}
