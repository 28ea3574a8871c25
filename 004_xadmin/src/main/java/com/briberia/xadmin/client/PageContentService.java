/*
 * Server RPC contract behind the admin pages, covering page and help text, log-in state, the admin
 * password, network and date-time settings, and pending changes. Methods declaring XAdminException
 * can fail with it, and GWT hands that exception to the client callback's onFailure.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.briberia.xadmin.client.model.DateTimeTransferObject;
import com.briberia.xadmin.client.model.NetworkConfigTransferObject;

public interface PageContentService extends RemoteService {
    public String getHTML(String page);
    public String getHelp(String topic);
    public void setAdminPassword(String pw);
    /**
     * The reply tells whether the password was accepted. LoginPageHandler sends an empty string
     * here at startup to test whether access control is off.
     */
    public boolean attemptLogIn(String password);
    public boolean isLoggedIn();
    public void logout();
    public String getVersion();
    public NetworkConfigTransferObject getNetworkConfigTransferObject() throws XAdminException;
    public void saveSystemConfig(NetworkConfigTransferObject config, DateTimeTransferObject dto) throws XAdminException;
    public NetworkConfigTransferObject toggleExpansion(boolean shouldExpandEs) throws XAdminException;
    public DateTimeTransferObject getTimeDate() throws XAdminException;
    public boolean hasPendingChanges();
    public boolean changesNeedReboot();
    public boolean applyChanges(boolean forReboot) throws XAdminException;
    public boolean passwordDisabled();
    public boolean passwordChanged();
    public boolean forceSystemFrameRateTo50Hz(boolean frameRate);
}
