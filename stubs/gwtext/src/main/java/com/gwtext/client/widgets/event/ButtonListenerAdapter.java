// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.event;

import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;

/**
 * A ButtonListener that does nothing until a subclass overrides onClick.
 */
public class ButtonListenerAdapter implements ButtonListener {
    public void onClick(Button button, EventObject e) {
    }
}
