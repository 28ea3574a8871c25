/*
 * Keeps the head streaming configuration as a single semicolon-separated line in
 * /data/config/headstreaming.conf and drives the headstreaming init script. getStreamConfiguration
 * reads the first line back, falling back to DEFAULT_FILE_CONTENT when the file is missing or the
 * line fails a basic shape check. setStreamConfiguration writes the line, then stops or restarts
 * the streaming script depending on both side modes. The class also probes a host and port over
 * TCP, reports whether a license file is present and forwards the active head count from the
 * visit.
 */
package com.briberia.xadmin.server;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.xadmin.client.StreamConfigurationService;
import com.briberia.xadmin.client.XAdminException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * This class saves or reads from disk the head streaming configuration.
 */
public class StreamConfigurationServiceImpl extends XAdminService implements
		StreamConfigurationService {
	private static final Logger log = Logger.getLogger(StreamConfigurationServiceImpl.class);

	private static final String CONF_FILE = "/data/config/headstreaming.conf";
	private static final String SCRIPT_START = "/etc/init.d/headstreaming restart";
	private static final String SCRIPT_STOP = "/etc/init.d/headstreaming stop";
	/**
	 * Split on ';' this gives 18 fields, with nostream in fields 0 and 6, so it passes the same
	 * checks getStreamConfiguration applies to a saved line.
	 */
	private static final String DEFAULT_FILE_CONTENT = "nostream;1920 1080;3000;127.0.0.1;5000;127.0.0.1;"
			+ "nostream;1920 1080;3000;127.0.0.1;5002;127.0.0.1;0;0;0;0;0;0;";
	private static final String LICENSE_FILE = "/data/config/headlicense.conf";

	@Override
	public String getStreamConfiguration() throws XAdminException
	{
		String line = DEFAULT_FILE_CONTENT;
		File configurationFile = new File(CONF_FILE);
		if (!configurationFile.exists()) {
			log.warn("Default content file : " + DEFAULT_FILE_CONTENT, null);
			return DEFAULT_FILE_CONTENT;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(configurationFile));
			// Only the first line of the file is used; any later lines are ignored.
			line = reader.readLine();
		} catch (FileNotFoundException e) {
			log.error("The Stream config file doesn't exist on disk.", e);
			throw new XAdminException("The Stream configuration file doesn't exist.", e);
		} catch (IOException e) {
			log.error("Error while reading the Stream configuration from disk.", e);
			throw new XAdminException("Unable to read the Stream configuration file.", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		// make sure nothing invalid was saved.
		if (line == null) {
			return DEFAULT_FILE_CONTENT;
		}
		// The checks need at least seven fields and field 6 equal to stream or nostream; field 0
		// is not checked here. A failing line, such as an empty first line that splits into one
		// field, yields the default rather than an error.
		String[] tokens = line.split("[;]");
		if (tokens.length < 7) {
			return DEFAULT_FILE_CONTENT;
		}
		if (!tokens[6].equals("stream")) {
			if (!tokens[6].equals("nostream")) {
				return DEFAULT_FILE_CONTENT;
			}
		}

		return line;
	}

	@Override
	public void setStreamConfiguration(String configuration) throws XAdminException {
		// both sides' modes (fields 1 and 7) are needed below: a shorter line is not saved
		String[] tokens = configuration.split("[;]");
		if (tokens.length < 7) {
			throw new XAdminException("Invalid STREAM configuration.");
		}
		File configurationFile = new File(CONF_FILE);
		// The file is overwritten with the line plus a newline before any script runs, so a script
		// failure below still leaves the new configuration on disk.
		try (FileWriter writer = new FileWriter(configurationFile)) {
			writer.write(configuration + "\n");
			writer.flush();
		} catch (IOException e) {
			log.error("Error while writing the STREAM configuration to disk.", e);
			throw new XAdminException("Unable to write STREAM configuration to file.", e);
		}

		// don't start nor restart the stream if both side mode is disabled.
		if (tokens[0].equals("nostream") && tokens[6].equals("nostream")) {
			int exitCode = ProcessUtil.loadProcess(SCRIPT_STOP, "headstreaming");
			if (exitCode != 0) {
				log.error("Error while running " + SCRIPT_STOP);
				throw new XAdminException("Stream script returned with error.");
			}
		} else {
			int exitCode = ProcessUtil.loadProcess(SCRIPT_START, "headstreaming");
			if (exitCode != 0) {
				log.error("Error while running " + SCRIPT_START);
				throw new XAdminException("Stream script returned with error.");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.briberia.xadmin.client.StreamConfigurationService#getStreamState(java.lang.String, int)
	 */
	@Override
	public boolean getStreamState(String host, int port) throws IOException
	{
		Socket rtspSocket = new Socket();
		try {
			// Returns true only if a TCP connection opens within the timeout, read in milliseconds
			// from the RTSPClient.connectTimeout system property with 2000 as default; any
			// IOException on connect, including an unresolvable host, yields false.
			rtspSocket.connect(new InetSocketAddress(host, port),
					Integer.getInteger("RTSPClient.connectTimeout", 2000));
		} catch (IOException e) {
			rtspSocket.close();
			return false;
		}
		rtspSocket.close();
		return true;
	}

	@Override
	public boolean isLicenseEnabled() {
		// On a virtual machine the license always counts as enabled; elsewhere it is enabled only
		// when the license path exists and is not a directory.
		if (!NativeInfo.isKIPVirtualMachine()) {
			File f = new File(LICENSE_FILE);
			if (f.exists() && !f.isDirectory()) {
				return true;
			}
			return false;
		}
		return true;
	}

    @Override
	public Integer getNbOfActiveHeadStreaming() {
		// The count comes straight from the visit returned by getVisit, with no check here.
		return getVisit().getNbOfActiveHead();
	}

}
