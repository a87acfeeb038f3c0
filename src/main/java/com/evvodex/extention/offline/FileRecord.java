package com.evvodex.extention.offline;

/**
 * This class is mapped to the persistent file record, which is used to describe
 * a file. The FileItem describes the file while the FileRecord has more attributes
 * related to the repository for the files.
 *
 */
public class FileRecord extends FileItem {
	private byte status;

	private String storePath;

	private String receiver;

	/**
	 * Default Constructor
	 */
	public FileRecord() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param sender
	 * @param fileName
	 * @param fileLength
	 * @param filePath
	 * @param recevier
	 * @param storePath
	 * @param fileStatus
	 */
	public FileRecord(String sender, String fileName, long fileLength, String filePath, String recevier,
			String storePath, byte fileStatus) {
		super(0, sender, System.currentTimeMillis(), fileName, fileLength, filePath);
		this.receiver = recevier;
		this.storePath = storePath;
		this.status = fileStatus;
	}

	/**
	 * @return the receiver
	 */
	public String getReceiver() {
		return receiver;
	}

	/**
	 * @param receiver the receiver to set
	 */
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	/**
	 * @return the storePath
	 */
	public String getStorePath() {
		return storePath;
	}

	/**
	 * @param storePath the storePath to set
	 */
	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}

	/**
	 * @return the status
	 */
	public byte getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(byte status) {
		this.status = status;
	}
}
