package com.briberia.monako.dsi.spi;

/**
 * Error of the device's data service.
 */
public class DataServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataServiceException(String message) {
        super(message);
    }
}
