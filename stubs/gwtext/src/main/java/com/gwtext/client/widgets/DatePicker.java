// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.gwtext.client.widgets.event.DatePickerListenerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A month calendar with a "today" button below; picking a day or today tells the listeners.
 * The value starts as today; setValue does not tell the listeners.
 */
public class DatePicker extends Composite {
    private final com.google.gwt.user.datepicker.client.DatePicker picker =
            new com.google.gwt.user.datepicker.client.DatePicker();
    private final com.google.gwt.user.client.ui.Button today = new com.google.gwt.user.client.ui.Button("Today");
    private final List<DatePickerListenerAdapter> listeners = new ArrayList<DatePickerListenerAdapter>();

    public DatePicker() {
        FlowPanel panel = new FlowPanel();
        panel.setStyleName("gx-datepicker");
        panel.add(picker);
        panel.add(today);
        picker.addValueChangeHandler(e -> select(e.getValue()));
        today.addClickHandler(e -> {
            setValue(new Date());
            select(getValue());
        });
        setValue(new Date());
        initWidget(panel);
    }

    private void select(Date date) {
        for (DatePickerListenerAdapter l : new ArrayList<DatePickerListenerAdapter>(listeners)) {
            l.onSelect(this, date);
        }
    }

    public void setTodayText(String text) {
        today.setText(text);
    }

    public void addListener(DatePickerListenerAdapter listener) {
        listeners.add(listener);
    }

    public Date getValue() {
        return picker.getValue();
    }

    public void setValue(Date date) {
        picker.setValue(date);
        picker.setCurrentMonth(date);
    }
}
