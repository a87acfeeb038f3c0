/*
 * Signals a failed transfer; FileReceiver2 wraps caught I/O errors in it.
 */
package com.evvodex.extention.p2pfile;

public class P2PFileException extends Exception {

    public P2PFileException(String message) {
        super(message);
    }
}
