/*
 * Carries one network card's settings between server and GWT client, so it can travel by both Java
 * serialization and GWT RPC. Most values come as a pair of fields, a label string and the value
 * itself. Such pairs exist for the address, mask, gateway, slot, controller address and the
 * configured and detected link modes. Supported link modes are kept as an ordered map from id to
 * name. Three lists of Integer codes record which network properties and extra attributes are
 * displayable or configurable. The nested comparator sorts cards by name.
 */
package com.briberia.xadmin.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardNetworkConfigurationTransferObject implements Serializable, IsSerializable {
	
	/**
	 * Values for cardType; a new object starts as CARD_TYPE_OUTPUT (0) because of the field
	 * initializer below.
	 */
	public static final int CARD_TYPE_OUTPUT = 0;
	public static final int CARD_TYPE_KIP_INPUT = 1;
	public static final int CARD_TYPE_AXO2_INPUT = 2;
	
	private String name;
	private boolean active;	
	private String ipAddressLabel; 
	private String ipAddress;
	private String networkMaskLabel;
	private String networkMask;
	private String configuredLinkModeLabel; 
	private String configuredLinkModeId; 
	private String configuredLinkModeFriendlyName;
	private String detectedLinkModeLabel;
	private String detectedLinkModeId; 
	private String detectedLinkModeFriendlyName;
	private String linkModeSupportedLabel;
	/**
	 * A LinkedHashMap keeps ids in insertion order, so getSupportedLinkModes lists them in the
	 * order they were added. Adding an id again replaces its name but keeps its place.
	 */
	private Map<String, String> supportedLinkModes = new LinkedHashMap<String, String>();
	private String gatewayLabel;
	private String gateway; 
	private String densiteSlotLabel;
	private String densiteSlot;
	private String controllerIpLabel;
	private String controllerIp;
	private int cardType = CARD_TYPE_OUTPUT;
	/**
	 * Stays 0 until setLogicalSlotId is called.
	 */
	private int logicalSlotId;
	
	/**
	 * These lists are null until their setters run, and the getters hand back the same list object
	 * that was stored, not a copy.
	 */
	private List<Integer> displayableNetworkProperties;
	private List<Integer> configurableNetworkProperties;
	private List<Integer> configurableNetworkExtraAttributes;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public String getIpAddressLabel() {
		return ipAddressLabel;
	}
	
	public void setIpAddressLabel(String ipAddressLabel) {
		this.ipAddressLabel = ipAddressLabel;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public String getNetworkMaskLabel() {
		return networkMaskLabel;
	}
	
	public void setNetworkMaskLabel(String networkMaskLabel) {
		this.networkMaskLabel = networkMaskLabel;
	}
	
	public String getNetworkMask() {
		return networkMask;
	}
	
	public void setNetworkMask(String networkMask) {
		this.networkMask = networkMask;
	}

	public String getConfiguredLinkModeLabel() {
		return configuredLinkModeLabel;
	}

	public void setConfiguredLinkModeLabel(String linkModeLabel) {
		this.configuredLinkModeLabel = linkModeLabel;
	}
		
	public String getConfiguredLinkModeId() {
		return configuredLinkModeId;
	}
	
	public void setConfiguredLinkModeId(String linkModeValue) {
		this.configuredLinkModeId = linkModeValue;
	}
	
	public String getConfiguredLinkModeFriendlyName() {
		return configuredLinkModeFriendlyName;
	}
	
	public void setConfiguredLinkModeFriendlyName(String configuredLinkModeName) {
		this.configuredLinkModeFriendlyName = configuredLinkModeName;
	}
	
	public String getDetectedLinkModeLabel() {
		return detectedLinkModeLabel;
	}

	public void setDetectedLinkModeLabel(String detectedLinkModeLabel) {
		this.detectedLinkModeLabel = detectedLinkModeLabel;
	}

	public String getDetectedLinkModeId() {
		return detectedLinkModeId;
	}

	public void setDetectedLinkModeId(String detectedLinkModeId) {
		this.detectedLinkModeId = detectedLinkModeId;
	}

	public String getDetectedLinkModeFriendlyName() {
		return detectedLinkModeFriendlyName;
	}

	public void setDetectedLinkModeFriendlyName(String detectedLinkModeFriendlyName) {
		this.detectedLinkModeFriendlyName = detectedLinkModeFriendlyName;
	}

	public String getLinkModeSupportedLabel() {
		return linkModeSupportedLabel;
	}

	public void setLinkModeSupportedLabel(String linkModeSupportedLabel) {
		this.linkModeSupportedLabel = linkModeSupportedLabel;
	}

	public void addSupportedLinkMode(String id, String name) {
		supportedLinkModes.put(id, name);
	}
	
	/**
	 * Returns a new list on each call, so changing it does not alter the map. Look up the name for
	 * an id with getSupportedLinkModeName.
	 */
	public List<String> getSupportedLinkModes() {
		return new ArrayList<String>(supportedLinkModes.keySet());
	}
	
	/**
	 * Returns null for an id that was never added.
	 */
	public String getSupportedLinkModeName(String id) {
		return supportedLinkModes.get(id);
	}
	
	public String getGatewayLabel() {
		return gatewayLabel;
	}

	public void setGatewayLabel(String gatewayLabel) {
		this.gatewayLabel = gatewayLabel;
	}

	public String getGateway() {
		return gateway;
	}
	
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	
	public String getDensiteSlotLabel() {
		return densiteSlotLabel;
	}
	
	public void setDensiteSlotLabel(String densiteSlotLabel) {
		this.densiteSlotLabel = densiteSlotLabel;
	}
	
	public String getDensiteSlot() {
		return densiteSlot;
	}
	
	public void setDensiteSlot(String densiteSlot) {
		this.densiteSlot = densiteSlot;
	}
	
	public String getControllerIpLabel() {
		return controllerIpLabel;
	}
	
	public void setControllerIpLabel(String controllerIpLabel) {
		this.controllerIpLabel = controllerIpLabel;
	}
	
	public String getControllerIp() {
		return controllerIp;
	}
	
	public void setControllerIp(String controllerIp) {
		this.controllerIp = controllerIp;
	}

	public void setConfigurableNetworkProperties(List<Integer> configurableNetworkProperties) {
		this.configurableNetworkProperties = configurableNetworkProperties;
	}
	
	public List<Integer> getConfigurableNetworkProperties() {
		return configurableNetworkProperties;
	}

	public void setDisplayableNetworkProperties(List<Integer> displayableInfoNetworkProperties) {
		this.displayableNetworkProperties = displayableInfoNetworkProperties;
	}
	
	public List<Integer> getConfigurableNetworkExtraAttributes() {
		return configurableNetworkExtraAttributes;
	}

	public void setConfigurableNetworkExtraAttributes(List<Integer> configurableNetworkExtraAttributes) {
		this.configurableNetworkExtraAttributes = configurableNetworkExtraAttributes;
	}

	public List<Integer> getDisplayableNetworkProperties() {
		return displayableNetworkProperties;
	}
	
	/**
	 * Still a serialized field; it keeps whatever value was set and otherwise defaults to
	 * CARD_TYPE_OUTPUT.
	 */
	@Deprecated
	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	@Deprecated
	public int getCardType() {
		return cardType;
	}

	public void setLogicalSlotId(int logicalSlotId) {
		this.logicalSlotId = logicalSlotId;
	}
	
	public int getLogicalSlotId() {
		return logicalSlotId;
	}

	/**
	 * Orders cards by name with String.compareTo, which compares character codes. For example,
	 * "eth10" sorts before "eth2" because '1' is less than '2', and "Eth0" sorts before "eth0". A
	 * card whose name is null makes compare throw NullPointerException.
	 */
	public static class CardNetworkConfigurationTransferObjectComparator implements Comparator<CardNetworkConfigurationTransferObject> {
		@Override
		public int compare(
				CardNetworkConfigurationTransferObject f1,
				CardNetworkConfigurationTransferObject f2) {
			return f1.name.compareTo(f2.name);
		}
	}
}
