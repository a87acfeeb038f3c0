/*
 * Checked exception for transfer failures; it carries JMS, naming and I/O errors as message text.
 */
package com.evvodex.extention.file;

/**
 * 文件传送异常
 */
public class FileTransferException extends Exception {
    public FileTransferException() {
    }

    public FileTransferException(String msg) {
        super(msg);
    }
}
