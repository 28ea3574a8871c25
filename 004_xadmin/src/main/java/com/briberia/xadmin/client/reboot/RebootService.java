/*
 * Declares the three server-side actions behind the reboot page; each returns nothing and can fail
 * with XAdminException.
 */
package com.briberia.xadmin.client.reboot;

import com.google.gwt.user.client.rpc.RemoteService;
import com.briberia.xadmin.client.XAdminException;

/**
 * The synchronous interface to the reboot service.
 */
public interface RebootService extends RemoteService {
    void restartApplication() throws XAdminException;
    void reboot() throws XAdminException;
    void shutdown() throws XAdminException;
}
