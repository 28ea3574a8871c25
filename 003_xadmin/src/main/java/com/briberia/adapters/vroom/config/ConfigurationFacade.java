package com.briberia.adapters.vroom.config;

import java.io.IOException;

/**
 * The local configuration of the unit: its federation records (each frame of the cluster by
 * name, with its IP address).
 */
public interface ConfigurationFacade {

    /**
     * Renames the frame oldFrameName to newFrameName and/or gives it the address newIpAddress
     * (a null value is left unchanged).
     *
     * @param addIfMissing true to add an unknown frame, false to fail on it
     */
    void updateFederation(String oldFrameName, String newFrameName, String newIpAddress, boolean addIfMissing)
            throws IOException;

    /** Releases what ConfigurationFacadeFactory.getInstance() opened. */
    void cleanup() throws IOException;
}
