/*
 * Callback form of the DNS service for the client. Results arrive in the AsyncCallback, and the
 * two setters report only completion through Void.
 */
package com.briberia.xadmin.client.dns;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface DnsConfigurationServiceAsync {
	public void getDnsConfiguration(AsyncCallback<String> callback);
	public void setDnsConfiguration(String config, AsyncCallback<Void> callback);
	public void getProxyConfiguration(AsyncCallback<String> callback);
	public void setProxyConfiguration(String config, AsyncCallback<Void> callback);
}
