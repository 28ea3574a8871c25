// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.gwtext.client.core.Function;

/**
 * A small button of a panel header; its type names its CSS class (gx-tool-ID), the tip shows on hover.
 */
public class Tool extends Composite {
    /**
     * The kind of tool, known by its id.
     */
    public static class ToolType {
        private final String id;

        public ToolType(String id) {
            this.id = id;
        }
    }

    public static final ToolType TOGGLE = new ToolType("toggle");
    public static final ToolType REFRESH = new ToolType("refresh");

    public Tool(ToolType type, final Function handler, String qtip) {
        Label label = new Label();
        label.setStyleName("gx-tool gx-tool-" + type.id);
        label.setTitle(qtip);
        label.addClickHandler(e -> handler.execute());
        initWidget(label);
    }
}
