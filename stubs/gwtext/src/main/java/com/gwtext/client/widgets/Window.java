// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.DialogBox;

/**
 * The modal dialog box that MessageBox shows its messages in.
 */
public class Window extends DialogBox {
    Window() {
        super(false, true);
        setGlassEnabled(true);
        setGlassStyleName("gx-glass");
        addStyleName("gx-window");
    }

    public void close() {
        hide();
    }

    /**
     * Empties the title and the content.
     */
    @Override
    public void clear() {
        super.clear();
        setHTML("");
    }
}
