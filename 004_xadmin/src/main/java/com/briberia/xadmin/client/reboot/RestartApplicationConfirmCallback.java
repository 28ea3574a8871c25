/*
 * Handles the answer to the software-restart confirmation that RebootPageHandler shows. On yes, it
 * defers a command that opens a non-closable progress box with the stopping message and then calls
 * restartApplication on the mediator's reboot service. On success, the box text switches to the
 * starting message. A one-shot timer then waits RESTART_APP_RELOAD_DELAY (30000 ms, 30 s) before
 * closing the box and showing a success alert whose OK reloads the page. On failure, the box is
 * closed and an error alert shows the exception message. All texts, the delay and the dialog
 * clean-up come from RebootPageHandler's package-visible members.
 */
package com.briberia.xadmin.client.reboot;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DeferredCommand;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.MessageBoxConfig;
import com.briberia.xadmin.client.XAdminMediator;

public class RestartApplicationConfirmCallback implements MessageBox.ConfirmCallback {
    @Override
    public void execute(String btnID) {
        // Any button other than yes, ignoring case, leaves everything as it is.
        if (btnID.equalsIgnoreCase("yes")) {
            // Deferred so the command runs after this confirm callback returns, before the
            // progress box is opened.
            DeferredCommand.addCommand(new Command() {
                public void execute() {
                    MessageBoxConfig config = new MessageBoxConfig();
                    config.setTitle(RebootPageHandler.RESTART_APP_DIALOG_TITLE);
                    config.setMsg(RebootPageHandler.RESTART_APP_SHUTDOWN_MESSAGE);
                    config.setClosable(false);
                    config.setIconCls(RebootPageHandler.RESTART_APP_CSS_CLASS);
                    config.setWidth(300);
                    MessageBox.show(config);
                    
                    XAdminMediator.getInstance().getRebootService().restartApplication(
                            new AsyncCallback<Void>() {
                            
                            @Override
                            public void onSuccess(Void result) {
                                // updateText changes the message of the box that is still open, so
                                // the stop phase gives way to the start phase without a new
                                // dialog.
                                MessageBox.updateText(
                                        RebootPageHandler.RESTART_APP_STARTING_MESSAGE);
                                // Reload the page once the reload delay has elapsed.
                                Timer t = new Timer() {
                                    @Override
                                    public void run() {
                                        // Removes the non-closable box before the alert takes over
                                        // the dialog.
                                        RebootPageHandler.closeAndClearDialog();
                                        MessageBox.alert(RebootPageHandler.RESTART_APP_DIALOG_TITLE, 
                                                RebootPageHandler.RESTART_APP_SUCCESS_MESSAGE, 
                                                new MessageBox.AlertCallback() {
                                                    @Override
                                                    public void execute() {
                                                        Window.Location.reload();
                                                    }
                                        });
                                    }
                                };
                                t.schedule(RebootPageHandler.RESTART_APP_RELOAD_DELAY);
                            }
                            
                            @Override
                            public void onFailure(Throwable e) {
                                RebootPageHandler.closeAndClearDialog();
                                // Error text is the fixed message, two HTML breaks and the
                                // exception message; it is also logged together with the exception
                                // through GWT.log.
                                String msg = RebootPageHandler.RESTART_APP_ERROR_MESSAGE + 
                                            "<br><br>" + e.getMessage();
                                GWT.log(msg, e);
                                MessageBox.alert(RebootPageHandler.ERROR_TITLE, msg);
                            }
                    });
                }
            });
        }
    }
}
