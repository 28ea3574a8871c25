/*
 * Builds the access-control page, where the admin password is either changed or disabled. save()
 * checks that two password boxes match and hold 6 to 20 characters, then sends the first box as
 * the new password. disablePassword() sends an empty password instead. On success, both ask the
 * mediator to update its pending changes, tell the user to click Apply settings, and set the
 * log-out button (on after a save, off after disabling). During construction the page asks the
 * server whether access control is already off, and greys out the disable button if so.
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

public class PasswordPageHandler extends Panel implements PageHandler {
    private Label title;
    private HTML text1;
    /**
     * pw1's text is what gets sent to the server, while pw2 is only compared against it.
     */
    private PasswordTextBox pw1;
    private PasswordTextBox pw2;
    private Button sub;
    private Button disable;

    public PasswordPageHandler() {

        this.setBorder(false);
        this.setLayout(new VerticalLayout());

        title = new Label("Access Control");
        title.setStylePrimaryName("subtitle");
        title.setHeight("30px");
        this.add(title);

        text1 = new HTML("<span id=\"paragraph\">Type your new password twice, and then click <b>Save</b>.</span>");
        text1.setHeight("20px");
        this.add(text1);

        HorizontalPanel passwordsPanel = new HorizontalPanel();
        VerticalPanel labelPanel = new VerticalPanel();
        VerticalPanel textboxPanel = new VerticalPanel();
        labelPanel.setSpacing(3);
        textboxPanel.setSpacing(3);

        labelPanel.setWidth("100px");
        labelPanel.add(new Label("New password:"));
        labelPanel.add(new Label("Confirm:"));
        textboxPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        pw1 = new PasswordTextBox();
        pw2 = new PasswordTextBox();
        textboxPanel.add(pw1);
        textboxPanel.add(pw2);
        pw1.setFocus(true);
        // The tab indexes make Tab move from the new-password box to the confirm box.
        pw1.setTabIndex(1);
        pw2.setTabIndex(2);


        passwordsPanel.add(labelPanel);
        passwordsPanel.add(textboxPanel);
        passwordsPanel.setSpacing(7);
        add(passwordsPanel);

        // A single handler is shared by both boxes, so Enter in either one calls save. Because
        // Enter's code (13) is below 32, the key is also cancelled after save starts.
        final KeyUpHandler keyboardHandler = new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent keyEvent) {
                int keyCode = keyEvent.getNativeKeyCode();
                if(keyCode == KeyCodes.KEY_BACKSPACE) return; // Let the backspace key pass.
                if(keyCode == KeyCodes.KEY_ENTER) {
                    save();
                }
                if(keyCode < 32 || keyCode > 126) {  // just display printable characters
                    ((TextBox)keyEvent.getSource()).cancelKey(); // If it was any non-displayable character, cancel the key.
                }
            }
        };
        pw1.addKeyUpHandler(keyboardHandler);
        pw2.addKeyUpHandler(keyboardHandler);

        sub = new Button("Save");
        ButtonListener passwordSubmitListener = new ButtonListenerAdapter() {
            @Override
            public void onClick(Button button, EventObject e) {
                save();
            }
        };
        sub.addListener(passwordSubmitListener);

        HorizontalPanel submitPanel = new HorizontalPanel();
        submitPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
        VerticalPanel textPanel = new VerticalPanel();
        VerticalPanel buttonsPanel = new VerticalPanel();
        textPanel.setSpacing(3);
        buttonsPanel.setSpacing(7);
        textPanel.setWidth("290px");
        HTML text_last = new HTML("<span id=\"paragraph\">Click <b>Save</b> to save your settings and continue. </span>");
        text_last.setHeight("45px");
        textPanel.add(text_last);
        buttonsPanel.add(sub);

        // This button stays enabled until the passwordDisabled reply below arrives. It calls
        // disablePassword, which does not check the boxes.
        disable = new Button("Disable access control");
        ButtonListener disableSubmitListener = new ButtonListenerAdapter() {
            @Override
            public void onClick(Button button, EventObject e) {
                disablePassword();
            }
        };
        disable.addListener(disableSubmitListener);
        HTML disable_pass = new HTML("<span id=\"paragraph\">Click <b>Disable access control</b> to allow " +
                              "unrestricted access to XAdmin. </span>");
        text_last.setHeight("30px");
        textPanel.add(disable_pass);
        buttonsPanel.add(disable);

        // This query runs asynchronously while the page is built, so the button's state can change
        // after the page is shown. A failure shows the exception message instead.
        XAdminMediator.getInstance().getPageContentService().passwordDisabled(new AsyncCallback<Boolean>() {
            public void onSuccess(Boolean result) {
                if (result) disable.disable();
            }
            public void onFailure(Throwable caught) {
                MessageBox.alert("failure - \n" + caught.getMessage());
            }
        });

        submitPanel.add(textPanel);
        submitPanel.add(buttonsPanel);
        submitPanel.setSpacing(5);
        add(submitPanel);
    }

    public String getPageName() {
        return "Password";
    }

    public Widget getMainPanel() {
        return this;
    }

    public void initData(PageLoadingCallback loadingCallback) {
        loadingCallback.pageLoadingCompleted();
    }

    /** Attempts to disable the password feature.
     */
    public void disablePassword() {
        // An empty string is the value this page sends to turn access control off. It matches the
        // empty password that LoginPageHandler tries silently at startup.
        XAdminMediator.getInstance().getPageContentService().setAdminPassword("", new AsyncCallback<Void>() {
            public void onSuccess(Void result) {
                MessageBox.alert("Access control successfully disabled. Do not forget to click <b>Apply settings</b>.");
                XAdminMediator.getInstance().updatePendingChanges();
                // The log-out button is switched off here, the reverse of what a successful save
                // does.
                XAdminMediator.getInstance().enableLogOutButton(false);
            }
            public void onFailure(Throwable caught) {
                MessageBox.alert("failure - \n" + caught.getMessage());
            }
        });
    }

    /** Attempts to save the password changes.
     */
    public void save() {
        // The match check runs before the length check, so "abcdef" and "abcdeg" get the mismatch
        // alert and never reach the range test.
        if(!pw1.getText().equals(pw2.getText())) {
            MessageBox.alert("Passwords are different. They must be the same.");
            return;
        }
        // Both bounds are inclusive: 6 and 20 characters pass, while 5 or 21 are rejected. Two
        // empty boxes match but have length 0, so save never sends an empty password. Only
        // disablePassword does that.
        if(pw1.getText().length()>=6 && pw1.getText().length()<=20) {
            XAdminMediator.getInstance().getPageContentService().setAdminPassword(pw1.getText(), new AsyncCallback<Void>() {
                public void onSuccess(Void result) {
                    // The mediator's pending changes are updated before the alert and before the
                    // log-out button is re-enabled.
                    XAdminMediator.getInstance().updatePendingChanges();
                    MessageBox.alert("Password succesfully saved. Do not forget to click <b>Apply settings</b>.");
                    XAdminMediator.getInstance().enableLogOutButton(true);
                }
                public void onFailure(Throwable caught) {
                    MessageBox.alert("failure - \n" + caught.getMessage());
                }
            });
        } else {
            MessageBox.alert("The password must have between 6 and 20 characters.");
        }
    }
}
