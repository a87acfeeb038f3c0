/*
 * Base for file endpoints, holding the connection flags, timeout, progress listeners and progress
 * step that senders and receivers share. connect and close wrap the subclass doConnect and doClose
 * hooks and keep the flags consistent under the object's monitor.
 */
package com.evvodex.extention.file;

import java.util.ArrayList;

/**
 *
 *         文件传送端点，抽取了传送的公共部分
 */
public abstract class FileTransferEndPoint {
    /**
     * 默认超时时间
     */
    static long DEFAULT_TIMEOUT = 10000L;
    protected long timeout;
    protected boolean connected;
    protected boolean closing;
    protected ArrayList listeners = new ArrayList();
    protected int progressStep;

    protected FileTransferEndPoint() {
        timeout = DEFAULT_TIMEOUT;
        connected = false;
        closing = false;
    }

    /**
     * 消息收发的超时时间
     *
     * @return 超时毫秒数
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * 设置消息超时时间
     *
     * @param timeout ms
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public synchronized void removeListeners(ProgressListener listener) {
        listeners.remove(listener);
    }

    public synchronized void addListeners(ProgressListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run on the calling thread, in the order they were added, while the endpoint's
     * monitor is held.
     */
    protected synchronized void fireProgress(ProgressEvent evt) {
        for (int i = 0; i < listeners.size(); i++) {
            ProgressListener listener = (ProgressListener) listeners.get(i);
            listener.notifyEvent(evt);
        }
    }

    public synchronized void connect() throws FileTransferException {
        if (connected) return;

        doConnect();
        // The flags change only after doConnect returns, so a failed connect leaves the endpoint
        // disconnected and connect can be tried again.
        connected = true;
        closing = false;
    }

    protected abstract void doConnect() throws FileTransferException;

    public synchronized void close() throws FileTransferException {
        if (!connected) return;
        // closing is raised before doClose so transfer loops that poll it stop; the endpoint
        // counts as disconnected even if doClose throws.
        closing = true;
        connected = false;
        doClose();
    }

    protected abstract void doClose() throws FileTransferException;
}
