/*
 * Renames a frame, changes its IP address, or both, in the local configuration through the facade
 * from its factory, and reports progress as plain text. It checks the parameters, echoes them, and
 * flushes a progress line. It then calls updateFederation and prints either Done or the failure
 * message.
 */
package com.briberia.xadmin;

import com.briberia.adapters.vroom.config.ConfigurationFacade;
import com.briberia.adapters.vroom.config.ConfigurationFacadeFactory;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClusterRepairServlet extends HttpServlet {
    private static final Log log = LogFactory.getLog(ClusterRepairServlet.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String oldFrameName = request.getParameter("oldFrameName");
        String newFrameName = request.getParameter("newFrameName");
        String newIpAddress = request.getParameter("newIpAddress");
        
        // oldFrameName is required, and at least one of the two new values must be given. Both
        // failures are answered with status 500, and nothing else is written.
        if (oldFrameName == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Missing 'oldFrameName' parameter.");
            return;
        }
        if (newFrameName == null && newIpAddress == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Missing 'newFrameName' or 'newIpAddress' parameter or both.");
            return;
        }
        
        //
        // disable caching
        //
        response.setContentType("text/plain");
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        response.setHeader("Pragma", "public");
        response.setHeader("Content-Disposition", "inline");
        
        // The headers must be set before the first write. The echoed values are the raw request
        // text in a text/plain body.
        PrintWriter output = new PrintWriter(response.getOutputStream());
        output.append("oldFrameName=" + oldFrameName + "\n");
        if (newFrameName != null) {
            output.append("newFrameName=" + newFrameName + "\n");
        }
        if (newIpAddress != null) {
            output.append("newIpAddress=" + newIpAddress + "\n");
        }

        output.append("Updating local database...\n");
        // Flushing both the writer and the response commits the output so far. The client
        // therefore sees the parameters and the progress line before the update call, which may
        // take some time.
        output.flush();
        response.flushBuffer();
        
        ConfigurationFacade configuration = ConfigurationFacadeFactory.getInstance();        
        try {
            // Either new value may be null here, and both are passed to the facade unchanged.
            configuration.updateFederation(oldFrameName, newFrameName, newIpAddress, false);
            
            output.append("Done.\n");
            output.close();
            
        } catch (Exception e) {
            // Any exception, checked or unchecked, is reported in the body after the response was
            // committed with the default status, so the client still gets status 200.
            output.append("Failed: " + e.getMessage() + "\n");
            output.close();
            return;
        } finally {
            // cleanup is called on the success path and the failure path alike, after the writer
            // has been closed.
            configuration.cleanup();
        }
    }

}
