package com.briberia.commons.logging;

import java.io.File;

/**
 * LogManagerMBean of the native (log4cxx) side of a process. The native layer is not in this
 * build: levels are kept like Log4jManager's, under their own object name.
 */
public class Log4cxxManager extends Log4jManager {

    public static final String MBEAN_NAME = "com.briberia.commons.logging:type=Log4cxxManager";

    public Log4cxxManager(File persistFile) {
        super(persistFile);
    }
}
