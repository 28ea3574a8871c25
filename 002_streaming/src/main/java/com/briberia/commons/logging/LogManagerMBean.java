package com.briberia.commons.logging;

/**
 * Management of the logger levels of a process.
 */
public interface LogManagerMBean {

    /** Sets the level of the loggers whose name matches the regex loggerName. */
    void setLoggerLevel(String loggerName, String level);

    /** Sets the level like setLoggerLevel and keeps it for the next starts. */
    void persistLoggerLevel(String loggerName, String level);
}
