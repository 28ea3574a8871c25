// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;

/**
 * A widget that holds other widgets.
 */
public abstract class Container extends Composite {
    public abstract void add(Widget widget);
}
