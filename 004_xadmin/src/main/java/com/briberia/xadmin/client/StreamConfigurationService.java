/*
 * Server-side RPC contract for head streaming: reading and writing a configuration string, probing
 * a stream's state by host and port, and license and active-count queries.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.RemoteService;

import java.io.IOException;

public interface StreamConfigurationService extends RemoteService {
	public String getStreamConfiguration() throws XAdminException;

	public void setStreamConfiguration(String configuration) throws XAdminException;

	public boolean getStreamState(final String host, final int port) throws IOException;

	public boolean isLicenseEnabled();

	public Integer getNbOfActiveHeadStreaming();
}
