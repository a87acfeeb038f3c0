package auth;

/**
 * Thrown when a connection would pass a limit of its user's resource group.
 */
public class ResourceLimitException extends Exception {

    public ResourceLimitException(String message) {
        super(message);
    }
}
