/*
 * Drives SystemSnapshotService through a GET on /snapshot with mocked XAdmin, DAQ and executive
 * MBeans, then checks the zip or text it writes back. Each request runs inside a Device built from
 * the mocks passed to get. Any JMX URL recorded there must be a loopback address on 8084 or 8086,
 * the head port and vroomPort set up in frame(). entries unpacks the response body into
 * name-to-text pairs in zip order, so a test can compare the entry list as one string. The thread
 * dump test calls addThreadDump directly, with ManagementFactory mocked statically.
 */
package com.briberia.xadmin.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.*;
import java.net.InetAddress;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.springframework.mock.web.*;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.adapter.vroom.util.snapshot.*;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.monako.daq.spi.DAQManagementMBean;

/**
 * The system snapshot zip from test doubles. The executive MBean reports no card, so no card
 * snapshot (ssh/scp, screen captures) is taken.
 */
class SystemSnapshotServiceTest {

    /**
     * JUnit creates a fresh folder for each test; it holds the database snapshot file served
     * through getDatabaseSnapshoot.
     */
    @TempDir
    Path folder;
    private final XAdminMBean xadmin = mock(XAdminMBean.class);
    private final DAQManagementMBean daq = mock(DAQManagementMBean.class);
    private final ExecutiveManagementMBean executive = mock(ExecutiveManagementMBean.class);
    /**
     * Sent as the ip parameter of every request; asksOnlyTheUnitsOfTheFrame changes it to a unit
     * that is, or is not, among the executive's addresses.
     */
    private String ip = "127.0.0.1";

    /**
     * Stubs each answer the service reads: one head port, the vroomPort item, a database URL, the
     * equipment text and the system name used in the download file name.
     */
    @BeforeEach
    void frame() throws Exception {
        SystemSnapshotConfig config = new SystemSnapshotConfig();
        config.getHeadPortItems().add(new SnapshotHeadPortItem("8084"));
        config.getConfigurationItems().add(new SnapshotConfigurationItem("vroomPort", "8086"));
        when(xadmin.getSystemSnapshotConfig()).thenReturn(config);
        Path database = Files.write(folder.resolve("DatabaseSnapshot.zip"), "db".getBytes());
        // The URL points at the two-byte file just written, so the DatabaseSnapshot.zip entry must
        // read "db".
        when(xadmin.getDatabaseSnapshoot()).thenReturn(database.toUri().toURL());
        when(daq.snapEquipmentString()).thenReturn("Slot 1: card");
        when(executive.getSystemName()).thenReturn("Frame1");
        when(executive.getInetAddresses()).thenReturn(new InetAddress[0]);
    }

    /**
     * Only the MBeans passed in doubles are reachable during the request; leaving out daq or
     * executive is how logsWhatCouldNotBeTaken provokes failures.
     */
    private MockHttpServletResponse get(String part, Object... doubles) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/snapshot");
        request.addParameter("part", part);
        request.addParameter("ip", ip);
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (Device device = new Device(doubles)) {
            Device.init(new SystemSnapshotService()).service(request, response);
            for (Object url : device.urls) {
                assertTrue(url.toString().matches(".*//127\\.0\\.0\\.\\d:(8084|8086)/jmxrmi"), url.toString());
            }
        }
        return response;
    }

    /**
     * LinkedHashMap keeps zip order, so keySet().toString() checks both names and order;
     * IOUtils.toString stops at the end of the current entry.
     */
    private static Map<String, String> entries(MockHttpServletResponse response) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            entries.put(entry.getName(), IOUtils.toString(zip, "UTF-8"));
        }
        return entries;
    }

    @Test
    void zipsLayoutDatabaseAndLog() throws Exception {
        MockHttpServletResponse response = get("all", xadmin, daq, executive);
        assertEquals("application/x-zip", response.getContentType());
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment; filename=\"Frame1_System_Snapshot_"));
        Map<String, String> entries = entries(response);
        // The exact list, in this order; with no card addresses there are no card or screen
        // capture entries.
        assertEquals("[PhysicalLayout.txt, DatabaseSnapshot.zip, snapshot.log]", entries.keySet().toString());
        assertEquals("Slot 1: card", entries.get("PhysicalLayout.txt"));
        assertEquals("db", entries.get("DatabaseSnapshot.zip"));
        assertTrue(entries.get("snapshot.log").startsWith("Snapshot started at"));
        // Any "Error" in the log fails the test, and the whole log is shown as the failure
        // message.
        assertFalse(entries.get("snapshot.log").contains("Error"), entries.get("snapshot.log"));
        verify(executive).getInetAddresses();

        // A single part comes back as plain text rather than a zip, and it needs no executive
        // MBean.
        assertEquals("Slot 1: card", get("physicalLayout", xadmin, daq).getContentAsString());
    }

    @Test
    void logsWhatCouldNotBeTaken() throws Exception {
        // An empty part still produces a zip; with only xadmin reachable, the layout entry is left
        // out and the two failures are written to the log instead of ending the snapshot.
        Map<String, String> entries = entries(get("", xadmin));
        assertEquals("[DatabaseSnapshot.zip, snapshot.log]", entries.keySet().toString());
        String log = entries.get("snapshot.log");
        assertTrue(log.contains("Error creating hardware shared memory snapshot"), log);
        assertTrue(log.contains("Error getting cards ip addresses"), log);
        // Unlike the zip, a single-part request turns the missing DAQ MBean into HTTP 500.
        assertEquals(500, get("physicalLayout", xadmin).getStatus());
    }

    @Test
    void asksOnlyTheUnitsOfTheFrame() throws Exception {
        when(executive.getInetAddresses()).thenReturn(new InetAddress[] {InetAddress.getByName("127.0.0.3")});
        ip = "127.0.0.3";
        assertEquals("Slot 1: card", get("physicalLayout", xadmin, daq, executive).getContentAsString());

        ip = "127.0.0.9";
        MockHttpServletResponse response = get("physicalLayout", xadmin, daq, executive);
        assertEquals(500, response.getStatus());
        assertEquals("Not a unit of this frame: 127.0.0.9", response.getErrorMessage());
        assertThrows(IOException.class, () -> get("all", xadmin, daq, executive));
        // Only the accepted request reached the DAQ MBean, and the rejected all request stopped
        // before reading the system name.
        verify(daq, times(1)).snapEquipmentString();
        verify(executive, never()).getSystemName();
    }

    @Test
    void threadDumpSkipsAThreadThatEndedMeanwhile() throws Exception {
        ThreadMXBean threads = mock(ThreadMXBean.class);
        ThreadInfo main = mock(ThreadInfo.class);
        when(main.toString()).thenReturn("\"main\" Id=1 RUNNABLE\n");
        when(threads.getAllThreadIds()).thenReturn(new long[] {1, 2});
        // Thread 2 has no stubbed ThreadInfo, so Mockito returns null for it, as the platform bean
        // does for a thread that ended between the two calls.
        when(threads.getThreadInfo(1, Integer.MAX_VALUE)).thenReturn(main); // thread 2 has ended
        StringWriter log = new StringWriter();
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (Device device = new Device(); MockedStatic<ManagementFactory> factory = mockStatic(ManagementFactory.class);
                ZipOutputStream zip = new ZipOutputStream(response.getOutputStream())) {
            // Every ThreadMXBean proxy request gets the mock, so the dump comes from it and not
            // from a remote JVM.
            factory.when(() -> ManagementFactory.newPlatformMXBeanProxy(any(), anyString(), eq(ThreadMXBean.class))).thenReturn(threads);
            new SystemSnapshotService().addThreadDump(log, "vroom/ThreadDump.txt", InetAddress.getByName("127.0.0.2"), "8086", zip);
        }
        // The null info is skipped without a log line, and the entry holds only thread 1's text.
        assertEquals("", log.toString());
        assertEquals("{vroom/ThreadDump.txt=\"main\" Id=1 RUNNABLE\n}", entries(response).toString());
    }
}
