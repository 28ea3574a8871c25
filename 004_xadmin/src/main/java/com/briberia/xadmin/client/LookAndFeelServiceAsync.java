/*
 * Asynchronous client twin of LookAndFeelService: the result comes through the callback, not a
 * return value.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.briberia.xadmin.client.model.LookAndFeelTransferObject;

public interface LookAndFeelServiceAsync {
    public void getLookAndFeelTransferObject(AsyncCallback<LookAndFeelTransferObject> callback);
}
