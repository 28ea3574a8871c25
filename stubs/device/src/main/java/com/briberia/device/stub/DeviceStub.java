package com.briberia.device.stub;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.adapters.agent.discovery.DiscoveryManagerMBean;
import com.briberia.adapters.agent.option.OptionManagerMBean;
import com.briberia.adapters.gsm.client.spi.AlarmServiceInterfaceMBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.logging.Log4cxxManager;
import com.briberia.commons.logging.Log4jManager;
import com.briberia.commons.logging.LogManagerMBean;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.dsi.spi.DSIManagementMBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stands in for the device: its Kx process (JMX on 127.0.0.1:8084 and the other head ports) and
 * its Vroom process (127.0.0.1:8086), each at service:jmx:rmi:///jndi/rmi://127.0.0.1:PORT/jmxrmi,
 * serving one frame read from frame.properties; the other units of the system (peers) are served
 * on their own loopback addresses.
 * Usage: java -jar device-stub-1.0.jar FRAME_MODEL_ID [FRAME_PROPERTIES_FILE]
 */
public class DeviceStub {
    private static final Log log = LogFactory.getLog(DeviceStub.class);
    private static final String HOST = "127.0.0.1";
    /** keeps the exported connector servers reachable */
    private static final List<Object> servers = new ArrayList<Object>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar device-stub-1.0.jar FRAME_MODEL_ID(1..9) [FRAME_PROPERTIES_FILE]");
            System.exit(2);
        }
        System.setProperty("java.rmi.server.hostname", HOST);
        System.setProperty("java.awt.headless", "true");
        System.setProperty(NativeInfo.FRAME_MODEL_ID_PROPERTY, args[0]);
        InputStream data = args.length > 1 ? new FileInputStream(args[1]) : DeviceStub.class.getResourceAsStream("/frame.properties");
        Frame frame;
        try {
            frame = new Frame(args[0], data);
        } finally {
            data.close();
        }
        frame.event("device stand-in started, frame model " + args[0]);
        frame.publish();

        // Vroom process of this unit
        StandinXAdmin xadmin = new StandinXAdmin(frame);
        List<InetAddress> peerAddresses = new ArrayList<InetAddress>();
        for (String peer : frame.list("peers", ",")) {
            peerAddresses.add(InetAddress.getByName(peer.split(":")[0]));
        }
        MBeanServer vroom = ManagementFactory.getPlatformMBeanServer();
        register(vroom, XAdminMBean.MBEAN_NAME, xadmin, XAdminMBean.class);
        register(vroom, ExecutiveManagementMBean.MBEAN_NAME,
                new ExecutiveManagement(frame, xadmin, frame.ourSlot().logical, peerAddresses), ExecutiveManagementMBean.class);
        register(vroom, Log4jManager.MBEAN_NAME, new Log4jManager(new File(Frame.STATE_DIR, "vroom-levels.properties")),
                LogManagerMBean.class);

        // Kx process of this unit
        MBeanServer kx = newMBeanServer(frame, HOST);
        register(kx, DAQManagementMBean.MBEAN_NAME, new DAQManagement(frame), DAQManagementMBean.class);
        register(kx, DiscoveryManagerMBean.MBEAN_NAME, new DiscoveryManager(frame), DiscoveryManagerMBean.class);
        DSIManagement dsi = new DSIManagement(frame);
        register(kx, DSIManagementMBean.MBEAN_NAME, dsi, DSIManagementMBean.class);
        register(kx, AlarmServiceInterfaceMBean.MBEAN_NAME, dsi, AlarmServiceInterfaceMBean.class);
        register(kx, OptionManagerMBean.MBEAN_NAME, new OptionManagerImpl(frame), OptionManagerMBean.class);
        register(kx, Log4cxxManager.MBEAN_NAME, new Log4cxxManager(new File(Frame.STATE_DIR, "kx-native-levels.properties")),
                LogManagerMBean.class);

        serve(HOST, 8086, vroom);
        for (String port : frame.list("snapshot.headPorts", ",")) {
            serve(HOST, Integer.parseInt(port), kx);
        }

        // other units: their executive (Vroom), heads and DAQ management (Kx)
        for (String peer : frame.list("peers", ",")) {
            String[] addressSlot = peer.split(":");
            MBeanServer peerVroom = newMBeanServer(null, addressSlot[0]);
            register(peerVroom, ExecutiveManagementMBean.MBEAN_NAME, new ExecutiveManagement(frame, xadmin,
                    frame.slot(Integer.parseInt(addressSlot[1])).logical, peerAddresses), ExecutiveManagementMBean.class);
            serve(addressSlot[0], 8086, peerVroom);
            MBeanServer peerKx = newMBeanServer(frame, addressSlot[0]);
            register(peerKx, DAQManagementMBean.MBEAN_NAME, new DAQManagement(frame), DAQManagementMBean.class);
            for (String port : frame.list("snapshot.headPorts", ",")) {
                serve(addressSlot[0], Integer.parseInt(port), peerKx);
            }
        }
        log.info("Device stand-in ready: frame model " + frame.modelId + ", " + frame.headCount + " head(s), Vroom on "
                + HOST + ":8086, Kx on " + HOST + ":" + frame.get("snapshot.headPorts", "8084") + ", peers " + peerAddresses);
        Thread.currentThread().join();
    }

    /** @return an MBean server with the platform thread and memory MXBeans, a Java log manager and, with a frame, the heads */
    private static MBeanServer newMBeanServer(Frame frame, String unit) throws Exception {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(ManagementFactory.getThreadMXBean(), new ObjectName(ManagementFactory.THREAD_MXBEAN_NAME));
        server.registerMBean(ManagementFactory.getMemoryMXBean(), new ObjectName(ManagementFactory.MEMORY_MXBEAN_NAME));
        register(server, Log4jManager.MBEAN_NAME, new Log4jManager(new File(Frame.STATE_DIR, "levels-" + unit + ".properties")),
                LogManagerMBean.class);
        for (int head = 0; frame != null && head < frame.headCount; head++) {
            register(server, HeadProxyMBean.MBEAN_NAME + head, new HeadProxy(frame, head, unit), HeadProxyMBean.class);
        }
        return server;
    }

    private static <T> void register(MBeanServer server, String name, T mbean, Class<T> mbeanInterface) throws Exception {
        server.registerMBean(new StandardMBean(mbean, mbeanInterface), new ObjectName(name));
    }

    /**
     * Serves the MBean server at service:jmx:rmi:///jndi/rmi://host:port/jmxrmi: an RMI registry
     * on host:port, the connector on an anonymous port of 127.0.0.1.
     */
    private static void serve(String host, int port, MBeanServer server) throws IOException {
        RMIJRMPServerImpl rmiServer = new RMIJRMPServerImpl(0, null, new LoopbackServerSockets(InetAddress.getByName(HOST)),
                new HashMap<String, Object>());
        RMIConnectorServer connector = new RMIConnectorServer(new JMXServiceURL("service:jmx:rmi://" + HOST), null, rmiServer, server);
        connector.start();
        Registry registry = LocateRegistry.createRegistry(port, null, new LoopbackServerSockets(InetAddress.getByName(host)));
        registry.rebind("jmxrmi", rmiServer.toStub());
        servers.add(connector);
        servers.add(registry);
        log.info("JMX served at service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
    }

    /** Server sockets bound to one loopback address only. */
    private static class LoopbackServerSockets implements RMIServerSocketFactory {
        private final InetAddress address;

        LoopbackServerSockets(InetAddress address) {
            this.address = address;
        }

        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, address);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LoopbackServerSockets && ((LoopbackServerSockets) o).address.equals(address);
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }
    }
}
