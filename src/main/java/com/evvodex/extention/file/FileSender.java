/*
 * Abstract sending endpoint: send checks the connection and the file, derives the bare file name
 * and the progress step, then calls sendHeader, sendContent and waitAcks in that order and returns
 * the ack count from waitAcks. The file, fileName, blockSize, leastResponse and filePath fields
 * set here are left for subclasses to read.
 */
package com.evvodex.extention.file;

import java.io.File;

/**
 * 发送文件端点
 */
public abstract class FileSender extends FileTransferEndPoint {
    static int DEFAULT_BLOCK_SIZE = 1024;
    protected File file;
    protected String fileName;
    protected int blockSize;
    protected String filePath;
    /**
     * 接受端最小回应数，默认有一个接受端就回应
     */
    protected int leastResponse = 1;
    /**
     * TopicFileSender stores the header's send time here and reuses it as the completion message
     * id.
     */
    long lastSize;

    protected FileSender() {
        blockSize = DEFAULT_BLOCK_SIZE;
        filePath = null;
    }

    /**
     * 得到最小响应数
     *
     * @return int 最小响应数
     */
    public int getLeastResponse() {
        return leastResponse;
    }

    /**
     * 设置最小响应数
     * 发送数据时的最小回应数，默认是有一个端点回应就返回
     *
     * @param leastResponse
     */
    public void setLeastResponse(int leastResponse) {
        this.leastResponse = leastResponse;
    }

    /**
     * 发送端的绝对路径
     *
     * @return String
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @param filePath 发送端的文件路径
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 发送文件
     *
     * @param path 文件路径
     * @return int 有多少个端点回应
     * @throws FileTransferException
     */
    public int send(String path)
            throws FileTransferException, ReceiverNotReadyException, ResponseNumberNotSatisfyException {
        return send(path, this.blockSize);
    }

    /**
     * 发送文件
     *
     * @param path       文件路径
     * @param blockSize：发送块的字节单位
     * @return
     * @throws FileTransferException
     */
    public int send(String path, int blockSize)
            throws FileTransferException, ReceiverNotReadyException, ResponseNumberNotSatisfyException {
        // The block size is kept, so later send(path) calls reuse it.
        this.blockSize = blockSize;
        if (!connected) throw new FileTransferException("invoke connect() first");
        if (path == null || path.length() == 0)
            throw new FileTransferException("File name cannot be null");

        file = new File(path);
        if (!file.exists() || !file.isFile())
            throw new FileTransferException("The file does not exist or it's a directory");
        // With a '/' separator, "/tmp/a.txt" has it at index 4, so the name is "a.txt"; with no
        // separator, lastIndexOf gives -1 and the whole path is kept.
        int index = path.lastIndexOf(File.separatorChar);
        fileName = path.substring(++index);
        // 发送一次进度回应
        progressStep = (int) (file.length() / 100);
        sendHeader();
        sendContent();
        // A close during sendContent returns 0 without waiting for acks.
        if (closing) return 0;
        return waitAcks();
    }


    /**
     * 发送头部消息
     *
     * @throws FileTransferException
     */
    protected abstract int sendHeader() throws FileTransferException, ReceiverNotReadyException, ResponseNumberNotSatisfyException;

    protected abstract void sendContent() throws FileTransferException;

    protected abstract int waitAcks() throws FileTransferException;

    /**
     * 获取blockSize
     *
     * @return int
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * 设置blockSize，默认是1KB
     *
     * @param blockSize
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
}
