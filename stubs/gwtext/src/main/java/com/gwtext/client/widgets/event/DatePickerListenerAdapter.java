// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.event;

import com.gwtext.client.widgets.DatePicker;

import java.util.Date;

/**
 * Told when the user picks a day; does nothing until a subclass overrides onSelect.
 */
public class DatePickerListenerAdapter {
    public void onSelect(DatePicker datePicker, Date date) {
    }
}
