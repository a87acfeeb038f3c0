package com.evvodex.extention.offline.protocol;

/**
 * Asks to download the file with id chunkIndex from offset on.
 */
public class ChunkMessage extends OfflineMessage {
	private int chunkIndex;
	private long offset;

	public ChunkMessage() {
		super(2);
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	public void setChunkIndex(int chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}
}
