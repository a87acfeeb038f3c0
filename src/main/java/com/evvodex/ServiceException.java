package com.evvodex;

/**
 * Thrown when a service of the kernel cannot start or stop.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
