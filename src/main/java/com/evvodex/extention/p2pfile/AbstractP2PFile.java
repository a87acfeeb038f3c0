package com.evvodex.extention.p2pfile;

import java.io.IOException;

/**
 * Base of the P2PFile implementations, which transfer a file over a FileSocket.
 */

public abstract class AbstractP2PFile implements P2PFile {

    /** default socket timeout */
    private int timeout = 10000;

    /** monitor interface for file process */
    protected ProgressMonitor monitor = null;

    /** how often to call back after each bytes transffered */
    protected int progressInterval = 64 * 1024;

    /** bytes read once to transfer */
    protected int transferBufferSize = 16 * 1024;

    /** internal socket wrore to communicate with remote side */
    protected FileSocket socket;

    /** true means intentional to cancle the operation */
    protected boolean cancelled = false;

    /** The implementation will use the socket for communication */
    public AbstractP2PFile(FileSocket fileSocket) throws IOException {
        socket = fileSocket;
        // The first constructor uses the 10000 ms default. The second passes its argument and
        // leaves the field unchanged.
        socket.setTimeout(timeout);
        monitor = null;
    }

    public AbstractP2PFile(FileSocket fileSocket, int timeout) throws IOException {
        socket = fileSocket;
        socket.setTimeout(timeout);

        monitor = null;
    }

    /**
     * Use monitor to get the progress of transfer file.
     * 
     * @param monitor
     *            the monitor to bind
     * @param interval
     *            how often callback will be invoked, interval length measured byte
     */
    public void setMonitor(ProgressMonitor monitor, int interval) {
        // The interval is compared with strict greater-than against the bytes sent since the last
        // report.
        this.progressInterval = interval;
        setMonitor(monitor);
    }

    public void removeMonitor(ProgressMonitor monitor) {
        // Clears whatever monitor is bound. The argument is not compared.
        this.monitor = null;
    }

    /**
     * 
     * @param monitor
     *            the monitor to bind
     */
    public void setMonitor(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public ProgressMonitor getMonitor() {
        return monitor;
    }

    /**
     * transfer buffer size is in the memory
     * 
     * @param transferBufferSize
     *            the size of the buffer used to transfer data
     */
    public void setTransferBufferSize(int transferBufferSize) {
        // Takes effect on the next send, since the buffer is allocated per call.
        this.transferBufferSize = transferBufferSize;
    }

    public long getTransferBufferSize() {
        return transferBufferSize;
    }

    public boolean send(String filename) throws P2PFileException {
        // Sends from offset 0, the whole file.
        return send(filename, 0);
    }

    public boolean receive(String filename, long filePosition) throws P2PFileException {
        return receive(filename, filePosition, null);
    }

    public void cancel() {
        // Checked between chunks. The interrupted send then returns false rather than throwing.
        cancelled = true;
    }

    /**
     * after this we cannot use this object any more
     */
    public void close() throws P2PFileException {
        try {
            // Closing the socket ends the connection, and this object cannot be used after it.
            socket.close();
        } catch (IOException e) {
            throw new P2PFileException(e.getMessage());
        }
    }
}
