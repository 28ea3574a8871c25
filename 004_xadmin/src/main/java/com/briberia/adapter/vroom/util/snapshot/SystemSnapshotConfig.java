package com.briberia.adapter.vroom.util.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a system snapshot collects: the items, the head JMX ports and named settings. The lists are
 * filled in place.
 */
public class SystemSnapshotConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SnapshotItem> snapshotItems = new ArrayList<SnapshotItem>();
    private List<SnapshotHeadPortItem> headPortItems = new ArrayList<SnapshotHeadPortItem>();
    private List<SnapshotConfigurationItem> configurationItems = new ArrayList<SnapshotConfigurationItem>();

    public List<SnapshotItem> getSnapshotItems() {
        return snapshotItems;
    }

    public List<SnapshotHeadPortItem> getHeadPortItems() {
        return headPortItems;
    }

    public List<SnapshotConfigurationItem> getConfigurationItems() {
        return configurationItems;
    }

    /**
     * @return the setting of that name, or null
     */
    public SnapshotConfigurationItem getConfigurationItem(String name) {
        for (SnapshotConfigurationItem item : configurationItems) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
