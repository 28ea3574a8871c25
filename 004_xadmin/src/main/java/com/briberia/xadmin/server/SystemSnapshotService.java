/*
 * Serves a diagnostic archive over HTTP for one frame of cards and, on request, the plain-text
 * physical layout of a single unit. doGet reads the snapshot configuration over JMX and caches it
 * in the servlet. It then writes one zip straight to the response: the physical layout, a database
 * snapshot, a section for each card the executive reports and, last, snapshot.log. Each card
 * section gathers JVM health, thread dumps, dmesg, system properties, per-head reports and screen
 * captures, the configured items and shared-memory buffers. Most collection failures are written
 * into snapshot.log and the server log instead of aborting, so a partial archive is still
 * delivered.
 */
package com.briberia.xadmin.server;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.adapter.vroom.util.snapshot.SnapshotConfigurationItem;
import com.briberia.adapter.vroom.util.snapshot.SnapshotHeadPortItem;
import com.briberia.adapter.vroom.util.snapshot.SnapshotItem;
import com.briberia.adapter.vroom.util.snapshot.SystemSnapshotConfig;
import com.briberia.commons.copy.ZipUtil;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.util.VMVersionComparator;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.monako.daq.spi.DAQManagementMBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemSnapshotService extends HttpServlet {
    private static final long serialVersionUID = -4840362215303581397L;
    /**
     * Frame cap used only by the hand-built thread dump format; longer stacks are cut and end with
     * a tab and "...".
     */
    private static final int MAX_FRAMES = 8;
    private final static Log log = LogFactory.getLog(SystemSnapshotService.class);

    /**
     * Configuration cached after the first successful fetch and shared by every later request to
     * this servlet instance; it stays null after a failed fetch, so the next request tries again.
     */
    private SystemSnapshotConfig systemSnapshotConfig;

    public SystemSnapshotService() {
    }

    /**
     * Chooses the response from the "part" parameter. A missing, blank or "all" value streams the
     * whole zip. "physicalLayout" writes the layout text of the first configured head port. Any
     * other value writes nothing. In the layout branch every failure, including a rejected ip,
     * becomes a 500 with the exception message. Failures in the zip branch that occur before the
     * zip is opened propagate as IOException. If no head ports are configured, the layout branch
     * writes an empty body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String part = request.getParameter("part");
        if (part == null || part.trim().length() == 0 || part.equalsIgnoreCase("all")) {
            getSnapshot(request, response);
        } else if (part.equalsIgnoreCase("physicalLayout")) {
            try {
                SystemSnapshotConfig snapConfig = getSystemSnapshotConfig();

                List<SnapshotHeadPortItem> headPortList = snapConfig.getHeadPortItems();
                if (headPortList.size() != 0) {
                    String physicalLayout = getPhysicalLayout(getMachineIP(request), headPortList.get(0).getPort());

                    // returning the string to the client
                    IOUtils.write(physicalLayout, response.getOutputStream(), request.getCharacterEncoding());
                }
            } catch (Exception e) {
                log.error("Could not get physicalLayout", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Returns the host to snapshot: the address the request arrived on when "ip" is absent or
     * blank, otherwise the given ip, but only after isUnitOfFrame accepts it. A rejected ip throws
     * IOException, so no JMX connection is opened to it.
     */
    private String getMachineIP(HttpServletRequest request) throws IOException {
        String ip = request.getParameter("ip");
        if (ip == null || ip.trim().length() == 0) {
            ip = request.getLocalAddr();
        } else if (!isUnitOfFrame(ip, request)) {
            // the snapshot connects to this host: only the units of this frame are asked
            throw new IOException("Not a unit of this frame: " + ip);
        }
        return ip;
    }

    /**
     * @return whether ip is this unit (MACHINE_IP or the address the request came in on) or one of
     *         the units that its executive reports
     */
    private boolean isUnitOfFrame(String ip, HttpServletRequest request) throws IOException {
        String machineIP = getServletContext().getInitParameter("MACHINE_IP");
        if (ip.equals(machineIP) || ip.equals(request.getLocalAddr())) {
            return true;
        }
        try {
            // Asks the executive on MACHINE_IP at port 8086 for its unit addresses, with a timeout
            // argument of 1000.
            ExecutiveManagementMBean executiveManagement = JmxConnectionManager.getInstance().getMBeanProxy(
                    MBeanUtils.getURL(machineIP, "8086"),
                    ExecutiveManagementMBean.MBEAN_NAME,
                    ExecutiveManagementMBean.class, 1000);
            for (InetAddress address : executiveManagement.getInetAddresses()) {
                if (ip.equals(address.getHostAddress())) {
                    return true;
                }
            }
        } catch (ServiceException e) {
            throw new IOException("Could not get the units of this frame: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds and streams the full archive. Configuration is read and converted before any header
     * is set, so a non-numeric "headsPerCard" throws NumberFormatException before any output.
     * Section order is fixed: physical layout, database, cards, then snapshot.log. Each stage has
     * its own catch, so one failure is recorded without stopping the rest.
     */
    protected void getSnapshot(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String machineIP = getMachineIP(request);

        SystemSnapshotConfig snapConfig = getSystemSnapshotConfig();

        SnapshotConfigurationItem configItem = snapConfig.getConfigurationItem("headsPerCard");
        int nbHeadPerOutputCard;
        if (configItem == null) {
            // Default of 2 heads per output card when the configuration omits "headsPerCard".
            nbHeadPerOutputCard = 2;
        } else {
            nbHeadPerOutputCard = Integer.parseInt(configItem.getValue());
        }

        List<SnapshotHeadPortItem> headPortList = snapConfig.getHeadPortItems();
        // Port strings in configuration order; index 0 is treated as the head port of this unit,
        // and card x uses headPorts[x] for head x.
        String[] headPorts = new String[headPortList.size()];
        for (int x = 0; x < headPortList.size(); x++) {
            headPorts[x] = headPortList.get(x).getPort();
        }

        configItem = snapConfig.getConfigurationItem("vroomPort");
        String vroomPort;
        if (configItem == null) {
            vroomPort = "8086";
        } else {
            vroomPort = configItem.getValue();
        }

        // Copies each configured SnapshotItem into an ItemToSnap. The same list is reused for
        // every card and re-sorted there.
        List<ItemToSnap> itemsToSnap = new Vector<ItemToSnap>();
        List<SnapshotItem> snapshotItems = snapConfig.getSnapshotItems();
        for (SnapshotItem snapshotItem : snapshotItems) {
            ItemToSnap item = new ItemToSnap();
            item.setType(snapshotItem.getType());
            item.setPath(snapshotItem.getPath());
            item.setDirectory(snapshotItem.isDirectory());
            item.setName(snapshotItem.getName());
            item.setCmd(snapshotItem.getCommand());
            item.setOrder(snapshotItem.getOrder());
            item.setTimeout(snapshotItem.getTimeout());
            item.setMasterOnly(snapshotItem.isMasterOnly());
            itemsToSnap.add(item);
        }

        // Pattern gives a three-letter month, two-digit day, four-digit year, an underscore, then
        // hour, minute and second. "kk" counts hours 1 to 24, so midnight appears as 24, not 00.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMddyyyy_kkmmss");
        String zipname = getSystemName(machineIP, vroomPort) + "_System_Snapshot_" + dateFormat.format(Calendar.getInstance().getTime()) + ".zip";

        // Headers must be set before getOutputStream is taken and bytes are written, otherwise the
        // container may already have committed the response.
        response.setContentType("application/x-zip");
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Pragma", "public");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + zipname + "\"");

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(response.getOutputStream());

            // Collects progress and every caught stack trace in memory; it is written as the last
            // zip entry so it can include errors from all earlier stages.
            StringWriter snapshotLog = new StringWriter();
            snapshotLog.append("Snapshot started at " + Calendar.getInstance().getTime() + "\n");

            // Adding machine equipment snapshot
            try {
                addPhysicalConfig(machineIP, headPorts[0], out);
            } catch (Exception e) {
                String error = "Error creating hardware shared memory snapshot";
                snapshotLog.append(error + "\n");
                e.printStackTrace(new PrintWriter(snapshotLog, true));
                log.error(error, e);
            }

            // Adding database snapshot
            try {
                addDatabaseSnapshot(machineIP, out);
            } catch (Exception e) {
                String error = "Error creating database snapshot";
                snapshotLog.append(error + "\n");
                e.printStackTrace(new PrintWriter(snapshotLog, true));
                log.error(error, e);
            }

            // This connection to the executive on machineIP at vroomPort is used only to list the
            // cards and read the master slot. Each card then gets its own connection in
            // addCardSnapshot.
            JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL(machineIP, vroomPort);
            JMXConnector jmxc = null;
            try {
                jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
                MBeanServerConnection server = jmxc.getMBeanServerConnection();
                ExecutiveManagementMBean executiveManagement = MBeanUtils.getMBeanProxy(server,
                        ExecutiveManagementMBean.MBEAN_NAME,
                        ExecutiveManagementMBean.class);

                InetAddress[] addresses = executiveManagement.getInetAddresses();
                // Slot of the unit being asked; addCardSnapshot tags the card whose own slot
                // equals this value as master.
                int masterSlot = executiveManagement.getOurSlot();

                for (InetAddress addresse : addresses) {
                    try {
                        // Wrapped per address so one unreachable card does not skip the cards
                        // after it.
                        addCardSnapshot(snapshotLog, masterSlot, addresse, itemsToSnap, vroomPort, nbHeadPerOutputCard, headPorts, out);
                    } catch (Exception e) {
                        String error = "Error creating card config snapshot";
                        snapshotLog.append(error + "\n");
                        e.printStackTrace(new PrintWriter(snapshotLog, true));
                        log.error(error, e);
                    }
                }
            } catch (Exception e) {
                String error = "Error getting cards ip addresses";
                snapshotLog.append(error + "\n");
                e.printStackTrace(new PrintWriter(snapshotLog, true));
                log.error(error, e);
            } finally {
                // Close failures are ignored so they cannot hide the result of the snapshot
                // itself.
                if (jmxc != null) {
                    try {
                        jmxc.close();
                    } catch (IOException e) {
                    }
                }
            }

            try {
                snapshotLog.append("Snapshot ended at " + Calendar.getInstance().getTime() + "\n");
                ZipUtil.addToZip(snapshotLog.toString(), "snapshot.log", out);
            } catch (Exception e) {
                log.fatal("Error writting snapshot log", e);
            }

        } finally {
            if (out != null) {
                try {
                    // finish writes the zip central directory; without it the archive sent to the
                    // client cannot be opened. close also closes the response stream.
                    out.flush();
                    out.finish();
                    out.close();
                } catch (Exception e) {
                    log.error("Error creating machine snapshot", e);
                }
            }
        }
    }

    /**
     * Lazily fetches the configuration from the XAdmin MBean on MACHINE_IP and stores it in the
     * shared field. Any failure, including a connection failure, is reported as an IOException
     * that mentions the XML file and the exception's cause.
     */
    private SystemSnapshotConfig getSystemSnapshotConfig() throws IOException {

        if (systemSnapshotConfig != null) {
            return systemSnapshotConfig;
        }
        try {
            systemSnapshotConfig = getXAdminMBean().getSystemSnapshotConfig();
            return systemSnapshotConfig;

        } catch (Exception e) {
            throw new IOException("Error while parsing the SystemSnapshotConfig.xml file.\n" + e.getCause());
        }
    }

    /**
     * Add the hardware shared memory snapshot to the provided zip file
     *
     * @param out the zip file to add the snapshot to
     * @throws Exception in case of error
     */
    public void addHardwareSharedMemorySnapshot(String name, InetAddress address, String[] headPorts, ZipOutputStream out, StringWriter snapshotLog) throws Exception {
        SystemSnapshotConfig snapConfig = getSystemSnapshotConfig();
        int NB_SNAP;
        SnapshotConfigurationItem configItem = snapConfig.getConfigurationItem("memorySnapshotAmount");

        if (configItem != null) {
            NB_SNAP = Integer.parseInt(configItem.getValue());
        } else {
            NB_SNAP = 3;
        }
        String snapFile = "/tmp/membuffer";

        try {
            DAQManagementMBean daqManagement = getDAQManagementMBean(address);

            daqManagement.snapByteBuffer(snapFile, NB_SNAP);

            for (int i = 0; i < NB_SNAP; i++) {
                // Builds a one-off "file" item for each buffer; masterOnly is false and true is
                // passed as the master flag.
                ItemToSnap itemToSnap = new ItemToSnap();
                itemToSnap.setType("file");
                itemToSnap.setMasterOnly(false);
                itemToSnap.setPath(snapFile + "." + i);
                itemToSnap.snap(address, out, snapshotLog, name + "/SharedMemorySnapshot", true);
            }

        } finally {
            new File(snapFile).delete();
            for (int i = 0; i < NB_SNAP; i++) {
                new File(snapFile + "." + i).delete();
            }
        }
    }

    /**
     * Opens a dedicated JMX connection to the head port and returns the DAQ equipment description
     * as a string. The connection is closed on both success and failure, and any error is thrown
     * to the caller.
     */
    private String getPhysicalLayout(String machineIP, String headPort) throws Exception {
        JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL(machineIP, headPort);
        JMXConnector jmxc = null;

        try {
            jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
            MBeanServerConnection server = jmxc.getMBeanServerConnection();
            DAQManagementMBean daqManagement = MBeanUtils.getMBeanProxy(server,
                    DAQManagementMBean.MBEAN_NAME,
                    DAQManagementMBean.class);

            return daqManagement.snapEquipmentString();

        } finally {
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Add a physical configuration to the provided zip file
     *
     * @param out the zip file to add the snapshot to
     * @throws Exception in case of error
     */
    public void addPhysicalConfig(String machineIP, String headPort, ZipOutputStream out) throws Exception {
        ZipUtil.addToZip(getPhysicalLayout(machineIP, headPort),
                "PhysicalLayout.txt", out);
    }

    /**
     * Add a db snapshot to the provided zip file
     *
     * @param out the zip file to add the snapshot to
     * @throws Exception in case of error
     */
    public void addDatabaseSnapshot(String machineIP, ZipOutputStream out) throws Exception {

        // call getDatabaseSnapshoot on the vroom mbean. Always request it from the local vroom
        XAdminMBean xadminMBean = JmxConnectionManager.getInstance().getMBeanProxy(
                MBeanUtils.getURL("127.0.0.1", "8086"),
                XAdminMBean.MBEAN_NAME,
                XAdminMBean.class, 1000);

        URL url = xadminMBean.getDatabaseSnapshoot();

        URLConnection con = url.openConnection();

        ZipUtil.addToZip(con.getInputStream(),
                "DatabaseSnapshot.zip", out);
    }

    /**
     * Uses the system name reported by the executive as the prefix of the download file name. Any
     * failure is swallowed here so that a missing name never stops the archive.
     */
    public String getSystemName(String machineIP, String vroomPort) {
        JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL(machineIP, vroomPort);
        JMXConnector jmxc = null;

        try {
            jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
            MBeanServerConnection server = jmxc.getMBeanServerConnection();
            ExecutiveManagementMBean executiveManagement = MBeanUtils.getMBeanProxy(server,
                    ExecutiveManagementMBean.MBEAN_NAME,
                    ExecutiveManagementMBean.class);
            return executiveManagement.getSystemName();
        } catch (Exception e) {
            return "";
        } finally {
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Add to the provided zip file all relevant snapshots for a specific card
     *
     */
    public void addCardSnapshot(StringWriter snapshotLog, int masterSlot, InetAddress address, List<ItemToSnap> snapshotItems, String vroomPort,
                                int nbHeadPerOutputCard, String[] headPorts, ZipOutputStream out) throws Exception {
        String name = address.getHostName();
        boolean master = false;
        snapshotLog.append("Performing snapshot for card: " + address + "\n");
        JMXConnector jmxc = null;

        try {
            JMXServiceURL VROOM_JMX_SERVER_URL = MBeanUtils.getURL(address.getHostAddress(), vroomPort);
            jmxc = JMXConnectorFactory.connect(VROOM_JMX_SERVER_URL);
            MBeanServerConnection server = jmxc.getMBeanServerConnection();
            ExecutiveManagementMBean executiveManagement = MBeanUtils.getMBeanProxy(server,
                    ExecutiveManagementMBean.MBEAN_NAME,
                    ExecutiveManagementMBean.class);

            // add the master tag
            if (executiveManagement.getOurSlot() == masterSlot) {
                // The suffix becomes part of every entry path for this card, so it also changes
                // the folder name inside the zip.
                name = name + " (master)";
                master = true;
            }

            addVMHealthReport(snapshotLog, name + "/vroom/VMHealthReport.txt", address, vroomPort, out);
            addThreadDump(snapshotLog, name + "/vroom/ThreadDump.txt", address, vroomPort, out);

            try {
                ZipUtil.addToZip(executiveManagement.getDMesgReport(),
                        name + "/dmesg", out);
            } catch (Exception e) {
                String error = "Cannot get dmesg report (ip " + address.getHostAddress() + ")";
                snapshotLog.append(error + "\n");
                e.printStackTrace(new PrintWriter(snapshotLog, true));
                log.error(error, e);
            }

            try {
                ZipUtil.addToZip(executiveManagement.getSystemPropertiesReport(),
                        name + "/vroom/system.properties", out);
            } catch (Exception e) {
                String error = "Cannot get system property report (ip " + address.getHostAddress() + ")";
                snapshotLog.append(error + "\n");
                e.printStackTrace(new PrintWriter(snapshotLog, true));
                log.error(error, e);
            }

            int slot = executiveManagement.getOurSlot();
            // The number of heads is capped by both the configuration and the available ports. For
            // example, headsPerCard 2 with three ports visits heads 0 and 1 on ports [0] and [1],
            // while headsPerCard 4 with two ports visits only two heads.
            for (int x = 0; x < nbHeadPerOutputCard && x < headPorts.length; x++) {
                addHeadSnapshot(snapshotLog, name, address, slot, x, headPorts[x], out);
            }
        } finally {
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException e) {
                }
            }
        }

        // Collections.sort is stable, so items with equal order values keep their configuration
        // order. Sorting the shared list again for each card gives the same order every time.
        Collections.sort(snapshotItems, new SnapshotItemComparator());
        for (ItemToSnap item : snapshotItems) {
            // Runs after the executive connection is closed, so slow item commands do not hold it
            // open.
            item.snap(address, out, snapshotLog, name, master);
        }

        // Adding Hardware Shared Memory snapshot
        try {
            addHardwareSharedMemorySnapshot(name, address, headPorts, out, snapshotLog);
        } catch (Exception e) {
            String error = "Error creating hardware shared memory snapshot for card '" + address.getHostAddress() + "'";
            snapshotLog.append(error + "\n");
            e.printStackTrace(new PrintWriter(snapshotLog, true));
            log.error(error, e);
        }
    }


    /**
     * Add to the provided zip file all relevant snapshots for a specific head
     *
     */
    public void addHeadSnapshot(StringWriter snapshotLog, String name, InetAddress address, int hardSlotID, int headNumber, String headPort, ZipOutputStream out) {

        JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL(address.getHostAddress(), headPort);
        JMXConnector jmxc = null;
        addVMHealthReport(snapshotLog, name + "/" + headPort + "/VMHealthReport.txt", address, headPort, out);
        addThreadDump(snapshotLog, name + "/" + headPort + "/ThreadDump.txt", address, headPort, out);

        try {
            jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
            MBeanServerConnection server = jmxc.getMBeanServerConnection();
            // The MBean name is the base name with the head number appended, so head 0 and head 1
            // are separate registrations in the same VM.
            HeadProxyMBean headProxy = MBeanUtils.getMBeanProxy(server,
                    HeadProxyMBean.MBEAN_NAME + headNumber,
                    HeadProxyMBean.class);

            ZipUtil.addToZip(headProxy.getSystemPropertiesReport(),
                    name + "/" + headPort + "/system.properties", out);

        } catch (Exception e) {
            String error = "Error in head snapshot. JMX_SERVER '" + JMX_SERVER_URL + "' hardSlotID=" + hardSlotID + " headNumber=" + headNumber;
            snapshotLog.append(error + "\n");
            e.printStackTrace(new PrintWriter(snapshotLog, true));
            log.error(error, e);
        } finally {
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException e) {
                }
            }
        }

        addScreenCapture(snapshotLog, name, address, headNumber, out);
    }

    /**
     * Writes heap figures in kbytes using integer division. For example, 3,145,728 used bytes
     * prints as 3072. An undefined maximum of -1 prints as 0. The report ends with the IDs of
     * threads in a monitor deadlock, if any. Any failure, including a ZipException for a repeated
     * entry name, is logged instead of thrown.
     */
    public void addVMHealthReport(StringWriter snapshotLog, String reportLocation, InetAddress address, String vmPort, ZipOutputStream out) {
        JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL(address.getHostAddress(), vmPort);
        JMXConnector jmxc = null;

        try {
            jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
            MBeanServerConnection server = jmxc.getMBeanServerConnection();
            ThreadMXBean threadMBean = ManagementFactory.newPlatformMXBeanProxy(server,
                    ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);

            MemoryMXBean memoryMBean = ManagementFactory.newPlatformMXBeanProxy(server,
                    ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);

            MemoryUsage usage = memoryMBean.getHeapMemoryUsage();

            ZipEntry entry = new ZipEntry(reportLocation);
            out.putNextEntry(entry);
            out.flush();
            try {
                // The writer is flushed but not closed, because closing it would close the shared
                // zip stream. It uses the platform default charset.
                OutputStreamWriter writer = new OutputStreamWriter(out);
                writer.append("Memory report:\n");
                writer.append("Used      : ").append("" + usage.getUsed() / 1024).append(" kbytes").append("\n");
                writer.append("Committed : ").append("" + usage.getCommitted() / 1024).append(" kbytes").append("\n");
                writer.append("Max       : ").append("" + usage.getMax() / 1024).append(" kbytes").append("\n");

                writer.append("\n");

                writer.append("Thread report:\n");
                long[] deadLockedThreads = threadMBean.findMonitorDeadlockedThreads();
                if (deadLockedThreads == null || deadLockedThreads.length == 0) {
                    writer.append("No deadlocked threads");
                } else {
                    writer.append("The following thread are in deadlock: ").append(ArrayUtils.toString(deadLockedThreads));
                }
                writer.append("\n");
                writer.flush();

                out.flush();
            } finally {
                // The entry is closed even if writing fails, so the next putNextEntry on the
                // shared stream is not refused.
                out.closeEntry();
                out.flush();
            }


        } catch (Exception e) {
            String error = "Error getting thread report. JMX_SERVER '" + JMX_SERVER_URL + "'";
            snapshotLog.append(error + "\n");
            e.printStackTrace(new PrintWriter(snapshotLog, true));
            log.error(error, e);
        } finally {
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same entry and connection handling as addVMHealthReport, but the entry holds the text dump
     * of every live thread in the remote VM.
     */
    public void addThreadDump(StringWriter snapshotLog, String reportLocation, InetAddress address, String vmPort, ZipOutputStream out) {
        JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL(address.getHostAddress(), vmPort);
        JMXConnector jmxc = null;

        try {
            jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
            MBeanServerConnection server = jmxc.getMBeanServerConnection();
            ThreadMXBean threadMBean = ManagementFactory.newPlatformMXBeanProxy(server,
                    ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean.class);

            ZipEntry entry = new ZipEntry(reportLocation);
            out.putNextEntry(entry);
            out.flush();
            try {
                OutputStreamWriter writer = new OutputStreamWriter(out);

                writer.append(getThreadDumpContent(threadMBean));
                writer.flush();
                out.flush();
            } finally {
                out.closeEntry();
                out.flush();
            }


        } catch (Exception e) {
            String error = "Error getting thread dump. JMX_SERVER '" + JMX_SERVER_URL + "'";
            snapshotLog.append(error + "\n");
            e.printStackTrace(new PrintWriter(snapshotLog, true));
            log.error(error, e);
        } finally {
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Asks for each thread's full stack with Integer.MAX_VALUE. The version check then chooses
     * ThreadInfo.toString or the hand-built text. In the hand-built branch, a 12-frame stack
     * prints frames 0 to 7 followed by "...", and a 5-frame stack prints all five with no
     * ellipsis. The blocked or waiting lock line appears only after frame 0.
     */
    private String getThreadDumpContent(ThreadMXBean threadMBean) {
        StringBuilder sb = new StringBuilder();
        long[] result = threadMBean.getAllThreadIds();
        for (long id : result) {
            ThreadInfo ti = threadMBean.getThreadInfo(id, Integer.MAX_VALUE);
            // null for a thread that ended since getAllThreadIds
            if (ti == null) {
                continue;
            }
            // see java.lang.management.ThreadInfo.toString()

            if (VMVersionComparator.getInstance().compare("1.6") > 0) {

                // in java 1.7 this is the implementation
                sb.append(ti.toString());

            } else {
                // emulation of java 1.7 output:

                sb.append("\"").append(ti.getThreadName()).append("\"")
                        .append(" Id=").append(ti.getThreadId()).append(" ")
                        .append(ti.getThreadState());
                if (ti.getLockName() != null) {
                    sb.append(" on " + ti.getLockName());
                }
                if (ti.getLockOwnerName() != null) {
                    sb.append(" owned by \"" + ti.getLockOwnerName()
                            + "\" Id=" + ti.getLockOwnerId());
                }
                if (ti.isSuspended()) {
                    sb.append(" (suspended)");
                }
                if (ti.isInNative()) {
                    sb.append(" (in native)");
                }
                sb.append('\n');
                // i is declared outside the loop so the check after the loop can tell whether
                // frames were cut.
                int i = 0;
                for (i = 0; i < ti.getStackTrace().length && i < MAX_FRAMES; i++) {
                    StackTraceElement ste = ti.getStackTrace()[i];
                    sb.append("\tat " + ste.toString());
                    sb.append('\n');
                    if (i == 0) {
                        switch (ti.getThreadState()) {
                            case BLOCKED: {
                                sb.append("\t-  blocked on " + ti.getLockName());
                                sb.append('\n');
                                break;
                            }
                            case WAITING: {
                                sb.append("\t-  waiting on " + ti.getLockName());
                                sb.append('\n');
                                break;
                            }
                            case TIMED_WAITING: {
                                sb.append("\t-  waiting on " + ti.getLockName());
                                sb.append('\n');
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                if (i < ti.getStackTrace().length) {
                    sb.append("\t...");
                    sb.append('\n');
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Fetches a JPEG of the head's screen from the card's HTTP service on port 8080. It uses a 10
     * s connect timeout and a 15 s read timeout, so a stalled card cannot block the archive
     * forever. Failures are logged, not thrown.
     */
    public void addScreenCapture(StringWriter snapshotLog, String name, InetAddress address, int headNo, ZipOutputStream out) {
        try {
            URL logServlet = new URL("http://" + address.getHostAddress() + ":8080/logs/screen?head=" + headNo);
            URLConnection con = logServlet.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.connect();

            ZipUtil.addToZip(con.getInputStream(), name + "/screencapture_head" + headNo + ".jpg", out);

        } catch (Exception e) {
            String error = "Error in head screen capture. Card " + address + " head " + headNo;
            snapshotLog.append(error + "\n");
            e.printStackTrace(new PrintWriter(snapshotLog, true));
            log.error(error, e);
        }
    }

    /**
     * DAQ service of a card at port 8084, fetched through the connection manager with a timeout
     * argument of 1000.
     */
    private DAQManagementMBean getDAQManagementMBean(InetAddress address) throws ServiceException {
        return JmxConnectionManager.getInstance().getMBeanProxy(
                MBeanUtils.getURL(address.getHostAddress(), "8084"),
                DAQManagementMBean.MBEAN_NAME,
                DAQManagementMBean.class, 1000);
    }

    /**
     * The configuration source is always the unit named by the MACHINE_IP init parameter at port
     * 8086, whatever ip the request names.
     */
    private XAdminMBean getXAdminMBean() throws ServiceException {
        return JmxConnectionManager.getInstance().getMBeanProxy(
                MBeanUtils.getURL(getServletContext().getInitParameter("MACHINE_IP"), "8086"),
                XAdminMBean.MBEAN_NAME,
                XAdminMBean.class, 1000);
    }

    /**
     * Sorts items in ascending order of their order value; equal values compare as 0.
     */
    private class SnapshotItemComparator implements Comparator<ItemToSnap> {

        @Override
        public int compare(ItemToSnap object1, ItemToSnap object2) {
            int order1 = object1.getOrder();
            int order2 = object2.getOrder();

            if (order1 == order2) {
                return 0;
            } else if (order1 < order2) {
                return -1;
            } else if (order1 > order2) {
                return 1;
            } else {
                return -1;
            }
        }
    }

}
