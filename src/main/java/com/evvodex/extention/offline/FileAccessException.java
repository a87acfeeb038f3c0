/*
 * Checked exception whose message is the given file name or path.
 */
package com.evvodex.extention.offline;

public class FileAccessException extends Exception {
	public FileAccessException(String fileName) {
		super(fileName);
	}
}
