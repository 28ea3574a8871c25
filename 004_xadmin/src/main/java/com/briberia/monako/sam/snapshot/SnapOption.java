package com.briberia.monako.sam.snapshot;

/**
 * A card option: whether it is enabled and whether enabling it needs a key.
 */
public class SnapOption extends Snap {

    private static final long serialVersionUID = 1L;

    private boolean keyRequired;
    private boolean enabled;

    public SnapOption() {
    }

    public SnapOption(String uri, String description, boolean keyRequired, boolean enabled) {
        super(uri, description);
        this.keyRequired = keyRequired;
        this.enabled = enabled;
    }

    public boolean isKeyRequired() {
        return keyRequired;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
