/*
 * Exercises the commons utilities against real resources: a loopback RMI registry and a JMX
 * connector server serving a Log4jManager, zips written in memory, shell commands, and the running
 * JVM's version. The JMX test runs in a fixed order: it sets and persists levels through proxies,
 * restarts the server to force a reconnect, then checks both ServiceException paths.
 */
package com.briberia.commons;

import static org.junit.jupiter.api.Assertions.*;

import com.briberia.commons.copy.ZipUtil;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.logging.Log4jManager;
import com.briberia.commons.logging.LogManagerMBean;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.commons.util.VMVersionComparator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonsTest {
    @TempDir
    Path tmp;

    /**
     * Binds an ephemeral loopback port and releases it at once, returning the number for the
     * registry or for a URL with nothing behind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    void jmxProxyReachesLogManagerAndReconnects() throws Exception {
        // Makes RMI stubs advertise the loopback address, matching the loopback-only socket
        // factory used for the registry and the connector server.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        int port = freePort();
        LocateRegistry.createRegistry(port, null, loopback);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        File levels = tmp.resolve("levels.properties").toFile();
        // StandardMBean exposes the manager under the LogManagerMBean interface, the same
        // interface the client proxy is built from.
        mbs.registerMBean(new StandardMBean(new Log4jManager(levels), LogManagerMBean.class),
                new ObjectName(Log4jManager.MBEAN_NAME));
        JMXServiceURL url = MBeanUtils.getURL("127.0.0.1", String.valueOf(port));
        assertEquals("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi", url.toString());
        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        // Created from the same jndi URL that getURL built, so starting it binds the server in the
        // registry where the client will look it up.
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        server.start();
        JmxConnectionManager manager = JmxConnectionManager.getInstance();

        manager.getMBeanProxy(url, Log4jManager.MBEAN_NAME, LogManagerMBean.class, 5000)
                .persistLoggerLevel("test.jmx.one", "WARN");
        assertEquals(Level.WARN, Logger.getLogger("test.jmx.one").getLevel());
        // Properties.store writes key=value lines, so the persisted entry reads
        // log4j.logger.test.jmx.one=WARN.
        assertTrue(Files.readString(levels.toPath()).contains("log4j.logger.test.jmx.one=WARN"));
        // a regex sets every matching logger
        Logger.getLogger("test.jmx.two");
        // The logger has to exist before this call because setLoggerLevel matches only loggers
        // already created; test.jmx.one matches as well.
        manager.getMBeanProxy(url, Log4jManager.MBEAN_NAME, LogManagerMBean.class, 5000).setLoggerLevel("test\\.jmx\\..*", "DEBUG");
        assertEquals(Level.DEBUG, Logger.getLogger("test.jmx.two").getLevel());

        // the dead connection is replaced when the server comes back
        server.stop();
        // The new server reuses the URL, so the manager's probe of the cached connection fails and
        // getConnection reconnects; the ERROR level shows the call went through.
        server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        server.start();
        manager.getMBeanProxy(url, Log4jManager.MBEAN_NAME, LogManagerMBean.class, 5000).setLoggerLevel("test.jmx.one", "ERROR");
        assertEquals(Level.ERROR, Logger.getLogger("test.jmx.one").getLevel());

        // The connection works but nothing is registered under this name, so the isRegistered
        // check throws.
        assertThrows(ServiceException.class, () -> manager.getMBeanProxy(url, "a:type=Missing", LogManagerMBean.class, 5000));
        server.stop();
        // A free port has no registry behind it, so opening the connector fails and connect
        // reports that as a ServiceException.
        JMXServiceURL nothing = MBeanUtils.getURL("127.0.0.1", String.valueOf(freePort()));
        assertThrows(ServiceException.class, () -> manager.getMBeanProxy(nothing, Log4jManager.MBEAN_NAME, LogManagerMBean.class, 5000));
    }

    @Test
    void zipOfFolderHoldsAllItsFilesUnderEntryName() throws Exception {
        Files.createDirectories(tmp.resolve("d/sub"));
        Files.writeString(tmp.resolve("d/a.txt"), "A");
        Files.writeString(tmp.resolve("d/sub/b.txt"), "B");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipUtil.addToZip(tmp.resolve("d").toFile(), "card1/d", out);
            ZipUtil.addToZip("text", "t.txt", out);
        }
        // TreeMap sorts the names so the comparison does not depend on listFiles order; the
        // expected names show the directory walk adds each file's relative path under card1/d.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                entries.put(e.getName(), new String(in.readAllBytes()));
            }
        }
        assertEquals(Map.of("card1/d/a.txt", "A", "card1/d/sub/b.txt", "B", "t.txt", "text"), entries);
    }

    @Test
    void processExitCodeAndOutput() throws Exception {
        java.io.StringWriter out = new java.io.StringWriter(), err = new java.io.StringWriter();
        // The array form skips white-space splitting, so the whole script reaches sh -c as one
        // argument; stdout and stderr land in separate writers and the exit code 3 is returned.
        assertEquals(3, ProcessUtil.loadProcess(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" }, out, err));
        assertEquals("out\n", out.toString());
        assertEquals("err\n", err.toString());
        assertEquals(0, ProcessUtil.loadProcess("true", "named"));
        // A missing executable makes exec fail, which the named form turns into -1.
        assertEquals(-1, ProcessUtil.loadProcess("/nonexistent/command", "named"));
    }

    @Test
    void runningVmIsNewerThanJava6() {
        // "1.6" parses as 6, below any JVM that runs this test, and 99.1 is above it; comparing
        // the running version with itself gives 0.
        assertTrue(VMVersionComparator.getInstance().compare("1.6") > 0);
        assertTrue(VMVersionComparator.getInstance().compare("99.1") < 0);
        assertEquals(0, VMVersionComparator.getInstance().compare(System.getProperty("java.specification.version")));
    }
}
