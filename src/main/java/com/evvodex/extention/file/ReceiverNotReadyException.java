/*
 * Thrown by TopicFileSender.sendHeader when no receiver acknowledges the header before the
 * timeout.
 */
package com.evvodex.extention.file;

/*
*
 * 接受端没有准备好异常
 */
public class ReceiverNotReadyException extends Exception {
    public ReceiverNotReadyException() {
    }

    public ReceiverNotReadyException(String msg) {
        super(msg);
    }
}
