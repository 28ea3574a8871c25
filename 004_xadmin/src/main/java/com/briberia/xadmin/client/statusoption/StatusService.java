package com.briberia.xadmin.client.statusoption;

import com.google.gwt.user.client.rpc.RemoteService;
import com.briberia.monako.sam.snapshot.SnapDiscovery;
import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapSlot;
import com.briberia.xadmin.client.XAdminException;

/**
 * This is a GWT RPC interface. Each method's return type becomes the callback type in
 * StatusServiceAsync, with void becoming Void.
 */
public interface StatusService extends RemoteService {

	// Method name/parameters/return type must also be in the Async interface!
	SnapEquipment getSnapEquipment(boolean showAll);
	
	/**
	 * Request the specified SnapSlot to be updated from the server.
	 */
	SnapSlot updateSnapSlot(SnapSlot slot, boolean showAll);
	
	/**
	 * Returns the SDI discovery information of the platform.
	 */
	SnapDiscovery getSnapDiscovery();

	void acceptCurrentSdiIndexConfiguration() throws Exception;

	/**
	 * Get the hard Slot ID of the master card
	 * 
	 * @return  the physical slot ID of the master card
	 */
	Integer getMasterSlot();

	/**
	 * Return the option key for the specified option 
	 */
	String getOptionKey(String serialNumberURI, String optionURI);
	
	/**
	 * Enable card option with the specified key 
	 * 
	 * @return  the key, or null if invalid
	 */
	String enableOption(String cardURI, String serialNumberURI, String optionURI, String key);
	
	/**
	 * Disable card option
	 */
	void disableOption(String cardURI, String optionURI) throws XAdminException;
	
	/**
	 * Reset the card in the specified slot
	 */
	void resetCard(int hardSlotID) throws XAdminException;
	
	/**
	 * Get the model of the controller box
	 */
	String getPlatformModel() throws XAdminException;
}
