/*
 * Carries a frame's network settings between server and client: the frame address, mask and
 * gateway, a separate STBP data address set, duplex and name-resolution flags, link modes, the
 * controller address and a list of per-card configurations. Most members are plain accessors.
 * setFrameModelID also derives the expandable and expanded flags from the model number, and the
 * link-mode map keeps supported modes in the order they were added. Three lists of integer codes
 * are stored as given, with no check against the code constants.
 */
package com.briberia.xadmin.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkConfigTransferObject implements Serializable, IsSerializable
{
	private static final long	serialVersionUID						= -5068441301508793703L;

	/**
	 * Property codes run from 0 to 7 and attribute codes from 0 to 1, so the values 0 and 1 exist
	 * in both groups; a code only has meaning together with the list that holds it.
	 */
	public final static int		NETWORK_CONFIG_PROP_TOGGLE_ON_OFF		= 0;
	public final static int		NETWORK_CONFIG_PROP_IP_ADDRESS			= 1;
	public final static int		NETWORK_CONFIG_PROP_NETWORK_MASK		= 2;
	public final static int		NETWORK_CONFIG_PROP_DEFAULT_GATEWAY		= 3;
	public final static int		NETWORK_CONFIG_PROP_LINK_MODE			= 4;
	public final static int		NETWORK_CONFIG_PROP_CONTROLLER_IP_ADDRESS	= 5;
	public final static int		NETWORK_CONFIG_PROP_DENSITE_SLOT_NUMBER = 6;
	public final static int		NETWORK_CONFIG_PROP_CARD_NAME 			= 7;

	public final static int		NETWORK_CONFIG_ATT_NEXT_IP_ADDRESS		= 0;
	public final static int		NETWORK_CONFIG_ATT_ACCEPT_BLANK_IP_ADDRESS	= 1;

	private String				systemName;
	private String				frameIP;
	private String 				networkMask;
	private String 				gateway;
	private String				stbpDataIP;
	private String				stbpDataNetworkMask;
	private String				stbpDataGateway;
	private boolean				stbHalfDuplex;
	private boolean				halfDuplex;
	private boolean				useNameResolution;
	private boolean				expandable;
	private boolean				expanded;
	/**
	 * Both frame flags start false and stay false until their setters are called.
	 */
	private boolean 			systemFrameRate50Hz		=  false;
	private boolean 			systemFrameModelSTBP    = false;
	private String				systemConfiguredLinkMode;
	private String				systemDetectedLinkModeId;
	private String				systemDetectedLinkModeName;
	/**
	 * LinkedHashMap keeps link modes in the order they were first added, keyed by id and mapped to
	 * a name.
	 */
	private Map<String, String>	systemSupportedLinkModes			= new LinkedHashMap<String, String>();
	private int					localLogicalSlotId;
	private String				controllerIpLabel;
	private String				controllerIp;
	/**
	 * These three lists are null until their setters run, and each setter keeps the caller's list
	 * rather than a copy.
	 */
	private List<Integer>		configurableNetworkProperties;
	private List<Integer>		configurableNetworkExtraAttributes;
	private List<Integer>		displayableNetworkProperties;
	/**
	 * Never reassigned, so getCardNetworkConfigurations never returns null.
	 */
	private List<CardNetworkConfigurationTransferObject>	cardNetworkConfigurations	= new ArrayList<CardNetworkConfigurationTransferObject>();
	private String 				frameModelID;
	
	public String getSystemName()
	{
		return systemName;
	}
	
	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null or non-numeric input, which leaves
	 * every field unchanged. Example: "2" gives expandable true and expanded false, "3" gives both
	 * true, and "1" gives expandable false while leaving expanded as it was.
	 */
	public void setFrameModelID(String frameModelID)
	{
		// Models 2 and 3 are expandable; model 3 is also expanded
		switch (Integer.parseInt(frameModelID)) {
			case 0:
				this.expandable = false;
				break;
			case 2:
				this.expandable = true;
				this.expanded  	= false;
				break;
			case 3:
				this.expandable = true;
				this.expanded  	= true;
				break;
			// Model 0 and any unlisted number clear expandable but do not touch expanded, so a
			// stale expanded value can remain.
			default:
				this.expandable = false;
				break;
		}
		// Stored only after the switch succeeds, so a failed parse never records the new id.
		this.frameModelID = frameModelID;
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getStbpDataIP() {
		return stbpDataIP;
	}

	public void setStbpDataIP(String stbpDataIP) {
		this.stbpDataIP = stbpDataIP;
	}

	public String getStbpDataGateway() {
		return stbpDataGateway;
	}

	public void setStbpDataGateway(String stbpDataGateway) {
		this.stbpDataGateway = stbpDataGateway;
	}

	public String getFrameIP()
	{
		return frameIP;
	}
	
	public String getFrameModelID()
	{
		return frameModelID;
	}

	public String getStbDataNetworkMask() {
		return stbpDataNetworkMask;
	}

	public void setStbDataNetworkMask(String stbpDataNetworkMask) {
		this.stbpDataNetworkMask = stbpDataNetworkMask;
	}

	public void setFrameIP(String systemIp)
	{
		this.frameIP = systemIp;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public boolean isHalfDuplex() {
		return halfDuplex;
	}

	public void setHalfDuplex(boolean halfDuplex) {
		this.halfDuplex = halfDuplex;
	}
	
	public boolean isStbHalfDuplex() {
		return stbHalfDuplex;
	}

	public void setStbHalfDuplex(boolean halfDuplex) {
		this.stbHalfDuplex = halfDuplex;
	}

	public String getNetworkMask()
	{
		return networkMask;
	}

	public void setNetworkMask(String networkMask)
	{
		this.networkMask = networkMask;
	}

	/**
	 * Returns the internal list itself, so a caller's changes to it alter this object.
	 */
	public List<CardNetworkConfigurationTransferObject> getCardNetworkConfigurations() {
		return cardNetworkConfigurations;
	}

	public void addNetworkConfiguration(
			CardNetworkConfigurationTransferObject cardNetworkConfiguration)
	{
		// Appends without checking for duplicates or null, so the same configuration added twice
		// appears twice.
		this.cardNetworkConfigurations.add(cardNetworkConfiguration);
	}

	public boolean isSystemFrameRate50Hz() {
		return systemFrameRate50Hz;
	}

	public void setSystemFrameRate50Hz(boolean rateIs50Hz)
	{
		this.systemFrameRate50Hz = rateIs50Hz;
	}

	public boolean isSystemFrameModelSTBP() {
		return systemFrameModelSTBP;
	}

	public void setSystemFrameModelSTBP(boolean systemFrameModelSTBP) {
		this.systemFrameModelSTBP = systemFrameModelSTBP;
	}

	public boolean isNameResolutionEnabled()
	{
		return useNameResolution;
	}
	
	public void setNameResolution(boolean useNameResolution)
	{
		this.useNameResolution = useNameResolution;
	}

	public String getSystemConfiguredLinkMode()
	{
		return systemConfiguredLinkMode;
	}

	public void setSystemConfiguredLinkMode(String configuredLinkMode)
	{
		this.systemConfiguredLinkMode = configuredLinkMode;
	}

	/**
	 * Returns the detected mode's id; the matching name is kept separately and read through
	 * getSystemDetectedLinkModeName.
	 */
	public String getSystemDetectedLinkMode()
	{
		return systemDetectedLinkModeId;
	}

	public void setSystemDetectedLinkModeId(String detectedLinkModeId)
	{
		this.systemDetectedLinkModeId = detectedLinkModeId;
	}

	public void setSystemDetectedLinkModeName(String detectedLinkModeName) {
		this.systemDetectedLinkModeName = detectedLinkModeName;
	}

	public String getSystemDetectedLinkModeName() {
		return systemDetectedLinkModeName;
	}

	public void addSupportedLinkMode(String id, String name)
	{
		// Adding an existing id replaces its name but keeps the position from the first insertion.
		this.systemSupportedLinkModes.put(id, name);
	}

	public List<String> getSystemSupportedLinkModes()
	{
		// Builds a new list of ids in insertion order, so changes to the returned list do not
		// reach the map.
		return new ArrayList<String>(this.systemSupportedLinkModes.keySet());
	}
	
	public String getSystemSupportedLinkModeName(String id)
	{
		// Returns null for an id that was never added.
		return this.systemSupportedLinkModes.get(id);
	}

	public void setConfigurableNetworkProperties(List<Integer> configurableNetworkProperties)
	{
		this.configurableNetworkProperties = configurableNetworkProperties;
	}
	
	public List<Integer> getConfigurableNetworkProperties()
	{
		// Returns the stored list itself, or null if the setter was never called.
		return this.configurableNetworkProperties;
	}

	public void setConfigurableNetworkExtraAttributes(
			List<Integer> configurableNetworkExtraAttributes)
	{
		this.configurableNetworkExtraAttributes = configurableNetworkExtraAttributes;
	}
	
	public List<Integer> getConfigurableNetworkExtraAttributes()
	{
		return this.configurableNetworkExtraAttributes;
	}

	public void setDisplayableNetworkProperties(List<Integer> displayableInfoNetworkProperties)
	{
		this.displayableNetworkProperties  = displayableInfoNetworkProperties;
	}
	
	public List<Integer> getDisplayableNetworkProperties()
	{
		return this.displayableNetworkProperties;
	}

	public void setLocalLogicalSlotId(int localLogicalSlotId)
	{
		this.localLogicalSlotId = localLogicalSlotId;
	}

	public int getLocalLogicalSlotId() {
		return localLogicalSlotId;
	}

	public String getControllerIpLabel()
	{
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
}
