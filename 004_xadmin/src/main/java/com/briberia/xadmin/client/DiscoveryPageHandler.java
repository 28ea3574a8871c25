/*
 * Builds the Discovery page as a grid. initData clears the table and asks the status RPC service
 * for a discovery snapshot. On success it fills four rows: a subtitle, a status and configuration
 * summary, a second subtitle, and one column per head drawn as an HTML stack of input cards,
 * bridge labels and an output card. The summary can offer a button that asks the service to accept
 * the detected configuration; once the user dismisses the result alert, a timer reloads this page
 * through the mediator. The loading callback is called on both the success and the failure path.
 */
package com.briberia.xadmin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.briberia.monako.sam.snapshot.SnapCardDiscovery;
import com.briberia.monako.sam.snapshot.SnapDiscovery;
import com.briberia.xadmin.client.statusoption.SlotPanel;
import com.briberia.xadmin.client.statusoption.StatusService;
import com.briberia.xadmin.client.statusoption.StatusServiceAsync;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The handler is also its own widget: getMainPanel returns this table, so the rows set in initData
 * are what the page shows.
 */
public class DiscoveryPageHandler extends FlexTable implements PageHandler {

    /**
     * The time the client waits between saving the configuration
     * and reloading the discovery data.
     */
    private static final int SDI_INDEX_CONFIGURATION_RELOAD_DELAY = 60000;

    /**
     * HTML fragments appended into each head's description: the arrows mark whether the link to
     * the next card is consistent, and the red X marks a bridge to a missing card.
     */
    private static final String ARROW_DOWN_GREEN_IMG = "<div align='center'><img src='images/arrow-down-green.png'/></div>";
    private static final String ARROW_DOWN_RED_IMG = "<div align='center'><img src='images/arrow-down-red.png'/></div>";
    private static final String CONNECTION_RED_X = "<div align='center'><img src='images/red_X.png'/></div>";
    /**
     * Image paths for the status icons in the left column of the summary panel.
     */
    private static final String ERROR_IMG = "images/Error.png";
    private static final String OK_IMG = "images/Ok.png";

    /**
     * GWT.create returns the client proxy for the RPC interface; the next field's cast relies on
     * that proxy also implementing ServiceDefTarget.
     */
    private final StatusServiceAsync service = GWT.create(StatusService.class);
    private final ServiceDefTarget endpoint = (ServiceDefTarget) service;
    private final List<SlotPanel> slots = new ArrayList<SlotPanel>();

    public DiscoveryPageHandler() {
        super();
        // Points the proxy at the servlet under the module base URL; this has to happen before
        // initData issues any call.
        endpoint.setServiceEntryPoint(GWT.getModuleBaseURL() + "StatusService");
    }

    public String getPageName() {
        return "Discovery";
    }

    public Widget getMainPanel() {
        return this;
    }

    @Override
    public void clear() {
        super.clear();
        // Empties the slot list together with the table's widgets.
        slots.clear();
    }

    public void initData(final PageLoadingCallback loadingCallback) {
        // Removes the previous rendering first, so a reload after saving does not stack new rows
        // on stale ones.
        clear();
        service.getSnapDiscovery(new AsyncCallback<SnapDiscovery>() {

            public void onSuccess(SnapDiscovery discovery) {

                // A null snapshot shows only an alert and leaves the table empty, but the loading
                // callback below still fires.
                if (discovery == null) {

                    MessageBox.alert("The physical connection information is not available.");
                } else {

                    setWidget(0, 0, createSubtitleLabel("Physical Connection Status"));
                    setWidget(1, 0, createStatusAndConfigurationPanel(discovery));
                    setWidget(2, 0, createSubtitleLabel("Detected physical connections"));

                    FlexTable innerPanel = new FlexTable();
                    // One column per head in a single row, each built independently from the same
                    // snapshot.
                    for (int headId = 0; headId < discovery.getHeadCount(); headId++) {

                        innerPanel.setWidget(0, headId, createHeadDiscoveryPanel(discovery, headId));
                    }
                    // The output card is the last block in every column, so bottom alignment lines
                    // the output cards up even when heads show different numbers of input cards.
                    innerPanel.getRowFormatter().setVerticalAlign(0, HasVerticalAlignment.ALIGN_BOTTOM);
                    setWidget(3, 0, innerPanel);
                }

                // The page has been initialized
                loadingCallback.pageLoadingCompleted();
            }

            public void onFailure(Throwable exception) {

                // The page loading has failed
                loadingCallback.pageLoadingCompleted();
                // Loading is ended before the alert opens, so the page does not stay in its
                // loading state behind the message box.
                MessageBox.alert("Discovery data exception: " + exception);
            }
        });
    }

    /**
     * Builds one head's column as a single HTML block, top to bottom: placeholders for missing
     * input cards, then each detected card with its bridge label and arrow, then the output card
     * that the head shares with its pair.
     */
    public Panel createHeadDiscoveryPanel(SnapDiscovery discovery, int headId) {

        FlexTable panel = new FlexTable();
        StringBuilder description = new StringBuilder();

        // -------------------------------
        // Display the detected behavior
        // -------------------------------

        // Collect the data
        int cardCount = discovery.getCardDiscoveryCount(headId);
        int maxCardCount = discovery.getMaxCardDiscoveryCount();
        int maxVideoCardCountForFrameType = discovery.getMaxVideoCardCountForFrameType();
        // The expected card count is the smaller of the two limits, but at least 1. For example,
        // limits 4 and 2 give 2, and both limits at 0 give 1.
        int maxCardCountOrMaxCardCountForFrameType = Math.min(maxCardCount, maxVideoCardCountForFrameType);
        maxCardCountOrMaxCardCountForFrameType = Math.max(maxCardCountOrMaxCardCountForFrameType, 1);

        // -------------------------------
        // Display the missing cards
        // -------------------------------
        if (discovery.isHeadEnabled(headId) || cardCount > 0) {

            // Placeholders are drawn only for the shortfall. With 2 expected and 0 detected the
            // loop runs for index 1 and then index 0. If more cards are detected than expected,
            // the amount is negative and nothing is drawn.
            int missingCardAmount = maxCardCountOrMaxCardCountForFrameType - cardCount;
            int indexOfFirstMissingCard = maxCardCountOrMaxCardCountForFrameType - 1;
            int missingCardIndex = indexOfFirstMissingCard;
            while (missingCardAmount > 0) {

                // The bridge label is the head letter plus the position in its pair; for example,
                // head 3 gives "B2".
                String flexBridgeId = getLetterForHeadId(headId) + getNumberForHeadId(headId);

                // Description of the bridged card
                description.append("<hr/> ");
                description.append("<b>Input card " + getLetterForInputSDIIndex(missingCardIndex) + "</b>");
                description.append("<br/>");
                appendColoredValue(description, "Card missing", false);
                description.append("<br/>");
                description.append("<br/>");
                description.append("<br/>");
                description.append("<hr/>");

                // "Broken" bridge with the top first
                description.append("<div align='center'>" + flexBridgeId + "</div>");
                description.append(CONNECTION_RED_X);
                // Only the first placeholder, the one with the highest index, gets an extra label
                // below its X, and only when more than one card is expected. With 2 expected,
                // index 1 gets it and index 0 does not.
                if (missingCardIndex == indexOfFirstMissingCard && indexOfFirstMissingCard != 0) {

                    // "Broken" bridge with the top when necessary
                    description.append("<div align='center'>" + flexBridgeId + "</div>");
                }

                // --------------
                // Next card
                // --------------
                missingCardAmount--;
                // Placeholders are emitted from the highest index down.
                missingCardIndex--;
            }
        }

        // -------------------------------
        // List all detected cards
        // -------------------------------
        for (int index = 0; index < cardCount; index++) {

            SnapCardDiscovery cardDiscovery = discovery.getCardDiscovery(headId, index);
            // The label uses the head id stored on the card itself, not the loop's headId.
            String flexBridgeId = getLetterForHeadId(cardDiscovery.getHeadId()) + getNumberForHeadId(cardDiscovery.getHeadId());

            // Bridge with the previous card
            if (index != 0) {
                // Each card after the first gets a label above it, pairing with the label and
                // arrow emitted after the previous card.
                description.append("<div align='center'>" + flexBridgeId + "</div>");
            }

            // The position the card was detected at, compared below with its last saved position.
            short detectedSdiIndex = discovery.getDetectedSdiIndex(headId, index);

            // Description of the discovered card
            description.append("<hr/>");
            description.append("<b>Input card " + getLetterForInputSDIIndex(detectedSdiIndex) + "</b>");
            description.append("<br/>");
            description.append("Last saved order: ");
            String configuredSdiIndex = getLetterForInputSDIIndex(cardDiscovery.getConfiguredSdiIndex());
            // Green when the saved index equals the detected one, red otherwise.
            appendColoredValue(description, configuredSdiIndex, (cardDiscovery.getConfiguredSdiIndex() == detectedSdiIndex));
            description.append("<br/>");
            description.append("Controller IP address: ");
            // The IP and slot consistency flags are looked up by card position alone, without the
            // head id.
            appendColoredValue(description, cardDiscovery.getDensiteFrameIpAddressAsString(), !discovery.isFrameIpDiscoveryLevelInconsistent(index));
            description.append("<br/>");
            description.append("Slot: ");
            appendColoredValue(description, cardDiscovery.getDisplayableDensiteFrameSlotNumber(), !discovery.isFrameSlotDiscoveryLevelInconsistent(index));
            description.append("<br/>");
            description.append("<hr/>");

            // Bridge with the next card
            boolean connectionOk = !discovery.isHeadConnectionInconsistent(headId, index);
            // reverseIndex counts from the bottom card. A card whose distance from the bottom
            // reaches the frame-type limit gets a red arrow. For example, with 3 cards and a limit
            // of 2, index 0 (reverseIndex 2) is red, and indexes 1 and 2 stay green if otherwise
            // consistent.
            int reverseIndex = cardCount - 1 - index;
            connectionOk &= reverseIndex < maxVideoCardCountForFrameType;
            description.append("<div align='center'>" + flexBridgeId + "</div>");
            appendArrow(description, connectionOk);
        }

        // Heads 0 and 1 share output card 0 and heads 2 and 3 share output card 1, matching the
        // letter mapping below.
        int outputCardIndex = headId / 2;
        SnapCardDiscovery cardDiscovery = discovery.getOutputCardDiscovery(outputCardIndex);

        // -------------------------------
        // In case no output card info is detected, fill with "?" and keep it hidden
        // -------------------------------
        String densiteFrameSlotNumber = "?";
        String densiteFrameIp = "?";
        String visibility = "visible";

        // -------------------------------
        // In the output card info is found, use the real data
        // -------------------------------
        if (cardDiscovery != null) {
            densiteFrameSlotNumber = cardDiscovery.getDisplayableDensiteFrameSlotNumber();
            densiteFrameIp = cardDiscovery.getDensiteFrameIpAddressAsString();
        } else {
            // The block is still emitted with "?" values but hidden by CSS visibility, which keeps
            // its layout space in the column.
            visibility = "hidden";
        }

        // Description of the output card
        description.append("<div style='visibility:" + visibility + "'>");
        description.append("<div align='center'>" + getLetterForHeadId(headId) + getNumberForHeadId(headId) + "</div>");
        description.append("<hr/>");
        description.append("<b>Output card " + getLetterForHeadId(headId) + "</b>");
        description.append("<br/>");
        description.append("Controller IP address: ");
        description.append(densiteFrameIp);
        description.append("<br/>");
        description.append("Slot: ");
        description.append(densiteFrameSlotNumber);
        description.append("<br/>");
        // An enabled head gets a filler line only when some head is disabled; a disabled head gets
        // the notice instead.
        if (discovery.isHeadEnabled(headId)) {
            if (discovery.hasDisabledHeads()) {
                description.append("&nbsp;");
            }
        } else {
            description.append("Second-head option not enabled");
        }
        description.append("<hr/>");
        description.append("</div>");

        HTML html = new HTML(description.toString());
        panel.setWidget(0, 0, html);
        return panel;
    }

    /**
     * Maps input indexes 0 to 7 onto A to H; any other value, negative included, gives "?".
     */
    private String getLetterForInputSDIIndex(int index) {
        String inputLetter = null;
        switch (index) {
            case 0:
                inputLetter = "A";
                break;
            case 1:
                inputLetter = "B";
                break;
            case 2:
                inputLetter = "C";
                break;
            case 3:
                inputLetter = "D";
                break;
            case 4:
                inputLetter = "E";
                break;
            case 5:
                inputLetter = "F";
                break;
            case 6:
                inputLetter = "G";
                break;
            case 7:
                inputLetter = "H";
                break;
            default:
                inputLetter = "?";
                break;
        }
        return inputLetter;
    }

    /**
     * Heads come in pairs: 0 and 1 give A, 2 and 3 give B, and any other id gives "?".
     */
    private String getLetterForHeadId(int headId) {
        String identifier = null;
        switch (headId) {
            case 0:
            case 1:
                identifier = "A";
                break;
            case 2:
            case 3:
                identifier = "B";
                break;
            default:
                identifier = "?";
                break;
        }
        return identifier;
    }

    /**
     * Gives 1 for even ids and 2 for odd ones. A negative odd id would give 0, because Java's %
     * keeps the sign of the dividend.
     */
    private int getNumberForHeadId(int headId) {
        return (headId % 2) + 1;
    }

    public void appendArrow(StringBuilder buffer, boolean valid) {
        final String arrowString = valid ? ARROW_DOWN_GREEN_IMG : ARROW_DOWN_RED_IMG;
        buffer.append(arrowString);
    }

    /**
     * Wraps the value in a font tag, green when valid and red otherwise. The value goes through
     * StringBuilder.append(Object), so null prints as "null".
     */
    public void appendColoredValue(StringBuilder buffer, Object value, boolean valid) {
        final String color = valid ? "009900" : "FF0000";
        buffer.append("<font color='");
        buffer.append(color);
        buffer.append("'>");
        buffer.append(value);
        buffer.append("</font>");
    }

    private Label createSubtitleLabel(String subtitle) {
        Label label = new Label(subtitle);
        label.setStylePrimaryName("subtitle");
        label.setHeight("30px");
        return label;
    }

    /**
     * Two-column table with the icon on the left and messages on the right. Row 0 is the
     * connection check; unless no video card is found, a separator and the configuration check
     * follow; a spacer row ends the table.
     */
    private Panel createStatusAndConfigurationPanel(final SnapDiscovery discovery) {
        FlexTable panel = new FlexTable();

        boolean connectionError = discovery.hasConnectionError(true);
        boolean noVideoCard = discovery.hasNoVideoCardConnected();
        boolean configurationRequired = discovery.isConfigurationRequired();
        boolean tooManyVideoCardConnected = discovery.hasTooManyVideoCardConnected();
        boolean enabledHeadNotConnected = discovery.hasDisconnectedEnabledHead();

        int row = 0;

        // Physical connections check panel
        FlexTable connectionPanel = new FlexTable();
        // Only the first matching condition is reported, in this order: no cards, too many cards,
        // connection error, enabled head not connected.
        if (noVideoCard) {

            // Using getRowCount() as the row index appends each message below the previous one.
            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("There are no video cards detected on any enabled head."));
        } else if (tooManyVideoCardConnected) {

            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("Your system has connection errors."));

            for (int headId = 0; headId < discovery.getHeadCount(); headId++) {

                if (discovery.hasTooManyVideoCardConnected(headId)) {
                    // With a frame limit of 1, the extra card is reported as sitting on the
                    // reserved port rather than as too many cards.
                    if (discovery.getMaxVideoCardCountForFrameType() == 1) {
                        connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("A video card is connected to the reserved port of the video card connected to head " + (headId + 1) + "."));
                    } else {
                        connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("Your system has too many video cards connected to head " + (headId + 1) + "."));
                    }
                }
            }

            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("Please check your connections."));
        } else if (connectionError) {

            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("Your system has connection errors."));
            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("Please check your connections."));
        } else if (enabledHeadNotConnected) {

            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("Your system has connection errors."));
            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("An enabled head is not connected."));
        } else {

            connectionPanel.setWidget(connectionPanel.getRowCount(), 0, new Label("Your system is properly connected."));
        }

        // The icon depends only on connectionError and enabledHeadNotConnected, so the no-card and
        // too-many-card messages show the OK icon unless one of those flags is also set.
        boolean errorIcon = connectionError || enabledHeadNotConnected;
        panel.setWidget(row, 0, new Image(errorIcon ? ERROR_IMG : OK_IMG));
        panel.setWidget(row, 1, connectionPanel);

        row++;
        // With no video card, the separator and the whole configuration section are skipped.
        if (!noVideoCard) {

            panel.setWidget(row, 0, new HTML("<hr>"));
            panel.getFlexCellFormatter().setColSpan(row, 0, 2);

            // Configuration adjustment panel
            row++;
            FlexTable configurationPanel = new FlexTable();
            if (configurationRequired) {

                configurationPanel.setWidget(configurationPanel.getRowCount(), 0, new Label("The detected physical connections do not match the saved configuration."));
                // The save button is offered only when there is no connection error.
                if (connectionError) {
                    configurationPanel.setWidget(configurationPanel.getRowCount(), 0, new Label("You cannot save the configuration until you have corrected every connection errors."));
                } else {

                    Button acceptButton = new Button("Save detected configuration");
                    acceptButton.addListener(new ButtonListenerAdapter() {
                        public void onClick(Button button, EventObject e) {
                            // Loading is switched on before the call and off again in both
                            // callbacks.
                            XAdminMediator.getInstance().setLoading(true);

                            service.acceptCurrentSdiIndexConfiguration(new AsyncCallback<Void>() {

                                public void onSuccess(Void noParam) {

                                    XAdminMediator.getInstance().setLoading(false);

                                    final Date responseTime = new Date();
                                    MessageBox.alert("", "Configuration saved successfully.", new MessageBox.AlertCallback() {

                                        public void execute() {

                                            Date clickTime = new Date();
                                            // Waits the rest of the delay counted from the RPC
                                            // response, not from the click. Dismissing the alert
                                            // 15 s after the response schedules the reload 45 s
                                            // later; at 60 s or more the wait is clamped to 1 ms.
                                            final int timeToWait = Math.max(1, SDI_INDEX_CONFIGURATION_RELOAD_DELAY - (int) (clickTime.getTime() - responseTime.getTime()));
                                            // Loading stays on until the timer hands the page back
                                            // to the mediator to reload.
                                            XAdminMediator.getInstance().setLoading(true);
                                            new Timer() {

                                                public void run() {
                                                    XAdminMediator.getInstance().loadPage(DiscoveryPageHandler.this);
                                                }
                                            }.schedule(timeToWait);
                                        }
                                    });
                                }

                                public void onFailure(final Throwable exception) {

                                    XAdminMediator.getInstance().setLoading(false);

                                    final Date responseTime = new Date();
                                    // A failed save also reloads the page after the same remaining
                                    // delay, so the view is refreshed either way.
                                    MessageBox.alert("Error", "Failed to save the configuration: " + exception.getMessage(), new MessageBox.AlertCallback() {

                                        public void execute() {

                                            Date clickTime = new Date();
                                            final int timeToWait = Math.max(1, SDI_INDEX_CONFIGURATION_RELOAD_DELAY - (int) (clickTime.getTime() - responseTime.getTime()));
                                            XAdminMediator.getInstance().setLoading(true);
                                            new Timer() {

                                                public void run() {
                                                    XAdminMediator.getInstance().loadPage(DiscoveryPageHandler.this);
                                                }
                                            }.schedule(timeToWait);
                                        }
                                    });
                                }
                            });
                        }
                    });

                    configurationPanel.setWidget(configurationPanel.getRowCount(), 0, acceptButton);
                }
            } else {
                configurationPanel.setWidget(configurationPanel.getRowCount(), 0, new Label("The detected physical connections match the saved configuration."));
            }

            panel.setWidget(row, 0, new Image(configurationRequired ? ERROR_IMG : OK_IMG));
            panel.setWidget(row, 1, configurationPanel);
            row++;
        }

        // Spacer row under the last section.
        panel.setWidget(row, 0, new HTML("<br><br>"));
        row++;

        return panel;
    }
}
