/*
 * Client-side async counterpart of StreamConfigurationService: each method takes the same
 * arguments plus an AsyncCallback typed to the boxed return value, with Void for the setter.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.IOException;

public interface StreamConfigurationServiceAsync {
	public void getStreamConfiguration(AsyncCallback<String> callback);

	public void setStreamConfiguration(String configuration, AsyncCallback<Void> callback);

	public void getStreamState(final String host, final int port, final AsyncCallback<Boolean> callback)
			throws IOException;
	
	public void isLicenseEnabled(AsyncCallback<Boolean> callback);

	public void getNbOfActiveHeadStreaming(AsyncCallback<Integer> callback);
}
