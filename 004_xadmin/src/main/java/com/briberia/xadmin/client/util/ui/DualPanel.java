/*
 * Lays two widgets side by side, left then right, after setting the left widget's width and, in
 * the second form, the right widget's width too.
 */
package com.briberia.xadmin.client.util.ui;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;

public class DualPanel extends HorizontalPanel {

    public DualPanel(Widget left, Widget right, String width) {
        super();
        left.setWidth(width);
        add(left);
        add(right);
    }

    public DualPanel(Widget left, Widget right, String leftWidth,
            String rightWidth) {
        super();
        left.setWidth(leftWidth);
        right.setWidth(rightWidth);
        add(left);
        add(right);
    }

}
