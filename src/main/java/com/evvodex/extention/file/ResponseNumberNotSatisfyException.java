/*
 * Thrown when fewer receivers acknowledge a file header than the sender's leastResponse requires.
 */
package com.evvodex.extention.file;

/*
*
 * 接受回应端口回应数目不满足要求
 */
public class ResponseNumberNotSatisfyException extends Exception {
    public ResponseNumberNotSatisfyException() {
    }

    public ResponseNumberNotSatisfyException(String msg) {
        super(msg);
    }
}
