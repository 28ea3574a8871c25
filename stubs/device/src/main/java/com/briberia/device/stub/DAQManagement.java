package com.briberia.device.stub;

import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapSlot;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stands in for the device's DAQ management (Kx process): snapshots of the frame, card reset and
 * shared memory dumps, all from the Frame.
 */
public class DAQManagement implements DAQManagementMBean {
    private static final Log log = LogFactory.getLog(DAQManagement.class);
    private final Frame frame;

    public DAQManagement(Frame frame) {
        this.frame = frame;
    }

    public String getFrameType() {
        return frame.modelId;
    }

    public SnapEquipment snapEquipment(boolean loadCards, boolean showAllStatuses) {
        log.debug("snapEquipment(loadCards=" + loadCards + ", showAllStatuses=" + showAllStatuses + ")");
        return frame.snapEquipment(loadCards, showAllStatuses);
    }

    /** @return the slot with its card, or null if the frame has no such slot */
    public SnapSlot updateSnapSlot(SnapSlot snapSlot, boolean showAllStatuses) {
        log.debug("updateSnapSlot(" + snapSlot.getHardSlotID() + ", showAllStatuses=" + showAllStatuses + ")");
        Frame.Slot slot = frame.slot(snapSlot.getHardSlotID());
        return slot == null ? null : frame.snapSlot(slot, true, showAllStatuses);
    }

    public void resetCard(int hardSlotID) {
        frame.resetCard(hardSlotID);
    }

    /** Writes the shared memory to fileName + ".0" (where the web app reads it). */
    public void snapByteBuffer(String fileName) {
        snapByteBuffer(fileName, 1);
    }

    public void snapByteBuffer(String fileName, int amount) {
        try {
            for (int i = 0; i < amount; i++) {
                Frame.write(new File(fileName + "." + i), frame.sharedMemory());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the shared memory to " + fileName + ": " + e.getMessage());
        }
    }

    public String snapEquipmentString() {
        return frame.text();
    }
}
