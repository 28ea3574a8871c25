package com.briberia.monako.resources;

/**
 * The network settings of an interface that can be displayed or configured. The client decodes the
 * ordinals, so the declaration order must not change.
 */
public enum InetConfigProperties {
    ACTIVE,
    IP_ADDRESS,
    NETWORK_MASK,
    DEFAULT_GATEWAY,
    LINK_MODE,
    CONTROLLER_IP_ADDRESS,
    DENSITE_SLOT_NUMBER,
    CARD_NAME;

    /**
     * Extra rules of a configurable setting (ordinals decoded by the client too).
     */
    public enum ExtraAttribute {
        /** The address follows the previous card's address ("Next IP"). */
        CHAIN_IP,
        /** A blank address is accepted. */
        BLANK_ALLOWED
    }
}
