/*
 * Builds the login screen and sends typed passwords to the server's log-in call. The Enter key and
 * the Log in button both pass the box's value to attemptLogin, which is the only path to the
 * server. The constructor also makes one silent attempt. A true reply makes the shared mediator
 * load the full UI and open the status and options page. A false reply shows an alert, except
 * after the silent attempt. initData reports completion at once, since the page fetches nothing.
 */
package com.briberia.xadmin.client;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.Panel;
import com.gwtext.client.widgets.event.ButtonListener;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.gwtext.client.widgets.layout.VerticalLayout;

public class LoginPageHandler extends Panel implements PageHandler {
    private Label title;
    private HTML text1;
    /**
     * Read by both the Enter-key handler and the button listener at the moment they fire, so each
     * submits whatever is typed then.
     */
    private PasswordTextBox password;
    private Button sub;

    public LoginPageHandler() {
        // Try an empty password silently; if it is accepted, the UI is loaded without asking.
        attemptLogin("", true);

        this.setBorder(false);
        this.setLayout(new VerticalLayout());

        title = new Label("Log in to XAdmin");
        title.setStylePrimaryName("subtitle");
        title.setHeight("30px");
        this.add(title);

        text1 = new HTML("<span id=\"paragraph\">Type your password, and then click <b>Log in</b> to continue.</span>");
        text1.setHeight("30px");
        this.add(text1);

        HorizontalPanel passwordsPanel = new HorizontalPanel();
        VerticalPanel labelPanel = new VerticalPanel();
        VerticalPanel textboxPanel = new VerticalPanel();
        VerticalPanel buttonPanel = new VerticalPanel();

        labelPanel.setWidth("65px");
        labelPanel.add(new Label("Password:"));
        textboxPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        password = new PasswordTextBox();
        textboxPanel.setWidth("160px");
        textboxPanel.add(password);

        // Backspace returns before any other check. Enter submits, but its code (13) is below 32,
        // so it also reaches cancelKey after the login call has been started. Codes 32 to 126
        // leave the box untouched.
        KeyUpHandler keyboardHandler = new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent keyEvent) {
                int keyCode = keyEvent.getNativeKeyCode();
                if(keyCode == KeyCodes.KEY_BACKSPACE) return; // Let the backspace key pass.
                if(keyCode == KeyCodes.KEY_ENTER) {
                    attemptLogin(password.getValue(), false);
                }
                if(keyCode < 32 || keyCode > 126) {  // just display printable characters
                    ((TextBox)keyEvent.getSource()).cancelKey(); // If it was any non-displayable character, cancel the key.
                }
            }
        };
        password.addKeyUpHandler(keyboardHandler);

        sub = new Button("Log in");
        // The button takes the same route as the Enter key, with initial set to false so that a
        // wrong password is reported.
        ButtonListener passwordSubmitListener = new ButtonListenerAdapter() {
            @Override
            public void onClick(Button button, EventObject e) {
                attemptLogin(password.getValue(), false);
            }
        };
        sub.addListener(passwordSubmitListener);
        buttonPanel.add(sub);


        passwordsPanel.add(labelPanel);
        passwordsPanel.add(textboxPanel);
        passwordsPanel.add(buttonPanel);
        add(passwordsPanel);

    }

    public String getPageName() {
        return "Login";
    }

    public Widget getMainPanel() {
        return this;
    }

    /**
     * The page has no server data to load, so the callback is told it is done before returning.
     */
    public void initData(PageLoadingCallback loadingCallback) {
        loadingCallback.pageLoadingCompleted();
    }

    /**
     * The initial flag changes only the handling of a false reply. It hides the wrong-password
     * alert for the silent probe, but an RPC failure raises its alert either way.
     */
    public void attemptLogin(String password, final boolean initial) {
        XAdminMediator.getInstance().getPageContentService().attemptLogIn(password, new AsyncCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                if(result) {
                    // The mediator loads the full UI first and only then opens the status and
                    // options page.
                    XAdminMediator.getInstance().loadUI(true);
                    XAdminMediator.getInstance().loadPage(new StatusAndOptionPageHandler());
                } else {
                    // A rejected silent probe leaves the login form on screen with no message, so
                    // the user just sees the prompt.
                    if(!initial) {
                        MessageBox.alert("The password is incorrect. Try again.");
                    }
                }
            }
            public void onFailure(Throwable caught) {
                MessageBox.alert("The password could not be loaded.");
            }
        });
    }
}
