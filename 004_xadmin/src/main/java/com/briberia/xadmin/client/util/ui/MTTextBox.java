/*
 * Text box built with initial text, a maximum length and a visible width, whose isEmpty treats
 * text made only of whitespace as empty.
 */
package com.briberia.xadmin.client.util.ui;

import com.google.gwt.user.client.ui.TextBox;

public class MTTextBox extends TextBox {

    public MTTextBox(String content, int maxLength, int visibleLength) {
        super();
        setMaxLength(maxLength);
        setVisibleLength(visibleLength);
        setText(content);
    }

    public boolean isEmpty() {
        return getText().trim().length() == 0;
    }

}
