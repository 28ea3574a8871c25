/*
 * Header panel for one frame on the status page; its title is an HTML table built from escaped
 * frame data, and its tools are an optional reset button and a collapse toggle. The constructor
 * picks EdgeVision wording when the mediator reports that model. On Rainbow frames, it replaces
 * the title once the status service returns the platform model. Frames without a physical slot are
 * treated as virtual and get the reset tool. That tool resets the control slot and reloads the
 * page handler's data after 60 s, and updateFramePanelTitle rewrites the title of these frames
 * from the info slot's card table.
 */
package com.briberia.xadmin.client.statusoption;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DeferredCommand;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.gwtext.client.core.Function;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.Panel;
import com.gwtext.client.widgets.Tool;
import com.briberia.monako.sam.snapshot.SnapFrame;
import com.briberia.monako.sam.snapshot.SnapSlot;
import com.briberia.xadmin.client.StatusAndOptionPageHandler;
import com.briberia.xadmin.client.XAdminMediator;

/**
 * This panel shows the frame name and contains a reset button.
 * When the reset button is pressed, it sends the reset command to the control slot.
 */
public class FramePanel extends Panel {
    /**
     * Hard slot IDs used on a virtual frame: reset commands go to slot 10, and only the card table
     * for slot 1 may rewrite the title.
     */
    private static final int CONTROL_SLOT_HARD_ID_FOR_VIRTUAL_FRAME = 10;
    private static final int INFO_SLOT_HARD_ID_FOR_VIRTUAL_FRAME = 1;

    private final StatusAndOptionPageHandler statusAndOption;
    private final SnapFrame frame;

    /* add EdgeVision support with model specific text */
    private boolean isFrameModelSTBP = false;

    /**
     * These four texts start with the multiviewer wording and are swapped for the EdgeVision
     * variants in the constructor; the reset tool's tooltip, the confirm and the result alerts
     * read them.
     */
    private String toolTipText = TOOL_TIP_TEXT;
    private String confirmationText = CONFIRMATION_TEXT;
    private String successText = SUCCESS_TEXT;
    private String failureText = FAILURE_TEXT;

    private static final String TOOL_TIP_TEXT = "Reset multiviewer";
    private static final String TOOL_TIP_STBP_TEXT = "Reset EdgeVision";

    private static final String CONFIRMATION_TEXT = "Are you sure you want to reset the multiviewer?";
    private static final String CONFIRMATION_STBP_TEXT = "Are you sure you want to reset the EdgeVision?";

    private static final String SUCCESS_TEXT = "Multiviewer has been reset successfully.<br>Statuses will be reloaded in 60 seconds...";
    private static final String SUCCESS_STBP_TEXT = "EdgeVision has been reset successfully.<br>Statuses will be reloaded in 20 seconds...";

    private static final String FAILURE_TEXT = "Could not reset multiviewer: ";
    private static final String FAILURE_STBP_TEXT = "Could not reset EdgeVision: ";

    public FramePanel(StatusAndOptionPageHandler statusAndOption, SnapFrame frame) {
        this.statusAndOption = statusAndOption;
        this.frame = frame;
        /* add/remove EdgeVision specific items-text changes */
        isFrameModelSTBP = XAdminMediator.isFrameModelSTBP();
        if (isFrameModelSTBP) {
            toolTipText = TOOL_TIP_STBP_TEXT;
            confirmationText = CONFIRMATION_STBP_TEXT;
            successText = SUCCESS_STBP_TEXT;
            failureText = FAILURE_STBP_TEXT;
        }
        setPaddings(0);
        setMargins(0);
        setStyleName("frame-header");
        setBorder(false);
        setWidth(StatusAndOptionPageHandler.WIDTH);
        
        StringBuffer frameLabel = new StringBuffer();
        frameLabel.append("<table class=\"frame-header\"><tr><td>");
        frameLabel.append(escape(frame.getFriendlyName()));
        frameLabel.append("</td></tr></table>");
        setTitle(frameLabel.toString());

        /* Get the model name on Rainbow frames */
        if (XAdminMediator.isFrameModelRainbow()) {
            // The name-only title set above stays until the asynchronous model lookup answers.
            getModelName();
        }

        // Only frames whose slots are all virtual get the reset tool, and so does a frame with no
        // slots at all.
        if (!hasPhysicalSlot()) {
            addTool(new Tool(new Tool.ToolType("resetCard"), new Function(){
                public void execute() {
                    resetFrame();
                }
            }, toolTipText));
        }
        addTool(new Tool(Tool.TOGGLE, new Function(){
            public void execute() {
                setCollapsed(!isCollapsed());
            }
        }, "Toggle"));
        
    }

    /**
     * Returns true as soon as one slot is virtual; a frame with no slots gives false, here and in
     * hasPhysicalSlot.
     */
    public boolean hasVirtualSlot() {
        for (SnapSlot slot : frame.getSlots()) {
            if (slot.isVirtual()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasPhysicalSlot() {
        for (SnapSlot slot : frame.getSlots()) {
            if (!slot.isVirtual()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rebuilds the title of a virtual frame from its info slot's card table: the name and serial
     * number, plus a second row with firmware and safe-mode versions when both are known. The icon
     * class follows the card's overall status, so a status X gives card-X-icon. A null table, a
     * frame with a physical slot, or any other slot returns with nothing changed.
     */
    public synchronized void updateFramePanelTitle(SlotPanel.CardStatusTable cardTable) {
        if (cardTable == null) {
            return;
        }
        if (hasPhysicalSlot()) {
            // Not a virtual frame.
            return;
        }
        if (cardTable.getSlot().getHardSlotID() != INFO_SLOT_HARD_ID_FOR_VIRTUAL_FRAME) {
            // Only the info slot updates the title.
            return;
        }
        StringBuffer frameLabel = new StringBuffer();
        frameLabel.append("<table class=\"frame-header\"><tr><td>");
        frameLabel.append(escape(frame.getFriendlyName()));
        
        String packageNumber = cardTable.getPackageNumber();
        String safeModePackageNumber = cardTable.getSafeModepackageNumber();
        String serialNumber = cardTable.getSerialNumber();
        
        frameLabel.append("</td><td>");
        frameLabel.append("(s/n ");
        frameLabel.append(escape(serialNumber));
        frameLabel.append(")</td></tr>");
        
        // If either package number is "?", the firmware row is left out and only the name and
        // serial number show.
        if (!"?".equals(packageNumber) && !"?".equals(safeModePackageNumber)) {
            frameLabel.append("<tr><td>&nbsp;</td><td>Firmware ");
            frameLabel.append(escape(packageNumber));
            frameLabel.append(" / Safemode ");
            frameLabel.append(escape(safeModePackageNumber));
        }
        
        frameLabel.append("</td></tr></table>");
        setTitle(frameLabel.toString());
        setIconCls("card-" + cardTable.getOverallStatus() + "-icon");
    }
    
    /**
     * After confirmation, defers a resetCard call to the control slot. On success, the page
     * handler is cleared, the success text is shown at once, and a one-shot 60000 ms timer calls
     * initData with the mediator instance to load the statuses again. On failure, the failure text
     * plus the exception message is logged and shown.
     */
    private void resetFrame() {
        MessageBox.confirm("Reset?", confirmationText, new MessageBox.ConfirmCallback() {
            @Override
            public void execute(String btnID) {
                if ("yes".equalsIgnoreCase(btnID)) {
                    DeferredCommand.addCommand(new Command() {
                        public void execute() {
                            XAdminMediator.getInstance().
                                getStatusService().resetCard(
                                        CONTROL_SLOT_HARD_ID_FOR_VIRTUAL_FRAME, 
                                        new AsyncCallback<Void>() {
                                            public void onSuccess(Void result) {
                                                    statusAndOption.clear();
                                                    MessageBox.alert(successText);
                                                    // Reload the statuses after the reset.
                                                    Timer t = new Timer() {
                                                        @Override
                                                        public void run() {
                                                            statusAndOption.initData(XAdminMediator.getInstance());
                                                        }
                                                    };
                                                    t.schedule(60000);
                                            }
                                                
                                            public void onFailure(Throwable e) {
                                                String msg = failureText + e.getMessage();
                                                GWT.log(msg, e);
                                                MessageBox.alert(msg);                                              
                                            }
                                        });
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the status service for the platform model. On success, the title becomes the name, the
     * model and the frame serial number, such as "Frame - Model: M (a/c S)"; on failure, it goes
     * back to the name-only title the constructor set.
     */
    private void getModelName() {
        XAdminMediator.getInstance().getStatusService().getPlatformModel(new AsyncCallback<String>() {
            @Override
            public void onSuccess(String platformModel) {
                StringBuffer frameLabel = new StringBuffer();
                frameLabel.append("<table class=\"frame-header\"><tr><td>");
                frameLabel.append(escape(frame.getFriendlyName()));
                frameLabel.append(" - Model: "+escape(platformModel));
                frameLabel.append(" (a/c "+escape(frame.getSerialNumber())+")");
                frameLabel.append("</td></tr></table>");
                setTitle(frameLabel.toString());
            }
            @Override
            public void onFailure(Throwable caught) {
                StringBuffer frameLabel = new StringBuffer();
                frameLabel.append("<table class=\"frame-header\"><tr><td>");
                frameLabel.append(escape(frame.getFriendlyName()));
                frameLabel.append("</td></tr></table>");
                setTitle(frameLabel.toString());
            }
        });
    }

    /**
     * Every value placed in a title passes through here: String.valueOf makes null the text
     * "null", and the result is HTML-escaped because the titles are built as HTML.
     */
    private static String escape(Object value) {
        return SafeHtmlUtils.htmlEscape(String.valueOf(value));
    }
}
