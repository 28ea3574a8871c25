/*
 * Holds date and time settings passed between server and GWT client. These are the current date,
 * the selected time zone and locale with the lists to choose them from, the NTP switch and server
 * address, and a flag saying whether the time may be set.
 */
package com.briberia.xadmin.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Date;

public class DateTimeTransferObject implements Serializable, IsSerializable {
	
	/**
	 * Fixed, so Java serialization accepts objects written by a build with the same value.
	 */
	private static final long serialVersionUID = 2272167915790713646L;
	
	private Date date;
	private String timeZoneID;
	/**
	 * The arrays are stored and returned as the same objects, so changing an element changes this
	 * object's contents.
	 */
	private String[] timeZones;
	private boolean ntpEnabled;
	private String ntpIPAddress;
	private String localeID;
	private String[] locales;
	/**
	 * False unless setTimeConfigurable is called.
	 */
	private boolean timeConfigurable;
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public boolean isNtpEnabled() {
		return ntpEnabled;
	}
	
	public void setNtpEnabled(boolean ntpEnabled) {
		this.ntpEnabled = ntpEnabled;
	}

	public String getTimeZoneID() {
		return timeZoneID;
	}
	
	public void setTimeZoneID(String timeZoneID) {
		this.timeZoneID = timeZoneID;
	}
	
	public String[] getTimeZones() {
		return timeZones;
	}
	
	public void setTimeZones(String[] timeZones) {
		this.timeZones = timeZones;
	}
	
	public String getNtpIPAddress() {
		return ntpIPAddress;
	}
	
	public void setNtpIPAddress(String ntpIPAddress) {
		this.ntpIPAddress = ntpIPAddress;
	}
	
	public String getLocaleID() {
		return localeID;
	}
	
	public void setLocaleID(String localeID) {
		this.localeID = localeID;
	}
	
	public String[] getLocales() {
		return locales;
	}
	
	public void setLocales(String[] locales) {
		this.locales = locales;
	}

	public boolean isTimeConfigurable() {
		return timeConfigurable;
	}

	public void setTimeConfigurable(boolean timeConfigureable) {
		this.timeConfigurable = timeConfigureable;
	}
	
}
