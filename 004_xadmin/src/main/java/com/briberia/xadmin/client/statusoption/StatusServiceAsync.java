/*
 * Asynchronous client counterpart of StatusService, with all ten methods matched. Each takes the
 * same parameters plus an AsyncCallback, which receives the result, or Void for void methods,
 * instead of a return value. Calls return at once, so OptionPanel and SlotPanel act only inside
 * onSuccess or onFailure. Exceptions thrown on the server reach the caller through onFailure.
 */
package com.briberia.xadmin.client.statusoption;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.briberia.monako.sam.snapshot.SnapDiscovery;
import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapSlot;

/**
 * Async interface of StatusService
 */
public interface StatusServiceAsync {

	void getSnapEquipment(boolean showAll, AsyncCallback<SnapEquipment> callback);
	
	void updateSnapSlot(SnapSlot slot, boolean showAll, AsyncCallback<SnapSlot> callback);
	
	void getSnapDiscovery(AsyncCallback<SnapDiscovery> callback);

	void acceptCurrentSdiIndexConfiguration(AsyncCallback<Void> callback);

	void getMasterSlot(AsyncCallback<Integer> callback);

	void getOptionKey(String serialNumberURI, String optionURI, AsyncCallback<String> callback);

	void enableOption(String cardURI, String serialNumberURI, String optionURI,
			String key, AsyncCallback<String> callback);
	
	void disableOption(String cardURI, String optionURI, AsyncCallback<Void> callback);

	void resetCard(int hardSlotID, AsyncCallback<Void> callback);
	
	void getPlatformModel(AsyncCallback<String> callback);
}
