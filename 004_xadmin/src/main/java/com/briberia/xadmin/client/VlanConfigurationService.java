/*
 * Server-side RPC contract that reads and replaces the VLAN configuration as a single string,
 * failing with XAdminException.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.RemoteService;

public interface VlanConfigurationService extends RemoteService {
	public String getVlanConfiguration() throws XAdminException;

	public void setVlanConfiguration(String configuration) throws XAdminException;
}
