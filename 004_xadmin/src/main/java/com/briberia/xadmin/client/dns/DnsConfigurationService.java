/*
 * Synchronous GWT RPC interface for reading and writing the DNS and proxy settings as plain
 * strings. Each call may throw XAdminException.
 */
package com.briberia.xadmin.client.dns;

import com.google.gwt.user.client.rpc.RemoteService;
import com.briberia.xadmin.client.XAdminException;

public interface DnsConfigurationService extends RemoteService {
	public String getDnsConfiguration() throws XAdminException;
	public void setDnsConfiguration(String config) throws XAdminException;
	public String getProxyConfiguration() throws XAdminException;
	public void setProxyConfiguration(String config) throws XAdminException;
}
