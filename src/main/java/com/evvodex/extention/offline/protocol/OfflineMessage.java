package com.evvodex.extention.offline.protocol;

import java.io.Serializable;

/**
 * Base of the request and reply bodies. The type tells the service what a request asks for
 * (1 upload, 2 download, 3 list; 0 a reply); a reply carries the code of its request.
 */
public abstract class OfflineMessage implements Serializable {
	private int type;
	private int code;
	/** The user the files are held for. */
	private String receiver;

	protected OfflineMessage(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
}
