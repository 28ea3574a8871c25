package com.briberia.device.stub;

import com.briberia.adapters.agent.discovery.DiscoveryManagerMBean;
import com.briberia.monako.sam.snapshot.SnapCardDiscovery;
import com.briberia.monako.sam.snapshot.SnapDiscovery;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's SDI discovery: the chains of input cards found on each head, from the
 * frame file's discovery.* keys; the saved SDI indexes change when the detected ones are accepted.
 */
public class DiscoveryManager implements DiscoveryManagerMBean {
    private final Frame frame;
    private final List<Boolean> headEnabled = new ArrayList<Boolean>();
    /** per head, per card from the top: head id reported, saved SDI index, controller IP, slot */
    private final List<List<String[]>> cards = new ArrayList<List<String[]>>();

    public DiscoveryManager(Frame frame) {
        this.frame = frame;
        for (int head = 0; head < frame.headCount; head++) {
            headEnabled.add(Boolean.valueOf(frame.get("discovery.head." + head + ".enabled", "false")));
            List<String[]> chain = new ArrayList<String[]>();
            for (String card : frame.list("discovery.head." + head + ".cards", ";")) {
                chain.add(card.split(":"));
            }
            cards.add(chain);
        }
    }

    public synchronized SnapDiscovery snapDiscovery() {
        List<List<SnapCardDiscovery>> discoveries = new ArrayList<List<SnapCardDiscovery>>();
        for (List<String[]> chain : cards) {
            List<SnapCardDiscovery> found = new ArrayList<SnapCardDiscovery>();
            for (String[] card : chain) {
                found.add(new SnapCardDiscovery(Integer.parseInt(card[0]), Integer.parseInt(card[1]), card[2], card[3]));
            }
            discoveries.add(found);
        }
        List<SnapCardDiscovery> outputs = new ArrayList<SnapCardDiscovery>();
        for (int output = 0; output < (frame.headCount + 1) / 2; output++) {
            String[] card = frame.get("discovery.output." + output, ":").split(":");
            outputs.add(card.length < 2 ? null : new SnapCardDiscovery(output * 2, 0, card[0], card[1]));
        }
        return new SnapDiscovery(Integer.parseInt(frame.get("discovery.maxCards", "2")),
                Integer.parseInt(frame.get("discovery.maxVideoCardsForFrameType", "2")), new ArrayList<Boolean>(headEnabled),
                discoveries, outputs);
    }

    /** The detected SDI index (position from the bottom of the chain) becomes the saved one. */
    public synchronized void acceptCurrentSdiIndexConfiguration() {
        for (List<String[]> chain : cards) {
            for (int index = 0; index < chain.size(); index++) {
                chain.get(index)[1] = String.valueOf(chain.size() - 1 - index);
            }
        }
        frame.event("SDI index configuration accepted");
    }
}
