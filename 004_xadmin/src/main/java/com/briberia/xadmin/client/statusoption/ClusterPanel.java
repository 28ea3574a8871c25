/*
 * Collapsible header panel for a cluster. The friendly name is HTML-escaped, wrapped in a one-cell
 * frame-header table and used as the title, and a toggle tool flips the collapsed state.
 */
package com.briberia.xadmin.client.statusoption;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.gwtext.client.core.Function;
import com.gwtext.client.widgets.Panel;
import com.gwtext.client.widgets.Tool;

public class ClusterPanel extends Panel {
    
    public ClusterPanel(String clusterFriendlyName) {
        setPaddings(0);
        setMargins(0);
        setStyleName("frame-header");
        setBorder(false);
        setWidth(710);
        
        StringBuffer clusterLabel = new StringBuffer();
        clusterLabel.append("<table class=\"frame-header\"><tr><td>");
        // String.valueOf turns a null name into the text null instead of failing, and the escaping
        // keeps any markup in the name from being rendered.
        clusterLabel.append(SafeHtmlUtils.htmlEscape(String.valueOf(clusterFriendlyName)));
        clusterLabel.append("</td></tr></table>");
        setTitle(clusterLabel.toString());
        addTool(new Tool(Tool.TOGGLE, new Function(){
            public void execute() {
                setCollapsed(!isCollapsed());
            }
        }, "Toggle"));
    }
}
