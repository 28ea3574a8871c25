/*
 * Builds and runs an admin page for system naming, frame rate, Ethernet addressing, per-card
 * network settings and date/time, all as one tall vertical panel. The constructor lays out fixed
 * widgets according to the frame-model flags read once from XAdminMediator. initData then fetches
 * network and date/time data in two parallel async calls and fills the page; the card widgets are
 * rebuilt from scratch each time network data arrives. Save validates every field first and sends
 * both transfer objects in one saveSystemConfig call. The card widget arrays are shared between
 * building, validation and save, and are all indexed by card position.
 */
package com.briberia.xadmin.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DeckPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.event.ButtonListener;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.briberia.xadmin.client.dns.DnsConfigurationPageHandler;
import com.briberia.xadmin.client.model.CardNetworkConfigurationTransferObject;
import com.briberia.xadmin.client.model.DateTimeTransferObject;
import com.briberia.xadmin.client.model.NetworkConfigTransferObject;
import com.briberia.xadmin.client.util.SystemHostnameValidator;
import com.briberia.xadmin.client.util.handlers.DefaultSystemNameKeyPressHandler;
import com.briberia.xadmin.client.util.handlers.SystemHostnameKeyPressHandler;
import com.briberia.xadmin.client.util.ui.DualPanel;
import com.briberia.xadmin.client.util.ui.InvalidValue;
import com.briberia.xadmin.client.util.ui.MTTextBox;
import com.briberia.xadmin.client.util.ui.UIDate;
import com.briberia.xadmin.client.util.ui.UIIPAddress;
import com.briberia.xadmin.client.util.ui.UITime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SystemConfigPageHandler extends VerticalPanel implements PageHandler  {

    /**
     * Default text for the system name box; also the value sent when no link mode list has items
     * or a card has no link mode selection.
     */
    private static final String EMPTY = "";
    /**
     * Always created, even when not added to the page, so the load and save code can read and
     * write it for every frame model.
     */
    private CheckBox systemFrameRate50Hz;
    /**
     * These two buttons exist only on PMV frames; elsewhere they stay null.
     */
    private Button systemFrameRate50HzButton;
    private Button systemFrameRate60HzButton;
    /**
     * Shared width for the label column of every DualPanel row on the page.
     */
    private final String labelWidth = "200";
    private MTTextBox systemName;

    private UIIPAddress frameIP;
    private UIIPAddress networkMask;
    private UIIPAddress gateway;
    /**
     * Filled in only when the system network properties include link mode (4).
     */
    private Label systemDetectedLinkMode = new Label();
    /**
     * Holds link mode ids as item values and display names as item text; save reads the selected
     * value, or sends EMPTY if the box has no items.
     */
    private ListBox systemLinkModeBox = new ListBox();

    /**
     * The STBP data-port fields are always created so validation and save can use them without
     * null checks, but they are only added to the page for STBP frames.
     */
    private UIIPAddress stbpDataIP;
    private UIIPAddress stbpNetworkMask;
    private UIIPAddress stbpGateway;
    /**
     * Never added to the page; it only holds the loaded half-duplex flag so save sends it back
     * unchanged.
     */
    private CheckBox stbHalfDuplex;
    /**
     * Shown only on STBP frames, though its value is loaded and saved for every model.
     */
    private CheckBox useNameResolution;

    /**
     * Copied from the loaded config; save reads useExpansion only when this is true, because the
     * checkbox is created only for expandable systems.
     */
    private boolean expandable;
    /**
     * Replaced by a new checkbox, with a new click handler, each time the network config is
     * applied.
     */
    private CheckBox useExpansion;

    /**
     * Per-card widget arrays, indexed by the card's position in the list from
     * getCardNetworkConfigurations. Each array stays zero-length until some card has the matching
     * property, then becomes as long as the card list, with nulls for cards lacking it.
     */
    private UIIPAddress[] cardIPs = new UIIPAddress[0];
    private CheckBox[] cardActiveCheckBoxes = new CheckBox[0];
    private DeckPanel[] cardIpSettingPanels = new DeckPanel[0];
    private UIIPAddress[] cardNetworkMasks = new UIIPAddress[0];
    private UIIPAddress[] cardGateways = new UIIPAddress[0];
    private ListBox[] cardLinkModes = new ListBox[0];

    /**
     * Holds all card widgets plus the housing frame info; cleared and refilled on every network
     * load.
     */
    private VerticalPanel cardsPanel;
    /**
     * Cleared and refilled on each load, so the link mode rows appear only when the data lists
     * link mode as configurable.
     */
    private VerticalPanel linkModePanel;

    /**
     * Read once in the constructor; they decide which widgets exist and which validation runs on
     * save.
     */
    private final boolean systemFrameModelSTBP;
    private final boolean systemFrameModelRainbow;
    private final boolean systemFrameModelAxo2;
    private final boolean systemFrameModelAxo;
    private final boolean systemFrameModelPMV;
    private final boolean systemIsKipVM;

    /**
     * Shows the current server time with full weekday and month names, a 12-hour clock with AM/PM
     * marker, and the full time zone name.
     */
    private static final DateTimeFormat dateTimeFormat = DateTimeFormat.getFormat("EEEE MMMM d, yyyy hh:mm:ss aa zzzz");
    private static final String DUPLICATE_IP_MESSAGE =
            "Duplicate IP address. An IP address can only be used once.";

    private static final String SAME_SUBNET_IP_MESSAGE =
            "Data and Managment Ethernet ports must be in two different subnets.";

    /**
     * Marks an address as not set; cards whose controller IP equals it are left out of the info
     * section.
     */
    private static final String UNCONFIGURED_IP = "0.0.0.0";

    /*
     * Time and Date
     */
    private Label currentTimeValue = new Label();
    /**
     * Items use the zone id as their text; save sends the text of the selected item.
     */
    private ListBox timeZones = new ListBox();
    private ListBox locales = new ListBox();
    /**
     * Index 0 is an empty pane and index 1 the time zone/NTP/date controls; 1 is shown only when
     * the loaded data says time is configurable.
     */
    private DeckPanel dateAndTimePanel = new DeckPanel();
    /**
     * Index 0 holds the NTP server address and index 1 the manual date/time panel; setNTPEnabled
     * picks between them.
     */
    private DeckPanel dateOrNTPConfig = new DeckPanel();
    /**
     * Both radio buttons share one group name, so selecting one clears the other.
     */
    private RadioButton  ntpEnabled = new RadioButton("ntpEnabledGroup", "Enabled");
    private RadioButton  ntpDisabled = new RadioButton("ntpEnabledGroup", "Disabled");
    private UIIPAddress ntpConfig = new UIIPAddress("NTP server IP address:", labelWidth, UNCONFIGURED_IP);
    /**
     * Manual date and time entry, shown when NTP is disabled.
     */
    private DatePanel dateConfig = new DatePanel();
    /**
     * Set from the loaded date/time data; decides whether save validates the NTP address and sends
     * time zone, NTP and date values.
     */
    private boolean isTimeConfigurable = false;
    /*
     * Buttons
     */
    private Button submitButton = new Button("Save");

    /**
     * Set when each of the two initData requests succeeds; page loading is reported done only once
     * both are true.
     */
    private boolean networkLoaded = false;
    private boolean dateTimeLoaded = false;
    /**
     * Stored from the loaded config; nothing else in this class reads it.
     */
    private int localLogicalSlotId;


    /**
     * Builds every fixed widget here; the value-dependent parts are filled later by initData.
     * Frame-model flags must be read first, since the layout choices below depend on them.
     */
    public SystemConfigPageHandler() {
        systemFrameModelSTBP = XAdminMediator.isFrameModelSTBP();
        systemFrameModelRainbow = XAdminMediator.isFrameModelRainbow();
        systemFrameModelAxo2 = XAdminMediator.isFrameModelAXO2();
        systemFrameModelAxo = XAdminMediator.isFrameModelAXO();
        systemFrameModelPMV = XAdminMediator.isFrameModelPMV();
        systemIsKipVM = XAdminMediator.isKipVM();

        Label generalTitle = createSubtitleLabel("General");
        add(generalTitle);
        // Rainbow and STBP frames get a hostname key filter and hostname validation on save; other
        // models get the default filter and the 8-character rule in checkSystemName.
        systemName = new MTTextBox(EMPTY, 8, 9);
        add(new DualPanel(new Label("System name:"), systemName, labelWidth));
       // Add keyPressHandler to allow only valid values :
        if(systemFrameModelRainbow || systemFrameModelSTBP) {
            systemName.addKeyPressHandler(new SystemHostnameKeyPressHandler());
        } else {
            systemName.addKeyPressHandler(new DefaultSystemNameKeyPressHandler());
        }

        systemFrameRate50Hz = new CheckBox();
        // Three outcomes: a frame that is Rainbow, STBP, AXO2 or AXO and not PMV gets no frame
        // rate control; any PMV frame gets two immediate-action buttons; all other frames get the
        // 50 Hz checkbox, which is sent with the rest of the form on save.
        if( (systemFrameModelRainbow || systemFrameModelSTBP || systemFrameModelAxo2 || systemFrameModelAxo)
                && !systemFrameModelPMV) {
            // no system frame rate setting for these frame models
        } else if (systemFrameModelPMV) {
            systemFrameRate50HzButton = new Button("Set 50Hz", new ButtonListenerAdapter() {
                @Override
                public void onClick(Button button, EventObject e) {
                    // Acts at once on the server, independent of Save; true asks for 50 Hz.
                    XAdminMediator.getInstance().getPageContentService().forceSystemFrameRateTo50Hz(
                            true,
                            new AsyncCallback<Boolean>() {
                                public void onSuccess(Boolean successful) {
                                    if (successful) {
                                        MessageBox.alert("Please check the status and options to confirm that the system rate is now set" + "\n");
                                    } else {
                                        MessageBox.alert("Failure to set the System Frame Rate to 50Hz - " + "\n" );
                                    }
                                }
                                public void onFailure(Throwable caugth) {
                                    MessageBox.alert("Failure to set the System Frame Rate to 50Hz - " + "\n" + caugth.getMessage() );
                                }
                            }
                    );
                }
            });
            systemFrameRate60HzButton = new Button("Set 59.94Hz", new ButtonListenerAdapter() {
                @Override
                public void onClick(Button button, EventObject e) {
                    // The same service call with false selects 59.94 Hz.
                    XAdminMediator.getInstance().getPageContentService().forceSystemFrameRateTo50Hz(
                            false,
                            new AsyncCallback<Boolean>() {
                                public void onSuccess(Boolean successful) {
                                    if (successful) {
                                        MessageBox.alert("Please check the status and options to confirm that the system rate is now set" + "\n");
                                    } else {
                                        MessageBox.alert("Failure to set the System Frame Rate to 59.94Hz - " + "\n" );
                                    }
                                }
                                public void onFailure(Throwable caugth) {
                                    MessageBox.alert("Failure to set the System Frame Rate to 59.94Hz - " + "\n" + caugth.getMessage() );
                                }

                            }
                    );
                }
            });
            add(new DualPanel(new Label("System frame rate:"), new DualPanel(systemFrameRate50HzButton, systemFrameRate60HzButton, "100px", "100px"), labelWidth));
        } else {
            add(new DualPanel(new Label("50 Hz system frame rate:"), systemFrameRate50Hz, labelWidth));
        }

        add(new Spacer());

        Label ethernetTitle = createSubtitleLabel("Ethernet");
        add(ethernetTitle);

        String frameIPLabel = "System IP address:";
        // Only the label changes for STBP and Rainbow frames; the field itself is the same.
        if (systemFrameModelSTBP || systemFrameModelRainbow) {
            frameIPLabel = "Management IP address:";
        }
        frameIP = new UIIPAddress(frameIPLabel, " . . . ");
        add(frameIP);
        networkMask = new UIIPAddress("Network mask:", " . . . ");
        add(networkMask);
        gateway = new UIIPAddress("Default gateway:", " . . . ", true);
        add(gateway);
        linkModePanel = new VerticalPanel();
        add(linkModePanel);
        // For STBP frames the box keeps its field initializer instance; either way it is never
        // null.
        if (!systemFrameModelSTBP) {
            systemLinkModeBox = new ListBox();
        }
        useNameResolution = new CheckBox();

        stbpDataIP = new UIIPAddress("Data IP address:", " . . . ");
        stbpNetworkMask = new UIIPAddress("Network mask:", " . . . ");
        stbpGateway = new UIIPAddress("Gateway:", " . . . ", true);
        stbHalfDuplex = new CheckBox();

        if (systemFrameModelSTBP) {
            add(new Spacer());
            add(stbpDataIP);
            add(stbpNetworkMask);
            add(stbpGateway);
            add(new Spacer());
            add(new DualPanel(new Label("Use name resolution:"), useNameResolution, labelWidth));
        }

        cardsPanel = new VerticalPanel();
        add(cardsPanel);
        add(new Spacer());

        // The next three sections appear only on Rainbow frames; each button replaces the current
        // page with another page handler.
        if (systemFrameModelRainbow) {
            Label virtualLanConfigLabel = createSubtitleLabel("Virtual LAN configuration");
            add(virtualLanConfigLabel);
            Button vlanConfigButton = new Button("Configure", new ButtonListenerAdapter() {
                @Override
                public void onClick(Button button, EventObject e) {
                    XAdminMediator.getInstance().loadPage(new VlanConfigurationPageHandler());
                }
            });
            add(vlanConfigButton);
            add(new Spacer());
        }

        if (systemFrameModelRainbow) {
            Label dnsConfigLabel = createSubtitleLabel("DNS and proxy configuration");
            add(dnsConfigLabel);
            Button dnsConfigButton = new Button("Configure", new ButtonListenerAdapter() {
                @Override
                public void onClick(Button button, EventObject e) {
                    XAdminMediator.getInstance().loadPage(new DnsConfigurationPageHandler());
                }
            });
            add(dnsConfigButton);
            add(new Spacer());
        }

        if (systemFrameModelRainbow) {
            Label fontUploadLabel = createSubtitleLabel("Font configuration");
            add(fontUploadLabel);
            Button fontUploadButton = new Button("Configure", new ButtonListenerAdapter() {
                @Override
                public void onClick(Button button, EventObject e) {
                    XAdminMediator.getInstance().loadPage(new FontUploadPageHandler());
                }
            });
            add(fontUploadButton);
            add(new Spacer());
        }

        Label dateAndTimeTitle = createSubtitleLabel("Date and Time");
        add(dateAndTimeTitle);
        add(new DualPanel(new Label("Current date and time: "), currentTimeValue, labelWidth));
        add(new DualPanel(new Label("Date and time format: "), locales, labelWidth));
        VerticalPanel emptyPane = new VerticalPanel();
        VerticalPanel timeConfigPane = new VerticalPanel();
        timeConfigPane.add(new DualPanel(new Label("Time zone: "), timeZones, labelWidth));
        Label ntpLabel = new Label("NTP synchronization: ");
        HorizontalPanel ntpEnabledPanel = new HorizontalPanel();
        ntpEnabledPanel.add(ntpEnabled);
        ntpEnabledPanel.add(ntpDisabled);
        timeConfigPane.add(new DualPanel(ntpLabel, ntpEnabledPanel, labelWidth));
        // One handler for both radio buttons: after a click the group has already updated, so
        // ntpEnabled's value alone says which one was chosen.
        ClickHandler ntpenabledlistener = new ClickHandler() {
            public void onClick(ClickEvent event) {
                setNTPEnabled(ntpEnabled.getValue());
            }
        };
        ntpEnabled.addClickHandler(ntpenabledlistener);
        ntpDisabled.addClickHandler(ntpenabledlistener);
        dateOrNTPConfig.add(ntpConfig);
        dateOrNTPConfig.add(dateConfig);
        dateOrNTPConfig.setWidth("80%");

        timeConfigPane.add(dateOrNTPConfig);
        dateAndTimePanel.add(emptyPane);
        dateAndTimePanel.add(timeConfigPane);
        // Hide the time controls until the loaded data says the time is configurable.
        dateAndTimePanel.showWidget(0);
        add(dateAndTimePanel);
        add(new Spacer());

        ButtonListener submitListener = new ButtonListenerAdapter() {
            public void onClick(Button button, EventObject e) {
                save();
            }
        };
        submitButton.addListener(submitListener);
        HTML text_save = new HTML("<span id=\"paragraph\">" +
                "Click <b>Save</b> to save your settings and continue.</span>");
        add(new DualPanel(text_save, submitButton, "300px"));
    }

    public String getPageName() {
        return "SystemConfig";
    }

    public Widget getMainPanel() {
        return this;
    }

    /**
     * Starts two independent requests and resets both flags so a reload waits for fresh data. Each
     * success fills its part of the page and calls checkLoadingDone; each failure ends loading at
     * once and shows an alert.
     */
    public void initData(final PageLoadingCallback loadingCallback) {
        networkLoaded = false;
        dateTimeLoaded = false;

        XAdminMediator.getInstance().getPageContentService().getNetworkConfigTransferObject(new AsyncCallback<NetworkConfigTransferObject>() {
            public void onSuccess(NetworkConfigTransferObject networkConfig) {
                initFromNetworkConfigTransferObject(networkConfig);
                networkLoaded = true;
                checkLoadingDone(loadingCallback);
            }
            public void onFailure(Throwable caugth) {
                loadingCallback.pageLoadingCompleted();
                MessageBox.alert("failure to get the frame information - " + "\n" + caugth.getMessage());
            }
        });

        XAdminMediator.getInstance().getPageContentService().getTimeDate(new AsyncCallback<DateTimeTransferObject>() {
            public void onSuccess(DateTimeTransferObject transferObject) {
                initFromDateTimeTransferObject(transferObject);
                dateTimeLoaded = true;
                checkLoadingDone(loadingCallback);
            }
            public void onFailure(Throwable caugth) {
                loadingCallback.pageLoadingCompleted();
                MessageBox.alert("failure to get the frame information - " + "\n" + caugth.getMessage());
            }
        });
    }

    /**
     * Validation runs in a fixed order and stops at the first InvalidValue, whose message is
     * shown; nothing is sent until all checks pass. The card arrays may hold nulls for cards
     * without a given property, so every loop skips null entries.
     */
    private void save() {
        try {
            checkSystemName();
            frameIP.validate();
            networkMask.validate();
            gateway.validate();
            if (systemFrameModelSTBP) {
                stbpDataIP.validate();
                stbpNetworkMask.validate();
                stbpGateway.validate();
            }
            for (UIIPAddress ip : cardIPs) {
                if (ip != null) {
                    ip.validate();
                }
            }
            for (UIIPAddress ip : cardNetworkMasks) {
                if (ip != null) {
                    ip.validate();
                }
            }
            for (UIIPAddress ip : cardGateways) {
                if (ip != null) {
                    ip.validate();
                }
            }
            // STBP frames check the management and data ports against each other; other models
            // check card addresses for duplicates.
            if (systemFrameModelSTBP) {
                checkStbProbeIP();
            } else {
                checkDuplicateIP();
            }
            if (isTimeConfigurable) {
                ntpConfig.validate();
            }
            // Built before the network object because reading the manual date can throw
            // InvalidValue, which still skips the save call.
            DateTimeTransferObject data = getDateTimeTransferObject();
            XAdminMediator.getInstance().getPageContentService().saveSystemConfig(getNetworkConfigTransferObject(),
                    data, new AsyncCallback<Void>() {
                public void onSuccess(Void result) {
                    // The server call only stores the settings; the user is told to apply them
                    // later.
                    XAdminMediator.getInstance().updatePendingChanges();
                    MessageBox.alert("The configuration has been saved. Do not forget to click <b>Apply settings</b> " +
                            "at the end of the session.");
                }
                public void onFailure(Throwable caugth) {
                    MessageBox.alert("failure to save the frame information - " + "\n" + caugth.getMessage());
                }
            });
        } catch (InvalidValue e) {
            MessageBox.alert(e.getMessage());
        }
    }

    /**
     * For Rainbow and STBP, SystemHostnameValidator decides. Otherwise the name must be non-empty
     * and at most 8 characters; for example a 9-character name fails the second test.
     */
    private void checkSystemName() throws InvalidValue {
        if(systemFrameModelRainbow || systemFrameModelSTBP) {
            SystemHostnameValidator.validate(systemName.getText());
        } else {
            if(systemName.isEmpty()) {
                throw new InvalidValue("The system name must not be empty.");
            }
            if(systemName.getText().length() > 8) {
                throw new InvalidValue("The system name is limited to 8 characters.");
            }
        }
    }

    /**
     * The frame IP is compared with card IPs only when more than one card IP has non-empty text.
     * Then every pair of card IPs is compared once, x against each later y, so three cards make
     * three comparisons.
     */
    private void checkDuplicateIP() throws InvalidValue {
        int configuredCardIp = 0;
        for (UIIPAddress ip : cardIPs) {
            if (ip != null && ip.toString().length() > 0) {
                configuredCardIp++;
            }
        }
        if (configuredCardIp > 1) {
            for (UIIPAddress ip : cardIPs) {
                if (ip != null && ip.equals(frameIP)) {
                    throw new InvalidValue(DUPLICATE_IP_MESSAGE);
                }
            }
        }
        for (int x = 0; x < cardIPs.length; x++) {
            if (cardIPs[x] != null && !cardIPs[x].equals("") && !cardIPs[x].equals(UNCONFIGURED_IP)) {
                for (int y = x + 1; y < cardIPs.length; y++) {
                    if (cardIPs[y] != null && cardIPs[x].equals(cardIPs[y])) {
                        throw new InvalidValue(DUPLICATE_IP_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * STBP rules, checked in this order: management and data IPs differ, their network addresses
     * under their own masks differ, neither starts with 169.254., and each gateway lies in the
     * same network as its port.
     */
    private void checkStbProbeIP() throws InvalidValue {
        if (frameIP.equals(stbpDataIP)) {
            throw new InvalidValue(DUPLICATE_IP_MESSAGE);
        }
        // Both network addresses are computed once and reused for the gateway checks below.
        String frameNetworkAddress = frameIP.getNetworkAddress(networkMask);
        String dataNetworkAddress = stbpDataIP.getNetworkAddress(stbpNetworkMask);
        if (frameNetworkAddress.equals(dataNetworkAddress)) {
            throw new InvalidValue(SAME_SUBNET_IP_MESSAGE);
        }
        if (frameIP.startsWith("169.254.")) {
            throw new InvalidValue(frameIP + " cannot be used. Must not use 169.254.x.x IP addresses.");
        }
        if (stbpDataIP.startsWith("169.254.")) {
            throw new InvalidValue(stbpDataIP + " cannot be used. Must not use 169.254.x.x IP addresses.");
        }
        String frameGatewayNetworkAddress = gateway.getNetworkAddress(networkMask);
        if (!frameNetworkAddress.equals(frameGatewayNetworkAddress)) {
            throw new InvalidValue("The Management Ethernet port gateway \"" + gateway + "\" and the configured " +
                    "IP address must belong to the same subnet.");
        }
        String dataGatewayNetworkAddress = stbpGateway.getNetworkAddress(stbpNetworkMask);
        if (!dataNetworkAddress.equals(dataGatewayNetworkAddress)) {
            throw new InvalidValue("The Data Ethernet port gateway \"" + stbpGateway + "\" and the configured " +
                    "IP address must belong to the same subnet.");
        }
    }

    /**
     * Called after each request succeeds; since both requests run in parallel, whichever finishes
     * second reports completion.
     */
    private void checkLoadingDone(PageLoadingCallback loadingCallback) {
        if (networkLoaded && dateTimeLoaded) {
            loadingCallback.pageLoadingCompleted();
        }
    }

    /**
     * Applies a loaded config to the page. Also called again after an expansion toggle, so it
     * clears linkModePanel and cardsPanel before adding widgets, and it rebuilds every card array.
     */
    private void initFromNetworkConfigTransferObject(NetworkConfigTransferObject networkConfig) {
        localLogicalSlotId = networkConfig.getLocalLogicalSlotId();
        systemName.setText(networkConfig.getSystemName());
        frameIP.setFromString(networkConfig.getFrameIP());
        networkMask.setFromString(networkConfig.getNetworkMask());
        gateway.setFromString(networkConfig.getGateway());
        linkModePanel.clear();
        List <Integer> configurableNetworkProperties = networkConfig.getConfigurableNetworkProperties();
        // 4: link mode
        if (configurableNetworkProperties.contains(4)) {
            linkModePanel.add(new DualPanel(new Label("Detected link mode:"), systemDetectedLinkMode, labelWidth));
            systemDetectedLinkMode.setText(networkConfig.getSystemDetectedLinkModeName());
            if (!systemIsKipVM) {
                linkModePanel.add(new DualPanel(new Label("Configured link mode:"), systemLinkModeBox, labelWidth));
                systemLinkModeBox.clear();
                // List items keep the link mode id as value and its friendly name as text; the
                // loop below selects the configured id. If no item matches, the list box keeps its
                // default selection.
                for (String supportedLinkModeId : networkConfig.getSystemSupportedLinkModes()) {
                    String supportedLinkModeName = networkConfig.getSystemSupportedLinkModeName(supportedLinkModeId);
                    systemLinkModeBox.addItem(supportedLinkModeName, supportedLinkModeId);
                }
                String systemConfiguredLinkMode = networkConfig.getSystemConfiguredLinkMode();
                for (int i = 0; i < systemLinkModeBox.getItemCount(); i++) {
                    if (systemLinkModeBox.getValue(i).equals(systemConfiguredLinkMode)) {
                        systemLinkModeBox.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }
        stbpDataIP.setFromString(networkConfig.getStbpDataIP());
        stbpNetworkMask.setFromString(networkConfig.getStbDataNetworkMask());
        stbpGateway.setFromString(networkConfig.getStbpDataGateway());
        stbHalfDuplex.setValue(networkConfig.isStbHalfDuplex());
        useNameResolution.setValue(networkConfig.isNameResolutionEnabled());
        // Clearing here drops the old expansion checkbox and every card widget before they are
        // recreated below.
        cardsPanel.clear();
        expandable = networkConfig.isExpandable();
        if (networkConfig.isExpandable()) {
            useExpansion = new CheckBox();
            cardsPanel.add(new DualPanel(new Label("Enable expansion:"), useExpansion, labelWidth));
            useExpansion.setValue(networkConfig.isExpanded());
            // Toggle expansion on the server and rebuild the page from the returned configuration
            ClickHandler expansionHandler = new ClickHandler() {
                public void onClick(ClickEvent event) {
                    // The page shows a loading state while the server toggles expansion; both
                    // outcomes clear it.
                    XAdminMediator.getInstance().setLoading(true);
                    XAdminMediator.getInstance().getPageContentService().
                            toggleExpansion(useExpansion.getValue(), new AsyncCallback
                                    <NetworkConfigTransferObject>() {
                                        public void onSuccess(NetworkConfigTransferObject networkConfig) {
                                            XAdminMediator.getInstance().updatePendingChanges();
                                            // Rebuilds the page from the config the server
                                            // returns, which can change which cards are shown.
                                            initFromNetworkConfigTransferObject(networkConfig);
                                            XAdminMediator.getInstance().setLoading(false);
                                        }
                                        public void onFailure(Throwable caugth) {
                                            XAdminMediator.getInstance().setLoading(false);
                                            MessageBox.alert("failure to toggle expansion - " + "\n" + caugth.getMessage());
                                        }
                                    }
                                    );
                }
            };
            useExpansion.addClickHandler(expansionHandler);
        }
        systemFrameRate50Hz.setValue(networkConfig.isSystemFrameRate50Hz());

        // Order matters: the editable card widgets go into cardsPanel first, then the housing
        // frame controller IP, then the read-only card info.
        createCardNetworkConfigUI(networkConfig);
        createSystemNetworkInfoUI(networkConfig);
        createCardNetworkInfoUI(networkConfig);
    }

    /**
     * Creates the editable widgets for each card with at least one configurable property, adding
     * them to cardsPanel in list order. Property codes: 0 enable checkbox, 1 IP, 2 mask, 3
     * gateway, 4 link mode. Extra attribute 0 links the IP to a previous address, and 1 allows a
     * blank address.
     */
    private void createCardNetworkConfigUI(NetworkConfigTransferObject networkConfig) {
        List<CardNetworkConfigurationTransferObject> cardNetworkConfigurations = networkConfig.getCardNetworkConfigurations();
        int numberOfCards = 0;
        // All arrays are reset so widgets from an earlier load cannot leak into validation or
        // save.
        cardActiveCheckBoxes = new CheckBox[0];
        cardIpSettingPanels = new DeckPanel[0];
        cardNetworkMasks = new UIIPAddress[0];
        cardGateways = new UIIPAddress[0];
        cardLinkModes = new ListBox[0];
        cardIPs = new UIIPAddress[0];
        numberOfCards = cardNetworkConfigurations.size();
        UIIPAddress previousIP = null;
        for (CardNetworkConfigurationTransferObject cardNetworkConfiguration : cardNetworkConfigurations) {
            // The card's list position is its index in every card array, so save can line up IP,
            // mask, gateway, link mode and active flag for the same card.
            int cardIndex = cardNetworkConfigurations.indexOf(cardNetworkConfiguration);
            List<Integer> cardConfigurableProperties = cardNetworkConfiguration.getConfigurableNetworkProperties();
            List<Integer> cardConfigurableExtraAttributes = cardNetworkConfiguration.
                    getConfigurableNetworkExtraAttributes();

            // Cards with no configurable properties get no widgets and leave null entries in any
            // arrays created for other cards.
            if (cardConfigurableProperties.size() == 0){
                continue;
            }

            String ipAddressLabel = null;
            VerticalPanel settingsPanel;
            // 0: active flag
            if (cardConfigurableProperties.contains(0)) {
                // Each array is allocated at full card-list length the first time any card needs
                // it; later cards reuse it. With 3 cards where only card 1 has an enable flag,
                // cardActiveCheckBoxes becomes [null, box, null].
                if (cardActiveCheckBoxes.length != numberOfCards) {
                    cardActiveCheckBoxes = new CheckBox[numberOfCards];
                }
                if (cardIpSettingPanels.length != numberOfCards) {
                    cardIpSettingPanels = new DeckPanel[numberOfCards];
                }
                cardsPanel.add(new Spacer());
                Label adapterLabel = new Label(cardNetworkConfiguration.getName() + ":");
                ipAddressLabel = cardNetworkConfiguration.getIpAddressLabel();
                cardActiveCheckBoxes[cardIndex] = new CheckBox("Enabled");
                cardActiveCheckBoxes[cardIndex].setValue(cardNetworkConfiguration.isActive());

                // The handler keeps cardIndex so the checkbox toggles only its own card's deck.
                ClickHandler handler = new IpActiveClickHandler(cardIndex);
                cardActiveCheckBoxes[cardIndex].addClickHandler(handler);
                cardsPanel.add(new DualPanel(adapterLabel, cardActiveCheckBoxes[cardIndex], labelWidth));
                settingsPanel = new VerticalPanel();
                cardIpSettingPanels[cardIndex] = new DeckPanel();
                cardIpSettingPanels[cardIndex].setAnimationEnabled(true);
                // Deck index 0 holds the card settings and index 1 an empty panel;
                // setIpPanelActive shows 0 when enabled.
                cardIpSettingPanels[cardIndex].add(settingsPanel);
                cardIpSettingPanels[cardIndex].add(new VerticalPanel());
                setIpPanelActive(cardIndex, cardActiveCheckBoxes[cardIndex].getValue());
                cardsPanel.add(cardIpSettingPanels[cardIndex]);
            } else {
                // No enable checkbox - all widgets pushed to cardsPanel
                settingsPanel = cardsPanel;
            }

            // 1: IP address
            if (cardConfigurableProperties.contains(1)) {
                boolean acceptBlankAddress = cardConfigurableExtraAttributes.contains(1);
                if (ipAddressLabel == null) {
                    ipAddressLabel = cardNetworkConfiguration.getName() + ":";
                }

                // The first card with this attribute is linked to frameIP, and each later such
                // card to the previous linked card's IP widget, forming a chain; cards without it
                // keep the chain unchanged.
                boolean nextIPButton = cardConfigurableExtraAttributes.contains(0);
                if (nextIPButton && previousIP == null) {
                    previousIP = frameIP;
                }
                String ipAddress = cardNetworkConfiguration.getIpAddress();
                if (cardIPs.length != numberOfCards) {
                    cardIPs = new UIIPAddress[numberOfCards];
                }
                cardIPs[cardIndex] = new UIIPAddress(ipAddressLabel, null, ipAddress, previousIP, acceptBlankAddress);
                if (nextIPButton) {
                    previousIP = cardIPs[cardIndex];
                }
                settingsPanel.add(cardIPs[cardIndex]);
            }

            // 2: network mask
            if (cardConfigurableProperties.contains(2)) {
                // Masks and gateways use the same UIIPAddress constructor form, which differs from
                // the one used for card IPs.
                UIIPAddress netmask = new UIIPAddress(cardNetworkConfiguration.getNetworkMaskLabel() + ":",
                        cardNetworkConfiguration.getNetworkMask(), true);
                if (cardNetworkMasks.length != numberOfCards) {
                    cardNetworkMasks = new UIIPAddress[numberOfCards];
                }
                cardNetworkMasks[cardIndex] = netmask;
                settingsPanel.add(netmask);
            }

            // 3: gateway
            if (cardConfigurableProperties.contains(3)) {
                UIIPAddress gateway = new UIIPAddress(cardNetworkConfiguration.getGatewayLabel() + ":",
                        cardNetworkConfiguration.getGateway(), true);
                if (cardGateways.length != numberOfCards) {
                    cardGateways = new UIIPAddress[numberOfCards];
                }
                cardGateways[cardIndex] = gateway;
                settingsPanel.add(gateway);
            }

            // 4: link mode
            if (cardConfigurableProperties.contains(4)) {
                // Detected link mode
                settingsPanel.add(new DualPanel(
                        new Label(cardNetworkConfiguration.getDetectedLinkModeLabel() + ":"),
                        new Label(cardNetworkConfiguration.getDetectedLinkModeFriendlyName()),
                        labelWidth
                ));
                // Configured link mode
                if (!systemIsKipVM) {
                    // Link mode lists follow the same pattern as the system list: ids as values,
                    // names as text, configured id preselected. Detected link mode is still shown
                    // on KipVM, but no list is created there.
                    if (cardLinkModes.length != numberOfCards) {
                        cardLinkModes = new ListBox[numberOfCards];
                    }
                    cardLinkModes[cardIndex] = new ListBox();
                    for (String supportedLinkModeId : cardNetworkConfiguration.getSupportedLinkModes()) {
                        String supportedLinkModeName = cardNetworkConfiguration.getSupportedLinkModeName(
                                supportedLinkModeId);
                        cardLinkModes[cardIndex].addItem(supportedLinkModeName, supportedLinkModeId);
                    }
                    String configuredLinkMode = cardNetworkConfiguration.getConfiguredLinkModeId();
                    for (int j = 0; j < cardLinkModes[cardIndex].getItemCount(); j++) {
                        if (cardLinkModes[cardIndex].getValue(j).equals(configuredLinkMode)) {
                            cardLinkModes[cardIndex].setSelectedIndex(j);
                            break;
                        }
                    }
                    settingsPanel.add(new DualPanel(new Label(cardNetworkConfiguration.getConfiguredLinkModeLabel()
                            + ":"), cardLinkModes[cardIndex], labelWidth));
                }
            }
        }
    }

    /**
     * Adds the housing frame title and the system controller IP when the system's displayable
     * properties include 5; a null IP is shown as "?".
     */
    private void createSystemNetworkInfoUI(NetworkConfigTransferObject networkConfig) {
        List<Integer> displayableNetworkProperties = networkConfig.getDisplayableNetworkProperties();
        // 5: controller IP
        if (displayableNetworkProperties.contains(5)) {
            cardsPanel.add(new Spacer());
            String densiteLabelString = "Housing frame";
            Label inputsTitle = createSubtitleLabel(densiteLabelString);
            cardsPanel.add(inputsTitle);
            // Controller IP
            Label controllerIpLabel = new Label(networkConfig.getControllerIpLabel() + ":");
            String controllerIpValueString = networkConfig.getControllerIp();
            if (controllerIpValueString == null) {
                controllerIpValueString = "?";
            }
            Label controllerIpValueLabel = new Label(controllerIpValueString);
            cardsPanel.add(new DualPanel(controllerIpLabel, controllerIpValueLabel, labelWidth));
            cardsPanel.add(new Spacer());
        }
    }

    /**
     * Adds read-only info for each card from its displayable properties: 7 name, 5 controller IP,
     * 1 IP, 2 mask, 3 gateway, 6 slot. It sorts the card list with the transfer object's
     * comparator, but runs after createCardNetworkConfigUI, so the card array indices are already
     * set.
     */
    private void createCardNetworkInfoUI(NetworkConfigTransferObject networkConfig) {
        List<CardNetworkConfigurationTransferObject> cardNetworkConfigurations = networkConfig.getCardNetworkConfigurations();
        Collections.sort(cardNetworkConfigurations,
                new CardNetworkConfigurationTransferObject.CardNetworkConfigurationTransferObjectComparator());

        // Displayable properties of all cards together
        List<Integer> allCardsDisplayableNetworkProperties = new ArrayList<Integer>();
        for (CardNetworkConfigurationTransferObject cardNetworkConfiguration : cardNetworkConfigurations) {
            allCardsDisplayableNetworkProperties.addAll(cardNetworkConfiguration.getDisplayableNetworkProperties());
        }

        // System network info
        List<Integer> systemDisplayableNetworkProperties = networkConfig.getDisplayableNetworkProperties();
        // Display title 'Housing frame' if at least one card has displayable properties
        if (!systemDisplayableNetworkProperties.contains(5) &&
                !cardNetworkConfigurations.isEmpty() &&
                allCardsDisplayableNetworkProperties.size() > 0) {
            cardsPanel.add(new Spacer());
            String densiteLabelString = "Housing frame";
            Label inputsTitle = createSubtitleLabel(densiteLabelString);
            cardsPanel.add(inputsTitle);
        }

        // Counts only cards actually displayed, because skipped cards do not reach the increment;
        // this puts a spacer before every shown card except the first.
        int cardIndex = 0;
        for (CardNetworkConfigurationTransferObject cardNetworkConfiguration : cardNetworkConfigurations) {
            String additionalCardLabel = "";
            List<Integer> cardDisplayableNetworkProperties = cardNetworkConfiguration.getDisplayableNetworkProperties();
            // Do not display unconfigured controller IP
            if (cardDisplayableNetworkProperties.contains(5) &&
                    UNCONFIGURED_IP.equals(cardNetworkConfiguration.getControllerIp())) {
                continue;
            }
            // Add separator if there are card display before (except for the first card)
            if (cardIndex > 0) {
                cardsPanel.add(new Spacer());
            }

            // Card name (7)
            if (cardDisplayableNetworkProperties.contains(7)) {
                // With more than two displayable properties the name gets its own line; otherwise
                // it prefixes each row label. For example, properties [7, 5] give the row label
                // "Name " plus the controller IP label.
                if (cardDisplayableNetworkProperties.size() > 2) {
                    // We shall display the card name
                    Label cardNameLabel = new Label(cardNetworkConfiguration.getName());
                    cardsPanel.add(cardNameLabel);
                } else {
                    // We shall add the card name as label prefix
                    additionalCardLabel = cardNetworkConfiguration.getName() + " ";
                }
            }

            // Controller IP
            if (cardDisplayableNetworkProperties.contains(5)) {
                Label controllerIpLabel = new Label(additionalCardLabel + cardNetworkConfiguration.getControllerIpLabel() + ":");
                String controllerIpValueString = cardNetworkConfiguration.getControllerIp();
                if (controllerIpValueString == null) {
                    controllerIpValueString = "?";
                }
                Label controllerIpValueLabel = new Label(controllerIpValueString);
                cardsPanel.add(new DualPanel(controllerIpLabel, controllerIpValueLabel, labelWidth));
            }

            // IP Address
            if (cardDisplayableNetworkProperties.contains(1)) {
                Label cardIpLabel = new Label(additionalCardLabel + cardNetworkConfiguration.getIpAddressLabel() + ":");
                String cardIpValueString = cardNetworkConfiguration.getIpAddress();
                if (cardIpValueString == null) {
                    cardIpValueString = "?";
                }
                Label cardIpValueLabel = new Label(cardIpValueString);
                cardsPanel.add(new DualPanel(cardIpLabel, cardIpValueLabel, labelWidth));
            }

            // Network Mask
            if (cardDisplayableNetworkProperties.contains(2)) {
                Label netMaskIpLabel = new Label(additionalCardLabel + cardNetworkConfiguration.getNetworkMaskLabel() + ":");
                String netMaskValueString = cardNetworkConfiguration.getNetworkMask();
                if (netMaskValueString == null) {
                    netMaskValueString = "?";
                }
                Label netMaskIpValueLabel = new Label(netMaskValueString);
                cardsPanel.add(new DualPanel(netMaskIpLabel, netMaskIpValueLabel, labelWidth));
            }

            // Gateway
            if (cardDisplayableNetworkProperties.contains(3)) {
                Label gatewayIpLabel = new Label(additionalCardLabel + cardNetworkConfiguration.getGatewayLabel() + ":");
                String gatewayValueString = cardNetworkConfiguration.getGateway();
                if (gatewayValueString == null) {
                    gatewayValueString = "?";
                }
                Label gatewayIpValueLabel = new Label(gatewayValueString);
                cardsPanel.add(new DualPanel(gatewayIpLabel, gatewayIpValueLabel, labelWidth));
            }

            // Densite slot
            if (cardDisplayableNetworkProperties.contains(6)) {
                Label slotNumberLabel = new Label(additionalCardLabel +
                        cardNetworkConfiguration.getDensiteSlotLabel() + ":");
                // Unlike the other values, a null slot is not replaced with "?".
                String slotNumberValueString = cardNetworkConfiguration.getDensiteSlot();

                Label slotNumberValue = new Label(slotNumberValueString);
                cardsPanel.add(new DualPanel(slotNumberLabel, slotNumberValue, labelWidth));
            }
            cardIndex++;
        }
    }

    /**
     * Index 0 of the card's deck holds its settings and index 1 an empty panel; this only works
     * for cards that have the enable flag (0), since only they get a deck.
     */
    private void setIpPanelActive(int panelIndex, boolean visible) {
        cardIpSettingPanels[panelIndex].showWidget(visible ? 0 : 1);
    }

    /**
     * Reads every widget back into a new transfer object. System fields are always sent, including
     * the STBP fields on other models.
     */
    private NetworkConfigTransferObject getNetworkConfigTransferObject() {
        NetworkConfigTransferObject networkConfig = new NetworkConfigTransferObject();
        networkConfig.setSystemName(systemName.getText());
        networkConfig.setFrameIP(frameIP.toString());
        networkConfig.setNetworkMask(networkMask.toString());
        networkConfig.setGateway(gateway.toString());
        networkConfig.setStbpDataIP(stbpDataIP.toString());
        networkConfig.setStbDataNetworkMask(stbpNetworkMask.toString());
        networkConfig.setStbpDataGateway(stbpGateway.toString());

        String configuredLinkMode = EMPTY;
        if (systemLinkModeBox.getItemCount() > 0) {
            configuredLinkMode = systemLinkModeBox.getValue(systemLinkModeBox.getSelectedIndex());
        }
        networkConfig.setSystemConfiguredLinkMode(configuredLinkMode);
        // Half duplex is true only when the selected link mode id is exactly "100,half".
        networkConfig.setHalfDuplex(configuredLinkMode.equals("100,half"));
        networkConfig.setNameResolution(useNameResolution.getValue());
        networkConfig.setStbHalfDuplex(stbHalfDuplex.getValue());
        networkConfig.setExpandable(expandable);
        // useExpansion exists only when the system is expandable, so it is read only then.
        if (expandable) {
            networkConfig.setExpanded(useExpansion.getValue());
        } else {
            networkConfig.setExpanded(false);
        }
        networkConfig.setSystemFrameRate50Hz(systemFrameRate50Hz.getValue());
        // Only cards with an IP widget are sent, in card-list order. Their other widgets are read
        // when the parallel array is long enough and has an entry for the same index; missing
        // values are left unset, except the link mode, which defaults to EMPTY.
        for (int i = 0; i < cardIPs.length; i++) {
            if (cardIPs[i] != null) {
                CardNetworkConfigurationTransferObject cardNetworkConfiguration = new CardNetworkConfigurationTransferObject();
                if (i < cardActiveCheckBoxes.length) {
                    if (cardActiveCheckBoxes[i] != null) {
                        cardNetworkConfiguration.setActive(cardActiveCheckBoxes[i].getValue());
                    }
                }
                cardNetworkConfiguration.setIpAddress(cardIPs[i].toString());
                if (i < cardNetworkMasks.length) {
                    if (cardNetworkMasks[i] != null) {
                        cardNetworkConfiguration.setNetworkMask(cardNetworkMasks[i].toString());
                    }
                }
                if (i < cardGateways.length) {
                    if (cardGateways[i] != null) {
                        cardNetworkConfiguration.setGateway(cardGateways[i].toString());
                    }
                }
                String slectedValue = EMPTY;
                if (i < cardLinkModes.length) {
                    if (cardLinkModes[i] != null) {
                        slectedValue =
                                cardLinkModes[i].getValue(cardLinkModes[i].getSelectedIndex());
                    }
                }
                cardNetworkConfiguration.setConfiguredLinkModeId(slectedValue != null ? slectedValue : EMPTY);

                networkConfig.addNetworkConfiguration(cardNetworkConfiguration);
            }
        }
        return networkConfig;
    }

    /**
     * Sets both radio buttons explicitly so loaded data and clicks leave them consistent, then
     * shows the NTP address (0) or the manual date (1).
     */
    private void setNTPEnabled(boolean enabled) {
        ntpEnabled.setValue(enabled);
        ntpDisabled.setValue(!enabled);
        dateOrNTPConfig.setAnimationEnabled(true);
        dateOrNTPConfig.showWidget(enabled ? 0 : 1);
    }

    /**
     * Fills the date/time section. Locales are always loaded; time zones, NTP address and NTP
     * state only when time is configurable. In each list, the item whose text equals the loaded id
     * is selected, so ids ["en", "fr"] with "fr" selected pick index 1.
     */
    public void initFromDateTimeTransferObject(DateTimeTransferObject transferObject) {
        Date currentDate = transferObject.getDate();
        currentTimeValue.setText(dateTimeFormat.format(currentDate));
        // Seeds the manual date widgets with the server time, so saving with NTP off sends that
        // time unless the user edits it.
        dateConfig.setDate(currentDate);

        // Set locales
        String selectedLocale = transferObject.getLocaleID();
        String[] strLocales = transferObject.getLocales();
        locales.clear();
        for (int i = 0; i < strLocales.length; i++) {
            locales.addItem(strLocales[i]);
            if (selectedLocale.compareTo(strLocales[i]) == 0) {
                locales.setSelectedIndex(i);
            }
        }
        locales.setVisibleItemCount(1);

        // Set time zones
        if(transferObject.isTimeConfigurable()) {
            String selectedTimeZone = transferObject.getTimeZoneID();
            String[] strTimeZones = transferObject.getTimeZones();
            timeZones.clear();
            for (int i = 0; i < strTimeZones.length; i++) {
                timeZones.addItem(strTimeZones[i]);
                if (selectedTimeZone.compareTo(strTimeZones[i]) == 0) {
                    timeZones.setSelectedIndex(i);
                }
            }
            timeZones.setVisibleItemCount(1);
            // Set NTP IP Address
            ntpConfig.setFromString(transferObject.getNtpIPAddress());
            setNTPEnabled(transferObject.isNtpEnabled());
        }
        // Set after the lists are filled; save reads it to decide which time fields to validate
        // and send.
        isTimeConfigurable = transferObject.isTimeConfigurable();
        dateAndTimePanel.showWidget(transferObject.isTimeConfigurable() ? 1 :  0);
    }

    /**
     * Fixed 25px vertical gap between page sections.
     */
    private class Spacer extends SimplePanel {
        public Spacer() {
            setHeight("25px");
        }
    }

    /**
     * Always sends the selected locale text; time zone, NTP flag, NTP address and manual date are
     * set only when time is configurable, so otherwise they stay at the transfer object's
     * defaults. Reading the date can throw InvalidValue, which save reports.
     */
    private DateTimeTransferObject getDateTimeTransferObject() throws InvalidValue {
        DateTimeTransferObject transferObject = new DateTimeTransferObject();
        // Set the locale id
        transferObject.setLocaleID(locales.getItemText(locales.getSelectedIndex()));
        // Set the configuration
        if(isTimeConfigurable) {
            transferObject.setTimeZoneID(timeZones.getItemText(timeZones.getSelectedIndex()));
            transferObject.setNtpEnabled(ntpEnabled.getValue());
            transferObject.setNtpIPAddress(ntpConfig.toString());

            transferObject.setDate(dateConfig.getDate());
        }
        return transferObject;
    }

    /**
     * Pairs a date widget and a time widget that are read and written together.
     */
    private class DatePanel extends VerticalPanel {
        private UITime currentTime = new UITime();
        private UIDate currentDate = new UIDate();

        public DatePanel() {
            add(currentDate);
            add(currentTime);
        }

        public void setDate(Date date) {
            currentDate.setDate(date);
            currentTime.setDate(date);
        }

        /**
         * Starts from a new client-side Date, then lets the date widget and then the time widget
         * apply their values to it; either widget may reject its input with InvalidValue.
         */
        public Date getDate() throws InvalidValue {
            Date date = new Date();
            currentDate.applyDate(date);
            currentTime.applyDate(date);
            return date;
        }
    }

    /**
     * One instance per card checkbox; it keeps the card index because a single class handles every
     * card.
     */
    private class IpActiveClickHandler implements ClickHandler {
        private final int checkBoxIndex;

        IpActiveClickHandler(int checkBoxIndex) {
            this.checkBoxIndex = checkBoxIndex;
        }

        public void onClick(ClickEvent event) {
            CheckBox checkBox = (CheckBox)event.getSource();
            setIpPanelActive(checkBoxIndex, checkBox.getValue());
        }
    }

    /**
     * Section headings share the "subtitle" style and a 30px height.
     */
    private Label createSubtitleLabel(String subtitle) {
        Label label = new Label(subtitle);
        label.setStylePrimaryName("subtitle");
        label.setHeight("30px");
        return label;
    }
}
