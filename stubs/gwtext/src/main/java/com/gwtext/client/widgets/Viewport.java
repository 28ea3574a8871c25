// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Shows a panel over the whole browser window, in place of the one a previous Viewport showed.
 */
public class Viewport {
    private static Panel shown;

    public Viewport(Panel panel) {
        if (shown != null) {
            shown.removeFromParent();
        }
        shown = panel;
        Style s = panel.getElement().getStyle();
        s.setPosition(Style.Position.ABSOLUTE);
        s.setLeft(0, Unit.PX);
        s.setTop(0, Unit.PX);
        s.setRight(0, Unit.PX);
        s.setBottom(0, Unit.PX);
        Style body = Document.get().getBody().getStyle();
        body.setMargin(0, Unit.PX);
        body.setOverflow(Style.Overflow.HIDDEN);
        RootPanel.get().add(panel);
    }
}
