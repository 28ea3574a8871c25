package com.briberia.adapter.vroom.proxy.mbeans;

import java.awt.Rectangle;

/**
 * MBean of a display head, registered as MBEAN_NAME + head number.
 */
public interface HeadProxyMBean {

    String MBEAN_NAME = "com.briberia.adapter.vroom.proxy:type=HeadProxy,head=";

    /** @return the head process' system properties as text */
    String getSystemPropertiesReport();

    /** Writes a capture of the head's screen (bounds, or all of it if null) to fileName in format. */
    void dumpScreenCapture(String fileName, String format, Rectangle bounds);
}
