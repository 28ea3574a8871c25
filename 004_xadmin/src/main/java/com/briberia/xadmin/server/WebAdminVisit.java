/*
 * Per-session facade that the web admin uses to read and change a device's settings, check logins
 * and reset or restart hardware. It reaches the device through an XAdminMBean proxy, which is
 * re-obtained whenever a poke fails. DAQ and discovery proxies are looked up again on every call.
 * Network, NTP and backup settings are fetched once and cached. Callers edit the returned beans in
 * place; hasPendingChanges reads their changed flags, and applySettings sends them along with any
 * new admin password and then clears the caches. Passwords are kept as lowercase hex MD5 digests.
 * Frame reboot, frame shutdown and DAQ card resets hold the device update lock while they run.
 */
package com.briberia.xadmin.server;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.BackupScheduleConfigBean;
import com.briberia.adapter.vroom.data.NTPConfigBean;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.server.mbeans.LocalXAdmin;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.adapters.agent.discovery.DiscoveryManagerMBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.resources.FrameModel;
import com.briberia.monako.resources.FrameModelFactory;
import com.briberia.monako.sam.snapshot.SnapDiscovery;
import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapSlot;
import com.briberia.monako.update.manager.UpdateLockManager;
import com.briberia.xadmin.client.XAdminException;
import com.briberia.xadmin.client.model.FrameModelTransferObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains server administration interface logic.
 *
 */
public class WebAdminVisit implements Serializable {

    private static final long serialVersionUID = 2447929667376643924L;
    private static final Log log = LogFactory.getLog(WebAdminVisit.class);
    public static final String KXSYSTEM_PROPERTIES_PATH_PROPERTY = "com.briberia.xadmin.server.kxsystemPath";
    /**
     * Read once when the class loads, so setting the system property later has no effect; the
     * default path applies when the property is unset.
     */
    private static final String KXSYSTEM_PROPERTIES_PATH = System.getProperty(KXSYSTEM_PROPERTIES_PATH_PROPERTY,
            "/usr/local/k3/conf/kxsystem.properties");
    /**
     * Hex MD5 digest of the empty string, meaning no admin password is set. It must stay declared
     * above sessionPassword, because instance fields initialise in order and sessionPassword
     * copies it.
     */
    public final String EMPTYHASH = toMD5("");

    private final String machineIP;
    /**
     * Transient, so a deserialized visit starts with null here, and getXAdminMBean connects again
     * on first use.
     */
    private transient XAdminMBean xadminMBean;
    /**
     * Cached device settings that callers change in place. These same references are what
     * hasPendingChanges inspects and applySettings sends, so they are cleared only after a
     * successful apply.
     */
    private NetworkConfigBean[] machineConfig;
    private NTPConfigBean ntpConfig;
    private BackupScheduleConfigBean backupSchedule;
    /**
     * Slot ids are fetched once and kept for the life of the visit; applySettings does not clear
     * them.
     */
    private Integer localLogicalSlotId;
    private Integer localHardSlotId;
    private String softwareVersion = null;
    /**
     * Digest of what the session user entered, compared in isLoggedIn.
     */
    private String sessionPassword = EMPTYHASH;
    /**
     * Digest of a new admin password; non-null means a change is waiting for applySettings, and
     * hasPendingChanges reports it.
     */
    private String adminPassword;


    public WebAdminVisit(final String machineIP) {
        this.machineIP = machineIP;
    }

    /**
     * Uses the given MBean directly. machineIP stays null, so any reconnect or DAQ lookup passes a
     * null address to MBeanUtils.getURL.
     */
    public WebAdminVisit(final XAdminMBean xadminMBean) {
        machineIP = null;
        this.xadminMBean = xadminMBean;
    }

    /*
    * If an exception occurs, then xadminMBean is not acquired and technically we cannot even login.
    * If the user doesn't try anything before the error disappears, the connection will be made eventually.
    */
    private XAdminMBean getXAdminMBean() throws XAdminException {
        // poke is used as a liveness check: any exception from it discards the proxy and fetches a
        // new one, which throws XAdminException if the device still cannot be reached.
        if (xadminMBean != null) {
            try {
                xadminMBean.poke();
            } catch (Exception e) {
                xadminMBean = retrieveXAdminMBean();
            }
        } else {
            xadminMBean = retrieveXAdminMBean();
        }
        return xadminMBean;
    }


    private XAdminMBean retrieveXAdminMBean() throws XAdminException {
        File nomaster = new File("/tmp/nomaster");
        // When the file /tmp/nomaster exists, an in-process LocalXAdmin is used instead of a
        // remote proxy.
        if (nomaster.exists()) {
            return new LocalXAdmin();
        }

        try {
            return JmxConnectionManager.getInstance().getMBeanProxy(
                    MBeanUtils.getURL(machineIP, "8086"), XAdminMBean.MBEAN_NAME, XAdminMBean.class, 1000);
        } catch (Exception e) {
            throw new XAdminException("Cannot get the XAdminMBean proxy.", e);
        }
    }


    private NetworkConfigBean[] getMachineConfig() throws XAdminException {
        if (machineConfig == null) {
            // Fetched on first use, and again after applySettings or toggleExpansion has cleared
            // it.
            machineConfig = getXAdminMBean().getMachineConfig(true);
        }
        return machineConfig;
    }


    public NetworkConfigBean getMasterMachineConfig() throws XAdminException {
        // Entry 0 is the master interface; an empty array would make this throw
        // ArrayIndexOutOfBoundsException.
        return getMachineConfig()[0];
    }


    public boolean hasSlaveEthernetConfig() throws XAdminException {
        // A second entry means a slave interface is configured; entries past index 1 are never
        // read here.
        return getMachineConfig().length > 1;
    }


    public NetworkConfigBean getSlaveMachineConfig() throws XAdminException {
        if (!hasSlaveEthernetConfig()) {
            throw new XAdminException("No slave Ethernet configuration.");
        }
        return getMachineConfig()[1];
    }


    public NTPConfigBean getNTPConfig() throws XAdminException {
        if (ntpConfig == null) {
            ntpConfig = getXAdminMBean().getNTPConfig();
        }

        return ntpConfig;
    }


    public BackupScheduleConfigBean getBackupScheduleConfig() throws XAdminException {
        if (backupSchedule == null) {
            backupSchedule = getXAdminMBean().getBackupScheduleConfig();
        }

        return backupSchedule;
    }


    public void setAdminPassword(final String password) {
        adminPassword = toMD5(password);
    }


    public void setSessionPassword(final String password) {
        // Hashed the same way as the admin password, so that isLoggedIn compares digest to digest.
        sessionPassword = toMD5(password);
    }


    public void setMD5lessSessionPassword(final String password) {
        // Stored as given, so the caller must pass an already hashed digest.
        sessionPassword = password;
    }


    public String getAdminPassword() {
        // Only an XAdminException, such as when no proxy can be obtained, falls back to the
        // properties file, whose key is expected to hold a digest.
        try {
            return getXAdminMBean().getAdminPassword();
        } catch (XAdminException e) {
            Properties config = new Properties();
            try (FileInputStream in = new FileInputStream(new File(KXSYSTEM_PROPERTIES_PATH))) {
                config.load(in);
                String password = config.getProperty ("com.briberia.xadmin.password");
                // A file without the key counts as no password set, which isLoggedIn treats as
                // open to every session.
                return (password == null) ? EMPTYHASH : password;
            } catch(Exception e1) {
                log.error("Could not load the kxsystem.properties file '" + KXSYSTEM_PROPERTIES_PATH + "'.", e1);
                // An empty result makes isLoggedIn return false, so no one can log in while the
                // device and the file are both unavailable.
                return "";
            }
        }
    }


    public String getSessionPassword() {
        return sessionPassword;
    }


    /**
     * Encodes the given string using MD5
     *
     * @param in to clear text
     * @return the encoded text
     */
    private String toMD5(final String in) {
        MessageDigest enc;
        byte[] b;
        try {
            enc = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on the host's default.
            b = enc.digest(in.getBytes());
            // encode the digest as hexadecimal
            return encode(b);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty string instead of a digest.
            return "";
        }
    }


    /**
     * Encodes the binary information to a string
     * @param binaryData byte[] binary array to be encoded
     * @return the encoded string
     */
    private String encode(final byte[] binaryData) {
        final char[] hexadecimal = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // MD5 digests are always 16 bytes, so toMD5 never reaches the null branch.
        if (binaryData.length != 16) {
            return null;
        }

        char[] buffer = new char[32];

        for (int i = 0; i < 16; i++) {
            // Masking works on the byte as an int without sign trouble. For example, the byte 0xA5
            // is negative in Java, yet high is 10 and low is 5, giving "a5". Each byte fills two
            // chars, high nibble first, for 32 lowercase hex chars in all.
            int low = (binaryData[i] & 0x0f);
            int high = ((binaryData[i] & 0xf0) >> 4);
            buffer[i * 2] = hexadecimal[high];
            buffer[(i * 2) + 1] = hexadecimal[low];
        }

        return new String(buffer);
    }


    public SnapEquipment getMachineSnapshot(final boolean loadCards, final boolean showAllStatuses) {
        try {
            // Any failure, including an unreachable DAQ service, is logged and returned as null,
            // so callers must check for null; the two methods below follow the same rule.
            return getDAQManagementMBean().snapEquipment(loadCards, showAllStatuses);
        } catch (Exception e) {
            log.error("Cannot get the DAQManagementMBean.", e);
            return null;
        }
    }


    public SnapDiscovery getDiscoverySnap() {
        try {
            return getDiscoveryManagerMBean().snapDiscovery();
        } catch (Exception e) {
            log.error("Cannot get the DiscoveryManagerMBean.", e);
            return null;
        }
    }

    public SnapSlot updateSnapSlot(final SnapSlot snapSlot, final boolean showAllStatuses) {
        try {
            return getDAQManagementMBean().updateSnapSlot(snapSlot, showAllStatuses);
        } catch (Exception e) {
            log.error("Cannot get the DAQManagementMBean.", e);
            return null;
        }
    }


    public void resetCard(final int hardSlotID) throws XAdminException {
        boolean lockAcquired = false;
        try {
            // The frame type picks the reset path. STB probes and Rainbow frames run local
            // commands without the update lock; other frames reset through the DAQ service while
            // holding the lock.
            if (isSTBProbe()) {
                // On an STB probe, slot 10 reboots this machine itself; any other slot is passed
                // to rebootMG.sh as its argument.
                if (hardSlotID == 10) {
                    Process process = Runtime.getRuntime().exec("/sbin/reboot -f");
                    process.waitFor();
                    int err = process.exitValue();
                    // A non-zero exit code is only logged, and the method still returns normally.
                    if (err != 0) {
                        log.fatal("/sbin/reboot -f returned an error: " + err
                                + ". In simulation mode, this is normal");
                    }
                } else {
                    Process process = Runtime.getRuntime().exec("/usr/local/k3/bin/rebootMG.sh " + hardSlotID);
                    process.waitFor();
                    int err = process.exitValue();
                    if (err != 0) {
                        log.fatal("/usr/local/k3/bin/rebootMG.sh " + hardSlotID
                                + " returned an error: " + err + ". In simulation mode, this is normal");
                    }
                }
            } else if (isRainbow()) {
                // A Rainbow frame reboots itself whatever hardSlotID is given.
                Process process = Runtime.getRuntime().exec("/sbin/reboot -f");
                process.waitFor();
                int err = process.exitValue();
                if (err != 0) {
                    log.fatal("/sbin/reboot -f returned an error: " + err
                            + ". In simulation mode, this is normal");
                }
            } else {
                getXAdminMBean().checkAndAcquireUpdateLock("XAdmin - resetCard " + hardSlotID);
                // Set only once the lock is held, so the finally block never releases a lock this
                // call did not take.
                lockAcquired = true;

                final DAQManagementMBean daqManagementMBean = getDAQManagementMBean();

                if (getLocalHardSlotId() == hardSlotID) { // Asynchronously; the scheduled reset releases the lock
                    // Ownership of the lock passes to the scheduled task, so the finally block
                    // must not release it as well. The one-second delay lets this method return
                    // before the local card is reset.
                    lockAcquired = false;
                    // A new single-thread executor is created for each local reset.
                    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                    scheduledExecutorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                daqManagementMBean.resetCard(hardSlotID);
                            } finally {
                                try {
                                    // The task's own finally releases the lock even when resetCard
                                    // throws.
                                    releaseUpdateLock("XAdmin - resetCard " + hardSlotID);
                                } catch (XAdminException e) {
                                    log.error("Cannot release the update lock.", e);
                                }
                            }
                        }
                    }, 1, TimeUnit.SECONDS);
                } else { // Synchronously
                    daqManagementMBean.resetCard(hardSlotID);
                }
            }
        } catch (UpdateLockManager.LockNotAvailable ex) {
            throw new XAdminException("there is a Live Update running.");
        } catch (IOException e) {
            // IOException and InterruptedException are logged but not rethrown, so the caller sees
            // the call as having succeeded.
            log.fatal("/sbin/reboot -f returned an error.", e);
        } catch (InterruptedException e) {
            log.fatal("/sbin/reboot -f returned an error.", e);
        } catch (ServiceException e) {
            log.error("Cannot get the DAQManagementMBean", e);
            // Wrapped so that callers deal only with XAdminException.
            throw new XAdminException(e);
        } finally {
            if (lockAcquired) {
                // Reached on both success and failure of the synchronous path. getXAdminMBean may
                // reconnect here, and an XAdminException it throws replaces any exception already
                // propagating.
                getXAdminMBean().releaseUpdateLock("XAdmin - resetCard " + hardSlotID);
            }
        }
    }

    private DAQManagementMBean getDAQManagementMBean() throws ServiceException {
        // Looked up fresh on every call, with no caching. The DAQ and discovery services share the
        // address built from machineIP and 8084.
        return JmxConnectionManager
                .getInstance().getMBeanProxy(MBeanUtils.getURL(machineIP, "8084"),
                        DAQManagementMBean.MBEAN_NAME,
                        DAQManagementMBean.class,
                        1000);
    }

    private DiscoveryManagerMBean getDiscoveryManagerMBean() throws ServiceException {
        return JmxConnectionManager.getInstance()
                .getMBeanProxy(MBeanUtils.getURL(machineIP, "8084"),
                        DiscoveryManagerMBean.MBEAN_NAME,
                        DiscoveryManagerMBean.class,
                        1000);
    }


    public Calendar getCurrentTime() throws XAdminException {
        return getXAdminMBean().getCurrentDate();
    }


    public void setCurrentTime(final Calendar date) throws XAdminException {
        try {
            getXAdminMBean().setCurrentDate(date);
        } catch (VroomException e) {
            log.error("Cannot set current time/date", e);
            throw new XAdminException(e);
        }
    }


    public String getCurrentLocale() throws XAdminException {
        return getXAdminMBean().getCurrentLocale();
    }


    public void setCurrentLocale(final String localeDisplayName) throws XAdminException {
        try {
            getXAdminMBean().setCurrentLocale(localeDisplayName);
        } catch (VroomException e) {
            log.error("Cannot set current Locale to '" + localeDisplayName + "'", e);
            throw new XAdminException(e);
        }
    }


    public String[] getTimeZones() throws XAdminException {
        return getXAdminMBean().listAvailableTimeZoneIDs();
    }


    public String[] getLocales() throws XAdminException {
        return getXAdminMBean().listAvailableLocales();
    }


    public boolean isTimeConfigurable() throws XAdminException {
        return getXAdminMBean().isTimeConfigurable();
    }


    private boolean isMachineConfigChanged() {
        // The null check in the loop condition makes this return false when nothing has been
        // fetched yet.
        for (int x = 0; machineConfig != null && x < machineConfig.length; x++) {
            if (machineConfig[x].isChanged()) {
                return true;
            }
        }

        return false;
    }


    public boolean hasPendingChanges() {
        try {
            // getXAdminMBean runs first, so when the device cannot be reached the local edits are
            // never checked and the method reports no pending changes.
            if (getXAdminMBean().hasPendingDateChange() || isMachineConfigChanged()
                    || (ntpConfig != null &&  ntpConfig.isChanged())
                    || (backupSchedule != null &&  backupSchedule.isChanged())
                    || (adminPassword != null)                      ) {
                return true;
            }
        } catch (XAdminException e) {
            log.error("Cannot check for pending changes", e);
            // Dropping the proxy forces a fresh retrieveXAdminMBean on the next call.
            xadminMBean = null;
        }

        return false;
    }


    public boolean changesNeedReboot() {
        // Starts true, so a device that cannot be reached counts as needing a reboot.
        boolean dateChangePending = true;

        try {
            dateChangePending = getXAdminMBean().hasPendingDateChange();
        } catch (XAdminException e) {
            log.error("Cannot check if change need reboot", e);
            xadminMBean = null;
        }

        // Only date, network and NTP changes call for a reboot; backup schedule and admin password
        // changes do not.
        if (dateChangePending || isMachineConfigChanged() || (ntpConfig != null &&  ntpConfig.isChanged())) {
            return true;
        }

        return false;
    }


    public void applySettings(final boolean force) throws XAdminException {
        try {
            if (machineConfig != null) {
                // Only settings that were fetched, and so may have been edited, are sent;
                // apply(force) then commits them on the device.
                getXAdminMBean().setMachineConfig(machineConfig);
            }

            if (ntpConfig != null) {
                getXAdminMBean().setNTPConfig(ntpConfig);
            }

            if (backupSchedule != null) {
                getXAdminMBean().setBackupScheduleConfig(backupSchedule);
            }

            if (adminPassword != null) {
                getXAdminMBean().setAdminPassword(adminPassword);
            }

            getXAdminMBean().apply(force);
            // Invalidates cached stuff.
            machineConfig = null;
            ntpConfig = null;
            backupSchedule = null;
            adminPassword = null;
        } catch (VroomException e) {
            log.error("Cannot apply settings", e);
            // VroomException is caught first so that its device error code is kept; any other
            // failure also drops the proxy.
            throw new XAdminException(e, e.getErrorCode());
        } catch (Exception e) {
            log.error("Cannot apply settings", e);
            xadminMBean = null;
            throw new XAdminException("Cannot apply settings.", e);
        }
    }


    public String getVersion() {
        if (softwareVersion == null) {
            try {
                // The prefixed string is cached. A failure returns an empty string without caching
                // it, so the next call tries again.
                softwareVersion = getXAdminMBean().getSoftwareVersion();
                if (isSTBProbe()) {
                    softwareVersion = "EdgeVision Admin - " + softwareVersion;
                } else {
                    softwareVersion = "XAdmin - " + softwareVersion;
                }
            } catch (XAdminException e) {
                return "";
            }
        }

        return softwareVersion;
    }


    public boolean isSTBProbe() {
        // Both checks read the frame model id from NativeInfo on every call.
        return NativeInfo.isSTBProbe(NativeInfo.getFrameModelId());
    }

    public boolean isRainbow() {
        return NativeInfo.isRainbow(NativeInfo.getFrameModelId());
    }

    public boolean isLoggedIn() {
        String adminPasswd = getAdminPassword();
        // An empty stored password means it could not be read, so no one counts as logged in.
        if (StringUtils.isEmpty(adminPasswd)) {
            return false;
        }
        // A stored EMPTYHASH means no admin password is set, and every session is allowed.
        // Otherwise the session digest must match the stored one, ignoring the case of the hex
        // letters.
        return adminPasswd.equals(EMPTYHASH) || adminPasswd.equalsIgnoreCase(getSessionPassword());
    }


    public FrameModelTransferObject getFrameModel() {
        String frameModelId = NativeInfo.getFrameModelId();
        // When NativeInfo cannot identify the frame, the DAQ service is asked; if that fails, the
        // unknown id is looked up as it is.
        if (StringUtils.equals("UNKNOWN_FRAME_ID", frameModelId)) {
            try {
                frameModelId = getDAQManagementMBean().getFrameType();
            } catch (ServiceException e) {
                log.error("Cannot get DAQ Management MBean", e);
            }
        }
        FrameModel frameModel = FrameModelFactory.getModel(frameModelId);
        log.info("getFrameModel - Found a: " + frameModel);
        if (frameModel == null) {
            log.error("getFrameModel - couldn't retrieve the frame model for id: '" + frameModelId + "'.");
            // All flags are false, including the virtual machine flag that the normal path takes
            // from NativeInfo.
            return new FrameModelTransferObject(false, false, false, false, false, false);
        }
        return new FrameModelTransferObject(frameModel.isRainbow(), frameModel.isStbp(),
                frameModel.isAXO2(), frameModel.isAXO(), frameModel.isPMV(), NativeInfo.isKIPVirtualMachine());
    }


    public void rebootFrame() throws XAdminException {
        boolean lockAcquired = false;
        try {
            getXAdminMBean().checkAndAcquireUpdateLock("XAdmin - rebootFrame");
            lockAcquired = true;
            getXAdminMBean().rebootFrame();
        } catch (UpdateLockManager.LockNotAvailable e) {
            throw new XAdminException("Unable to restart: a system upgrade is probably in progress.", e);
        } catch (VroomException e) {
            throw new XAdminException("A problem occurred while restarting the unit.", e);
        } catch (XAdminException e) {
            // On an XAdminException, such as when no proxy can be obtained, a Rainbow frame
            // restarts itself through the local shutdown command; any other frame passes the error
            // on.
            if (isRainbow()) {
                ProcessUtil.loadProcess("/sbin/shutdown -r now", "rebootProcess from XAdmin.");
            } else {
                throw e;
            }
        } finally {
            if (lockAcquired) {
                getXAdminMBean().releaseUpdateLock("XAdmin - rebootFrame");
            }
        }
    }


    public void shutdownFrame() throws XAdminException {
        boolean lockAcquired = false;
        try {
            getXAdminMBean().checkAndAcquireUpdateLock("XAdmin - shutdownFrame");
            lockAcquired = true;
            getXAdminMBean().shutdownFrame();
        } catch (UpdateLockManager.LockNotAvailable e) {
            throw new XAdminException("Unable to shut down: a system upgrade is probably in progress.", e);
        } catch (VroomException e) {
            throw new XAdminException("A problem occurred while shutting down the unit.", e);
        } catch (XAdminException e) {
            // Same fallback as rebootFrame, but the command halts and powers off instead of
            // restarting.
            if (isRainbow()) {
                ProcessUtil.loadProcess("/sbin/shutdown -hP now", "shutdownProcess from XAdmin.");
            } else {
                throw e;
            }
        } finally {
            if (lockAcquired) {
                getXAdminMBean().releaseUpdateLock("XAdmin - shutdownFrame");
            }
        }
    }


    public void checkAndAcquireUpdateLock(final String processName) throws UpdateLockManager.LockNotAvailable, XAdminException {
        getXAdminMBean().checkAndAcquireUpdateLock(processName);
    }


    public void releaseUpdateLock(final String processName) throws XAdminException {
        getXAdminMBean().releaseUpdateLock(processName);
    }


    public void toggleExpansion(final boolean useExpansion) throws XAdminException {
        XAdminMBean xadmin = getXAdminMBean();
        // Reads a fresh copy from the device rather than the cache, so unapplied local edits are
        // not sent with this change; only entry 0 is written back.
        NetworkConfigBean config = xadmin.getMachineConfig(true)[0];

        // Model id 3 is chosen with expansion and id 2 without.
        if (useExpansion) {
            FrameModel frameModel = FrameModelFactory.getModel("3");
            config.setFrameModel(frameModel);
        } else {
            FrameModel frameModel = FrameModelFactory.getModel("2");
            config.setFrameModel(frameModel);
        }
        try {
            xadmin.setMachineConfig(new NetworkConfigBean[]{config});
            // The kept copy follows the device: it keeps its unapplied changes, or is read again.
            if (isMachineConfigChanged()) {
                machineConfig[0].setFrameModel(config.getFrameModel());
            } else {
                machineConfig = null;
            }
        } catch (VroomException e) {
            log.error("Cannot toggle expansion on the system.", e);
            throw new XAdminException(e);
        }
    }


    public void acceptCurrentSdiIndexConfiguration() throws Exception {
        try {
            getDiscoveryManagerMBean().acceptCurrentSdiIndexConfiguration();
        } catch (ServiceException e) {
            log.error("Cannot get the DiscoveryManagerMBean.", e);
            // The ServiceException is logged but is not attached as the cause of the thrown
            // Exception.
            throw new Exception("Discovery service not found.");
        }
    }

    public int getLocalLogicalSlotId() throws XAdminException {
        if (localLogicalSlotId == null) {
            localLogicalSlotId = getXAdminMBean().getLocalLogicalSlotId();
        }
        return localLogicalSlotId.intValue();
    }


    public int getLocalHardSlotId() throws XAdminException {
        if (localHardSlotId == null) {
            localHardSlotId = getXAdminMBean().getLocalHardSlotId();
        }
        return localHardSlotId.intValue();
    }


    public boolean passwordChanged() {
        // True only when a new password is pending and its digest differs from the stored one,
        // ignoring case; setting the current password again gives false.
        return (adminPassword != null) && (!adminPassword.equalsIgnoreCase(getAdminPassword()));
    }


    public boolean forceSystemFrameRateTo50Hz(final boolean forceSystemRateTo50Hz) throws XAdminException {
        return this.getXAdminMBean().forceSystemFrameRateTo50Hz(forceSystemRateTo50Hz);
    }


    public Integer getNbOfActiveHead() {
        FrameModel frameModel = FrameModelFactory.getModel(NativeInfo.getFrameModelId());
        if (frameModel == null) {
            log.error("getNbOfActiveHead - couldn't retrieve the frame model for id: '" + NativeInfo.getFrameModelId() + "'.");
            // An unknown frame model gives 0 active heads rather than an error.
            return 0;
        }
        return frameModel.getNbOfActiveHead();
    }


}
