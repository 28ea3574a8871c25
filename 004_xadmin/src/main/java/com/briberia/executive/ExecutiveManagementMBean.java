package com.briberia.executive;

import java.net.InetAddress;

/**
 * JMX face of the device's executive (Vroom process): slot, addresses and system reports.
 */
public interface ExecutiveManagementMBean {

    String MBEAN_NAME = "com.briberia.executive:type=ExecutiveManagement";

    /** @return the slot id of this unit */
    int getOurSlot();

    /** @return the addresses of the units of the system */
    InetAddress[] getInetAddresses();

    String getSystemName();

    String getDMesgReport();

    String getSystemPropertiesReport();
}
