/*
 * Checked exception that carries only a message, for failed queue operations.
 */
package app.queue;

public class QueueOperationException extends Exception {
	public QueueOperationException(String message) {
		super(message);
	}
}
