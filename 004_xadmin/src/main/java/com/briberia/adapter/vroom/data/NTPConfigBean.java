/*
 * Carries a unit's time zone, NTP switch and NTP server address, with a sticky changed flag raised
 * by the setters when a value really differs.
 */
package com.briberia.adapter.vroom.data;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Time settings of a unit: time zone and NTP synchronization.
 */
public class NTPConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private TimeZone timeZone;
    private boolean synchronizationEnabled;
    private IPv4Address ntpServerIP;
    /** Set by the setters; not serialized, so a loaded copy starts unchanged. */
    private transient boolean changed;

    public NTPConfigBean(TimeZone timeZone, boolean synchronizationEnabled, IPv4Address ntpServerIP) {
        this.timeZone = timeZone;
        this.synchronizationEnabled = synchronizationEnabled;
        this.ntpServerIP = ntpServerIP;
    }

    public boolean isChanged() {
        return changed;
    }

    private void change(Object oldValue, Object newValue) {
        // Never clears the flag; a null old value counts as a change only when the new one is
        // non-null.
        changed |= oldValue == null ? newValue != null : !oldValue.equals(newValue);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        // Zones are compared by ID, so setting a new TimeZone object with the same ID, such as a
        // second UTC, is no change.
        change(this.timeZone == null ? null : this.timeZone.getID(), timeZone == null ? null : timeZone.getID());
        this.timeZone = timeZone;
    }

    public boolean isSynchronizationEnabled() {
        return synchronizationEnabled;
    }

    public void setSynchronizationEnabled(boolean synchronizationEnabled) {
        change(this.synchronizationEnabled, synchronizationEnabled);
        this.synchronizationEnabled = synchronizationEnabled;
    }

    public IPv4Address getNtpServerIP() {
        return ntpServerIP;
    }

    public void setNtpServerIP(IPv4Address ntpServerIP) {
        change(this.ntpServerIP, ntpServerIP);
        this.ntpServerIP = ntpServerIP;
    }
}
