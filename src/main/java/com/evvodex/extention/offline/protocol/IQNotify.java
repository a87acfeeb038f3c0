package com.evvodex.extention.offline.protocol;

import java.io.Serializable;

/**
 * Told to the IQ server topic when a file was stored or fetched.
 */
public class IQNotify implements Serializable {
	public static final int UPLOAD_NOTIFY = 1;
	public static final int DOWNLOAD_NOTIFY = 2;

	private int type;
	private String sender;
	private String receiver;
	private String fileName;
	private long length;

	public IQNotify(int type, String sender, String receiver, String fileName, long length) {
		this.type = type;
		this.sender = sender;
		this.receiver = receiver;
		this.fileName = fileName;
		this.length = length;
	}
}
