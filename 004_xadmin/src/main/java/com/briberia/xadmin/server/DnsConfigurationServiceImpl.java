/*
 * Reads and writes two configuration files at fixed paths for the client-side DNS service. The DNS
 * file is returned whole with its lines rejoined by newlines. Writing it also launches a restart
 * script through bash. The proxy file holds a single line, and "disabled" stands in for an absent
 * or empty file and for an empty value being saved. Read and write failures are logged and
 * rethrown as XAdminException.
 */
package com.briberia.xadmin.server;

import com.briberia.xadmin.client.XAdminException;
import com.briberia.xadmin.client.dns.DnsConfigurationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads/writes the contents of the DNS and proxy configuration
 * files on the target machine.
 */
public class DnsConfigurationServiceImpl extends XAdminService implements DnsConfigurationService {

    private static final Logger log = Logger.getLogger(DnsConfigurationServiceImpl.class);

    /**
     * Returned when the DNS file does not exist, so callers get an empty configuration instead of
     * an error.
     */
    private static final String DEFAULT_FILE_CONTENT = "";
    
    /**
     * Returned when the proxy file is absent or empty, and also written in place of an empty
     * configuration.
     */
    private static final String DEFAULT_PROXY_FILE_CONTENT = "disabled";

    private final String CONF_FILE = "/data/resolv.conf";
    private final String PROXY_CONF_FILE = "/data/config/proxy.conf";
    
    /**
     * @see com.briberia.xadmin.client.dns.DnsConfigurationService#getDnsConfiguration()
     */
    public String getDnsConfiguration() throws XAdminException {
        File configurationFile = new File(CONF_FILE);

        // A file removed between this check and the open ends up in the FileNotFoundException
        // branch below.
        if (!configurationFile.exists()) {
            return DEFAULT_FILE_CONTENT;
        }

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(new FileReader(configurationFile));

            String line;
            // readLine drops line endings, so every returned line, the last included, ends with a
            // single '\n', and "\r\n" endings become '\n'.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        } catch (FileNotFoundException e) {
            log.error("The DNS config file doesn't exist on the disk.", e);
            throw new XAdminException("The DNS configuration file doesn't exist.", e);
        } catch (IOException e) {
            log.error("Error while reading the DNS configuration from the disk.", e);
            throw new XAdminException("Unable to read the DNS configuration file.", e);
        } finally {
            // A failed close is ignored so that the content already read is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
        }

        return sb.toString();
    }

    /**
     * @see com.briberia.xadmin.client.dns.DnsConfigurationService#setDnsConfiguration(String)
     */
    public void setDnsConfiguration(String configuration) throws XAdminException {
        // FileWriter creates or truncates the file and writes in the platform default charset.
        File configurationFile = new File(CONF_FILE);
        
        try (FileWriter writer = new FileWriter(configurationFile)) {
            writer.write(configuration);
            writer.flush();
        } catch (IOException e) {
            log.error("Error while writing the DNS configuration to the disk.", e);
            throw new XAdminException("Unable to write DNS configuration to file.", e);
        }
        
        try {
	        // exec starts the restart without waiting for it, so its outcome is not checked; only
	        // a failure to launch raises XAdminException.
	        String[] command = { "bash", "-c", "/etc/init.d/proxy_pac_downloader restart" };
			Runtime.getRuntime().exec(command);
        }catch(Exception e) {
            	throw new XAdminException("Unable to write DNS configuration to file.", e);
        }
        
    }
    
    /**
     * @see com.briberia.xadmin.client.dns.DnsConfigurationService#getProxyConfiguration()
     */
    public String getProxyConfiguration() throws XAdminException {
        File configurationFile = new File(PROXY_CONF_FILE);

        if (!configurationFile.exists()) {
            return DEFAULT_PROXY_FILE_CONTENT;
        }

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(new FileReader(configurationFile));

            String line;
            // Only the first line is read. An empty file reads as a disabled proxy.
            line = reader.readLine();
            sb.append(line == null ? DEFAULT_PROXY_FILE_CONTENT : line);
        } catch (FileNotFoundException e) {
            log.error("The proxy config file doesn't exist on the disk.", e);
            throw new XAdminException("The proxy configuration file doesn't exist.", e);
        } catch (IOException e) {
            log.error("Error while reading the proxy configuration from the disk.", e);
            throw new XAdminException("Unable to read the proxy configuration file.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
        }

        return sb.toString();
    }

    /**
     * @see com.briberia.xadmin.client.dns.DnsConfigurationService#setProxyConfiguration(String)
     */
    public void setProxyConfiguration(String configuration) throws XAdminException {
    	
    	// Saving an empty string stores the same value that getProxyConfiguration returns for an
    	// absent or empty file.
    	if(configuration.equals(""))
    		configuration = DEFAULT_PROXY_FILE_CONTENT;
    	
        File configurationFile = new File(PROXY_CONF_FILE);
        
        // Unlike setDnsConfiguration, no restart follows this write.
        try (FileWriter writer = new FileWriter(configurationFile)) {
            writer.write(configuration);
            writer.flush();
        } catch (IOException e) {
            log.error("Error while writing the proxy configuration to the disk.", e);
            throw new XAdminException("Unable to write proxy configuration to file.", e);
        }
        
    }
}
