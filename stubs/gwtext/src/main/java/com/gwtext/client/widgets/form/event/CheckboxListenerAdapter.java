// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.form.event;

import com.gwtext.client.widgets.form.Checkbox;

/**
 * Told when the user checks or unchecks a box; does nothing until a subclass overrides onCheck.
 */
public class CheckboxListenerAdapter {
    public void onCheck(Checkbox field, boolean checked) {
    }
}
