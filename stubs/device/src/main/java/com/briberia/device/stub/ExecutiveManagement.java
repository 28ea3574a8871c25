package com.briberia.device.stub;

import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.executive.ExecutiveManagementMBean;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the executive of a unit of the device (Vroom process): its slot, the addresses of
 * the system's other units (loopback), its system name (the XAdmin's current one) and reports.
 */
public class ExecutiveManagement implements ExecutiveManagementMBean {
    private final Frame frame;
    private final XAdminMBean xadmin;
    private final int slot;
    private final List<InetAddress> peers;

    public ExecutiveManagement(Frame frame, XAdminMBean xadmin, int slot, List<InetAddress> peers) {
        this.frame = frame;
        this.xadmin = xadmin;
        this.slot = slot;
        this.peers = peers;
    }

    /** @return the logical id of the unit's slot (the pages compare it with logical ids) */
    public int getOurSlot() {
        return slot;
    }

    public InetAddress[] getInetAddresses() {
        return peers.toArray(new InetAddress[peers.size()]);
    }

    public String getSystemName() {
        return xadmin.getMachineConfig(true)[0].getSystemName();
    }

    public String getDMesgReport() {
        return frame.events();
    }

    public String getSystemPropertiesReport() {
        return systemProperties("unit of slot " + slot);
    }

    static String systemProperties(String title) {
        StringBuilder sb = new StringBuilder("# System properties of the device stand-in, " + title + "\n");
        for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }
}
