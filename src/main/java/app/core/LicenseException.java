package app.core;

/**
 * Thrown when the licence file is missing, unreadable or does not hold for this host and date.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
