package com.briberia.xadmin.client.util.handlers;

import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * Allows printable ASCII from space up to '|', except '{' and ','. This rejects '}', '~' and
 * control characters.
 */
public class DefaultSystemNameKeyPressHandler implements KeyPressHandler {

    public void onKeyPress(KeyPressEvent keyEvent) {

        // Backspace (8) and DEL (127) are below space or above '|', so they must be let through
        // before the range test.
        final char keyCode = keyEvent.getCharCode();
        if ((keyCode == '\b')
                || (keyCode == '\u007f')) {
            // accept backspace and delete
        } else if ((keyCode < ' ') || (keyCode > '|')
                || (keyCode == '{') || (keyCode == ',')) {
            // disable the key if it's not a printable
            // ascii character or if it's a "{" or a ","
            ((TextBox) keyEvent.getSource()).cancelKey();
        }
    }

}
