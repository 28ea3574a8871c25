/*
 * Base for GWT RPC servlets that keep one WebAdminVisit per HTTP session under the "visit"
 * attribute. The visit is created on first use from the MACHINE_IP init parameter, and
 * destroySession invalidates the session, dropping it.
 */
package com.briberia.xadmin.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import javax.servlet.http.HttpSession;

public abstract class XAdminService extends RemoteServiceServlet {

    public WebAdminVisit getVisit() {
        HttpSession session = getThreadLocalRequest().getSession();
        WebAdminVisit visit = (WebAdminVisit) session.getAttribute("visit");
        if (visit == null) {
            visit = new WebAdminVisit(getServletContext().getInitParameter("MACHINE_IP"));
            session.setAttribute("visit", visit);
        }
        return visit;
    }


    public void destroySession() {
        HttpSession session = getThreadLocalRequest().getSession();
        session.invalidate();
    }
}
