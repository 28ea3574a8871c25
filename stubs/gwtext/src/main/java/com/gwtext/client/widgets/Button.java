// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.event.ButtonListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A push button that tells its listeners when it is clicked while enabled.
 */
public class Button extends Composite {
    private final com.google.gwt.user.client.ui.Button button;
    private final List<ButtonListener> listeners = new ArrayList<ButtonListener>();

    public Button(String text) {
        this(text, null);
    }

    public Button(String text, ButtonListener listener) {
        button = new com.google.gwt.user.client.ui.Button(text);
        button.addStyleName("gx-btn");
        button.addClickHandler(e -> {
            if (!isDisabled()) {
                for (ButtonListener l : new ArrayList<ButtonListener>(listeners)) {
                    // Each click hands listeners a new, empty EventObject, unlike GWT-Ext, whose
                    // EventObject wraps the browser event and its position, target and keys.
                    l.onClick(this, new EventObject());
                }
            }
        });
        if (listener != null) {
            listeners.add(listener);
        }
        initWidget(button);
    }

    public void addListener(ButtonListener listener) {
        listeners.add(listener);
    }

    public void setDisabled(boolean disabled) {
        button.setEnabled(!disabled);
    }

    public boolean isDisabled() {
        return !button.isEnabled();
    }

    public void disable() {
        setDisabled(true);
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }

    public void setMinWidth(int width) {
        getElement().getStyle().setProperty("minWidth", width + "px");
    }
}
