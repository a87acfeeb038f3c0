/*
 * Callback that fireProgress invokes for each progress event of an endpoint it was added to.
 */
package com.evvodex.extention.file;

import java.util.EventListener;

/**
 * 监听回应进度
 */
public interface ProgressListener extends EventListener {
    public void notifyEvent(ProgressEvent event);
}
