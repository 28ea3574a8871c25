/*
 * Name and value pair kept in SystemSnapshotConfig's configuration list; getConfigurationItem
 * finds an entry with getName().equals, so a null name throws when searched.
 */
package com.briberia.adapter.vroom.util.snapshot;

import java.io.Serializable;

/**
 * A named setting of the system snapshot ("headsPerCard", "vroomPort", "memorySnapshotAmount").
 */
public class SnapshotConfigurationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public SnapshotConfigurationItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
