/*
 * Keeps the federation records in a properties file of frameName=ipAddress lines and hands out a
 * facade over it. getInstance resolves the path from the system property or the
 * temporary-directory default and opens the file read-write, creating it when absent.
 * updateFederation then reads the whole file, checks and edits one record, and rewrites the file
 * in place. cleanup closes the channel, so it must come after the last update, and updates on one
 * facade are serialized by its lock.
 */
package com.briberia.adapters.vroom.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens the local configuration. The federation records are kept in a properties file
 * (frameName=ipAddress) named by the system property FEDERATION_FILE_PROPERTY, by default
 * federation.properties in java.io.tmpdir.
 */
public class ConfigurationFacadeFactory {
    private static final Log log = LogFactory.getLog(ConfigurationFacadeFactory.class);

    public static final String FEDERATION_FILE_PROPERTY = "com.briberia.adapters.vroom.config.federationFile";

    private ConfigurationFacadeFactory() {
    }

    public static ConfigurationFacade getInstance() throws IOException {
        String path = System.getProperty(FEDERATION_FILE_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "federation.properties").getPath());
        return new FileConfigurationFacade(new RandomAccessFile(path, "rw").getChannel(), path);
    }

    private static class FileConfigurationFacade implements ConfigurationFacade {
        private final FileChannel channel;
        private final String path;

        FileConfigurationFacade(FileChannel channel, String path) {
            this.channel = channel;
            this.path = path;
        }

        public synchronized void updateFederation(String oldFrameName, String newFrameName, String newIpAddress,
                boolean addIfMissing) throws IOException {
            // The buffer holds the whole current file, so each update sees what earlier updates
            // wrote through this channel.
            ByteBuffer content = ByteBuffer.allocate((int) channel.size());
            channel.read(content, 0);
            Properties federation = new Properties();
            federation.load(new ByteArrayInputStream(content.array()));

            String ipAddress = federation.getProperty(oldFrameName);
            // An unknown frame yields a null address; it fails here unless adding was asked for.
            if (ipAddress == null && !addIfMissing) {
                throw new IllegalArgumentException("Unknown frame '" + oldFrameName + "' in " + path);
            }
            String name = (newFrameName == null) ? oldFrameName : newFrameName;
            // Renaming frameB to an existing frameZ fails before anything is written; keeping the
            // same name passes this check.
            if (!name.equals(oldFrameName) && federation.containsKey(name)) {
                throw new IllegalArgumentException("Frame '" + name + "' already exists in " + path);
            }
            // Removing before setting drops the old key on a rename; when the name is kept, the
            // key is put straight back.
            federation.remove(oldFrameName);
            federation.setProperty(name, (newIpAddress == null) ? String.valueOf(ipAddress) : newIpAddress);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            federation.store(out, "Federation: frame name = IP address");
            // Truncating first means no trailing bytes of a longer old content remain after the
            // new one.
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(out.toByteArray()), 0);
            // Forces both content and metadata to storage before the change is logged.
            channel.force(true);
            log.info("Federation updated: " + oldFrameName + " -> " + name + "=" + federation.getProperty(name));
        }

        public void cleanup() throws IOException {
            channel.close();
        }
    }
}
