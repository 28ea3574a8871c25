package com.briberia.adapter.vroom.server.mbeans;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.BackupScheduleConfigBean;
import com.briberia.adapter.vroom.data.NTPConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.util.snapshot.SystemSnapshotConfig;
import com.briberia.monako.update.manager.UpdateLockManager;

/**
 * JMX face of a unit's settings (Vroom process). Setters keep the new values; apply(force) makes
 * them effective.
 */
public interface XAdminMBean {

    String MBEAN_NAME = "com.briberia.adapter.vroom:type=XAdmin";

    /** Does nothing; tells the caller the MBean is reachable. */
    void poke();

    /** @return the master config first, then the slave config if any */
    NetworkConfigBean[] getMachineConfig(boolean reload);

    void setMachineConfig(NetworkConfigBean[] config) throws VroomException;

    NTPConfigBean getNTPConfig();

    void setNTPConfig(NTPConfigBean config);

    BackupScheduleConfigBean getBackupScheduleConfig();

    void setBackupScheduleConfig(BackupScheduleConfigBean config);

    /** @return the MD5 hash (hex) of the admin password; the hash of "" when none is set */
    String getAdminPassword();

    /** @param passwordHash the MD5 hash (hex) of the new password */
    void setAdminPassword(String passwordHash);

    void apply(boolean force) throws VroomException;

    void checkAndAcquireUpdateLock(String processName) throws UpdateLockManager.LockNotAvailable;

    void releaseUpdateLock(String processName);

    Calendar getCurrentDate();

    /** Keeps the date as a pending change until apply. */
    void setCurrentDate(Calendar date) throws VroomException;

    boolean hasPendingDateChange();

    String getCurrentLocale();

    void setCurrentLocale(String locale) throws VroomException;

    String[] listAvailableTimeZoneIDs();

    String[] listAvailableLocales();

    boolean isTimeConfigurable();

    String getSoftwareVersion();

    void rebootFrame() throws VroomException;

    void shutdownFrame() throws VroomException;

    Integer getLocalLogicalSlotId();

    Integer getLocalHardSlotId();

    /** Sets the system frame rate at once: true 50Hz, false 59.94Hz. @return whether it was accepted */
    boolean forceSystemFrameRateTo50Hz(boolean force);

    SystemSnapshotConfig getSystemSnapshotConfig();

    /** @return where the database snapshot (a zip) can be read */
    URL getDatabaseSnapshoot() throws IOException;
}
