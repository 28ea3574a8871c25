/*
 * Callback form of the VLAN RPC contract, where results arrive through AsyncCallback and the
 * setter reports Void.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface VlanConfigurationServiceAsync {
	public void getVlanConfiguration(AsyncCallback<String> callback);

	public void setVlanConfiguration(String configuration, AsyncCallback<Void> callback);
}
