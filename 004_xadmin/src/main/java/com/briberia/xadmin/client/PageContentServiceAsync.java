/*
 * Client-side asynchronous form of PageContentService. Each of its 17 methods mirrors the
 * same-named server method. The server's return type becomes the AsyncCallback type argument:
 * boolean becomes Boolean and void becomes Void. Each call returns at once. The result, or a
 * thrown XAdminException, arrives later through onSuccess or onFailure, so callers must do any
 * follow-up work inside the callback.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.briberia.xadmin.client.model.DateTimeTransferObject;
import com.briberia.xadmin.client.model.NetworkConfigTransferObject;

public interface PageContentServiceAsync {
    public void getHTML(String page, AsyncCallback<String> outputCallback);
    public void getHelp(String topic, AsyncCallback<String> outputCallback);
    /**
     * The Void callback carries no data: onSuccess only signals completion. PasswordPageHandler
     * passes an empty string here to disable access control.
     */
    public void setAdminPassword(String pw, AsyncCallback<Void> outputCallback);
    public void isLoggedIn(AsyncCallback<Boolean> outputCallback);
    /**
     * The parameter order differs from the server interface only by the trailing callback. The
     * Boolean says whether the password matched.
     */
    public void attemptLogIn(String password, AsyncCallback<Boolean> outputCallback);
    public void getVersion(AsyncCallback<String> outputCallback);
    public void getNetworkConfigTransferObject(AsyncCallback<NetworkConfigTransferObject> outputCallback);
    public void saveSystemConfig(NetworkConfigTransferObject config, DateTimeTransferObject dto, AsyncCallback<Void> outputCallback);
    public void toggleExpansion(boolean shouldExpandEs, AsyncCallback<NetworkConfigTransferObject> outputCallback);
    public void getTimeDate(AsyncCallback<DateTimeTransferObject> outputCallback);
    public void hasPendingChanges(AsyncCallback<Boolean> outputCallback);
    public void changesNeedReboot(AsyncCallback<Boolean> outputCallback);
    public void applyChanges(boolean forReboot, AsyncCallback<Boolean> outputCallback);
    public void logout(AsyncCallback<Void> outputCallback);
    public void passwordDisabled(AsyncCallback<Boolean> outputCallback);
    public void passwordChanged(AsyncCallback<Boolean> outputCallback);
    public void forceSystemFrameRateTo50Hz(boolean frameRate, AsyncCallback<Boolean> outputCallback);
}
