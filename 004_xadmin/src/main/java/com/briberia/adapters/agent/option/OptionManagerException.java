/*
 * Checked exception thrown by OptionManager's getKey, activate and deactivate; it carries only a
 * message.
 */
package com.briberia.adapters.agent.option;

/**
 * Error of the option manager.
 */
public class OptionManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public OptionManagerException(String message) {
        super(message);
    }
}
