/*
 * Progress snapshot for listeners: the source endpoint, total bytes, bytes transferred so far and
 * the file name. TopicFileSender reuses one instance across notifications and changes only the
 * transferred count, so listeners should copy any value they keep.
 */
package com.evvodex.extention.file;

import java.util.EventObject;

/**
 * 传送获取回应将激活这个时间
 *
 */
public class ProgressEvent extends EventObject {
    long total;

    public ProgressEvent(FileTransferEndPoint source) {
        super(source);
    }

    /**
     * 获取文件总传送字节数目
     *
     * @return
     */
    public long getTotal() {
        return total;
    }

    /**
     * 设置文件总传送数目
     *
     * @param total
     */
    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * 获取获取成功传送数目
     *
     * @return
     */
    public long getTransfered() {
        return transfered;
    }

    /**
     * 设置获取成功传送数目
     *
     * @param transfered
     */
    public void setTransfered(long transfered) {
        this.transfered = transfered;
    }

    /**
     * Set before each notification; the last event of a send carries the final byte count.
     */
    long transfered;

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String name) {
        this.fileName = name;
    }

    private String fileName;
}
