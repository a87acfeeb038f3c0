/*
 * Abstract receiving endpoint that runs a fixed sequence: check the connection and the target
 * directory, let the subclass prepare, resolve and create the output directory, then call
 * receiveData and finishReceive. subFolder and totalSize are read only after prepareReceive
 * returns, so values set there decide the directory and the progress step. When closing is set,
 * the sequence stops after prepareReceive or after receiveData.
 */
package com.evvodex.extention.file;

import java.io.File;
import java.io.IOException;

import javax.jms.Destination;

/**
 *
 *          文件接收适配器
 */
public abstract class FileReceiver extends FileTransferEndPoint {
    static int BUFFER_SIZE = 1024 * 256;
    /**
     * 文件存放目录
     */
    protected File outputFile = null;
    protected String sourceName;
    protected long startTime;
    /**
     * 总字节
     */
    protected long totalSize;
    protected Destination destination = null;
    /**
     * 接受端回应间隔
     */
    private static int DEFAULT_WINDOW_SIZE = 30;
    protected int windowSize;
    /**
     * 文件存放子目录
     */
    protected String subFolder;

    protected FileReceiver() {
        windowSize = DEFAULT_WINDOW_SIZE;
    }

    /**
     * 设置接受端回应间隔
     *
     * @param size the window
     */
    public void setWindowSize(int size) {
        this.windowSize = size;
    }

    /**
     * 文接回应间隔
     *
     * @return the window
     */
    public int getWindowSize() {
        return this.windowSize;
    }

    /**
     * 开始接受文件
     *
     * @param location 文件存放位置
     * @throws FileTransferException
     */
    public synchronized void receive(String location) throws FileTransferException {
        File parent = null;
        if (!connected) throw new FileTransferException("invoke connect() first");
        if (location != null) {
            parent = new File(location);

            if (!parent.isDirectory()) {
                throw new FileTransferException("The location is not a valid path");
            }
        }
        prepareReceive(location);
        if (closing) return;
        // Without a location, a sub folder resolves against the working directory; with neither,
        // the output directory stays null and no directory is created.
        if (this.subFolder != null && parent != null) {
            outputFile = new File(parent, this.subFolder);
        } else if (this.subFolder != null) {
            outputFile = new File(this.subFolder);
        } else {
            outputFile = parent;
        }
        // Canonical paths resolve ".." and links, so subFolder "../x" under base /data becomes /x,
        // which lacks the prefix /data/ and is rejected; the trailing separator also keeps /data2
        // from passing as inside /data.
        if (this.subFolder != null) {
            File base = parent != null ? parent : new File(".");
            try {
                String basePath = base.getCanonicalPath();
                String outPath = outputFile.getCanonicalPath();
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                if (!outPath.equals(basePath) && !outPath.startsWith(prefix)) {
                    throw new FileTransferException("The sub folder is not a valid path");
                }
            } catch (IOException ex) {
                throw new FileTransferException(ex.toString());
            }
        }
        if (outputFile != null && !outputFile.exists()) {
            outputFile.mkdirs();
        }
        // 进度条
        progressStep = (int) (this.totalSize / 100);
        try {
            receiveData();
        } catch (IOException ex) {
            throw new FileTransferException(ex.toString());
        }
        // A close during receiveData skips finishReceive.
        if (closing) return;
        finishReceive();
    }


    /**
     * 接受文件，文件默认存放目录，在程序启动的当前目录
     *
     * @throws FileTransferException
     */
    public synchronized void receive() throws FileTransferException {
        receive(null);
    }

    /**
     * 接收前准备
     *
     * @param location 文件存放的目录
     * @throws FileTransferException
     */
    protected abstract void prepareReceive(String location) throws FileTransferException;

    /**
     * 实际接受数据
     *
     * @throws IOException
     */
    protected abstract void receiveData() throws IOException;

    /**
     * 完成接受
     *
     * @throws FileTransferException
     */
    protected abstract void finishReceive() throws FileTransferException;
}
