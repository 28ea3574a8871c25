package com.briberia.monako.sam.snapshot;

import java.io.Serializable;

/**
 * What a discovered video card reports: the head it is wired to, its saved SDI index and the
 * Densite frame (controller IP and slot) it sits in.
 */
public class SnapCardDiscovery implements Serializable {

    private static final long serialVersionUID = 1L;

    private int headId;
    private int configuredSdiIndex;
    private String densiteFrameIpAddressAsString;
    private String displayableDensiteFrameSlotNumber;

    public SnapCardDiscovery() {
    }

    public SnapCardDiscovery(int headId, int configuredSdiIndex, String densiteFrameIpAddressAsString,
            String displayableDensiteFrameSlotNumber) {
        this.headId = headId;
        this.configuredSdiIndex = configuredSdiIndex;
        this.densiteFrameIpAddressAsString = densiteFrameIpAddressAsString;
        this.displayableDensiteFrameSlotNumber = displayableDensiteFrameSlotNumber;
    }

    public int getHeadId() {
        return headId;
    }

    public int getConfiguredSdiIndex() {
        return configuredSdiIndex;
    }

    public String getDensiteFrameIpAddressAsString() {
        return densiteFrameIpAddressAsString;
    }

    public String getDisplayableDensiteFrameSlotNumber() {
        return displayableDensiteFrameSlotNumber;
    }
}
