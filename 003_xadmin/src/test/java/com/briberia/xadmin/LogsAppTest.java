/*
 * Exercises the log servlet, the log merger, the screen-capture servlet and the cluster-repair
 * servlet through mock requests against files in a per-test temporary directory. setUp points the
 * log servlet's log_root at that directory and writes two logs whose timestamps interleave:
 * vroom.log holds seconds 0, 1, 3, 5 and 6, and diag.log holds seconds 2 and 4. The view and merge
 * tests rely on that layout. Each test builds its request with the get helper and checks the
 * returned page, status or file.
 */
package com.briberia.xadmin;

import static org.junit.jupiter.api.Assertions.*;

import com.briberia.adapters.vroom.config.ConfigurationFacade;
import com.briberia.adapters.vroom.config.ConfigurationFacadeFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

class LogsAppTest {
    private static final String PAD = " - message long enough for the level column to be read";
    @TempDir
    Path root;
    private LogServlet logServlet;

    @BeforeEach
    void setUp() throws Exception {
        MockServletContext context = new MockServletContext();
        context.addInitParameter("log_root", root.toString());
        logServlet = new LogServlet();
        logServlet.init(new MockServletConfig(context));
        // The last line is 37 characters of prefix plus 3100 x, 3137 in all; viewProcessed expects
        // 137 of them to be skipped, leaving 3000 shown.
        write("vroom.log", "2024-01-01 10:00:00,000 INFO  [main] start" + PAD,
                "2024-01-01 10:00:00,100 INFO  [main] ******************************************************************",
                "2024-01-01 10:00:01,000 ERROR [main] failed" + PAD,
                "2024-01-01 10:00:03,000 WARN  [main] odd" + PAD,
                "2024-01-01 10:00:05,000 DEBUG [main] detail" + PAD,
                "2024-01-01 10:00:06,000 INFO  [main] " + "x".repeat(3100));
        write("diag.log", "2024-01-01 10:00:02,000 INFO  [diag] two" + PAD, "2024-01-01 10:00:04,000 INFO  [diag] four" + PAD);
    }

    /**
     * Creates the parent folders first, so names such as dir/sub/b.log work.
     */
    private File write(String name, String... lines) throws Exception {
        Path p = root.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, List.of(lines));
        return p.toFile();
    }

    /**
     * Params are taken as name, value pairs, so get(s, "/", "file", "diag.log") adds
     * file=diag.log; an odd count fails on the missing value.
     */
    private static MockHttpServletResponse get(HttpServlet servlet, String servletPath, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", servletPath);
        request.setServletPath(servletPath);
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    @Test
    void viewProcessed() throws Exception {
        String page = get(logServlet, "/vroom.log").getContentAsString();
        assertTrue(page.contains("#FF8080\">2024-01-01 10:00:01,000 ERROR"));
        assertTrue(page.contains("#FFFF80\">2024-01-01 10:00:03,000 WARN"));
        assertTrue(page.contains("gray\">2024-01-01 10:00:05,000 DEBUG"));
        assertTrue(page.contains("<A NAME=\"startApplicationCount0\">"));
        assertTrue(page.contains("Line too long! Skipped 137 characters."));
        // regex keeps ERROR and WARN lines and exclude then drops WARN, so failed stays while odd
        // (WARN) and detail (DEBUG) are gone.
        page = get(logServlet, "/", "regex", ".*(ERROR|WARN).*", "exclude", ".*WARN.*").getContentAsString();
        assertTrue(page.contains("failed") && !page.contains("odd") && !page.contains("detail"));
    }

    @Test
    void mergeOrdersByTimestamp() throws Exception {
        String page = get(logServlet, "/vroom.log", "merge", "diag.log").getContentAsString();
        // indexOf gives -1 for a missing timestamp, so one > 0 also checks presence; the chain
        // checks seconds 1, 2, 3 in order and 4 before 5 across both files.
        int one = page.indexOf("10:00:01"), two = page.indexOf("10:00:02"), three = page.indexOf("10:00:03");
        assertTrue(one > 0 && one < two && two < three && page.indexOf("10:00:04") < page.indexOf("10:00:05"));
    }

    @Test
    void mergerReadsEveryLineOnceThenEnds() throws Exception {
        // File a holds seconds 2 and 9, b holds 1, 3 and 4, and the empty file adds nothing; lines
        // must come out in time order whatever file holds them.
        LogMerger merger = new LogMerger();
        merger.addLog(write("a.log", "2024-01-01 10:00:02,000 a2", "2024-01-01 10:00:09,000 a9"));
        merger.addLog(write("b.log", "2024-01-01 10:00:01,000 b1", "2024-01-01 10:00:03,000 b3", "2024-01-01 10:00:04,000 b4"));
        merger.addLog(write("empty.log"));
        List<String> lines = new ArrayList<>();
        for (String s; (s = merger.getNextLine()) != null;) {
            // The timestamp and the space after it take 24 characters, so "2024-01-01 10:00:02,000
            // a2" becomes "a2".
            lines.add(s.substring(24));
        }
        assertEquals(List.of("b1", "a2", "b3", "b4", "a9"), lines);
        assertNull(merger.getNextLine());
    }

    @Test
    void rawFileFolderZipDeleteAndRefusedPaths() throws Exception {
        assertEquals(Files.readString(root.resolve("diag.log")), get(logServlet, "/", "file", "diag.log").getContentAsString());
        write("dir/a.log", "A");
        write("dir/sub/b.log", "B");
        // A folder is returned as a zip of the files below it, sub-folders included, each named
        // relative to it with a leading slash; folders get no entry of their own, hence two names.
        MockHttpServletResponse zip = get(logServlet, "/dir");
        assertEquals("application/x-zip", zip.getContentType());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        assertEquals(2, names.size());
        assertTrue(names.containsAll(List.of("/a.log", "/sub/b.log")));
        write("gone.log", "bye");
        // raw with delete returns the content and then removes the file.
        assertEquals("bye\n", get(logServlet, "/gone.log", "raw", "true", "delete", "true").getContentAsString());
        assertFalse(root.resolve("gone.log").toFile().exists());
        // An absolute path, a climb above the log root and a climb hidden after a subfolder must
        // each be answered with a SecurityException in the page.
        for (String path : new String[] { "/etc/passwd", "../vroom.log", "dir/../../x" }) {
            assertTrue(get(logServlet, "/", "file", path).getContentAsString().contains("SecurityException"), path);
        }
    }

    @Test
    void help() throws Exception {
        assertTrue(get(logServlet, "/", "help", "").getContentAsString().startsWith("Usage:"));
    }

    @Test
    void setLevelReportsFailurePerIpAndPort() throws Exception {
        int port;
        // Binding port 0 picks a free loopback port, and closing the socket at once leaves nothing
        // listening there, so each attempt to reach it fails.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String page = get(logServlet, "/", "set", "com.briberia.*", "level", "DEBUG", "port", port + "," + port, "ip", "127.0.0.1")
                .getContentAsString();
        // The port is listed twice, so two failure lines are expected; split with limit -1 keeps
        // trailing empty pieces, so pieces minus one counts the matches even at the end of the
        // page.
        assertEquals(2, page.split("Unable to set level: ip=127.0.0.1 port=" + port, -1).length - 1);
        assertFalse(page.contains("Log level set"));
    }

    @Test
    void screenRefusesMissingOrBadParameters() throws Exception {
        ScreenCaptureServlet screen = new ScreenCaptureServlet();
        MockHttpServletResponse response = get(screen, "/screen");
        assertEquals(500, response.getStatus());
        assertEquals("Missing 'head' parameter.", response.getErrorMessage());
        assertEquals(400, get(screen, "/screen", "head", "1", "format", "../x").getStatus());
    }

    @Test
    void clusterRepairRenamesAndReaddresses() throws Exception {
        File federation = write("federation.properties", "frameA=10.0.0.1", "frameB=10.0.0.2");
        // Points ConfigurationFacadeFactory at the test file, so both the servlet and the facade
        // below use it.
        System.setProperty(ConfigurationFacadeFactory.FEDERATION_FILE_PROPERTY, federation.getPath());
        ClusterRepairServlet repair = new ClusterRepairServlet();
        String out = get(repair, "/repair", "oldFrameName", "frameA", "newFrameName", "frameZ", "newIpAddress", "10.0.0.9")
                .getContentAsString();
        assertTrue(out.endsWith("Done.\n"));
        get(repair, "/repair", "oldFrameName", "frameB", "newIpAddress", "10.0.0.7");
        String data = Files.readString(federation.toPath());
        assertTrue(data.contains("frameZ=10.0.0.9") && data.contains("frameB=10.0.0.7") && !data.contains("frameA"));

        // A missing oldFrameName gives 500, and so does an oldFrameName with neither a new name
        // nor a new address.
        assertEquals(500, get(repair, "/repair", "newFrameName", "x").getStatus());
        assertEquals(500, get(repair, "/repair", "oldFrameName", "frameB").getStatus());
        // An unknown frame is reported in the page body after the local-update line, not as a
        // status.
        assertTrue(get(repair, "/repair", "oldFrameName", "nope", "newFrameName", "n").getContentAsString()
                .endsWith("Updating local database...\nFailed: Unknown frame 'nope' in " + federation.getPath() + "\n"));
        ConfigurationFacade facade = ConfigurationFacadeFactory.getInstance();
        try {
            // Called directly with addIfMissing false: an unknown frame fails, and renaming frameB
            // onto the existing frameZ fails.
            assertThrows(IllegalArgumentException.class, () -> facade.updateFederation("nope", "n", null, false));
            assertThrows(IllegalArgumentException.class, () -> facade.updateFederation("frameB", "frameZ", null, false));
        } finally {
            facade.cleanup();
        }
    }
}
