package com.briberia.monako.daq.spi;

import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapSlot;

/**
 * JMX face of the device's data acquisition (Kx process): the equipment snapshot, card reset and
 * shared memory dumps.
 */
public interface DAQManagementMBean {

    String MBEAN_NAME = "com.briberia.monako:type=DAQManagement";

    /** @return the frame model id (see FrameModelFactory) */
    String getFrameType();

    SnapEquipment snapEquipment(boolean loadCards, boolean showAllStatuses);

    /** @return the slot with its card reloaded */
    SnapSlot updateSnapSlot(SnapSlot snapSlot, boolean showAllStatuses);

    void resetCard(int hardSlotID);

    /** Writes the shared memory to the given file. */
    void snapByteBuffer(String fileName);

    /** Writes the shared memory amount times, to fileName.0 .. fileName.(amount-1). */
    void snapByteBuffer(String fileName, int amount);

    /** @return the physical layout as text */
    String snapEquipmentString();
}
