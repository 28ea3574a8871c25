package com.briberia.commons.net;

import java.io.Serializable;

/**
 * Link mode of a network interface: an id ("auto" or "SPEED,DUPLEX", e.g. "100,half") and its
 * friendly name.
 */
public class InetInterfaceLinkMode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public InetInterfaceLinkMode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** "auto" gives "Auto-negotiation", "100,half" gives "100 Mb/s half duplex". */
    public String getFriendlyName() {
        if (id == null) {
            return "";
        }
        String[] parts = id.split(",");
        if (parts.length != 2) {
            return "auto".equalsIgnoreCase(id) ? "Auto-negotiation" : id;
        }
        return parts[0].trim() + " Mb/s " + parts[1].trim() + " duplex";
    }
}
