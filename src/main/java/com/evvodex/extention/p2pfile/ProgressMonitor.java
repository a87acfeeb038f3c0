package com.evvodex.extention.p2pfile;

public interface ProgressMonitor {

    /**
     * @param totalSoFar
     *            bytes of the file transferred so far, counted from its start
     */
    void bytesTransferred(long totalSoFar);
}
