package com.briberia.device.stub;

import com.briberia.adapters.agent.option.OptionManagerException;
import com.briberia.adapters.agent.option.OptionManagerMBean;

/**
 * Stands in for the device's option (licence) manager. It shows the key on record for an option
 * and accepts no key: isKeyValid is always false, so the licence check stays in force.
 */
public class OptionManagerImpl implements OptionManagerMBean {
    private final Frame frame;

    public OptionManagerImpl(Frame frame) {
        this.frame = frame;
    }

    private Frame.Item option(Frame.Slot slot, String optionURI) throws OptionManagerException {
        Frame.Item item = slot == null || optionURI == null || !optionURI.startsWith(slot.uri() + "#") ? null
                : slot.card.options.get(optionURI.substring(optionURI.indexOf('#') + 1));
        if (item == null) {
            throw new OptionManagerException("Unknown option " + optionURI);
        }
        return item;
    }

    public String getKey(String serialNumberURI, String optionURI) throws OptionManagerException {
        Frame.Item option = option(frame.slotOfSerial(serialNumberURI), optionURI);
        synchronized (frame) {
            if (option.key == null) {
                throw new OptionManagerException("No key on record for " + optionURI);
            }
            return option.key;
        }
    }

    public boolean isKeyValid(String serialNumberURI, String optionURI, String key) {
        frame.event("option key refused for " + optionURI);
        return false;
    }

    public void activate(String cardURI, String optionURI) throws OptionManagerException {
        setEnabled(option(frame.slotOfCard(cardURI), optionURI), true);
    }

    public void deactivate(String cardURI, String optionURI) throws OptionManagerException {
        setEnabled(option(frame.slotOfCard(cardURI), optionURI), false);
    }

    private void setEnabled(Frame.Item option, boolean enabled) {
        synchronized (frame) {
            option.enabled = enabled;
        }
        frame.event("option " + option.description + (enabled ? " activated" : " deactivated"));
    }
}
