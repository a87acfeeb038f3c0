/*
 * Checked exception with a message, constructible only from this package.
 */
package app.queue;

public class QueueStateException extends Exception {
    QueueStateException(String s) {
        super(s);
    }
}
