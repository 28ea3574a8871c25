/*
 * Builds the reboot admin page as a vertical stack of button rows. The unit restart row is always
 * shown, and the two-flag constructor can add software restart and shutdown rows. Each button
 * opens a MessageBox confirm, and a "yes" answer defers a command that calls the matching method
 * on the mediator's reboot service. The restart paths show a non-closable progress box. After the
 * call succeeds they wait a fixed delay, then replace the box with an alert whose OK reloads the
 * browser page; shutdown only shows an alert. The static closeAndClearDialog and the
 * package-visible constants are shared with RestartApplicationConfirmCallback, which runs the
 * software-restart flow.
 */
package com.briberia.xadmin.client.reboot;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DeferredCommand;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.MessageBoxConfig;
import com.briberia.xadmin.client.PageHandler;
import com.briberia.xadmin.client.XAdminMediator;

public class RebootPageHandler extends VerticalPanel implements PageHandler {
    // Used by RestartApplicationConfirmCallback as well.
    // Keep them package protected.
    static final int RESTART_APP_RELOAD_DELAY = 30000;
    static final String RESTART_APP_CSS_CLASS = "ApplicationRestart";
    static final String RESTART_APP_DIALOG_TITLE = "Restart Software";
    static final String RESTART_APP_SHUTDOWN_MESSAGE = 
        "The monitor wall software is stopping.<br>Please wait...";
    static final String RESTART_APP_STARTING_MESSAGE = 
        "The monitor wall software is starting.<br>Please wait...";
    static final String RESTART_APP_SUCCESS_MESSAGE = 
        "The monitor wall software has restarted.";
    static final String RESTART_APP_ERROR_MESSAGE = 
        "Could not restart the monitor wall software.";
    static final String ERROR_TITLE = "XAdmin";

    private static final String RESTART_APP_BUTTON_NAME = "Restart software";
    private static final String RESTART_APP_DESCRIPTION = "Restarts the monitor wall software.";
    private static final String RESTART_APP_CONFIRM_MESSAGE = 
        "Are you sure you want to restart the monitor wall software?";
    
    private static final String SHUTDOWN_DESCRIPTION = "Shuts down the entire frame.";
    private static final String SHUTDOWN_BUTTON_NAME = "Shut down";
    private static final String SHUTDOWN_DIALOG_TITLE = "Shut Down";
    private static final String SHUTDOWN_CONFIRM_MESSAGE = 
        "Are you sure you want to power off the system?";
    private static final String SHUTDOWN_SUCCESS_MESSAGE = 
        "The unit is shutting down.";
    private static final String SHUTDOWN_ERROR_MESSAGE = 
        "Could not shut down the unit.";
    
    /**
     * Milliseconds to wait after the reboot call succeeds before announcing success and reloading:
     * 210000 ms is 3.5 minutes, against the 30000 ms (30 s) used for a software restart.
     */
    private static final int REBOOT_RELOAD_DELAY = 210000;
    /**
     * CSS class given to setIconCls for the non-closable reboot progress box;
     * RESTART_APP_CSS_CLASS plays the same role for the software restart.
     */
    private static final String REBOOT_CSS_CLASS = "SystemRestart";
    private static final String REBOOT_DESCRIPTION = "Restarts the unit.";
    public static final String REBOOT_BUTTON_NAME = "Restart unit";
    private static final String REBOOT_DIALOG_TITLE = "Restart Unit";
    private static final String REBOOT_CONFIRM_MESSAGE = 
        "Are you sure you want to restart the unit?";
    private static final String REBOOT_RESTARTING_MESSAGE = 
        "The unit is restarting.<br>This may take a few minutes.  Please wait...";
    private static final String REBOOT_SUCCESS_MESSAGE = 
        "The unit has restarted.";
    private static final String REBOOT_ERROR_MESSAGE = 
        "Could not restart the unit.";
    
    /**
     * Shows only the unit restart row; software restart and shutdown are left out.
     */
    public RebootPageHandler() {
        this(false, false);
    }
    
    /**
     * Rows are added top to bottom: the optional software restart row and a 25px spacer, then the
     * unit restart row, then, if allowed, a 25px spacer and the shutdown row. Each row is a
     * button, a 5px-wide spacer and a description label.
     */
    public RebootPageHandler(boolean allowShutdown, boolean allowApplicationRestart) {
        if (allowApplicationRestart) {
            HorizontalPanel restartApplicationPanel = new HorizontalPanel();
            Button restartApplicationButton = new Button(
                    RESTART_APP_BUTTON_NAME, 
                    new RestartApplicationClickHandler());
            restartApplicationPanel.add(restartApplicationButton);
            restartApplicationPanel.add(new Spacer("5px", null));
            Label restartApplicationLabel = new Label(RESTART_APP_DESCRIPTION);
            restartApplicationPanel.add(restartApplicationLabel);
            add(restartApplicationPanel);
            add(new Spacer(null, "25px"));
        }
        HorizontalPanel rebootPanel = new HorizontalPanel();
        Button rebootButton = new Button(REBOOT_BUTTON_NAME, new RebootClickHandler());
        rebootPanel.add(rebootButton);
        rebootPanel.add(new Spacer("5px", null));
        Label rebootLabel = new Label(REBOOT_DESCRIPTION);
        rebootPanel.add(rebootLabel);
        add(rebootPanel);
        if (allowShutdown) {
            HorizontalPanel shutdownPanel = new HorizontalPanel();
            Button shutdownButton = new Button(SHUTDOWN_BUTTON_NAME, new ShutdownClickHandler());
            shutdownPanel.add(shutdownButton);
            shutdownPanel.add(new Spacer("5px", null));
            Label shutdownLabel = new Label(SHUTDOWN_DESCRIPTION);
            shutdownPanel.add(shutdownLabel);
            add(new Spacer(null, "25px"));
            add(shutdownPanel);
        }
    }
    
    /**
     * Only asks for confirmation; the software restart itself runs in
     * RestartApplicationConfirmCallback.
     */
    public class RestartApplicationClickHandler implements ClickHandler {
        @Override
        public void onClick(ClickEvent event) {
            MessageBox.confirm(RESTART_APP_DIALOG_TITLE, RESTART_APP_CONFIRM_MESSAGE,
                                        new RestartApplicationConfirmCallback() );
        }
    }
    
    /**
     * Closes and then clears the shared MessageBox dialog, so the non-closable progress box a
     * restart opened is taken down before an alert is shown in its place. Both restart flows call
     * it after their delay and on failure.
     */
    static void closeAndClearDialog() {
        MessageBox.getDialog().close();
        MessageBox.getDialog().clear();
    }
    
    /**
     * Opens the reboot confirmation; RebootConfirmCallback acts on the answer.
     */
    public static class RebootClickHandler implements ClickHandler {
        @Override
        public void onClick(ClickEvent event) {
            MessageBox.confirm(REBOOT_DIALOG_TITLE, REBOOT_CONFIRM_MESSAGE,
                                        new RebootConfirmCallback());
        }
    }
    
    public static class RebootConfirmCallback implements MessageBox.ConfirmCallback {
        @Override
        public void execute(String btnID) {
            // Any button other than yes, compared ignoring case, does nothing.
            if (btnID.equalsIgnoreCase("yes")) {
                // The work is deferred so it runs after this confirm callback has returned; the
                // progress box and the RPC then start together.
                DeferredCommand.addCommand(new Command() {
                    public void execute() {
                        MessageBoxConfig config = new MessageBoxConfig();
                        config.setTitle(REBOOT_DIALOG_TITLE);
                        config.setMsg(REBOOT_RESTARTING_MESSAGE);
                        // Not closable, so the user cannot dismiss the wait message; only
                        // closeAndClearDialog removes it.
                        config.setClosable(false);
                        config.setIconCls(REBOOT_CSS_CLASS);
                        config.setWidth(350);
                        MessageBox.show(config);
                        
                        // The progress box is already up when the call goes out, so it covers the
                        // whole time the service handles the reboot.
                        XAdminMediator.getInstance().getRebootService().reboot(
                            new AsyncCallback<Void>() {
                                
                                @Override
                                public void onSuccess(Void result) {
                                    // Reload the page once the reload delay has elapsed.
                                    Timer t = new Timer() {
                                        @Override
                                        public void run() {
                                            // The progress box stays open for the whole 210 s; it
                                            // is removed only here, just before the success alert
                                            // reuses the dialog, and the page reloads only when
                                            // the user presses OK.
                                            closeAndClearDialog();
                                            MessageBox.alert(REBOOT_DIALOG_TITLE, 
                                                    REBOOT_SUCCESS_MESSAGE, 
                                                    new MessageBox.AlertCallback() {
                                                        @Override
                                                        public void execute() {
                                                            Window.Location.reload();
                                                        }
                                            });
                                        }
                                    };
                                    t.schedule(REBOOT_RELOAD_DELAY);
                                }
                                
                                @Override
                                public void onFailure(Throwable e) {
                                    closeAndClearDialog();
                                    // The failure text is the fixed error message, two HTML line
                                    // breaks and the exception message; it is logged with the
                                    // exception and shown under the shared error title.
                                    String msg = REBOOT_ERROR_MESSAGE + 
                                                "<br><br>" + e.getMessage();
                                    GWT.log(msg, e);
                                    MessageBox.alert(ERROR_TITLE, msg);
                                }
                        });
                    }
                });
            }
        }
    }
    
    private class ShutdownClickHandler implements ClickHandler {
        @Override
        public void onClick(ClickEvent event) {
            MessageBox.confirm(SHUTDOWN_DIALOG_TITLE, SHUTDOWN_CONFIRM_MESSAGE,
                                        new ShutdownConfirmCallback());
        }
    }
    
    private class ShutdownConfirmCallback implements MessageBox.ConfirmCallback {
        @Override
        public void execute(String btnID) {
            if (btnID.equalsIgnoreCase("yes")) {
                DeferredCommand.addCommand(new Command() {
                    public void execute() {
                        // Unlike the restart paths, shutdown shows no progress box and never
                        // reloads the page; the outcome is reported only by an alert.
                        XAdminMediator.getInstance().getRebootService().shutdown(
                            new AsyncCallback<Void>() {
                                
                                @Override
                                public void onSuccess(Void result) {
                                    MessageBox.alert(SHUTDOWN_DIALOG_TITLE, SHUTDOWN_SUCCESS_MESSAGE);
                                }
                                
                                @Override
                                public void onFailure(Throwable e) {
                                    String msg = SHUTDOWN_ERROR_MESSAGE + "<br><br>" + e.getMessage();
                                    GWT.log(msg, e);
                                    MessageBox.alert(ERROR_TITLE, msg);
                                }
                        });
                    }
                });
            }
        }
    }
    
    @Override
    public String getPageName() {
        return "RebootPage";
    }

    @Override
    public Widget getMainPanel() {
        return this;
    }
    
    @Override
    public void initData(PageLoadingCallback loadingCallback) {
        // No data to initialize.
        loadingCallback.pageLoadingCompleted();
    }
    
    /**
     * Empty SimplePanel used as a fixed gap between rows or between a button and its label. A null
     * size becomes an empty string before it is applied, so only the given dimension gets a value.
     */
    private class Spacer extends SimplePanel {
        Spacer(String width, String height) {
            if (width == null) {
                width = "";
            }
            if (height == null) {
                height = "";
            }
            setHeight(height);
            setWidth(width);
        }
    }
}
