// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.form;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.gwtext.client.widgets.form.event.CheckboxListenerAdapter;

/**
 * A check box with a label; the listener hears the user's clicks (setChecked does not call it).
 */
public class Checkbox extends Composite {
    private final CheckBox box;

    public Checkbox(String label, final CheckboxListenerAdapter listener) {
        box = new CheckBox(label);
        box.addValueChangeHandler(e -> listener.onCheck(this, e.getValue()));
        initWidget(box);
    }

    public void setChecked(boolean checked) {
        box.setValue(checked);
    }
}
