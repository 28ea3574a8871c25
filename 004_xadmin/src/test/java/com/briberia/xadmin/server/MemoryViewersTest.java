/*
 * Drives the /shm hex viewer and the /raw memory viewer through mock requests, with the DAQ MBean
 * and the static process launcher replaced by Mockito doubles. The shm helper stubs the snapshot
 * call so that it writes a 48-byte file beside the requested path and records both paths, which
 * the after-each hook then deletes. The raw test stubs both loadProcess overloads with one answer,
 * so the exit code shows which overload the servlet picked. Each servlet is built with Device.init
 * inside a Device scope opened on the mock.
 */
package com.briberia.xadmin.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.mockito.MockedStatic;
import org.mockito.invocation.InvocationOnMock;
import org.springframework.mock.web.*;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.monako.daq.spi.DAQManagementMBean;

/** /shm and /raw up to the device scripts (kxoutil, rawmem.sh), which are test doubles here. */
class MemoryViewersTest {

    private final DAQManagementMBean daq = mock(DAQManagementMBean.class);
    /**
     * For the first shm call, index 0 is the path handed to snapByteBuffer and index 1 is the ".0"
     * file written beside it.
     */
    private final List<File> snaps = new ArrayList<>();

    @AfterEach
    void removeSnapFiles() {
        // The viewer may already have removed some of these files; delete then just returns false,
        // so no file has to exist here.
        snaps.forEach(File::delete);
    }

    /** A frame type whose DAQ MBean writes the snapshot itself (AXO2): bytes 0..47. */
    private String shm(String range) throws Exception {
        when(daq.getFrameType()).thenReturn("6");
        doAnswer(i -> {
            // The stub writes to the given path plus ".0", so the viewer must read that suffixed
            // file and not the path it passed in.
            File snap = new File(i.getArgument(0) + ".0");
            snaps.add(new File((String) i.getArgument(0)));
            snaps.add(snap);
            try (FileOutputStream out = new FileOutputStream(snap)) {
                // Each byte's value equals its offset, so every hex pair in the dump names its own
                // position; for example, offset 0x12 prints as "12".
                for (int b = 0; b < 48; b++) {
                    out.write(b);
                }
            }
            return null;
        }).when(daq).snapByteBuffer(anyString());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/shm");
        request.addParameter("range", range);
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (Device device = new Device(daq)) {
            Device.init(new DisplaySnapHEXService()).service(request, response);
        }
        return response.getContentAsString();
    }

    @Test
    void showsTheSharedMemoryRangeAsHex() throws Exception {
        String dump = shm("0x12-20"); // 18..20, from the start of its line
        // The end "20" is decimal (0x14), and bytes on the dumped 16-byte line that fall outside
        // the range print as XX. The line at 0x10 therefore reads XXXX 1213 14XX, followed by five
        // XXXX groups.
        assertTrue(dump.contains("<div id=\"HEX\">\r\n<BR>\n00000010 XXXX 1213 14XX XXXX XXXX XXXX XXXX XXXX </div>"));
        assertFalse(snaps.get(1).exists()); // the snapshot is removed once shown
        // A single number picks one byte: 5 lies on the line at 0, so only the sixth pair, 05, is
        // shown.
        assertTrue(shm("5").contains("<BR>\n00000000 XXXX XXXX XX05 XXXX XXXX XXXX XXXX XXXX </div>"));
        // An empty range dumps the whole snapshot, including the third line, which starts at 0x20.
        assertTrue(shm("").contains("00000020 2021 2223"));
        // Only the lower-case "0x" prefix is taken as hex; "0X1f" reaches number parsing and
        // throws.
        assertThrows(NumberFormatException.class, () -> shm("0X1f"));
    }

    @Test
    void saysWhenNoSnapshotWasMade() throws Exception {
        when(daq.getFrameType()).thenReturn("7");
        // The stub records the path but writes nothing, so no ".0" file exists and the viewer
        // reports the failure instead of a dump.
        doAnswer(i -> snaps.add(new File((String) i.getArgument(0)))).when(daq).snapByteBuffer(anyString());
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (Device device = new Device(daq)) {
            Device.init(new DisplaySnapHEXService()).service(new MockHttpServletRequest("GET", "/shm"), response);
        }
        assertTrue(response.getContentAsString().contains("the snap file could not be created</div></BODY>"));
    }

    /**
     * Argument 1 is the stdout writer, which receives text holding HTML special characters so that
     * escaping can be checked. The return value becomes the exit code.
     */
    private static Object rawmem(InvocationOnMock i) throws IOException {
        ((StringWriter) i.getArgument(1)).write("<in> & out");
        // The array overload returns 0 and the single-string overload returns 2, so a failure
        // message means the string form ran.
        return i.getArgument(0) instanceof String[] ? 0 : 2;
    }

    @Test
    void showsRawMemoryOfTheFramesWithADriver() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/raw");
        request.addParameter("sections", "input,gpi");
        try (Device device = new Device(daq); MockedStatic<ProcessUtil> process = mockStatic(ProcessUtil.class)) {
            process.when(() -> ProcessUtil.loadProcess(any(String[].class), any(StringWriter.class), any(StringWriter.class)))
                    .thenAnswer(MemoryViewersTest::rawmem);
            process.when(() -> ProcessUtil.loadProcess(anyString(), any(StringWriter.class), any(StringWriter.class)))
                    .thenAnswer(MemoryViewersTest::rawmem);
            when(daq.getFrameType()).thenReturn("1");
            MockHttpServletResponse response = new MockHttpServletResponse();
            Device.init(new RawMemoryViewerService()).service(request, response);
            // The script's stdout appears HTML-escaped inside a pre block.
            assertTrue(response.getContentAsString().contains("<pre>\r\n&lt;in&gt; &amp; out\r\n</pre>"));
            // The sections value is passed as one argument, unsplit.
            process.verify(() -> ProcessUtil.loadProcess(eq(new String[] {"rawmem.sh", "input,gpi"}), any(), any()));

            response = new MockHttpServletResponse();
            Device.init(new RawMemoryViewerService()).service(new MockHttpServletRequest("GET", "/raw"), response);
            // Without a sections parameter the command runs as one string containing "null", and
            // its exit code 2 is reported.
            assertTrue(response.getContentAsString().contains("'rawmem.sh null' failed (ret=2)"));

            when(daq.getFrameType()).thenReturn("7");
            response = new MockHttpServletResponse();
            Device.init(new RawMemoryViewerService()).service(request, response);
            // Frame type 7 is refused before any process starts; the times(1) check confirms that
            // only the first request ran the array form.
            assertTrue(response.getContentAsString().contains("frame model (7) does not support raw memory"));
            process.verify(() -> ProcessUtil.loadProcess(any(String[].class), any(), any()), times(1));
        }
        // With no MBean in the Device scope, the raw viewer throws IOException instead of writing
        // a page.
        try (Device device = new Device()) {
            assertThrows(IOException.class, () -> Device.init(new RawMemoryViewerService())
                    .service(request, new MockHttpServletResponse()));
        }
    }
}
