/*
 * Filters keystrokes in a TextBox so only characters allowed by
 * SystemHostnameValidator.isValidCharacter get in, while backspace and delete pass through. It
 * casts the event source to TextBox, so it must be attached to one.
 */
package com.briberia.xadmin.client.util.handlers;

import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.ui.TextBox;
import com.briberia.xadmin.client.util.SystemHostnameValidator;

public class SystemHostnameKeyPressHandler implements KeyPressHandler {
    
    @Override
    public void onKeyPress(KeyPressEvent keyEvent) {
        char keyCode = keyEvent.getCharCode();
        if (keyCode == '\b' || keyCode == '\u007f') {
            return;
        }
        if (!SystemHostnameValidator.isValidCharacter(keyCode)) {
            ((TextBox) keyEvent.getSource()).cancelKey();
        }
    }

}
