package com.briberia.adapters.agent.discovery;

import com.briberia.monako.sam.snapshot.SnapDiscovery;

/**
 * JMX face of the device's physical connection discovery.
 */
public interface DiscoveryManagerMBean {

    String MBEAN_NAME = "com.briberia.adapters:type=DiscoveryManager";

    SnapDiscovery snapDiscovery();

    /** Saves the detected SDI indexes as the configured ones. */
    void acceptCurrentSdiIndexConfiguration();
}
