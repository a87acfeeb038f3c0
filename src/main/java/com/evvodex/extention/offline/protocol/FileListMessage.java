package com.evvodex.extention.offline.protocol;

import com.evvodex.extention.offline.FileItem;

/**
 * Reply to a list request; finished is false when no file is held.
 */
public class FileListMessage extends OfflineMessage {
	private boolean finished;
	private FileItem[] files;

	public FileListMessage() {
		super(0);
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public FileItem[] getFiles() {
		return files;
	}

	public void setFiles(FileItem[] files) {
		this.files = files;
	}
}
