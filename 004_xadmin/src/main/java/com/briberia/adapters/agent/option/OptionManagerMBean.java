package com.briberia.adapters.agent.option;

/**
 * JMX registration of the OptionManager (proxied as OptionManager under MBEAN_NAME).
 */
public interface OptionManagerMBean extends OptionManager {

    String MBEAN_NAME = "com.briberia.adapters:type=OptionManager";
}
