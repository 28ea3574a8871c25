/*
 * One frame of a SnapEquipment that owns its SnapSlot entries; getSlots returns the live list, so
 * slots are attached by adding to it.
 */
package com.briberia.monako.sam.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A frame and its slots (the list is filled in place).
 */
public class SnapFrame implements Serializable {

    private static final long serialVersionUID = 1L;

    private String friendlyName;
    private String serialNumber;
    private List<SnapSlot> slots = new ArrayList<SnapSlot>();

    /**
     * Leaves the friendly name and serial number null; the slot list is still created empty.
     */
    public SnapFrame() {
    }

    public SnapFrame(String friendlyName, String serialNumber) {
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public List<SnapSlot> getSlots() {
        return slots;
    }
}
