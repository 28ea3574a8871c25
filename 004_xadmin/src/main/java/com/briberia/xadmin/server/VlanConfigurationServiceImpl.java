/*
 * Reads, validates and saves the VLAN configuration text, then applies it by running a clean
 * script followed by a configuration script. The constructor fixes the file path: vlan.conf in the
 * user home directory on Windows, /data/config/vlan.conf otherwise. getVlanConfiguration returns
 * the file contents, or a commented template when no file exists. setVlanConfiguration accepts the
 * text only after validateConfiguration passes every non-comment line. Each such line must hold
 * exactly four comma-separated fields (LAN number, VLAN ID, IPv4 address and netmask), and no
 * address may repeat.
 */
package com.briberia.xadmin.server;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.xadmin.client.VlanConfigurationService;
import com.briberia.xadmin.client.XAdminException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class saves/reads/updates to disk the VLAN configuration.
 */
public class VlanConfigurationServiceImpl extends XAdminService implements VlanConfigurationService {

	private static final Logger log = Logger.getLogger(VlanConfigurationServiceImpl.class);

	private static final String LINUX_CONF_FILE = "/data/config/vlan.conf";
	private static final String VLAN_CLEAN_SCRIPT = "/usr/local/k3/bin/vlanclean.bash";
	private static final String VLAN_CONFIG_SCRIPT = "/usr/local/k3/bin/vlan.bash";
	/**
	 * Read once when the class loads, so a later change to the user.home property does not move
	 * the file.
	 */
	private static final String WIN_CONF_FILE = System.getProperty("user.home") + File.separator + "vlan.conf";
	/**
	 * Every line of the template starts with '#', so it passes validateConfiguration if sent back
	 * unchanged.
	 */
	private static final String DEFAULT_FILE_CONTENT = "#\n# VLAN configuration file\n#\n# LAN 1-6,VLAN <ID>,<IP v4>,<netmask>\n# ex: LAN 2,VLAN 10,169.254.2.10,255.255.0.0\n";
	private static final String VLAN_CONFIG_DELIMITER = ",";
	/**
	 * Lines must split into exactly this many fields; fewer and more are both rejected, each with
	 * its own message.
	 */
	private static final int VLAN_CONFIG_TOKEN_AMOUNT = 4;
	/**
	 * Patterns are matched against the whole trimmed field, so "LAN 2" passes while "LAN2" or "LAN
	 * 2a" fail; exactly one space is required after the word.
	 */
	private static final Pattern LAN_NUMBER_PATTERN = Pattern.compile("LAN \\d+");
	private static final Pattern IPV4_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
	private static final Pattern VLAN_ID_PATTERN = Pattern.compile("VLAN \\d+"); // TODO:
																					// check valid
																					// value

	private final String CONF_FILE;

	/**
	 * The field is final, so the path chosen here holds for the life of the instance.
	 */
	public VlanConfigurationServiceImpl() {

		if (NativeInfo.isWindows()) {
			CONF_FILE = WIN_CONF_FILE;
		} else {
			CONF_FILE = LINUX_CONF_FILE;
		}
	}

	@Override
	public String getVlanConfiguration() throws XAdminException {

		File configurationFile = new File(CONF_FILE);
		if (!configurationFile.exists()) {
			return DEFAULT_FILE_CONTENT;
		}

		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		try {
			reader = new BufferedReader(new FileReader(configurationFile));
			String line;
			// Each line read gets a '\n' appended, so non-empty content always ends with a newline
			// even if the file did not; an empty file returns an empty string.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}

		} catch (FileNotFoundException e) {
			log.error("The VLAN config file doesn't exist on disk.", e);
			throw new XAdminException("The VLAN configuration file doesn't exist.", e);
		} catch (IOException e) {
			log.error("Error while reading the VLAN configuration from disk.", e);
			throw new XAdminException("Unable to read the VLAN configuration file.", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void setVlanConfiguration(String configuration) throws XAdminException {
		// validate the configuration.
		try {
			// Any validation failure, including the IllegalArgumentException for null, becomes an
			// XAdminException with the same message, and nothing is written.
			validateConfiguration(configuration);
		} catch (Exception e1) {
			log.warn("Error while checking the VLAN configuration.\n" + configuration, e1);
			throw new XAdminException(e1.getMessage(), e1);
		}

		File configurationFile = new File(CONF_FILE);
		try (FileWriter writer = new FileWriter(configurationFile)) {
			// Written exactly as sent, with no newline added.
			writer.write(configuration);
			writer.flush();
		} catch (IOException e) {
			log.error("Error while writing the VLAN configuration to disk.", e);
			throw new XAdminException("Unable to write VLAN configuration to file.", e);
		}

		// The clean script runs before the configuration script, and if it fails the configuration
		// script is not run; the new file stays written in either case.
		int exitCode = ProcessUtil.loadProcess(VLAN_CLEAN_SCRIPT, "vlanclean.bash");
		if (exitCode != 0) {
			log.error("Error while running " + VLAN_CLEAN_SCRIPT);
			throw new XAdminException("VLAN configuration clean script returned with error.");
		}
		exitCode = ProcessUtil.loadProcess(VLAN_CONFIG_SCRIPT, "vlan.bash");
		if (exitCode != 0) {
			log.error("Error while running " + VLAN_CONFIG_SCRIPT);
			throw new XAdminException("VLAN configuration script returned with error.");
		}
	}

	/**
	 * Validate whether a given VLAN string is valid or not. The string is considered invalid if it
	 * doesn't meet the format or if some data is duplicated
	 *
	 * @param configuration
	 *            the VLAN configuration.
	 * @throws Exception
	 *             thrown when the content is invalid.
	 */
	private void validateConfiguration(String configuration) throws Exception {
		if (configuration == null) {
			throw new IllegalArgumentException("The configuration string cannot be null.");
		}

		// An empty string is valid, so an empty configuration is written and both scripts still
		// run.
		if (StringUtils.isEmpty(configuration)) {
			return;
		}

		BufferedReader reader = new BufferedReader(new StringReader(configuration));
		String line;
		// Counts every line, including comments and blank lines, so error messages give the
		// position in the submitted text.
		int lineNumber = 0;
		String[] tokens;
		List<String> usedAddresses = new ArrayList<String>();

		while ((line = reader.readLine()) != null) {
			lineNumber++;

			// A line holding only spaces is not empty and is not skipped; it splits into one field
			// and fails as a missing item.
			if (line.startsWith("#") || StringUtils.isEmpty(line)) {
				continue;
			}
			tokens = line.split(VLAN_CONFIG_DELIMITER);

			if (tokens.length < VLAN_CONFIG_TOKEN_AMOUNT) {
				throw new Exception("At least one configuration item is missing on line number '"
						+ lineNumber + "'.");
			}

			if (tokens.length > VLAN_CONFIG_TOKEN_AMOUNT) {
				throw new Exception("Too many configuration items on line number '" + lineNumber
						+ "'.");
			}

			for (int i = 0; i < VLAN_CONFIG_TOKEN_AMOUNT; i++) {
				String token = StringUtils.trim(tokens[i]);

				if (StringUtils.isEmpty(token)) {
					throw new Exception("Configuration item number '" + (i + 1)
							+ "' on line number '" + lineNumber + "' must not be empty.");
				}

				switch (i) {
				case 0: // LAN number
					if (!LAN_NUMBER_PATTERN.matcher(token).matches()) {
						throw new Exception("The LAN identifier: '" + token
								+ "' on line number '" + lineNumber + "' doesn't meet the format.");
					}
					break;

				case 1: // VLAN ID
					if (!VLAN_ID_PATTERN.matcher(token).matches()) {
						throw new Exception("The VLAN identifier: '" + token
								+ "' on line number '" + lineNumber + "' doesn't meet the format.");
					}
					break;

				case 2: // IP address
					try {
						// a dotted literal only: a host name would be looked up and saved as is
						if (!IPV4_PATTERN.matcher(token).matches()) {
							throw new Exception("The ip address '" + token + "' on line number '"
									+ lineNumber + "' isn't in IPv4 format.");
						}
						// The pattern checks only the dotted shape with one to three digits per
						// part; getByName then parses the literal, and an UnknownHostException
						// from it is reported as a format error.
						InetAddress addr = InetAddress.getByName(token);
						if (!(addr instanceof Inet4Address)) {
							throw new Exception("The ip address '" + token + "' on line number '"
									+ lineNumber + "' isn't in IPv4 format.");
						}

					} catch (UnknownHostException e) {
						throw new Exception("The ip address '" + token + "' on line number '"
								+ lineNumber + "' doesn't meet the format.");
					}

					// Addresses are compared as trimmed text across all lines, so the second line
					// using an address is rejected; masks are not tracked and may repeat.
					if (usedAddresses.contains(token)) {
						throw new Exception("The ip address '" + token + "' on line number '"
								+ lineNumber + "' is already used in the configuration.");
					} else {
						usedAddresses.add(token);
					}
					break;

				case 3: // subnet mask
					try {
						// The mask goes through the same shape and parse checks as the address,
						// but without the duplicate check.
						if (!IPV4_PATTERN.matcher(token).matches()) {
							throw new Exception("The subnet mask '" + token + "' on line number '"
									+ lineNumber + "' isn't in IPv4 format.");
						}
						InetAddress addr = InetAddress.getByName(token);
						if (!(addr instanceof Inet4Address)) {
							throw new Exception("The subnet mask '" + token + "' on line number '"
									+ lineNumber + "' isn't in IPv4 format.");
						}
					} catch (UnknownHostException e) {
						throw new Exception("The subnet mask '" + token + "' on line number '"
								+ lineNumber + "' doesn't meet the format.");
					}
					break;

				default:
					throw new Exception("Problem parsing VLAN configuration line.");
				}
			}
		}
	}
}
