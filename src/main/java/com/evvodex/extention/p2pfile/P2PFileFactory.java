/*
 * Builds one side of a transfer, sender or receiver, over the socket and timeout given.
 */
package com.evvodex.extention.p2pfile;

import java.io.IOException;

public class P2PFileFactory {

    public static P2PFile createFileSender(FileSocket fileSocket, int timeout) throws IOException {
        return new FileSender2(fileSocket, timeout);
    }

    /**
     * The receiver's send always throws, so use it only to receive.
     */
    public static P2PFile createFileReceiver(FileSocket fileSocket, int timeout) throws IOException {
        return new FileReceiver2(fileSocket, timeout);
    }
}
