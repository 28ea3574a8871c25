/*
 * Exposes application restart, machine reboot and shutdown to admin clients, each acting through
 * the session visit from the inherited getVisit(). Restart runs a fixed init script, but only when
 * the visit is logged in and reports isRainbow(). A nonzero exit code or any thrown exception
 * becomes an XAdminException. Reboot and shutdown delegate straight to the visit with no login
 * check here.
 */
package com.briberia.xadmin.server.reboot;

import com.briberia.commons.process.ProcessUtil;
import com.briberia.xadmin.client.XAdminAuthenticationException;
import com.briberia.xadmin.client.XAdminException;
import com.briberia.xadmin.client.reboot.RebootService;
import com.briberia.xadmin.server.XAdminService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RebootServiceImpl extends XAdminService implements RebootService {

    private static final long serialVersionUID = -5692674358465851561L;

    private static final Log log = LogFactory.getLog(RebootServiceImpl.class);

    private static final String[] RAINBOW_APP_RESTART_COMMAND = { "/etc/init.d/kaleido-ip", "restart" };

    @Override
    public void restartApplication() throws XAdminException {

        if (!getVisit().isLoggedIn()) {
            throw new XAdminAuthenticationException("The password may have been changed.");
        }

        // When isRainbow() is false the method returns normally without restarting anything, so
        // callers cannot tell this case apart from a successful restart.
        if (getVisit().isRainbow()) {

            try {

                log.warn("Restarting application.");

                int returnValue = ProcessUtil.loadProcess(RAINBOW_APP_RESTART_COMMAND, "Restart application.");

                if (returnValue != 0) {
                    throw new XAdminException("Restart application script didn't terminate normally.");
                }

            } catch (Exception e) {
                // The nonzero-exit XAdminException thrown above is also caught here, so callers
                // receive it wrapped as the cause of a new XAdminException.
                throw new XAdminException(e);
            }

        }

    }

    @Override
    public void reboot() throws XAdminException {
        getVisit().rebootFrame();
    }

    @Override
    public void shutdown() throws XAdminException {
        getVisit().shutdownFrame();
    }

}
