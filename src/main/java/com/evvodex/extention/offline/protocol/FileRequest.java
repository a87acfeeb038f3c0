package com.evvodex.extention.offline.protocol;

/**
 * Asks to upload a file from sender for the receiver. filePath is the tag that tells files of
 * one name apart; the receiver saves the file under it.
 */
public class FileRequest extends OfflineMessage {
	private String sender;
	private String fileName;
	private long fileLength;
	private String filePath;

	public FileRequest() {
		super(1);
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
