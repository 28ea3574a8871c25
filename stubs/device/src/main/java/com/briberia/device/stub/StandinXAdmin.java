package com.briberia.device.stub;

import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.NetworkConfigBean;
import com.briberia.adapter.vroom.server.mbeans.LocalXAdmin;
import com.briberia.adapter.vroom.util.snapshot.SnapshotConfigurationItem;
import com.briberia.adapter.vroom.util.snapshot.SnapshotHeadPortItem;
import com.briberia.adapter.vroom.util.snapshot.SnapshotItem;
import com.briberia.adapter.vroom.util.snapshot.SystemSnapshotConfig;
import com.briberia.xadmin.client.XAdminException;

/**
 * Stands in for the device's XAdmin MBean (Vroom process): a LocalXAdmin with the frame's system
 * name and slot, whose restart and shutdown are recorded (logged and counted), never run, whose
 * apply is recorded and, unforced, refused while the frame file marks a unit or a card as not
 * responding, and whose system snapshot configuration comes from the frame file.
 */
public class StandinXAdmin extends LocalXAdmin {
    private final Frame frame;
    private int reboots;
    private int shutdowns;

    public StandinXAdmin(Frame frame) throws Exception {
        this.frame = frame;
        NetworkConfigBean[] config = getMachineConfig(true);
        config[0].setSystemName(frame.get("system.name", "System"));
        setMachineConfig(config);
    }

    @Override
    public synchronized void rebootFrame() {
        reboots++;
        frame.event("restart of the frame requested (" + reboots + " since start; recorded, not run)");
    }

    @Override
    public synchronized void shutdownFrame() {
        shutdowns++;
        frame.event("shutdown of the frame requested (" + shutdowns + " since start; recorded, not run)");
    }

    /** Codes 2 (peer.ADDRESS.responding=false: a unit of the cluster) and 3 (card.ID.responding=false). */
    @Override
    public synchronized void apply(boolean force) throws VroomException {
        frame.event("apply of the settings requested (" + (force ? "forced" : "not forced") + ")");
        if (!force) {
            for (String peer : frame.list("peers", ",")) {
                String address = peer.split(":")[0];
                if (!Boolean.parseBoolean(frame.get("peer." + address + ".responding", "true"))) {
                    throw new VroomException("Unit " + address + " of the cluster is not responding.",
                            XAdminException.MUST_FORCE_CLUSTER);
                }
            }
            for (Frame.Slot slot : frame.slots) {
                if (slot.card != null && !Boolean.parseBoolean(frame.get("card." + slot.card.id + ".responding", "true"))) {
                    throw new VroomException("The card in slot " + slot.hard + " is not responding.",
                            XAdminException.MUST_FORCE_SYSTEM);
                }
            }
        }
        super.apply(force);
    }

    @Override
    public Integer getLocalLogicalSlotId() {
        return frame.ourSlot().logical;
    }

    @Override
    public Integer getLocalHardSlotId() {
        return frame.ourSlot().hard;
    }

    /** Fields of snapshot.item.N: type|path|directory|name|command|order|timeout|masterOnly. */
    @Override
    public SystemSnapshotConfig getSystemSnapshotConfig() {
        SystemSnapshotConfig config = new SystemSnapshotConfig();
        for (String id : frame.list("snapshot.items", ",")) {
            String[] f = (frame.get("snapshot.item." + id, "") + "|||||||").split("\\|", -1);
            config.getSnapshotItems().add(new SnapshotItem(f[0], f[1].length() > 0 ? f[1] : null, Boolean.parseBoolean(f[2]),
                    f[3], f[4].length() > 0 ? f[4] : null, Integer.parseInt(f[5]), Integer.parseInt(f[6]), Boolean.parseBoolean(f[7])));
        }
        for (String port : frame.list("snapshot.headPorts", ",")) {
            config.getHeadPortItems().add(new SnapshotHeadPortItem(port));
        }
        config.getConfigurationItems().add(new SnapshotConfigurationItem("headsPerCard",
                String.valueOf(config.getHeadPortItems().size())));
        config.getConfigurationItems().add(new SnapshotConfigurationItem("vroomPort", "8086"));
        config.getConfigurationItems().add(new SnapshotConfigurationItem("memorySnapshotAmount",
                frame.get("snapshot.memorySnapshotAmount", "0")));
        return config;
    }
}
