/*
 * Handles POST requests that switch forced activation on or off for one or more data URIs. Each
 * URI is first checked against the data-service MBean. Status properties are then forced or
 * unforced through the alarm MBean, and all others through the data-service MBean. Both MBean
 * proxies come from a JMX lookup and are cached in fields after the first success. When DEBUG is
 * sent with an empty value, a trace of each step is returned as an HTML page instead of an empty
 * 200.
 */
package com.briberia.xadmin.server;

import com.briberia.adapters.gsm.client.spi.AlarmServiceInterfaceMBean;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dsi.spi.DSIManagementMBean;
import com.briberia.monako.dsi.spi.DataServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataActivationService extends HttpServlet {
    private static final Log log = LogFactory.getLog(DataActivationService.class);
    private static final String DEACTIVATE = "deactivate";
    private static final String ACTIVATE = "activate";

    /**
     * Each field stays null until its lookup succeeds, so a failed lookup is retried on the next
     * call.
     */
    private DSIManagementMBean dsiMBean;
    private AlarmServiceInterfaceMBean asiMBean;

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // uri may repeat, and each value is one data property to switch. A missing parameter gives
        // null, which is only checked after the activation test.
        String[] uriDataProperties = request.getParameterValues("uri");
        String activation = request.getParameter("activation");

        ArrayList<String> debugMessages = new ArrayList<String>();

        // The HTML trace is produced only when DEBUG is present with an empty value, as in ?DEBUG;
        // DEBUG=1 gives no trace.
        String debugParam = request.getParameter("DEBUG");

        // Lower-casing lets values such as Activate or ACTIVATE match the constants.
        if (activation != null) {
            activation = activation.toLowerCase();
        }

        ServletOutputStream out = response.getOutputStream();

        // Only "activate" and "deactivate" are accepted. Any other value, or none, sends the debug
        // page when one was requested, else answers 400.
        if ((activation == null) || (!(activation.equals(ACTIVATE)) && !(activation.equals(DEACTIVATE)))) {
            // The debug page closes the output stream, which commits the response, so isCommitted
            // keeps sendError from being called on it.
            sendResponse(response, out, debugParam, debugMessages);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Bad Activation Parameter" + activation);
            }
            return;
        } else {
            debugMessages.add("Good activation parameter: " + activation);
        }

        log.info("Received " + activation + " request with parameters " + Arrays.toString(uriDataProperties));

        // A missing uri answers 400 directly, without the debug page.
        if (uriDataProperties == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The data URI is missing");
            return;
        }

        // URIs are handled in request order. A DataServiceException is logged and the loop goes on
        // with the next URI; the last invalid URI is reported as 400 after the loop. A
        // ServiceException stops the loop with 500.
        String invalidUri = null;
        for (String uriDataProperty : uriDataProperties) {
            try {
                // Comparing with ACTIVATE turns the already validated string into a boolean: true
                // for activate, false for deactivate.
                processUriDataProperty(uriDataProperty, activation.equals(ACTIVATE), debugMessages);
            } catch (DataServiceException e) {
                log.error("Invalid uri: " + uriDataProperty, e);
                invalidUri = uriDataProperty;
            } catch (ServiceException e) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not process request due to internal error.");
                return;
            }
        }

        // URIs switched successfully before or after the invalid one stay switched; the 400 does
        // not undo them.
        if (invalidUri != null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid uri: " + invalidUri);
            return;
        }

        log.info("Successfully processed " + activation + " request.");

        // In debug mode the page has already set 200 and closed the stream, so the setStatus call
        // below does not change the reply.
        sendResponse(response, out, debugParam, debugMessages);
        //default
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Status URIs go to the alarm MBean and all others to the data-service MBean, each through its
     * own force or unforce call. A trace line is added only after the call returns, so an
     * exception from the lookup or the call leaves no line.
     */
    private void processUriDataProperty(String uriDataProperty, boolean activation, ArrayList<String> debugMessages) throws DataServiceException, ServiceException {

        if (activation) {
            if (isUriAStatus(uriDataProperty)) {
                getAsiMBean().forceAlarmDataActivation(uriDataProperty);
                debugMessages.add("ActivatedAlarm with URI: " + uriDataProperty);
            } else {
                getDsiMBean().forceDataActivation(uriDataProperty);
                debugMessages.add("ActivatedListener with URI: " + uriDataProperty);
            }
        } else {
            if (isUriAStatus(uriDataProperty)) {
                getAsiMBean().unForceAlarmDataActivation(uriDataProperty);
                debugMessages.add("DeActivatedAlarm with URI: " + uriDataProperty);
            } else {
                getDsiMBean().unForceDataActivation(uriDataProperty);
                debugMessages.add("DeActivatedListener with URI: " + uriDataProperty);
            }
        }
    }

    /**
     * A URI counts as a status only when both isProbingProperty and isStatus read exactly "true".
     * The second remote read is skipped when the first is not "true".
     */
    private boolean isUriAStatus(String uriDataProperty) throws DataServiceException, ServiceException {
        return (getDsiMBean().getDataProperty(uriDataProperty, "isProbingProperty").equals("true") && getDsiMBean().getDataProperty(uriDataProperty, "isStatus").equals("true"));
    }

    /**
     * Returns the cached proxy when there is one. Otherwise it looks one up, and a failure is
     * logged and rethrown with the cache still empty.
     */
    private DSIManagementMBean getDsiMBean() throws ServiceException {
        if (dsiMBean != null) {
            return dsiMBean;
        }

        try {
            dsiMBean = getDSIManagementMBean();
            return dsiMBean;
        } catch (ServiceException e) {
            log.error("Could not get the Data Service Interface MBean.", e);
            throw e;
        }
    }

    /**
     * Same caching and error handling as getDsiMBean, for the alarm MBean.
     */
    private AlarmServiceInterfaceMBean getAsiMBean() throws ServiceException {
        if (asiMBean != null) {
            return asiMBean;
        }

        try {
            asiMBean = getASIManagementMBean();
            return asiMBean;
        } catch (ServiceException e) {
            log.error("Could not get the Alarm Service Interface MBean.", e);
            throw e;
        }
    }

    /**
     * Writes nothing unless DEBUG was sent empty. In that case it sets 200, prints the number of
     * trace messages and then each message HTML-escaped in bold, and closes the stream.
     */
    private void sendResponse(HttpServletResponse response, ServletOutputStream out, String debugParam,
            ArrayList<String> debugMessages) throws IOException {
        if ((debugParam != null) && (debugParam.equals(""))) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");
            response.setHeader("Cache-Control", "no-cache");
            out.print("<HTML>");
            out.print("<head><title>" + debugMessages.size() + "</title></head>");
            out.print("<head><title>Response: </title></head>");
            for (int i = 0; i < debugMessages.size(); i++) {
                out.print("<b>" + StringEscapeUtils.escapeHtml(debugMessages.get(i)) + "</b><BR>");
            }
            out.print("</BODY></HTML>");
            out.flush();
            out.close();
        }
    }

    private DSIManagementMBean getDSIManagementMBean() throws ServiceException {
        // The proxy is looked up at the host named by the MACHINE_IP context init parameter on
        // port 8084, with 1000 passed as the last argument.
        return JmxConnectionManager.getInstance().getMBeanProxy(
                MBeanUtils.getURL(getServletContext().getInitParameter("MACHINE_IP"), "8084"),
                DSIManagementMBean.MBEAN_NAME, DSIManagementMBean.class, 1000);
    }

    private AlarmServiceInterfaceMBean getASIManagementMBean() throws ServiceException {
        return JmxConnectionManager.getInstance().getMBeanProxy(
                MBeanUtils.getURL(getServletContext().getInitParameter("MACHINE_IP"), "8084"),
                AlarmServiceInterfaceMBean.MBEAN_NAME, AlarmServiceInterfaceMBean.class, 1000);
    }
}
