package com.briberia.adapter.vroom.util.snapshot;

import java.io.Serializable;

/**
 * JMX port of a head process of a unit.
 */
public class SnapshotHeadPortItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String port;

    public SnapshotHeadPortItem(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }
}
