package com.briberia.monako.sam.snapshot;

/**
 * A card status and its state name ("normal", "error", "warning", "disabled", "pending").
 */
public class SnapStatus extends Snap {

    private static final long serialVersionUID = 1L;

    private String stateName;

    public SnapStatus() {
    }

    public SnapStatus(String uri, String description, String stateName) {
        super(uri, description);
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }
}
