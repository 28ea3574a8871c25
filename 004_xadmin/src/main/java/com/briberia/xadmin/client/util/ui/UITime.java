/*
 * Time row made of hour, minute and second boxes plus an AM/PM list. The user edits in 12-hour
 * form, which is converted to and from the 24-hour hours of a Date. Each box's anonymous
 * IntTextBox subclass sets its own range, so bad entries turn red as they are typed. setDate fills
 * the fields from a Date, and applyDate writes hours, minutes and seconds into the caller's Date
 * and leaves its day unchanged.
 */
package com.briberia.xadmin.client.util.ui;

import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;

import java.util.Date;

public class UITime extends HorizontalPanel {

    public static final String AM   = "AM";

    public static final String PM   = "PM";

    private Label label = new Label("New time:");

    private IntTextBox hour;

    private IntTextBox min;

    private IntTextBox sec;

    private ListBox am_pm = new ListBox(false);

    public UITime() {
        hour = new IntTextBox() {

            @Override
            protected void validate(int value) throws InvalidValue {
                // Hours are 1 to 12 in 12-hour form; 0 is rejected.
                if (value < 1 || value > 12) throw new InvalidValue(
                        "Hours must be in the interval [1-12]. "
                        + "Note that 12 AM is midnight and 12 PM is noon.");
            }
        };
        initTextBox(hour);
        min = new IntTextBox() {

            @Override
            protected void validate(int value) throws InvalidValue {
                if (value < 0 || value > 59) throw new InvalidValue(
                "Minutes must be in the interval [0-59].");
            }
        };
        initTextBox(min);
        sec = new IntTextBox() {

            @Override
            protected void validate(int value) throws InvalidValue {
                if (value < 0 || value > 59) throw new InvalidValue(
                "Seconds must be in the interval [0-59].");
            }
        };
        initTextBox(sec);

        initWidgets();

        // AM is item 0 and PM is item 1, but getAm_PMIndex looks them up by value.
        am_pm.addItem(AM);
        am_pm.addItem(PM);

    }

    private void initTextBox(TextBox textbox) {
        // Two characters are enough for any allowed hour, minute or second.
        textbox.setMaxLength(2);
        textbox.setVisibleLength(2);
    }

    private void initWidgets() {
        label.setWidth("200");
        add(label);

        add(hour);
        add(new Label(":"));
        add(min);
        add(new Label(":"));
        add(sec);
        add(new Label(":"));
        add(am_pm);
        setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
    }

    /**
     * Maps 12-hour input to 24-hour hours: 12 AM gives 0, 7 AM gives 7, 12 PM gives 12 and 7 PM
     * gives 19. Any selection other than AM takes the PM branch.
     */
    private int getHours24() throws InvalidValue {
        int hours12 = hour.getIntValue();
        boolean am = (am_pm.getSelectedIndex() == getAm_PMIndex(AM));
        if (am) {
        	if (hours12 == 12) return 0;
        	return hours12;
        }
    	else {
        	if (hours12 == 12) return 12;
        	return hours12 + 12;
    	}
    }

    public void setEnabled(boolean setval) {
        hour.setEnabled(setval);
        min.setEnabled(setval);
        sec.setEnabled(setval);
        am_pm.setEnabled(setval);
    }

    public void applyDate(Date date) throws InvalidValue {
        try {
            // Fields are written one at a time, so a bad minute or second throws after the hour
            // has already been set on date.
            date.setHours(getHours24());
            date.setMinutes(min.getIntValue());
            date.setSeconds(sec.getIntValue());
        } catch (InvalidValue e) {
            // Throws a new InvalidValue with the same message.
            throw new InvalidValue(e.getMessage());
        }
    }

    public void setDate(Date date) {
        int hours24 = date.getHours();
        // Maps 24-hour hours to 12-hour form, for example 0 to 12 AM, 12 to 12 PM and 13 to 1 PM.
        int hours12 = hours24 % 12;
    	if (hours12 == 0) hours12 = 12;
        hour.setText(Integer.toString(hours12));
        // Minutes and seconds are padded to two digits, but the hour is not, so 9:05:07 shows as
        // "9", "05" and "07".
        min.setText(pad(Integer.toString(date.getMinutes()), 2));
        sec.setText(pad(Integer.toString(date.getSeconds()), 2));
        if (hours24 < 12)
            am_pm.setSelectedIndex(getAm_PMIndex(AM));
        else
            am_pm.setSelectedIndex(getAm_PMIndex(PM));
    }

    private String pad(String val, int len) {
        // Prepends zeros until the string reaches len; a longer string is returned unchanged.
        while (val.length() < len)
            val = "0" + val;
        return val;
    }

    private int getAm_PMIndex(String value) {
        for (int x = 0; x < am_pm.getItemCount(); x++) {
            if (am_pm.getValue(x).equals(value)) return x;
        }
        // -1 means no item has that value; AM and PM are both added in the constructor, so lookups
        // for them find an index.
        return -1;
    }

}
