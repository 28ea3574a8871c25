/*
 * Date row made of a label showing the date in long format and a calendar button that pops up a
 * date picker near the button. Picking a date calls setDate, which stores the date in the picker
 * and refreshes the label, and then the popup is hidden. applyDate copies the picker's day, month
 * and year into a Date supplied by the caller. UITime has a matching setDate and applyDate for the
 * time of day, so the two can be applied to the same Date.
 */
package com.briberia.xadmin.client.util.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.widgets.DatePicker;
import com.gwtext.client.widgets.event.DatePickerListenerAdapter;
import com.briberia.xadmin.client.XAdminMediator;

import java.util.Date;

public class UIDate extends HorizontalPanel {
    
    private Label dateText = new Label();
    
    private DatePicker datePicker = new DatePicker();
    
    /**
     * Assigned in the constructor after the picker listener is registered; the listener reads this
     * field only when a date is picked, which needs the popup to be shown first.
     */
    private PopupPanel calendarPopupPanel;
    
    public UIDate() {
        super();
        add(new DualPanel(new Label("New date:"), dateText, "200"));
        datePicker.setTodayText("Now!");
        datePicker.addListener(
        		new DatePickerListenerAdapter() {
        			
        			@Override
        			public void onSelect(DatePicker dataPicker, Date date) {
        				setDate(date);
        				calendarPopupPanel.hide();
        			}
        		}            				
        	);
        
        // Arguments are autoHide and modal: a click outside closes the popup, and while it is
        // open, events outside it are blocked.
        calendarPopupPanel = new PopupPanel(true, true);
        calendarPopupPanel.setWidget(datePicker);
        calendarPopupPanel.hide();
        
        Image calendarImage = new Image(XAdminMediator.getInstance().getLookAndFeel().getCalendarImageName());
        PushButton calendarButton = new PushButton(calendarImage,
        		new ClickHandler() {
        
        			public void onClick(ClickEvent event) {
        				final Widget sender = (Widget) event.getSource();
        				// Places the popup 100 px left of the button's left edge and 30 px below
        				// its top edge.
        				calendarPopupPanel.setPopupPosition(sender.getAbsoluteLeft() - 100, sender
        						.getAbsoluteTop()
        						+ 30);
        				calendarPopupPanel.show();
        			}
        		});
        add(calendarButton);
    }
    
    /**
     * Overwrites day, month and year from the picker but leaves the time of day in date. getYear
     * and setYear both use the year minus 1900, so the value carries over unchanged. The day is
     * first set to 1, which every month has, and the picked day last, so none rolls over.
     */
    public void applyDate(Date date) {
        Date selectedDate = datePicker.getValue();
        date.setDate(1);
        date.setMonth(selectedDate.getMonth());
        date.setYear(selectedDate.getYear());
        date.setDate(selectedDate.getDate());
    }
    
    public void setDate(Date date) {
    	datePicker.setValue(date);
        // Two trailing spaces are appended to the formatted date.
        dateText.setText(DateTimeFormat.getLongDateFormat().format(date) + "  ");
    }

}
