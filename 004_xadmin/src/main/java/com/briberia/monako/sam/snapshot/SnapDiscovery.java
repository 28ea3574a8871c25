package com.briberia.monako.sam.snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The physical connections found by the discovery: per head, whether it is enabled and the chain of
 * input cards detected on it (index 0 = top of the chain, the card farthest from the output card),
 * and per output card (one for two heads) what it reports. Every query is computed from these.
 */
public class SnapDiscovery implements Serializable {

    private static final long serialVersionUID = 1L;

    private int maxCardDiscoveryCount;
    private int maxVideoCardCountForFrameType;
    private List<Boolean> headEnabled = new ArrayList<Boolean>();
    private List<List<SnapCardDiscovery>> cardDiscoveries = new ArrayList<List<SnapCardDiscovery>>();
    private List<SnapCardDiscovery> outputCardDiscoveries = new ArrayList<SnapCardDiscovery>();

    public SnapDiscovery() {
    }

    /**
     * @param headEnabled one entry per head
     * @param cardDiscoveries per head, the detected input cards from the top of the chain down
     * @param outputCardDiscoveries per output card, null where none was detected
     */
    public SnapDiscovery(int maxCardDiscoveryCount, int maxVideoCardCountForFrameType, List<Boolean> headEnabled,
            List<List<SnapCardDiscovery>> cardDiscoveries, List<SnapCardDiscovery> outputCardDiscoveries) {
        this.maxCardDiscoveryCount = maxCardDiscoveryCount;
        this.maxVideoCardCountForFrameType = maxVideoCardCountForFrameType;
        this.headEnabled = headEnabled;
        this.cardDiscoveries = cardDiscoveries;
        this.outputCardDiscoveries = outputCardDiscoveries;
    }

    public int getHeadCount() {
        return headEnabled.size();
    }

    public int getMaxCardDiscoveryCount() {
        return maxCardDiscoveryCount;
    }

    public int getMaxVideoCardCountForFrameType() {
        return maxVideoCardCountForFrameType;
    }

    public boolean isHeadEnabled(int headId) {
        return headEnabled.get(headId).booleanValue();
    }

    public int getCardDiscoveryCount(int headId) {
        return headId < cardDiscoveries.size() ? cardDiscoveries.get(headId).size() : 0;
    }

    public SnapCardDiscovery getCardDiscovery(int headId, int index) {
        return cardDiscoveries.get(headId).get(index);
    }

    public SnapCardDiscovery getOutputCardDiscovery(int outputCardIndex) {
        return outputCardIndex < outputCardDiscoveries.size() ? outputCardDiscoveries.get(outputCardIndex) : null;
    }

    /**
     * The SDI index follows the position in the chain counted from the output card (bottom = 0).
     */
    public short getDetectedSdiIndex(int headId, int index) {
        return (short) (getCardDiscoveryCount(headId) - 1 - index);
    }

    /** A card on a head reports another head id. */
    public boolean isHeadConnectionInconsistent(int headId, int index) {
        return getCardDiscovery(headId, index).getHeadId() != headId;
    }

    /** The cards at this index of the heads do not report the same Densite frame IP address. */
    public boolean isFrameIpDiscoveryLevelInconsistent(int index) {
        return isLevelInconsistent(index, true);
    }

    /** The cards at this index of the heads do not report the same Densite frame slot. */
    public boolean isFrameSlotDiscoveryLevelInconsistent(int index) {
        return isLevelInconsistent(index, false);
    }

    private boolean isLevelInconsistent(int index, boolean ip) {
        String first = null;
        boolean found = false;
        for (int headId = 0; headId < getHeadCount(); headId++) {
            if (index < getCardDiscoveryCount(headId)) {
                SnapCardDiscovery card = getCardDiscovery(headId, index);
                String value = ip ? card.getDensiteFrameIpAddressAsString() : card.getDisplayableDensiteFrameSlotNumber();
                if (!found) {
                    first = value;
                    found = true;
                } else if (first == null ? value != null : !first.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasDisabledHeads() {
        return headEnabled.contains(Boolean.FALSE);
    }

    public boolean hasTooManyVideoCardConnected(int headId) {
        return getCardDiscoveryCount(headId) > maxVideoCardCountForFrameType;
    }

    public boolean hasTooManyVideoCardConnected() {
        for (int headId = 0; headId < getHeadCount(); headId++) {
            if (hasTooManyVideoCardConnected(headId)) {
                return true;
            }
        }
        return false;
    }

    /** No enabled head has a video card. */
    public boolean hasNoVideoCardConnected() {
        for (int headId = 0; headId < getHeadCount(); headId++) {
            if (isHeadEnabled(headId) && getCardDiscoveryCount(headId) > 0) {
                return false;
            }
        }
        return true;
    }

    /** An enabled head has no video card. */
    public boolean hasDisconnectedEnabledHead() {
        for (int headId = 0; headId < getHeadCount(); headId++) {
            if (isHeadEnabled(headId) && getCardDiscoveryCount(headId) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A card is wired to the wrong head or, when checkLevels is set, the cards of one level are not
     * in the same Densite frame slot.
     */
    public boolean hasConnectionError(boolean checkLevels) {
        for (int headId = 0; headId < getHeadCount(); headId++) {
            for (int index = 0; index < getCardDiscoveryCount(headId); index++) {
                if (isHeadConnectionInconsistent(headId, index) || (checkLevels
                        && (isFrameIpDiscoveryLevelInconsistent(index) || isFrameSlotDiscoveryLevelInconsistent(index)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A card's saved SDI index differs from the detected one. */
    public boolean isConfigurationRequired() {
        for (int headId = 0; headId < getHeadCount(); headId++) {
            for (int index = 0; index < getCardDiscoveryCount(headId); index++) {
                if (getCardDiscovery(headId, index).getConfiguredSdiIndex() != getDetectedSdiIndex(headId, index)) {
                    return true;
                }
            }
        }
        return false;
    }
}
