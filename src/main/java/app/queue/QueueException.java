/*
 * Checked exception that carries only a message string.
 */
package app.queue;

public class QueueException extends Exception {
    public QueueException(String msg) {
        super(msg);
    }
}
