/*
 * Synchronous RPC contract from which the server supplies the look-and-feel transfer object.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.briberia.xadmin.client.model.LookAndFeelTransferObject;

public interface LookAndFeelService  extends RemoteService  {
    public LookAndFeelTransferObject getLookAndFeelTransferObject();
}
