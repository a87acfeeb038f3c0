package com.evvodex.extention.offline.protocol;

/**
 * Reply to an upload or download request. When overwrite is true the client connects to
 * remotePath at port chunkSize and the data starts at offset; otherwise fileName holds the reason.
 */
public class TransferMessage extends OfflineMessage {
	private boolean overwrite;
	private String fileName;
	private String remotePath;
	private String localPath;
	private int chunkSize;
	private long offset;

	public TransferMessage() {
		super(0);
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
