package com.briberia.adapters.gsm.client.spi;

/**
 * JMX face of the device's alarm service: forced activation of status (alarm) data.
 */
public interface AlarmServiceInterfaceMBean {

    String MBEAN_NAME = "com.briberia.adapters:type=AlarmServiceInterface";

    void forceAlarmDataActivation(String uri);

    void unForceAlarmDataActivation(String uri);
}
