/*
 * Text box for an integer whose background turns red while the text fails to parse or breaks the
 * range rule that a subclass supplies in validate, and white otherwise. Key handlers re-run the
 * check on each keystroke. getIntValue parses, validates and returns the value or throws
 * InvalidValue, and isValid turns that outcome into a boolean.
 */
package com.briberia.xadmin.client.util.ui;

import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.TextBox;

public abstract class IntTextBox extends TextBox {

    private static final String OK_COLOR    = "#FFFFFF";

    private static final String ERROR_COLOR = "#FF7070";

    public IntTextBox() {
        addKeyUpHandler(new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent event) {
                setError(!isValid());
            }
        });
        addKeyPressHandler(new KeyPressHandler() {
            public void onKeyPress(KeyPressEvent event) {
                // Key press fires before the typed character reaches the box, so this check sees
                // the earlier text and the key-up check sees the result.
                setError(!isValid());
            }
        });

    }

    public boolean isValid() {
        try {
            getIntValue();
            return true;
        } catch (InvalidValue e) {
            return false;
        }
    }

    public int getIntValue() throws InvalidValue {
        try {
            // parseInt does not trim, so empty text or text with spaces, such as " 5", fails here
            // and counts as invalid.
            int value = Integer.parseInt(getText());
            validate(value);
            return value;
        } catch (NumberFormatException e) {
            // Only parse failures set the error colour here; an InvalidValue from validate passes
            // through without changing the colour.
            setError(true);
            throw new InvalidValue("Invalid value");
        }
    }

    abstract protected void validate(int value) throws InvalidValue;

    public void setError(boolean error) {
        final String color = (error ? ERROR_COLOR : OK_COLOR);
        DOM.setStyleAttribute(getElement(), "backgroundColor", color);
    }

}
