// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.event;

import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;

/**
 * Told when an enabled button is clicked.
 */
public interface ButtonListener {
    void onClick(Button button, EventObject e);
}
