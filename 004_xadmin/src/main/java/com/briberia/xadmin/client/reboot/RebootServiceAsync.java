/*
 * Callback form of RebootService used by the client; each call reports completion or failure
 * through an AsyncCallback<Void>.
 */
package com.briberia.xadmin.client.reboot;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface RebootServiceAsync {
    void restartApplication(AsyncCallback< Void > callback);
    void reboot(AsyncCallback< Void > callback);
    void shutdown(AsyncCallback< Void > callback);
}
