// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;

/**
 * Shows a piece of HTML.
 */
public class HTMLPanel extends Composite {
    private final HTML html = new HTML();

    public HTMLPanel() {
        html.setStyleName("gx-html");
        initWidget(html);
    }

    public void setHtml(String content) {
        html.setHTML(content);
    }
}
