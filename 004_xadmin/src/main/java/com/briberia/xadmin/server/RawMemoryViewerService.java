/*
 * Serves an HTML page showing the output of the rawmem.sh script for the machine named by the
 * MACHINE_IP init parameter. On each GET, doGet first gets a DAQManagementMBean proxy through
 * getDAQManagementMBean and reads the frame type. For frame types outside the four supported
 * families it writes a short notice page and runs nothing. Otherwise it passes the optional
 * sections request parameter to getRawMemoryOutput, which runs the script and returns either its
 * stdout or a failure report, and writes the result HTML-escaped inside a pre block.
 */
package com.briberia.xadmin.server;

import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.commons.process.ProcessUtil;
import com.briberia.monako.daq.spi.DAQManagementMBean;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Return raw memory information.
 *
 */
public class RawMemoryViewerService extends HttpServlet {

	private static final Log log = LogFactory.getLog(RawMemoryViewerService.class);

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		DAQManagementMBean daqManagement;
		try {
			// A ServiceException from the proxy lookup is rethrown as IOException because doGet
			// may only throw IOException; only the message text is kept, not the cause.
			daqManagement = getDAQManagementMBean();
		} catch (ServiceException e) {
			throw new IOException("Could not get DAQManagementMBean " + e.getMessage());
		}

		String frameType = daqManagement.getFrameType();
		// Any frame type that none of the four NativeInfo checks accepts gets the notice page
		// instead of running the script.
		if (!NativeInfo.isECHO(frameType) && !NativeInfo.isFR4(frameType)
				&& !NativeInfo.isFR7(frameType) && !NativeInfo.isFR7EXP(frameType)) {
			ServletOutputStream out = response.getOutputStream();
			out.println("<HTML>");
			out.println("<head><title>Raw Memory Viewer</title><link href=\"com.briberia.xadmin.XAdmin/stylesheet.css\" rel=\"stylesheet\" type=\"text/css\"/></head>");
			out.println("<BODY>Your current frame model (" + frameType
					+ ") does not support raw memory since there is no driver to query.<BR>");
			out.println("</BODY></HTML>");
			out.flush();
			out.close();
		} else {
			ServletOutputStream out = null;
			try {
				out = response.getOutputStream();

				out.println("<HTML>");
				out.println("<head><title>Raw Memory Viewer</title><link href=\"com.briberia.xadmin.XAdmin/stylesheet.css\" rel=\"stylesheet\" type=\"text/css\"/></head>");
				out.println("<BODY>Use the <b>sections</b> parameter to limit the sections to display.<BR>Ex: http://.../XAdmin/raw?sections=input,output,gpi,router<BR><BR><pre>");

				String sections = request.getParameter("sections");

				String rawMemoryOutput = getRawMemoryOutput(sections);
				// the output may echo the request parameter, so it is escaped before being embedded
				out.println(StringEscapeUtils.escapeHtml(rawMemoryOutput));

			} catch (IOException ex) {
				// An I/O failure while writing or running the script is reported as a stack trace
				// into the same response body, still inside the pre block.
				ex.printStackTrace(new PrintStream(out));
			} finally {
				if (out != null) {
					try {
						// The closing tags are written in their own try so that a failure here
						// still lets the flush and close below run.
						out.println("</pre></BODY></HTML>");
					} catch (IOException e) {
					}
					try {
						out.flush();
						out.close();
					} catch (Exception e) {
						log.error("Error creating machine snapshot", e);
					}
				}
			}
		}
	}

	/**
	 * Get the output of the 'rawmem.sh' script.
	 *
	 * @param sections
	 * @return the raw memory output
	 * @throws IOException
	 */
	private String getRawMemoryOutput(String sections) throws IOException {
		StringWriter stdout = new StringWriter();
		StringWriter stderr = new StringWriter();

		int result;
		// A blank or missing sections value runs the script with no argument; otherwise the whole
		// parameter string goes as one argument, so sections=input,output gives rawmem.sh
		// input,output.
		if (StringUtils.isBlank(sections)) {
			result = ProcessUtil.loadProcess("rawmem.sh", stdout, stderr);
		} else {
			result = ProcessUtil.loadProcess(new String[] { "rawmem.sh", sections }, stdout,
					stderr);
		}

		// Only exit code 0 counts as success; any other code returns a text report with the code
		// and both captured streams instead of throwing, so the page still renders.
		if (result == 0) {
			return stdout.getBuffer().toString();
		}
		return "Executing the command 'rawmem.sh " + sections + "' failed (ret=" + result
				+ ").\n" + "Stdout:\n" + stdout.getBuffer().toString() + "\n" + "Stderr:\n"
				+ stderr.getBuffer().toString();
	}

	/**
	 * Get the DAQManagementMBean.
	 *
	 * @return the DAQManagementMBean
	 * @throws ServiceException
	 */
	private DAQManagementMBean getDAQManagementMBean() throws ServiceException {
		// Builds the JMX URL from the MACHINE_IP init parameter and the fixed port string 8084,
		// then asks the shared JmxConnectionManager for a typed proxy of the DAQ management bean.
		return JmxConnectionManager
				.getInstance()
				.getMBeanProxy(
						MBeanUtils.getURL(
								getServletContext().getInitParameter("MACHINE_IP"), "8084"),
						DAQManagementMBean.MBEAN_NAME, DAQManagementMBean.class, 1000);
	}
}
