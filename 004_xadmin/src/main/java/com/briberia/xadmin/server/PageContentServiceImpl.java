/*
 * Serves the admin web pages: it loads page and help HTML from the classpath, checks the admin
 * password against the session's visit object, and moves network and date/time settings between
 * that visit and the client transfer objects. Every public method works through getVisit(), so
 * per-session state lives in the visit and not here. getNetworkConfigTransferObject flattens the
 * master machine's network bean into a transfer object, sending enum values as ordinals.
 * saveSystemConfig writes the network values back onto the same bean and then the time settings.
 * applyChanges commits pending settings only while the visit is logged in.
 */
package com.briberia.xadmin.server;

import com.briberia.adapter.vroom.data.IPv4Address;
import com.briberia.adapter.vroom.data.InetInterfaceConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.commons.net.InetInterfaceLinkMode;
import com.briberia.monako.resources.FrameModel;
import com.briberia.monako.resources.InetConfigProperties;
import com.briberia.xadmin.client.PageContentService;
import com.briberia.xadmin.client.XAdminAuthenticationException;
import com.briberia.xadmin.client.XAdminException;
import com.briberia.xadmin.client.model.CardNetworkConfigurationTransferObject;
import com.briberia.xadmin.client.model.DateTimeTransferObject;
import com.briberia.xadmin.client.model.NetworkConfigTransferObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-request state of its own apart from the static bundle; each call reads and writes
 * the WebAdminVisit returned by getVisit, and logout uses destroySession, both inherited from
 * XAdminService.
 */
public class PageContentServiceImpl extends XAdminService implements PageContentService {

    private static final long serialVersionUID = -8470720936866032432L;
    /**
     * Base name passed to ResourceBundle.getBundle; the bundle it names supplies the per-card
     * labels looked up with keys built from the frame model id and card name.
     */
    private static final String bundleLocation = "com/briberia/xadmin/MasterEthernet";
    /**
     * Used only as the system interface's controller IP label; card controller IP labels come from
     * the bundle instead.
     */
    private static final String controlerIPAdressLabel = "Controller IP address";
    private static final Log log = LogFactory.getLog(PageContentServiceImpl.class);
    /**
     * Stays null when the bundle cannot be found, and getNameFromResourceBundle then answers
     * "bundle not found" for every key.
     */
    private static ResourceBundle ethernetBundle ;
    
    static{
        try{
            ethernetBundle = ResourceBundle.getBundle(bundleLocation);
        }catch(MissingResourceException mre){
            // A missing bundle is only printed, so the class still loads and the page works with
            // placeholder labels.
            System.out.println("Resource not found");
        }
        
    }
    
    /**
     * STB probe visits get an EV-prefixed help file: for pageName "Network" the path is
     * "com/briberia/xadmin/EVNetworkHelp.html" instead of "com/briberia/xadmin/NetworkHelp.html".
     * Returns null both when the resource is absent and when it is empty.
     */
    public String getHelp(String pageName) {
        String helpName;
        if(getVisit().isSTBProbe()){
            helpName = "com/briberia/xadmin/EV"+pageName+"Help.html";
        }else{
            helpName = "com/briberia/xadmin/"+pageName+"Help.html";
        }
        String helpHTML = getResourceAsString(helpName);

        if (helpHTML != null && helpHTML.length() > 0) {
            return "<div id=\"help-title\">Help</div>\n" +
                    "<div id=\"help-text\">\n" +
                    helpHTML + "\n" +
                    "</div>\n";
        } else
            return null;
    }

    /**
     * The page name is joined into the path unchanged, so "Status" loads
     * "com/briberia/xadmin/Status.html"; a missing file yields null, not an exception.
     */
    public String getHTML(String pageName) {
        String fileName = "com/briberia/xadmin/" + pageName + ".html";
        return getResourceAsString(fileName);
    }

    /**
     * Gets a resource from the classpath as a String, or null if it does not exist.
     */
    private String getResourceAsString(String name) {
        // Reads the whole resource into memory; IOUtils.copy from a stream to a Writer decodes the
        // bytes with the platform default charset.
        BufferedInputStream bis = null;
        // get the raw HTML
        try {
            InputStream in = getClass().getClassLoader().getResourceAsStream(name);
            // A missing resource is reported as null so that getHelp and getHTML can test for it
            // instead of catching an exception.
            if(in == null) return null;
            bis = new BufferedInputStream(in);
            StringWriter buf = new StringWriter();
            IOUtils.copy(bis, buf);
            in.close();
            bis.close();
            return buf.getBuffer().toString();
        } catch (IOException e) {
            // Read failures become unchecked exceptions carrying the resource name, so callers are
            // not forced to handle IOException.
            throw new RuntimeException("Could not get resource '"+name+"'",e);
        }
    }

    /**
     * Only forwards to the visit; whatever form the password is stored in is decided there.
     */
    public void setAdminPassword(String password) {
        getVisit().setAdminPassword(password);
    }

    /**
     * The password is first stored as the session password, and the comparison uses what the visit
     * returns from getSessionPassword, so any conversion the visit applies on storing is applied
     * here as well. The session password stays set even when the comparison fails.
     */
    public boolean attemptLogIn(String password) {
        WebAdminVisit visit = getVisit();
        visit.setSessionPassword(password);
        return visit.getAdminPassword().equalsIgnoreCase(visit.getSessionPassword());
    }

    public boolean isLoggedIn() {
        return getVisit().isLoggedIn();
    }

    /**
     * True when the stored admin password equals the visit's EMPTYHASH constant, which is read
     * through the instance returned by getVisit.
     */
    public boolean passwordDisabled() {
        return getVisit().getAdminPassword().equals(getVisit().EMPTYHASH);
    }

    /**
     * Clears the session password before the session is destroyed, so the visit no longer holds it
     * afterwards.
     */
    public void logout() {
        getVisit().setMD5lessSessionPassword("");
        destroySession();
    }

    public String getVersion() {
        return getVisit().getVersion();
    }

    /**
     * Builds the transfer object in a fixed order: the system interface, its property ordinals,
     * the STB data interface, then one entry per card, and finally the frame model id and frame
     * rate. Any XAdminException from the visit aborts the whole build.
     */
    public NetworkConfigTransferObject getNetworkConfigTransferObject() throws XAdminException{

        NetworkConfigTransferObject networkConfig = new NetworkConfigTransferObject();
        try{
            NetworkConfigBean network = getVisit().getMasterMachineConfig();
            networkConfig.setSystemName(network.getSystemName());

            InetInterfaceConfigBean systemNetworkConfiguration = network.getSystemAddress();
            // IP address and network mask are read without null checks, while the gateway and link
            // modes below fall back to an empty string when absent.
            networkConfig.setFrameIP(systemNetworkConfiguration.getIpAddress().getIPString());
            networkConfig.setNetworkMask(systemNetworkConfiguration.getNetworkMask().getIPString());
            
            IPv4Address gateway = systemNetworkConfiguration.getGatewayAddress();
            networkConfig.setGateway(gateway==null?"":gateway.getIPString());
            
            // The local logical slot id comes from the visit, not from the network bean.
            networkConfig.setLocalLogicalSlotId(getVisit().getLocalLogicalSlotId());

            InetInterfaceLinkMode systemConfiguredLinkMode = systemNetworkConfiguration.getConfiguredLinkMode();
            // A missing link mode is sent as "", so the client always receives a string and never
            // null.
            networkConfig.setSystemConfiguredLinkMode(systemConfiguredLinkMode == null ? "" : systemConfiguredLinkMode.getId());
            
            InetInterfaceLinkMode systemDetectedLinkMode = systemNetworkConfiguration.getDetectedLinkMode();
            networkConfig.setSystemDetectedLinkModeId(systemDetectedLinkMode == null ? "" : systemDetectedLinkMode.getId());
            networkConfig.setSystemDetectedLinkModeName(systemDetectedLinkMode == null ? "" : systemDetectedLinkMode.getFriendlyName());

            List<InetInterfaceLinkMode> systemSupportedLinkModes = systemNetworkConfiguration.getSupportedLinkModes();
            // Each supported link mode is sent as an id and friendly-name pair, in the order the
            // interface lists them.
            for(InetInterfaceLinkMode   linkMode  : systemSupportedLinkModes){
                networkConfig.addSupportedLinkMode(linkMode.getId(), linkMode.getFriendlyName());
            }

            List<InetConfigProperties> systemConfigurablePropertiesServer =  systemNetworkConfiguration.getConfigurableNetworkProperties();
            // the enum values are sent to the client as their ordinals
            List<Integer> systemConfigurablePropertiesClient = new ArrayList<Integer>();
            // Extra attributes of all configurable properties go into one flat list with no
            // separators: if property A has attributes X and Y and property B has Z, the list is
            // [X, Y, Z] as ordinals, and it does not record which property each came from.
            List<Integer> systemExtraAttributesClient = new ArrayList<Integer>();
            for(InetConfigProperties configurableSetting : systemConfigurablePropertiesServer){
                systemConfigurablePropertiesClient.add(configurableSetting.ordinal());
                List<InetConfigProperties.ExtraAttribute> extaAttributesServer = systemNetworkConfiguration.getConfigurableNetworkAttributes(configurableSetting);
                for(InetConfigProperties.ExtraAttribute extraAttribute:extaAttributesServer){
                    systemExtraAttributesClient.add(extraAttribute.ordinal());
                }
            }

            List<InetConfigProperties> systemDisplayablePropertiesServer = systemNetworkConfiguration.getDisplayableNetworkProperties();
            // the enum values are sent to the client as their ordinals
            List<Integer> systemDisplayablePropertiesClient = new ArrayList<Integer>();
            for(InetConfigProperties displayableSetting : systemDisplayablePropertiesServer){
                systemDisplayablePropertiesClient.add(displayableSetting.ordinal());
            }



            // From here the values describe the separate STB data interface, read from
            // getStbDataAddress rather than from the system address.
            networkConfig.setSystemFrameModelSTBP(network.getFrameModel().isStbp());
            networkConfig.setStbpDataIP(network.getStbDataAddress().getIpAddress().getIPString());
            networkConfig.setStbDataNetworkMask(network.getStbDataAddress().getNetworkMask().getIPString());
            networkConfig.setNameResolution( network.isNameResolutionEnabled());
            
            gateway = network.getStbDataAddress().getGatewayAddress();
            networkConfig.setStbpDataGateway(gateway==null?"":gateway.getIPString());
            networkConfig.setStbHalfDuplex(network.isStbUse100MbHalfDuplex());
            // The three ordinal lists built above are attached only now, after the STB fields are
            // set.
            networkConfig.setConfigurableNetworkProperties(systemConfigurablePropertiesClient);
            networkConfig.setConfigurableNetworkExtraAttributes(systemExtraAttributesClient);
            networkConfig.setDisplayableNetworkProperties(systemDisplayablePropertiesClient);
            
            // The controller IP is sent only when the system interface lists CONTROLLER_IP_ADDRESS
            // as displayable; unlike the gateway, an absent address is sent as null, not "".
            if(systemNetworkConfiguration.getDisplayableNetworkProperties().contains(InetConfigProperties.CONTROLLER_IP_ADDRESS)){
                networkConfig.setControllerIpLabel(controlerIPAdressLabel);
                IPv4Address ip = systemNetworkConfiguration.getDensiteControllerAddress();
                networkConfig.setControllerIp(ip != null?ip.getIPString():null);
            }
            
            // Add Network settings of Inet Cards
            InetInterfaceConfigBean[] ipCards =  network.getInetInterfaceConfigs();
            // The frame model id is the first part of every bundle key built for the cards.
            FrameModel frameModel = network.getFrameModel();

            // One card transfer object per configured interface card, added in array order;
            // saveNetworkConfigTransferObject relies on this order when writing the values back.
            for(InetInterfaceConfigBean ipCard:  ipCards){
                CardNetworkConfigurationTransferObject cardNetworkConfiguration = new CardNetworkConfigurationTransferObject();
                List<InetConfigProperties> cardDisplayableProperties = ipCard.getDisplayableNetworkProperties();
                List<InetConfigProperties> cardConfigurableProperties = ipCard.getConfigurableNetworkProperties();
                List<Integer> cardDisplayablePropertiesClient = new ArrayList<Integer>();
                for(InetConfigProperties displayableSetting : cardDisplayableProperties){
                    cardDisplayablePropertiesClient.add(displayableSetting.ordinal());
                }
                cardNetworkConfiguration.setCardType(ipCard.getCardType().ordinal());
                cardNetworkConfiguration.setDisplayableNetworkProperties(cardDisplayablePropertiesClient);

                String logicalSlotNumber =  ipCard.getName();

                // Key prefix for this card's labels: model id "M1" and card name "3" give
                // "M1.slot.3", to which ".name", ".address", ".netmask" and so on are appended.
                String card = frameModel.getModelId()+".slot."+logicalSlotNumber;
                if(cardDisplayableProperties.contains(InetConfigProperties.DENSITE_SLOT_NUMBER)){
                     // The card name is parsed as a number only for cards that display
                     // DENSITE_SLOT_NUMBER; a non-numeric name throws NumberFormatException here.
                     cardNetworkConfiguration.setLogicalSlotId(Integer.parseInt(logicalSlotNumber));
                }
                cardNetworkConfiguration.setName(getNameFromResourceBundle(card+".name"));
                cardNetworkConfiguration.setActive(ipCard.isActive());
                // Each optional field is filled when the property is either displayable or
                // configurable, and its label comes from the bundle under the matching key suffix.
                if(cardDisplayableProperties.contains(InetConfigProperties.IP_ADDRESS) || cardConfigurableProperties.contains(InetConfigProperties.IP_ADDRESS)){
                    cardNetworkConfiguration.setIpAddressLabel(getNameFromResourceBundle(card+".address"));
                    cardNetworkConfiguration.setIpAddress(ipCard.getIpAddress().getIPString());
                }
                if(cardDisplayableProperties.contains(InetConfigProperties.NETWORK_MASK) || cardConfigurableProperties.contains(InetConfigProperties.NETWORK_MASK)){
                    cardNetworkConfiguration.setNetworkMaskLabel(getNameFromResourceBundle(card+".netmask"));
                    IPv4Address ip = ipCard.getNetworkMask();
                    cardNetworkConfiguration.setNetworkMask(ip != null?ip.getIPString():"255.255.255.0");
                }
                if(cardDisplayableProperties.contains(InetConfigProperties.DEFAULT_GATEWAY) || cardConfigurableProperties.contains(InetConfigProperties.DEFAULT_GATEWAY)){
                    cardNetworkConfiguration.setGatewayLabel(getNameFromResourceBundle(card+".gateway"));
                    IPv4Address ip = ipCard.getGatewayAddress();
                    cardNetworkConfiguration.setGateway(ip != null?ip.getIPString():"0.0.0.0");
                }
                // Link mode details are sent only when LINK_MODE is configurable; being
                // displayable alone is not enough here.
                if(cardConfigurableProperties.contains(InetConfigProperties.LINK_MODE)){
                    cardNetworkConfiguration.setConfiguredLinkModeLabel(getNameFromResourceBundle(card+".linkmode.configured"));
                    InetInterfaceLinkMode configuredLinkMode = ipCard.getConfiguredLinkMode();
                    cardNetworkConfiguration.setConfiguredLinkModeId(configuredLinkMode == null ? "" : configuredLinkMode.getId());
                    cardNetworkConfiguration.setConfiguredLinkModeFriendlyName(configuredLinkMode == null ? "" : configuredLinkMode.getFriendlyName());

                    cardNetworkConfiguration.setDetectedLinkModeLabel(getNameFromResourceBundle(card+".linkmode.detected"));
                    InetInterfaceLinkMode detectedLinkMode = ipCard.getDetectedLinkMode();
                    cardNetworkConfiguration.setDetectedLinkModeId(detectedLinkMode == null ? "" : detectedLinkMode.getId());
                    cardNetworkConfiguration.setDetectedLinkModeFriendlyName(detectedLinkMode == null ? "" : detectedLinkMode.getFriendlyName());

                    cardNetworkConfiguration.setLinkModeSupportedLabel(getNameFromResourceBundle(card+".linkmode.supported"));
                    List<InetInterfaceLinkMode> supportedLinkModes = ipCard.getSupportedLinkModes();
                    for(InetInterfaceLinkMode linkMode : supportedLinkModes){
                        cardNetworkConfiguration.addSupportedLinkMode(linkMode.getId(), linkMode.getFriendlyName());
                    }
                }
                // The DENSITE slot value shown to the user comes from
                // getDisplayableDensiteFrameSlotNumber, separate from the logical slot id parsed
                // from the card name above.
                if(cardDisplayableProperties.contains(InetConfigProperties.DENSITE_SLOT_NUMBER)){
                    cardNetworkConfiguration.setDensiteSlotLabel(getNameFromResourceBundle(card+".densiteSlot"));
                    cardNetworkConfiguration.setDensiteSlot(ipCard.getDisplayableDensiteFrameSlotNumber());
                }
                if(cardDisplayableProperties.contains(InetConfigProperties.CONTROLLER_IP_ADDRESS)){
                    cardNetworkConfiguration.setControllerIpLabel(getNameFromResourceBundle(card+".controllerIP"));
                    IPv4Address ip = ipCard.getDensiteControllerAddress();
                    cardNetworkConfiguration.setControllerIp(ip != null?ip.getIPString():null);
                }
                networkConfig.addNetworkConfiguration(cardNetworkConfiguration);
                
                List<Integer>cardProperties = new ArrayList<Integer>();
                List<Integer>cardExtraAttributes = new ArrayList<Integer>();
                
                // The card's configurable properties and their extra attributes are flattened into
                // ordinal lists the same way as for the system interface.
                for(InetConfigProperties configurableSetting : cardConfigurableProperties){
                    cardProperties.add(configurableSetting.ordinal());
                    List<InetConfigProperties.ExtraAttribute> cardExtraAttributesServer = ipCard.getConfigurableNetworkAttributes(configurableSetting);
                    for(InetConfigProperties.ExtraAttribute extraAttribute:cardExtraAttributesServer){
                        cardExtraAttributes.add(extraAttribute.ordinal());
                    }
                }
                cardNetworkConfiguration.setConfigurableNetworkProperties(cardProperties);
                cardNetworkConfiguration.setConfigurableNetworkExtraAttributes(cardExtraAttributes);
                    
               

            }
            networkConfig.setFrameModelID(frameModel.getModelId());
            networkConfig.setSystemFrameRate50Hz(network.isSystemFrameRate50Hz());
        }catch(XAdminException xe){
            xe.printStackTrace();
            throw xe;
        }
        return networkConfig;
    }

    /**
     * Returns one of three things: the bundle text, the key in brackets when the key is missing
     * (for example "[M1.slot.3.name]"), or "bundle not found" when the bundle failed to load.
     * Found keys are logged at warn level.
     */
    private String getNameFromResourceBundle(String resourceName) {
        String friendlyName;
        if(ethernetBundle!=null){
                try{
                    friendlyName = ethernetBundle.getString(resourceName);
                    log.warn("found resource '" + resourceName+"'");
                }catch(MissingResourceException mre){
                    log.error("Could not find resource '" + resourceName+"'", mre);
                    friendlyName = "["+resourceName+"]";
            }
        }else{
            friendlyName = "bundle not found";
        }
        return friendlyName;
    }

    /**
     * Network settings are written first; if that throws, the time settings are not applied.
     * setTimeDate handles its own XAdminException, so a time failure never fails this call.
     */
    public void saveSystemConfig(NetworkConfigTransferObject networkConfigTransferObject,
            DateTimeTransferObject dateTimeTransferObject) throws XAdminException {
    	
        saveNetworkConfigTransferObject(networkConfigTransferObject);
        setTimeDate(dateTimeTransferObject);


    }
    /**
     * Writes the client values onto the bean objects the visit returns from
     * getMasterMachineConfig; nothing is committed here, that is left to applyChanges.
     */
    private void saveNetworkConfigTransferObject(NetworkConfigTransferObject networkConfig) throws XAdminException{
        try{
            NetworkConfigBean network = getVisit().getMasterMachineConfig();
            FrameModel frameModel = network.getFrameModel();
            
            network.setSystemName(networkConfig.getSystemName());

            InetInterfaceConfigBean frameInterface = network.getSystemAddress();
            frameInterface.setIpAddress(new IPv4Address(networkConfig.getFrameIP()));
            frameInterface.setNetworkMask(new IPv4Address(networkConfig.getNetworkMask()));
            // An empty or null gateway string clears the gateway by storing null; the IP and mask
            // strings are passed straight to the IPv4Address constructor.
            IPv4Address gateway = StringUtils.isEmpty(networkConfig.getGateway()) ? null : new IPv4Address(networkConfig.getGateway());
            frameInterface.setGatewayAddress(gateway);
            // The system link mode is rebuilt from the id string the client received from
            // getNetworkConfigTransferObject.
            frameInterface.setConfiguredLinkMode( new InetInterfaceLinkMode (networkConfig.getSystemConfiguredLinkMode()));

            InetInterfaceConfigBean stbDataInterface = network.getStbDataAddress();
            stbDataInterface.setIpAddress(new IPv4Address(networkConfig.getStbpDataIP()));
            stbDataInterface.setNetworkMask(new IPv4Address(networkConfig.getStbDataNetworkMask()));
            gateway = StringUtils.isEmpty(networkConfig.getStbpDataGateway()) ? null : new IPv4Address(networkConfig.getStbpDataGateway());
            stbDataInterface.setGatewayAddress(gateway);

            // The half-duplex flags for the system and STB data interfaces are read from separate
            // transfer fields.
            network.setUse100MbHalfDuplex(networkConfig.isHalfDuplex());
            network.setStbUse100MbHalfDuplex(networkConfig.isStbHalfDuplex());
            network.setSystemFrameRate50Hz( networkConfig.isSystemFrameRate50Hz());
            network.setNameResolution( networkConfig.isNameResolutionEnabled());
            
            InetInterfaceConfigBean[] cardIPs =  network.getInetInterfaceConfigs();

            // Cards are matched to transfer entries by position only: with four cards and two
            // entries, cards 0 and 1 take the entries' IP addresses and cards 2 and 3 fall into
            // the else branch.
            for(int cardIndex = 0 ; cardIndex < cardIPs.length; cardIndex++){
                if(networkConfig.getCardNetworkConfigurations().size() > cardIndex){
                    CardNetworkConfigurationTransferObject cardNetworkConfiguration = networkConfig.getCardNetworkConfigurations().get(cardIndex);
                    String ip = cardNetworkConfiguration.getIpAddress();
                    cardIPs[cardIndex].setIpAddress(new IPv4Address(ip));

                    // Only rainbow frame models take the active flag, mask, link mode and gateway
                    // from the client; on other models only the card IP is written.
                    if(frameModel.isRainbow()){
                        boolean active = cardNetworkConfiguration.isActive();
                        cardIPs[cardIndex].setActive(active);
                        String networkMask = cardNetworkConfiguration.getNetworkMask();
                        cardIPs[cardIndex].setNetworkMask(new IPv4Address(networkMask));
                        String linkModeString = cardNetworkConfiguration.getConfiguredLinkModeId();
                        cardIPs[cardIndex].setConfiguredLinkMode(new InetInterfaceLinkMode(linkModeString));
                        String cardGateway = cardNetworkConfiguration.getGateway();
                        cardIPs[cardIndex].setGatewayAddress(new IPv4Address(cardGateway));
                    }
                }else{
                    // no card configuration was sent for this card, so it gets the system IP address
                    String ip = networkConfig.getFrameIP();
                    cardIPs[cardIndex].setIpAddress(new IPv4Address(ip));
                }
            }

        }catch(XAdminException e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The locale is always set; time zone, NTP and manual time are written only when the visit
     * reports time as configurable. An XAdminException is printed and swallowed, so the caller is
     * not told about it.
     */
    private void setTimeDate(DateTimeTransferObject transferObject) {
        try{
            WebAdminVisit visit = getVisit();
            
            visit.setCurrentLocale(transferObject.getLocaleID());
            if(visit.isTimeConfigurable()){
                // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown
                // id silently becomes GMT.
                TimeZone tz = TimeZone.getTimeZone(transferObject.getTimeZoneID());
                visit.getNTPConfig().setTimeZone(tz);
                boolean ntpEnabled = transferObject.isNtpEnabled();
                visit.getNTPConfig().setSynchronizationEnabled(ntpEnabled);
                // With NTP on, only the server address is stored and the date sent by the client
                // is ignored; with NTP off, the manual date is applied instead.
                if (ntpEnabled) {
                    visit.getNTPConfig().setNtpServerIP(new IPv4Address(transferObject.getNtpIPAddress()));
                } else {
                    // The calendar carries the chosen zone together with the client's instant, so
                    // the visit receives both in one value.
                    Calendar cal = Calendar.getInstance(tz);
                    cal.setTime(transferObject.getDate());
                    visit.setCurrentTime(cal);
                }
            }
        }catch(XAdminException e){
            e.printStackTrace();
        }
    }

    /**
     * A failed toggle is only printed; the network configuration is returned in either case,
     * reflecting whatever state the visit is in after the attempt.
     */
    public NetworkConfigTransferObject toggleExpansion(boolean useExpansion) throws XAdminException {
        WebAdminVisit visit= getVisit();
        try{
            visit.toggleExpansion(useExpansion);
        }catch(XAdminException e){
            e.printStackTrace();
        }
        return getNetworkConfigTransferObject();
    }

    /**
     * Date, locale and locale list are always filled; NTP settings and time zones are added only
     * when time is configurable. getCurrentTime is called a second time for the zone id when NTP
     * is off.
     */
    public DateTimeTransferObject getTimeDate() throws XAdminException{

        DateTimeTransferObject transferObject = new DateTimeTransferObject();

        WebAdminVisit visit = getVisit();
        try{
            
            Calendar calendar = visit.getCurrentTime();
            transferObject.setDate(calendar.getTime());
            transferObject.setLocaleID(visit.getCurrentLocale());
            transferObject.setLocales(visit.getLocales());

            transferObject.setTimeConfigurable(visit.isTimeConfigurable());
            if(transferObject.isTimeConfigurable() ){
                transferObject.setNtpEnabled(visit.getNTPConfig().isSynchronizationEnabled());
                // The NTP server address is read even when synchronisation is disabled, so the
                // client can show the last configured server.
                transferObject.setNtpIPAddress(visit.getNTPConfig().getNtpServerIP().getIPString());
                // With NTP on, the zone comes from the NTP configuration; with NTP off, it comes
                // from the zone of the visit's current time calendar.
                if(visit.getNTPConfig().isSynchronizationEnabled()){
                    transferObject.setTimeZoneID(visit.getNTPConfig().getTimeZone().getID());
                }else{
                    transferObject.setTimeZoneID(visit.getCurrentTime().getTimeZone().getID());
                }
                transferObject.setTimeZones(visit.getTimeZones());
            }
        }catch(XAdminException e){
            e.printStackTrace();
            throw e;
        }
        return transferObject;
    }

    public boolean hasPendingChanges(){
        WebAdminVisit visit = getVisit();
        return visit.hasPendingChanges();
    }

    public boolean changesNeedReboot(){
        WebAdminVisit visit = getVisit();
        return visit.changesNeedReboot();
    }

    /**
     * Refuses to apply settings unless the visit is still logged in, throwing
     * XAdminAuthenticationException. The force flag is passed to applySettings unchanged, and true
     * is returned whenever that call does not throw.
     */
    public boolean applyChanges(boolean force) throws XAdminException{
        WebAdminVisit visit = getVisit();
        if(!visit.isLoggedIn()){
            throw new XAdminAuthenticationException("The password may have been changed.");
        }
        visit.applySettings(force);
        return true;
    }

    public boolean passwordChanged(){
        return getVisit().passwordChanged();
    }


	/**
	 * Returns the visit's own result, or false when the visit throws XAdminException, so the
	 * client gets a boolean and never an exception from this call.
	 */
	public boolean forceSystemFrameRateTo50Hz(boolean forceSystemRateTo50Hz) {
		boolean successful;
		try{
			successful = getVisit().forceSystemFrameRateTo50Hz(forceSystemRateTo50Hz);
        }catch(XAdminException e){
        	successful = false;
            e.printStackTrace();
        }
		return successful;
	}

}
