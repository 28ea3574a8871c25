package com.briberia.commons.lang;

/**
 * Failure of a service the caller depends on (e.g. an MBean that cannot be reached).
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
