package com.briberia.adapters.agent.option;

/**
 * The card option (licence) manager. Options are keyed by card serial number URI and option URI.
 */
public interface OptionManager {

    /** @return the key that enables the option on the card with this serial number */
    String getKey(String serialNumberURI, String optionURI) throws OptionManagerException;

    boolean isKeyValid(String serialNumberURI, String optionURI, String key);

    void activate(String cardURI, String optionURI) throws OptionManagerException;

    void deactivate(String cardURI, String optionURI) throws OptionManagerException;
}
