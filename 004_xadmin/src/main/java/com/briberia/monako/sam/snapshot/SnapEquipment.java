package com.briberia.monako.sam.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole equipment (a cluster) and its frames (the list is filled in place).
 */
public class SnapEquipment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String friendlyName;
    private List<SnapFrame> frames = new ArrayList<SnapFrame>();

    public SnapEquipment() {
    }

    public SnapEquipment(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public List<SnapFrame> getFrames() {
        return frames;
    }
}
