package queue.store;

/**
 * A StoreException is thrown when an operation of the message store fails.
 */
public class StoreException extends Exception {
    /**
     * Package-private, so only code in queue.store can create one.
     */
    StoreException(String message) {
        super(message);
    }
}
