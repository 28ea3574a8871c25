/*
 * Asynchronous form of UpgradeMessageService for the GWT client; each result arrives through an
 * AsyncCallback.
 */
package com.briberia.xadmin.client.upgrade;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface UpgradeMessageServiceAsync
{
	void startUpgrade(AsyncCallback<Void> callback);

	void getUpgradeStatus(AsyncCallback<UpgradeMessageService.UpgradeStatus> callback);
}
