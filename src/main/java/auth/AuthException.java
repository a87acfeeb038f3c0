package auth;

/**
 * Thrown when a login fails or a user lacks the grant for what it asks.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
