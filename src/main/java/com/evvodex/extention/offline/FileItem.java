package com.evvodex.extention.offline;

import java.io.File;
import java.io.Serializable;

/**
 * These objects represent a file offeded on server.
 * 
 * 
 */
public class FileItem implements Serializable {
	/**
	 * Index
	 */
	private int id;

	/**
	 * The file sender
	 */
	private String sender;

	/**
	 * File's send sime
	 */
	private long time;

	/**
	 * Name of the file
	 */
	private String fileName;

	/**
	 * Length of the file
	 */
	private long fileLength;

	/**
	 * Extral information which can be used as a relative file path of the
	 * receiver
	 */
	private String filePath;

	public FileItem() {
	}

	public FileItem(int id, String sender, long time, String fileName,
			long fileLength, String filePath) {
		this.id = id;
		this.sender = sender;
		this.time = time;
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.filePath = filePath;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Format is id:sender:filePath/fileName:length, e.g. 3:bob:dir1/a.txt:1024 with a '/'
	 * separator. A null sender or filePath prints as "null".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(id).append(":").append(sender).append(":").append(
				filePath).append(File.separator).append(fileName).append(":")
				.append(fileLength);
		return buffer.toString();
	}

}
