package com.briberia.xadmin.server;

import com.briberia.adapters.agent.option.OptionManager;
import com.briberia.adapters.agent.option.OptionManagerException;
import com.briberia.adapters.agent.option.OptionManagerMBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.monako.sam.snapshot.SnapDiscovery;
import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapSlot;
import com.briberia.xadmin.client.XAdminException;
import com.briberia.xadmin.client.statusoption.StatusService;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server side implementation of the RPC service.
 */
public class StatusServiceImpl extends XAdminService implements StatusService {

	private static final long serialVersionUID = 8362663186853916348L;
	private static final Log log = LogFactory.getLog(StatusServiceImpl.class);

	/**
	 * Get a machine snapshot
	 *
	 * @param showAllStatuses
	 * @return a machine snapshot
	 */
	@Override
	public SnapEquipment getSnapEquipment(boolean showAllStatuses) {
		return getVisit().getMachineSnapshot(false, showAllStatuses);
	}

	/**
	 * Update the snap slot with the information on the machine.
	 *
	 * @param snapSlot
	 * @param showAllStatuses
	 * @return the updated snap slot or null if the slot is no longer available.
	 */
	@Override
	public SnapSlot updateSnapSlot(SnapSlot snapSlot, boolean showAllStatuses) {
		snapSlot.setCard(null); // force the update
		return getVisit().updateSnapSlot(snapSlot, showAllStatuses);
	}

	/**
	 * Update the {@link SnapDiscovery} with the information from the machine.
	 *
	 * @return the updated {@link SnapDiscovery}
	 */
	@Override
	public SnapDiscovery getSnapDiscovery() {
		return getVisit().getDiscoverySnap();
	}

	/**
	 * Get the master slot id
	 *
	 * @return <var>-1</var> if it can't be retrieved
	 */
	@Override
	public Integer getMasterSlot() {
		String machineIP = getServletContext().getInitParameter("MACHINE_IP");

		JMXConnector jmxc = null;
		try {
			String vroomPort = getServletContext().getInitParameter("JMV_VROOM_PORT");

			JMXServiceURL VROOM_JMX_SERVER_URL = MBeanUtils.getURL(machineIP, vroomPort);

			jmxc = JMXConnectorFactory.connect(VROOM_JMX_SERVER_URL);
			MBeanServerConnection server = jmxc.getMBeanServerConnection();

			ExecutiveManagementMBean executiveManagement = MBeanUtils
					.getMBeanProxy(server, ExecutiveManagementMBean.MBEAN_NAME,
							ExecutiveManagementMBean.class);

			return executiveManagement.getOurSlot();

		} catch (Exception e) {
			log.error("Cannot get master slot ID", e);
		} finally {
			if (jmxc != null) {
				try {
					jmxc.close();
				} catch (IOException e) {
					// ignore
				}

			}
		}

		return -1;
	}

	/**
	 * Look for a key on the serial number for a given option
	 *
	 * @param cardSerialNumberURI
	 * @param optionURI
	 * @return the key, or <var>????????</var> if it can't be retrieved
	 */
	@Override
	public String getOptionKey(String cardSerialNumberURI, String optionURI) {
		JMXConnector[] jmxc = new JMXConnector[1];
		OptionManager optionManager = getOptionManager(jmxc);
		try {
			if (optionManager != null) {
				return optionManager.getKey(cardSerialNumberURI, optionURI);
			}
		} catch (OptionManagerException e) {
			log.error("Cannot retrive key", e);
		} finally {
			IOUtils.closeQuietly(jmxc[0]);
		}

		return "????????";
	}

	@Override
	public void disableOption(String cardURI, String optionURI) throws XAdminException {
		JMXConnector[] jmxc = new JMXConnector[1];
		try {
			OptionManager optionManager = getOptionManager(jmxc);
			if (optionManager == null) {
				throw new XAdminException("The option manager cannot be reached.");
			}
			optionManager.deactivate(cardURI, optionURI);
		} catch (OptionManagerException e) {
			log.error("Could not deactivate option '" + optionURI + "' on '" + cardURI + "'", e);
			throw new XAdminException(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(jmxc[0]);
		}
	}

	/**
	 * Activate the given option
	 *
	 * @param cardURI
	 * @param serialNumberURI
	 * @param optionURI
	 * @param key
	 * @return the key of the activated option or <var>null</var> if the key is invalid or in case
	 *         of error
	 */
	@Override
	public String enableOption(String cardURI, String serialNumberURI, String optionURI, String key) {
		JMXConnector[] jmxc = new JMXConnector[1];
		try {
			OptionManager optionManager = getOptionManager(jmxc);

			if (optionManager == null) {
				return null;
			}

			boolean validKey = optionManager.isKeyValid(serialNumberURI, optionURI, key);

			if (!validKey) {
				return null;
			}

			optionManager.activate(cardURI, optionURI);
			return getOptionKey(serialNumberURI, optionURI);
		} catch (OptionManagerException e) {
			log.error("Could not activate option '" + optionURI + "' on '" + cardURI + "'", e);
			return null;
		} finally {
			IOUtils.closeQuietly(jmxc[0]);
		}
	}

	/**
	 * Get the OptionManagerMbean or <var>null</var> if an error occurred.
	 *
	 * @param connector its first element receives the opened connection, which the caller closes
	 * @return the OptionManagerMbean
	 */
	public OptionManager getOptionManager(JMXConnector[] connector) {
		JMXConnector jmxc = null;
		try {
			String machineIP = getServletContext().getInitParameter("MACHINE_IP");

			JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL(machineIP,
					getServletContext().getInitParameter("JMV_HEAD1_PORT"));

			jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
			connector[0] = jmxc;
			MBeanServerConnection server = jmxc.getMBeanServerConnection();

			ObjectName objName = new ObjectName(OptionManagerMBean.MBEAN_NAME);
			return MBeanServerInvocationHandler.newProxyInstance(server, objName,
					OptionManager.class, true);
		} catch (MalformedObjectNameException e) {
			log.error("Invalid object name", e);
		} catch (IOException e) {
			log.error("Cannot get OptionManager...", e);
			if (jmxc != null) {
				try {
					jmxc.close();
				} catch (IOException e1) {
					// ignore
				}
			}
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.briberia.xadmin.client.statusoption.StatusService#resetCard(int)
	 */
	@Override
	public void resetCard(int hardSlotID) throws XAdminException {
		getVisit().resetCard(hardSlotID);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.briberia.xadmin.client.statusoption.StatusService#acceptCurrentSdiIndexConfiguration()
	 */
	@Override
	public void acceptCurrentSdiIndexConfiguration() throws Exception {
		getVisit().acceptCurrentSdiIndexConfiguration();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.briberia.xadmin.client.statusoption.StatusService#getPlatformModel()
	 */
	@Override
	public String getPlatformModel() throws XAdminException {

		NativeInfo.PlatformModel platformModel = NativeInfo.getKIPPlatformModel();

		return platformModel.getDisplayString();
	}

}
