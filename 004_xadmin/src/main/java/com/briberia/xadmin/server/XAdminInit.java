package com.briberia.xadmin.server;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loading servlet.
 *
 * This implementation builds the DAQ snapshot the first time this servlet is loaded.
 *
 */
public class XAdminInit extends HttpServlet {

    private static final Log log = LogFactory.getLog(XAdminInit.class);


    @Override
    public void init() throws ServletException {
        log.info("Loading...");
        final WebAdminVisit visit =
                new WebAdminVisit(getServletContext().getInitParameter("MACHINE_IP"));
        visit.getMachineSnapshot(true, false);
        log.info("Ready.");
    }
}
