/*
 * One slot in a SnapFrame's layout, identified by both a hard and a logical slot id;
 * DAQManagementMBean.updateSnapSlot returns such a slot with its card reloaded, and resetCard
 * takes the hard id.
 */
package com.briberia.monako.sam.snapshot;

import java.io.Serializable;

/**
 * A slot of a frame and the card in it (null when empty or not loaded).
 */
public class SnapSlot implements Serializable {

    private static final long serialVersionUID = 1L;

    private int hardSlotID;
    private int logicalSlotID;
    private String friendlyName;
    private boolean virtual;
    private SnapCard card;

    public SnapSlot() {
    }

    public SnapSlot(int hardSlotID, int logicalSlotID, String friendlyName, boolean virtual) {
        this.hardSlotID = hardSlotID;
        this.logicalSlotID = logicalSlotID;
        this.friendlyName = friendlyName;
        this.virtual = virtual;
    }

    public int getHardSlotID() {
        return hardSlotID;
    }

    public int getLogicalSlotID() {
        return logicalSlotID;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public SnapCard getCard() {
        return card;
    }

    /**
     * Only the card has a setter: neither constructor sets it, so it stays null until this is
     * called.
     */
    public void setCard(SnapCard card) {
        this.card = card;
    }
}
