/*
 * Serves the administration calls from settings held in static fields, so every instance, one per
 * web session, sees the same values. Configuration beans cross the boundary as serialized copies:
 * a getter hands out a copy the caller may edit freely, and only the matching setter replaces the
 * stored value, resetting the transient changed flags on the way. Most settings take effect when
 * set. A new date waits in pendingDate until apply turns it into an offset on the system clock.
 * Restart and shutdown are refused.
 */
package com.briberia.adapter.vroom.server.mbeans;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.BackupScheduleConfigBean;
import com.briberia.adapter.vroom.data.IPv4Address;
import com.briberia.adapter.vroom.data.InetInterfaceConfigBean;
import com.briberia.adapter.vroom.data.NTPConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.util.snapshot.SnapshotConfigurationItem;
import com.briberia.adapter.vroom.util.snapshot.SnapshotHeadPortItem;
import com.briberia.adapter.vroom.util.snapshot.SnapshotItem;
import com.briberia.adapter.vroom.util.snapshot.SystemSnapshotConfig;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.net.InetInterfaceLinkMode;
import com.briberia.monako.resources.FrameModel;
import com.briberia.monako.resources.FrameModelFactory;
import com.briberia.monako.resources.InetConfigProperties;
import com.briberia.monako.update.manager.UpdateLockManager;

/**
 * The XAdmin MBean of a unit with no master: it keeps the unit's settings in memory, shared by all
 * its instances (one is made per web session). Like a JMX proxy, it hands out and takes in copies
 * of the configuration beans.
 */
public class LocalXAdmin implements XAdminMBean {

    private static final Log log = LogFactory.getLog(LocalXAdmin.class);
    /** MD5 (hex) of the empty string: no password is set. */
    private static final String EMPTY_PASSWORD_HASH = "d47674ac2c7e54972b55dccb0338e717";
    private static final String DEFAULT_FRAME_MODEL_ID = "1";

    /** Default addresses are loopback ones other than 127.0.0.1, which the configuration page refuses. */
    private static NetworkConfigBean[] machineConfig = {createDefaultMachineConfig()};
    /**
     * Time settings start from the JVM's default zone with NTP synchronization off.
     */
    private static NTPConfigBean ntpConfig = new NTPConfigBean(TimeZone.getDefault(), false, new IPv4Address("127.0.0.123"));
    private static BackupScheduleConfigBean backupSchedule = new BackupScheduleConfigBean();
    private static String adminPassword = EMPTY_PASSWORD_HASH;
    /**
     * Stored as a display name, the same form listAvailableLocales returns.
     */
    private static String locale = Locale.getDefault().getDisplayName();
    /**
     * Date given to setCurrentDate and not yet applied; null when none is pending.
     */
    private static Calendar pendingDate;
    /**
     * Milliseconds added to the system clock by getCurrentDate; zero until a date is applied.
     */
    private static long dateOffset;
    /**
     * One lock manager for all instances, so a lock taken from one session is seen by the others.
     */
    private static final UpdateLockManager updateLock = new UpdateLockManager();

    private static NetworkConfigBean createDefaultMachineConfig() {
        // Uses the model of the running hardware when the factory knows it, else model 1.
        FrameModel frameModel = FrameModelFactory.getModel(NativeInfo.getFrameModelId());
        if (frameModel == null) {
            frameModel = FrameModelFactory.getModel(DEFAULT_FRAME_MODEL_ID);
        }
        InetInterfaceConfigBean system = new InetInterfaceConfigBean("system", InetInterfaceConfigBean.CardType.OUTPUT,
                true, new IPv4Address("127.0.0.10"), new IPv4Address("255.0.0.0"), null);
        // The system interface offers three link modes, has auto configured and 100,full reported
        // as detected, and lets only the link mode be edited.
        for (String mode : new String[] {"auto", "100,full", "100,half"}) {
            system.getSupportedLinkModes().add(new InetInterfaceLinkMode(mode));
        }
        system.setConfiguredLinkMode(new InetInterfaceLinkMode("auto"));
        system.setDetectedLinkMode(new InetInterfaceLinkMode("100,full"));
        system.getConfigurableNetworkProperties().add(InetConfigProperties.LINK_MODE);
        // The STB data interface starts inactive.
        InetInterfaceConfigBean stbData = new InetInterfaceConfigBean("stbData", InetInterfaceConfigBean.CardType.OUTPUT,
                false, new IPv4Address("127.0.0.1"), new IPv4Address("255.0.0.0"), null);

        InetInterfaceConfigBean[] cards = new InetInterfaceConfigBean[2];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = new InetInterfaceConfigBean(String.valueOf(i + 1), InetInterfaceConfigBean.CardType.OUTPUT, true,
                    new IPv4Address("127.0.0." + (i + 2)), new IPv4Address("255.0.0.0"), null);
            cards[i].getDisplayableNetworkProperties().add(InetConfigProperties.CARD_NAME);
            cards[i].getDisplayableNetworkProperties().add(InetConfigProperties.IP_ADDRESS);
            cards[i].getDisplayableNetworkProperties().add(InetConfigProperties.NETWORK_MASK);
            cards[i].getConfigurableNetworkProperties().add(InetConfigProperties.IP_ADDRESS);
            cards[i].getConfigurableNetworkAttributes(InetConfigProperties.IP_ADDRESS)
                    .add(InetConfigProperties.ExtraAttribute.CHAIN_IP);
        }
        // loaded values, not changes
        return (NetworkConfigBean) SerializationUtils.clone(new NetworkConfigBean("System", frameModel, system, stbData, cards));
    }

    public void poke() {
    }

    /**
     * Returns a deep copy whatever reload is, so edits on it stay out of the shared state until
     * setMachineConfig.
     */
    public synchronized NetworkConfigBean[] getMachineConfig(boolean reload) {
        return (NetworkConfigBean[]) SerializationUtils.clone(machineConfig);
    }

    public synchronized void setMachineConfig(NetworkConfigBean[] config) throws VroomException {
        // Keeps a copy, so the caller's later edits do not leak in and the stored beans read as
        // unchanged.
        machineConfig = (NetworkConfigBean[]) SerializationUtils.clone(config);
    }

    public synchronized NTPConfigBean getNTPConfig() {
        return (NTPConfigBean) SerializationUtils.clone(ntpConfig);
    }

    public synchronized void setNTPConfig(NTPConfigBean config) {
        ntpConfig = (NTPConfigBean) SerializationUtils.clone(config);
    }

    public synchronized BackupScheduleConfigBean getBackupScheduleConfig() {
        return (BackupScheduleConfigBean) SerializationUtils.clone(backupSchedule);
    }

    public synchronized void setBackupScheduleConfig(BackupScheduleConfigBean config) {
        backupSchedule = (BackupScheduleConfigBean) SerializationUtils.clone(config);
    }

    public synchronized String getAdminPassword() {
        return adminPassword;
    }

    public synchronized void setAdminPassword(String passwordHash) {
        // Stored as given, with no hashing here.
        adminPassword = passwordHash;
    }

    /**
     * The settings are kept as they are set; only a pending date change is left to make effective.
     * A unit without master has no other unit to wait for, so force changes nothing.
     */
    public synchronized void apply(boolean force) throws VroomException {
        if (pendingDate != null) {
            // The offset is taken at apply time: a date of 10:00 set when the clock reads 09:00
            // and applied at 09:05 gives an offset of 55 minutes, so the unit reads 10:00 at that
            // moment.
            dateOffset = pendingDate.getTimeInMillis() - System.currentTimeMillis();
            pendingDate = null;
        }
        log.info("Settings applied.");
    }

    public void checkAndAcquireUpdateLock(String processName) throws UpdateLockManager.LockNotAvailable {
        updateLock.checkAndAcquire(processName);
    }

    public void releaseUpdateLock(String processName) {
        updateLock.release(processName);
    }

    public synchronized Calendar getCurrentDate() {
        // Uses the stored NTP zone; a date still pending does not show until apply.
        Calendar date = Calendar.getInstance(ntpConfig.getTimeZone());
        date.setTimeInMillis(System.currentTimeMillis() + dateOffset);
        return date;
    }

    public synchronized void setCurrentDate(Calendar date) throws VroomException {
        pendingDate = date;
    }

    public synchronized boolean hasPendingDateChange() {
        return pendingDate != null;
    }

    public synchronized String getCurrentLocale() {
        return locale;
    }

    public synchronized void setCurrentLocale(String locale) throws VroomException {
        LocalXAdmin.locale = locale;
    }

    public String[] listAvailableTimeZoneIDs() {
        return TimeZone.getAvailableIDs();
    }

    public String[] listAvailableLocales() {
        TreeSet<String> names = new TreeSet<String>();
        for (Locale available : Locale.getAvailableLocales()) {
            // Locales with an empty display name, such as the root locale, are dropped; the
            // TreeSet sorts the names and keeps one of each.
            if (available.getDisplayName().length() > 0) {
                names.add(available.getDisplayName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public boolean isTimeConfigurable() {
        return true;
    }

    public String getSoftwareVersion() {
        return "1.0";
    }

    public void rebootFrame() throws VroomException {
        throw new VroomException("Restart is not supported on a unit without master.");
    }

    public void shutdownFrame() throws VroomException {
        throw new VroomException("Shutdown is not supported on a unit without master.");
    }

    public Integer getLocalLogicalSlotId() {
        return 1;
    }

    public Integer getLocalHardSlotId() {
        return 1;
    }

    public synchronized boolean forceSystemFrameRateTo50Hz(boolean force) {
        // Edits the stored bean directly, not a copy, so the next getMachineConfig copy shows the
        // new rate; only the first configuration is touched, and the method returns true.
        machineConfig[0].setSystemFrameRate50Hz(force);
        return true;
    }

    public SystemSnapshotConfig getSystemSnapshotConfig() {
        // Built fresh on each call from fixed entries: one file item, one command item, one head
        // port and three configuration values.
        SystemSnapshotConfig config = new SystemSnapshotConfig();
        config.getSnapshotItems().add(new SnapshotItem("file", "/etc/hostname", false, "hostname", null, 1, -1, false));
        config.getSnapshotItems().add(new SnapshotItem("command", null, false, "uname.txt", "uname -a", 2, 10000, false));
        config.getHeadPortItems().add(new SnapshotHeadPortItem("8084"));
        config.getConfigurationItems().add(new SnapshotConfigurationItem("headsPerCard", "1"));
        config.getConfigurationItems().add(new SnapshotConfigurationItem("vroomPort", "8086"));
        config.getConfigurationItems().add(new SnapshotConfigurationItem("memorySnapshotAmount", "1"));
        return config;
    }

    /**
     * Writes the unit's settings (its only database) into a zip under java.io.tmpdir.
     */
    public synchronized URL getDatabaseSnapshoot() throws IOException {
        // Each call overwrites the same file; the lock keeps two calls from writing it at once.
        File file = new File(System.getProperty("java.io.tmpdir"), "DatabaseSnapshot.zip");
        NetworkConfigBean master = machineConfig[0];
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            out.putNextEntry(new ZipEntry("settings.txt"));
            // Reads only the first configuration; its frame model and system address must be set.
            out.write(("systemName=" + master.getSystemName() + "\nsystemAddress="
                    + master.getSystemAddress().getIpAddress() + "\nframeModel=" + master.getFrameModel().getModelId()
                    + "\nlocale=" + locale + "\ntimeZone=" + ntpConfig.getTimeZone().getID() + "\n").getBytes("UTF-8"));
            out.closeEntry();
        } finally {
            out.close();
        }
        return file.toURI().toURL();
    }
}
