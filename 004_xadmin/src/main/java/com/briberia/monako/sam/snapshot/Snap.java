package com.briberia.monako.sam.snapshot;

import java.io.Serializable;

/**
 * Common part of the card data the device reports: a URI and a description.
 */
public class Snap implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uri;
    private String description;

    public Snap() {
    }

    public Snap(String uri, String description) {
        this.uri = uri;
        this.description = description;
    }

    public String getURI() {
        return uri;
    }

    public String getDescription() {
        return description;
    }
}
