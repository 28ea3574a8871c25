/*
 * Holds one network interface's settings for the configuration page: address, mask, gateway,
 * active flag and link modes, plus lists of the properties it shows and lets the user edit.
 * Setters the user drives pass the old and new values to change, which raises a sticky changed
 * flag. NetworkConfigBean.isChanged reads that flag through the package-private isChanged. Values
 * the device reports are set without touching the flag. The lists and the attribute map are
 * returned live and filled in place by the caller, and filling them never marks the bean changed.
 */
package com.briberia.adapter.vroom.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.briberia.commons.net.InetInterfaceLinkMode;
import com.briberia.monako.resources.InetConfigProperties;

/**
 * Network settings of one interface (the system address or a card, named by its logical slot),
 * with the properties it displays and lets the user configure. The lists are filled in place.
 */
public class InetInterfaceConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kind of card; the ordinal is the client's card type code. */
    public enum CardType {
        OUTPUT, KIP_INPUT, AXO2_INPUT
    }

    private String name;
    private CardType cardType;
    private boolean active;
    private IPv4Address ipAddress;
    private IPv4Address networkMask;
    private IPv4Address gatewayAddress;
    private InetInterfaceLinkMode configuredLinkMode;
    private InetInterfaceLinkMode detectedLinkMode;
    private List<InetInterfaceLinkMode> supportedLinkModes = new ArrayList<InetInterfaceLinkMode>();
    private List<InetConfigProperties> configurableNetworkProperties = new ArrayList<InetConfigProperties>();
    private Map<InetConfigProperties, List<InetConfigProperties.ExtraAttribute>> configurableNetworkAttributes =
            new HashMap<InetConfigProperties, List<InetConfigProperties.ExtraAttribute>>();
    private List<InetConfigProperties> displayableNetworkProperties = new ArrayList<InetConfigProperties>();
    private IPv4Address densiteControllerAddress;
    private String displayableDensiteFrameSlotNumber;
    /** Set by the user setters; not serialized, so a loaded copy starts unchanged. */
    private transient boolean changed;

    /**
     * Constructor values count as loaded, not as changes, so the flag starts false.
     */
    public InetInterfaceConfigBean(String name, CardType cardType, boolean active, IPv4Address ipAddress,
            IPv4Address networkMask, IPv4Address gatewayAddress) {
        this.name = name;
        this.cardType = cardType;
        this.active = active;
        this.ipAddress = ipAddress;
        this.networkMask = networkMask;
        this.gatewayAddress = gatewayAddress;
    }

    /**
     * Package-private, read by NetworkConfigBean to fold interface changes into its own result.
     */
    boolean isChanged() {
        return changed;
    }

    private void change(Object oldValue, Object newValue) {
        // Compares with equals and never clears the flag: setActive(false) on an active interface
        // sets it, and a later setActive(true) leaves it set. A null old value counts as a change
        // only when the new one is non-null.
        changed |= oldValue == null ? newValue != null : !oldValue.equals(newValue);
    }

    private static String id(InetInterfaceLinkMode mode) {
        // Link modes are compared by id, so a new object for the same mode, such as a second auto,
        // is no change.
        return mode == null ? null : mode.getId();
    }

    public String getName() {
        return name;
    }

    public CardType getCardType() {
        return cardType;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The booleans are boxed on the way to change, so they are compared by value.
     */
    public void setActive(boolean active) {
        change(this.active, active);
        this.active = active;
    }

    public IPv4Address getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IPv4Address ipAddress) {
        change(this.ipAddress, ipAddress);
        this.ipAddress = ipAddress;
    }

    public IPv4Address getNetworkMask() {
        return networkMask;
    }

    public void setNetworkMask(IPv4Address networkMask) {
        change(this.networkMask, networkMask);
        this.networkMask = networkMask;
    }

    public IPv4Address getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(IPv4Address gatewayAddress) {
        change(this.gatewayAddress, gatewayAddress);
        this.gatewayAddress = gatewayAddress;
    }

    public InetInterfaceLinkMode getConfiguredLinkMode() {
        return configuredLinkMode;
    }

    public void setConfiguredLinkMode(InetInterfaceLinkMode configuredLinkMode) {
        change(id(this.configuredLinkMode), id(configuredLinkMode));
        this.configuredLinkMode = configuredLinkMode;
    }

    public InetInterfaceLinkMode getDetectedLinkMode() {
        return detectedLinkMode;
    }

    /** Set by the device (what the interface negotiated). */
    public void setDetectedLinkMode(InetInterfaceLinkMode detectedLinkMode) {
        this.detectedLinkMode = detectedLinkMode;
    }

    public List<InetInterfaceLinkMode> getSupportedLinkModes() {
        return supportedLinkModes;
    }

    public List<InetConfigProperties> getConfigurableNetworkProperties() {
        return configurableNetworkProperties;
    }

    /**
     * @return the (modifiable) extra attributes of the given configurable property
     */
    public List<InetConfigProperties.ExtraAttribute> getConfigurableNetworkAttributes(InetConfigProperties property) {
        // Creates and stores an empty list on the first request, so even a read adds a key to the
        // map, and later calls return that same list for filling.
        List<InetConfigProperties.ExtraAttribute> attributes = configurableNetworkAttributes.get(property);
        if (attributes == null) {
            attributes = new ArrayList<InetConfigProperties.ExtraAttribute>();
            configurableNetworkAttributes.put(property, attributes);
        }
        return attributes;
    }

    public List<InetConfigProperties> getDisplayableNetworkProperties() {
        return displayableNetworkProperties;
    }

    public IPv4Address getDensiteControllerAddress() {
        return densiteControllerAddress;
    }

    /** Set by the device (the controller of the Densite frame the card sits in). */
    public void setDensiteControllerAddress(IPv4Address densiteControllerAddress) {
        this.densiteControllerAddress = densiteControllerAddress;
    }

    public String getDisplayableDensiteFrameSlotNumber() {
        return displayableDensiteFrameSlotNumber;
    }

    /** Set by the device (the Densite frame slot the card sits in). */
    public void setDisplayableDensiteFrameSlotNumber(String displayableDensiteFrameSlotNumber) {
        this.displayableDensiteFrameSlotNumber = displayableDensiteFrameSlotNumber;
    }
}
