/*
 * Holds one card's snapshot data and is attached to a SnapSlot through setCard; the option,
 * property and status lists start empty, and callers fill them through getters that return the
 * live lists.
 */
package com.briberia.monako.sam.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A card of a slot with its options, properties and statuses (the lists are filled in place).
 */
public class SnapCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uri;
    private String friendlyName;
    /**
     * The serial number is a full SnapProperty, so it has a URI and description as well as its
     * value.
     */
    private SnapProperty serialNumber;
    private List<SnapOption> options = new ArrayList<SnapOption>();
    private List<SnapProperty> properties = new ArrayList<SnapProperty>();
    private List<SnapStatus> statuses = new ArrayList<SnapStatus>();

    /**
     * Leaves the URI, name and serial number null, but the three lists still exist.
     */
    public SnapCard() {
    }

    public SnapCard(String uri, String friendlyName, SnapProperty serialNumber) {
        this.uri = uri;
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
    }

    public String getURI() {
        return uri;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public SnapProperty getSerialNumber() {
        return serialNumber;
    }

    public List<SnapOption> getOptions() {
        return options;
    }

    public List<SnapProperty> getProperties() {
        return properties;
    }

    public List<SnapStatus> getStatuses() {
        return statuses;
    }
}
