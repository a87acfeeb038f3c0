package app.queue;

/**
 * Thrown when a queue to be created already exists.
 */
public class QueueExistsException extends QueueException {
    public QueueExistsException(String msg) {
        super(msg);
    }
}
