package com.briberia.device.stub;

import com.briberia.monako.resources.FrameModelFactory;
import com.briberia.monako.sam.snapshot.SnapCard;
import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapFrame;
import com.briberia.monako.sam.snapshot.SnapOption;
import com.briberia.monako.sam.snapshot.SnapProperty;
import com.briberia.monako.sam.snapshot.SnapSlot;
import com.briberia.monako.sam.snapshot.SnapStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stands in for the device: the frame it serves (model, slots, cards with their properties,
 * statuses and options), read from frame.properties, plus what users changed since start. Every
 * MBean of the stand-in answers from here. The frame's shared memory image and raw memory sections
 * are published in STATE_DIR for the kxoutil and rawmem.sh stand-ins.
 */
public class Frame {
    private static final Log log = LogFactory.getLog(Frame.class);
    public static final File STATE_DIR = new File("/tmp/device-stub");
    static final int SHM_SIZE = 0x20000;
    static final int SHM_SLOT_SIZE = 0x1000;

    /** A property, status or option of a card. */
    static class Item {
        String name;
        String description;
        String value; // property value or status state
        boolean keyRequired;
        boolean enabled;
        String key;
        boolean forced;
        boolean status;
    }

    static class Card {
        String id;
        String name;
        String serial;
        int resets;
        Date lastReset;
        final Map<String, Item> properties = new LinkedHashMap<String, Item>();
        final Map<String, Item> statuses = new LinkedHashMap<String, Item>();
        final Map<String, Item> options = new LinkedHashMap<String, Item>();
    }

    static class Slot {
        int hard;
        int logical;
        String name;
        boolean virtual;
        Card card;

        String uri() {
            return "kx://local/slot" + hard;
        }
    }

    final String modelId;
    private final Properties props;
    private final List<String> events = new ArrayList<String>();
    final List<Slot> slots = new ArrayList<Slot>();
    final int headCount;

    public Frame(String modelId, InputStream data) throws IOException {
        this.modelId = modelId;
        if (FrameModelFactory.getModel(modelId) == null) {
            throw new IllegalArgumentException("Unknown frame model id: " + modelId + " (1..9)");
        }
        props = new Properties();
        props.load(data);
        headCount = FrameModelFactory.getModel(modelId).getNbOfActiveHead();
        for (String hard : list("slots", ",")) {
            Slot slot = new Slot();
            slot.hard = Integer.parseInt(hard);
            slot.logical = Integer.parseInt(get("slot." + hard + ".logical", hard));
            slot.name = get("slot." + hard + ".name", "Slot " + hard);
            slot.virtual = Boolean.parseBoolean(get("slot." + hard + ".virtual", "false"));
            String cardId = get("slot." + hard + ".card", null);
            if (cardId != null && cardId.length() > 0) {
                slot.card = loadCard(cardId);
            }
            slots.add(slot);
        }
    }

    /** @return the value of key, the model's own value first */
    String get(String key, String defaultValue) {
        String value = props.getProperty("model." + modelId + "." + key);
        return value != null ? value.trim() : props.getProperty(key, defaultValue);
    }

    List<String> list(String key, String separator) {
        List<String> values = new ArrayList<String>();
        for (String value : get(key, "").split(separator)) {
            if (value.trim().length() > 0) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private Card loadCard(String id) {
        Card card = new Card();
        card.id = id;
        card.name = get("card." + id + ".name", id);
        card.serial = get("card." + id + ".serial", "?");
        TreeSet<String> keys = new TreeSet<String>();
        String modelPrefix = "model." + modelId + ".";
        for (String key : props.stringPropertyNames()) {
            key = key.startsWith(modelPrefix) ? key.substring(modelPrefix.length()) : key;
            if (key.startsWith("card." + id + ".")) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            String[] kindName = key.substring(("card." + id + ".").length()).split("\\.", 2);
            if (kindName.length < 2) {
                continue;
            }
            String[] fields = (get(key, "") + "|||").split("\\|", -1);
            Item item = new Item();
            item.name = kindName[1];
            item.description = fields[0];
            if (kindName[0].equals("property")) {
                item.value = fields[1];
                card.properties.put(item.name, item);
            } else if (kindName[0].equals("status")) {
                item.value = fields[1];
                item.status = true;
                card.statuses.put(item.name, item);
            } else if (kindName[0].equals("option")) {
                item.keyRequired = Boolean.parseBoolean(fields[1]);
                item.enabled = Boolean.parseBoolean(fields[2]);
                item.key = fields[3].length() > 0 ? fields[3] : null;
                card.options.put(item.name, item);
            }
        }
        return card;
    }

    Slot slot(int hard) {
        for (Slot slot : slots) {
            if (slot.hard == hard) {
                return slot;
            }
        }
        return null;
    }

    Slot ourSlot() {
        return slot(Integer.parseInt(get("our.slot", "1")));
    }

    /** @return the slot whose card has this URI (kx://local/slotN), or null */
    Slot slotOfCard(String cardUri) {
        for (Slot slot : slots) {
            if (slot.card != null && slot.uri().equals(cardUri)) {
                return slot;
            }
        }
        return null;
    }

    /** @return the slot of the card whose serial number property has this URI, or null */
    Slot slotOfSerial(String serialUri) {
        return slotOfCard(serialUri.endsWith("#serialNumber") ? serialUri.substring(0, serialUri.indexOf('#')) : null);
    }

    /** @return the property, status or option at this URI (card URI + "#" + name), or null */
    Item item(String uri) {
        int hash = uri == null ? -1 : uri.indexOf('#');
        Slot slot = hash < 0 ? null : slotOfCard(uri.substring(0, hash));
        if (slot == null) {
            return null;
        }
        String name = uri.substring(hash + 1);
        Card card = slot.card;
        if (name.equals("serialNumber")) {
            Item serial = new Item();
            serial.name = name;
            serial.description = "Serial number";
            serial.value = card.serial;
            return serial;
        }
        Item item = card.properties.get(name);
        if (item == null) {
            item = card.statuses.get(name);
        }
        return item != null ? item : card.options.get(name);
    }

    synchronized SnapEquipment snapEquipment(boolean loadCards, boolean showAllStatuses) {
        SnapEquipment equipment = new SnapEquipment(get("system.name", "System"));
        SnapFrame frame = new SnapFrame(get("frame.name", "Frame"), get("frame.serial", "?"));
        for (Slot slot : slots) {
            frame.getSlots().add(snapSlot(slot, loadCards, showAllStatuses));
        }
        equipment.getFrames().add(frame);
        return equipment;
    }

    synchronized SnapSlot snapSlot(Slot slot, boolean loadCard, boolean showAllStatuses) {
        SnapSlot snap = new SnapSlot(slot.hard, slot.logical, slot.name, slot.virtual);
        if (loadCard && slot.card != null) {
            snap.setCard(snapCard(slot, showAllStatuses));
        }
        return snap;
    }

    /**
     * Without showAllStatuses only the abnormal statuses are given, plus those the pages draw as
     * leds: the card status (#normalSafeMode) and the video input statuses.
     */
    private SnapCard snapCard(Slot slot, boolean showAllStatuses) {
        Card card = slot.card;
        String uri = slot.uri();
        SnapCard snap = new SnapCard(uri, card.name, new SnapProperty(uri + "#serialNumber", "Serial number", card.serial));
        for (Item item : card.properties.values()) {
            snap.getProperties().add(new SnapProperty(uri + "#" + item.name, item.description, item.value));
        }
        if (card.resets > 0) {
            snap.getProperties().add(new SnapProperty(uri + "#resetCount", "Resets since start", String.valueOf(card.resets)));
            snap.getProperties().add(new SnapProperty(uri + "#lastReset", "Last reset", String.valueOf(card.lastReset)));
        }
        for (Item item : card.statuses.values()) {
            if (showAllStatuses || !"normal".equals(item.value) || item.name.equals("normalSafeMode")
                    || item.description.startsWith("Video")) {
                snap.getStatuses().add(new SnapStatus(uri + "#" + item.name, item.description, item.value));
            }
        }
        for (Item item : card.options.values()) {
            snap.getOptions().add(new SnapOption(uri + "#" + item.name, item.description, item.keyRequired, item.enabled));
        }
        return snap;
    }

    /** A reset restarts the card: counted, and shown by the next snapshot. */
    synchronized void resetCard(int hardSlotID) {
        Slot slot = slot(hardSlotID);
        if (slot == null || slot.card == null) {
            throw new IllegalArgumentException("No card in slot " + hardSlotID);
        }
        slot.card.resets++;
        slot.card.lastReset = new Date();
        event("card in slot " + hardSlotID + " reset");
        for (Item item : slot.card.properties.values()) {
            item.forced = false;
        }
        for (Item item : slot.card.statuses.values()) {
            item.forced = false;
        }
        publish();
    }

    /** Records a kernel-style event of the unit (the dmesg report), and logs it. */
    synchronized void event(String message) {
        double uptime = ManagementFactory.getRuntimeMXBean().getUptime() / 1000.0;
        events.add(String.format("[%10.3f] %s", uptime, message));
        log.info(message);
    }

    synchronized String events() {
        StringBuilder sb = new StringBuilder();
        for (String event : events) {
            sb.append(event).append('\n');
        }
        return sb.toString();
    }

    /** @return the equipment as text (physical layout) */
    synchronized String text() {
        StringBuilder sb = new StringBuilder();
        sb.append("System ").append(get("system.name", "")).append('\n');
        sb.append("Frame ").append(get("frame.name", "")).append(" (s/n ").append(get("frame.serial", ""))
                .append(") model ").append(modelId).append(", ").append(headCount).append(" head(s)\n");
        for (Slot slot : slots) {
            sb.append("  ").append(slot.name).append(" [hard ").append(slot.hard).append(", logical ")
                    .append(slot.logical).append(slot.virtual ? ", virtual" : "").append("]: ");
            if (slot.card == null) {
                sb.append("empty\n");
                continue;
            }
            Card card = slot.card;
            sb.append(card.name).append(" (s/n ").append(card.serial).append(")")
                    .append(card.resets > 0 ? ", reset " + card.resets + " time(s)" : "").append('\n');
            for (Item item : card.properties.values()) {
                sb.append("    property ").append(item.description).append(" = ").append(item.value).append('\n');
            }
            for (Item item : card.statuses.values()) {
                sb.append("    status   ").append(item.description).append(" = ").append(item.value).append('\n');
            }
            for (Item item : card.options.values()) {
                sb.append("    option   ").append(item.description).append(" = ")
                        .append(item.enabled ? "enabled" : "disabled").append('\n');
            }
        }
        return sb.toString();
    }

    /** @return the shared memory image: the frame at 0, each slot's record at (index + 1) * 4 KiB */
    synchronized byte[] sharedMemory() {
        byte[] shm = new byte[SHM_SIZE];
        put(shm, 0, "FRAME model=" + modelId + " name=" + get("frame.name", "") + " heads=" + headCount + "\n");
        for (int i = 0; i < slots.size() && (i + 2) * SHM_SLOT_SIZE <= SHM_SIZE; i++) {
            Slot slot = slots.get(i);
            StringBuilder sb = new StringBuilder("SLOT hard=" + slot.hard + " logical=" + slot.logical);
            if (slot.card != null) {
                sb.append(" card=").append(slot.card.name).append(" sn=").append(slot.card.serial)
                        .append(" resets=").append(slot.card.resets).append('\n');
                for (Item item : slot.card.statuses.values()) {
                    sb.append(item.name).append('=').append(item.value).append('\n');
                }
            }
            put(shm, (i + 1) * SHM_SLOT_SIZE, sb.toString());
        }
        return shm;
    }

    private static void put(byte[] shm, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, shm, offset, Math.min(bytes.length, SHM_SLOT_SIZE));
    }

    /** @return the raw memory sections: [input], [output], [gpi], [router] */
    synchronized String rawMemory() {
        StringBuilder input = new StringBuilder("[input]\n");
        List<String> inputs = new ArrayList<String>();
        for (Slot slot : slots) {
            if (slot.card == null) {
                continue;
            }
            for (Item item : slot.card.statuses.values()) {
                if (item.description.endsWith("Video loss")) {
                    String id = item.description.substring(0, item.description.indexOf('-')).trim();
                    String format = "?";
                    for (Item property : slot.card.properties.values()) {
                        if (property.description.startsWith(id + " -") && property.description.endsWith("Video format")) {
                            format = property.value;
                        }
                    }
                    input.append(String.format("slot %d %s: %s %s%n", slot.hard, id,
                            "normal".equals(item.value) ? "present" : "lost", format));
                    inputs.add("slot " + slot.hard + " " + id);
                }
            }
        }
        StringBuilder output = new StringBuilder("[output]\n");
        StringBuilder router = new StringBuilder("[router]\n");
        for (int head = 0; head < headCount; head++) {
            output.append(String.format("head %d: %sx%s%n", head, get("head.width", "960"), get("head.height", "540")));
        }
        for (int i = 0; i < inputs.size() && headCount > 0; i++) {
            router.append(String.format("head %d window %d <- %s%n", i % headCount, i / headCount + 1, inputs.get(i)));
        }
        StringBuilder gpi = new StringBuilder("[gpi]\n");
        List<String> levels = list("gpi", ",");
        for (int i = 0; i < levels.size(); i++) {
            gpi.append(String.format("gpi %d: %s%n", i + 1, "1".equals(levels.get(i)) ? "high" : "low"));
        }
        return input.toString() + output + gpi + router;
    }

    /** Writes the shared memory image and the raw memory sections for the script stand-ins. */
    synchronized void publish() {
        STATE_DIR.mkdirs();
        try {
            write(new File(STATE_DIR, "shm.bin"), sharedMemory());
            write(new File(STATE_DIR, "rawmem.txt"), rawMemory().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            log.error("Cannot publish the frame state in " + STATE_DIR, e);
        }
    }

    static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
