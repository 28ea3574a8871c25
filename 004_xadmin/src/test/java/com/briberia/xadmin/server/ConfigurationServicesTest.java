/*
 * Each test builds a service directly and runs it inside Mockito scopes: mocked FileWriter
 * construction records every write as "path=text" in written, or makes it throw, and a static mock
 * of ProcessUtil replaces the device scripts and returns 0 unless stubbed. The tests check
 * validation messages before anything is written, the exact file contents, which scripts run in
 * which case, and the messages of failed writes and scripts. The stream state check uses a real
 * loopback socket.
 */
package com.briberia.xadmin.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.mockito.*;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.xadmin.client.XAdminException;

/**
 * VLAN, DNS/proxy and stream settings. They live in fixed files under /data: file writers and
 * device scripts are test doubles here, so nothing is written there and no script runs.
 */
class ConfigurationServicesTest {

    /**
     * Each entry is "path=text" for one write call, in call order, shared by every writer mocked
     * within a test.
     */
    private final List<String> written = new ArrayList<>();

    /**
     * context.arguments().get(0) is cast to File, so the recording only works for writers
     * constructed from a File.
     */
    private MockedConstruction<FileWriter> files(boolean fail) {
        return mockConstruction(FileWriter.class, (writer, context) -> doAnswer(i -> {
            if (fail) {
                throw new IOException("disk full");
            }
            return written.add(((File) context.arguments().get(0)).getPath() + "=" + i.getArgument(0));
        }).when(writer).write(anyString()));
    }

    /**
     * Returns the message so each expectation compares plain text.
     */
    private static String error(Executable job) {
        return assertThrows(XAdminException.class, job).getMessage();
    }

    @Test
    void vlanConfigurationIsCheckedWrittenAndRun() throws Exception {
        VlanConfigurationServiceImpl service = new VlanConfigurationServiceImpl();
        // Contains a comment line, a blank line and spaces around "VLAN 20", all of which must
        // pass validation; the text is then written unchanged.
        String valid = "# VLANs\nLAN 1,VLAN 10,10.0.0.1,255.0.0.0\n\nLAN 2, VLAN 20 ,10.0.0.2,255.255.0.0\n";
        try (MockedConstruction<FileWriter> files = files(false); MockedStatic<ProcessUtil> scripts = mockStatic(ProcessUtil.class)) {
            assertEquals("The configuration string cannot be null.", error(() -> service.setVlanConfiguration(null)));
            // Each pair is an input and the exact message it must fail with; line numbers count
            // from 1 and include comment lines, as the "#\nLAN x" case reports line '2'.
            for (String[] bad : new String[][] {
                {"LAN 1,VLAN 10,10.0.0.1", "At least one configuration item is missing on line number '1'."},
                {"LAN 1,VLAN 10,10.0.0.1,255.0.0.0,x", "Too many configuration items on line number '1'."},
                {"#\nLAN x,VLAN 10,10.0.0.1,255.0.0.0", "The LAN identifier: 'LAN x' on line number '2' doesn't meet the format."},
                {"LAN 1,VLAN,10.0.0.1,255.0.0.0", "The VLAN identifier: 'VLAN' on line number '1' doesn't meet the format."},
                {"LAN 1, ,10.0.0.1,255.0.0.0", "Configuration item number '2' on line number '1' must not be empty."},
                {"LAN 1,VLAN 10,::1,255.0.0.0", "The ip address '::1' on line number '1' isn't in IPv4 format."},
                {"LAN 1,VLAN 10,10.0.0.1,255.0.0.0\nLAN 2,VLAN 11,10.0.0.1,255.0.0.0",
                    "The ip address '10.0.0.1' on line number '2' is already used in the configuration."},
                {"LAN 1,VLAN 10,10.0.0.1,::1", "The subnet mask '::1' on line number '1' isn't in IPv4 format."}}) {
                assertEquals(bad[1], error(() -> service.setVlanConfiguration(bad[0])));
            }
            // No rejected input may create a writer or run a script, so validation finishes before
            // any file or device step.
            assertTrue(files.constructed().isEmpty());
            scripts.verifyNoInteractions();

            service.setVlanConfiguration(valid);
            assertEquals(Arrays.asList("/data/config/vlan.conf=" + valid), written);
            scripts.verify(() -> ProcessUtil.loadProcess("/usr/local/k3/bin/vlanclean.bash", "vlanclean.bash"));
            scripts.verify(() -> ProcessUtil.loadProcess("/usr/local/k3/bin/vlan.bash", "vlan.bash"));
            // Unstubbed, loadProcess returns 0, which the service takes as success; returning 1
            // for the clean script makes the next call fail.
            scripts.when(() -> ProcessUtil.loadProcess(anyString(), eq("vlanclean.bash"))).thenReturn(1);
            assertEquals("VLAN configuration clean script returned with error.", error(() -> service.setVlanConfiguration("")));
            // times(1) counts only the earlier run, so after the clean script fails vlan.bash is
            // not run again.
            scripts.verify(() -> ProcessUtil.loadProcess("/usr/local/k3/bin/vlan.bash", "vlan.bash"), times(1));
        }
    }

    @Test
    void proxyConfigurationIsWrittenAndAnEmptyOneDisablesIt() throws Exception {
        DnsConfigurationServiceImpl service = new DnsConfigurationServiceImpl();
        try (MockedConstruction<FileWriter> files = files(false)) {
            // Empty text is written as "disabled" rather than as an empty file.
            service.setProxyConfiguration("");
            service.setProxyConfiguration("http://10.0.0.1/proxy.pac");
        }
        assertEquals(Arrays.asList("/data/config/proxy.conf=disabled", "/data/config/proxy.conf=http://10.0.0.1/proxy.pac"),
                written);
        // With failing writers each IOException surfaces as an XAdminException whose message names
        // the configuration.
        try (MockedConstruction<FileWriter> files = files(true)) {
            assertEquals("Unable to write proxy configuration to file.", error(() -> service.setProxyConfiguration("x")));
            assertEquals("Unable to write DNS configuration to file.",
                    error(() -> service.setDnsConfiguration("nameserver 10.0.0.1")));
        }
    }

    @Test
    void streamScriptStopsWhenBothSidesAreOffAndRestartsOtherwise() throws Exception {
        // Two side configurations in one semicolon-separated line, each starting with "nostream",
        // so both sides are off.
        String off = "nostream;1920 1080;3000;127.0.0.1;5000;127.0.0.1;"
                + "nostream;1920 1080;3000;127.0.0.1;5002;127.0.0.1;0;0;0;0;0;0;";
        // replaceFirst turns on only the first side, which is enough to restart instead of stop.
        String on = off.replaceFirst("nostream", "stream");
        StreamConfigurationServiceImpl service = new StreamConfigurationServiceImpl();
        try (MockedConstruction<FileWriter> files = files(false); MockedStatic<ProcessUtil> scripts = mockStatic(ProcessUtil.class)) {
            service.setStreamConfiguration(off);
            scripts.verify(() -> ProcessUtil.loadProcess("/etc/init.d/headstreaming stop", "headstreaming"));
            service.setStreamConfiguration(on);
            scripts.verify(() -> ProcessUtil.loadProcess("/etc/init.d/headstreaming restart", "headstreaming"));
            // A result of 1 from any script is reported as an error, even for the stop case.
            scripts.when(() -> ProcessUtil.loadProcess(anyString(), anyString())).thenReturn(1);
            assertEquals("Stream script returned with error.", error(() -> service.setStreamConfiguration(off)));
        }
        // The first write is the off configuration with a newline appended.
        assertEquals("/data/config/headstreaming.conf=" + off + "\n", written.get(0));

        int port;
        // Port 0 lets the system pick a free port; getStreamState is true while this socket
        // listens and false once it is closed.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            assertTrue(service.getStreamState("127.0.0.1", port));
        }
        assertFalse(service.getStreamState("127.0.0.1", port));
    }
}
