/*
 * Adds a text value to Snap's URI and description; SnapCard uses it for its serial number and for
 * its property list.
 */
package com.briberia.monako.sam.snapshot;

/**
 * A card property and its current value.
 */
public class SnapProperty extends Snap {

    private static final long serialVersionUID = 1L;

    private String value;

    public SnapProperty() {
    }

    public SnapProperty(String uri, String description, String value) {
        super(uri, description);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
