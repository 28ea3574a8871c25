/*
 * Changes log4j logger levels at run time and can record them for later starts: setLoggerLevel
 * applies a level to the existing loggers whose names match a regex, and persistLoggerLevel does
 * the same and then merges one entry into the properties file.
 */
package com.briberia.commons.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * LogManagerMBean of a Java process, on log4j. Persisted levels are kept as
 * log4j.logger.NAME=LEVEL lines in a properties file (log4j configuration syntax).
 */
public class Log4jManager implements LogManagerMBean {
    private static final Log log = LogFactory.getLog(Log4jManager.class);

    public static final String MBEAN_NAME = "com.briberia.commons.logging:type=Log4jManager";

    private final File persistFile;

    /** @param persistFile properties file that persistLoggerLevel writes to */
    public Log4jManager(File persistFile) {
        this.persistFile = persistFile;
    }

    public void setLoggerLevel(String loggerName, String level) {
        // The null default turns an unknown level name into null, so it is rejected here instead
        // of being mapped to a fallback level.
        Level newLevel = Level.toLevel(level, null);
        if (newLevel == null) {
            throw new IllegalArgumentException("Unknown level: " + level);
        }
        boolean found = false;
        for (Enumeration<?> e = LogManager.getCurrentLoggers(); e.hasMoreElements();) {
            Logger logger = (Logger) e.nextElement();
            // String.matches needs the regex to cover the whole name: "test\\.jmx\\..*" matches
            // test.jmx.two, but "test" alone does not match test.jmx.one.
            if (logger.getName().matches(loggerName)) {
                logger.setLevel(newLevel);
                found = true;
            }
        }
        // With no match the regex text itself becomes a logger name, so a pattern that matches
        // nothing creates a logger literally named after the pattern.
        if (!found) {
            // no existing logger matches: take the name literally
            Logger.getLogger(loggerName).setLevel(newLevel);
        }
        log.info("Logger level of '" + loggerName + "' set to " + newLevel);
    }

    public void persistLoggerLevel(String loggerName, String level) {
        // Setting first means a bad level throws before the file is read or written; a write
        // failure afterwards leaves the new level applied but unrecorded.
        setLoggerLevel(loggerName, level);
        Properties levels = new Properties();
        try {
            // Existing entries are loaded first so the rewrite keeps the levels recorded for other
            // loggers; a later call for the same name overwrites its entry.
            if (persistFile.exists()) {
                InputStream in = new FileInputStream(persistFile);
                try {
                    levels.load(in);
                } finally {
                    in.close();
                }
            }
            // The level is stored in canonical form, e.g. "warn" is written as WARN.
            levels.setProperty("log4j.logger." + loggerName, Level.toLevel(level).toString());
            OutputStream out = new FileOutputStream(persistFile);
            try {
                levels.store(out, "Persisted logger levels");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot persist logger level in " + persistFile + ": " + e.getMessage(), e);
        }
    }
}
