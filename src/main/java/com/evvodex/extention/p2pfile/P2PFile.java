package com.evvodex.extention.p2pfile;

/**
 * A file transfer over a FileSocket: one side sends, the other receives.
 */
public interface P2PFile {

    boolean send(String filename) throws P2PFileException;

    boolean send(String filename, long filePosition) throws P2PFileException;

    boolean receive(String filename, long length, String saveDir) throws P2PFileException;

    void setMonitor(ProgressMonitor monitor);

    void cancel();

    void close() throws P2PFileException;
}
