/*
 * Serves an image of a numbered head's screen over HTTP. It reads the head number, an image format
 * and an optional region from the request, connects to a local JMX server, and asks that head's
 * proxy MBean to write a capture to a temporary file. It then streams the file to the response.
 * The temp file and the JMX connection are released in finally blocks whether or not the capture
 * succeeds.
 */
package com.briberia.xadmin;

import com.briberia.adapter.vroom.proxy.mbeans.HeadProxyMBean;
import com.briberia.commons.management.MBeanUtils;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Servlet for producing screen captures. */
public class ScreenCaptureServlet extends HttpServlet
{
	private static final Log log = LogFactory
			.getLog(ScreenCaptureServlet.class);

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException
	{
		String head = request.getParameter("head");
		if (head == null)
		{
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Missing 'head' parameter.");
			return;
		}
		String format = request.getParameter("format");
		if (format == null)
		{
			format = "jpeg";
		}
		String suffix = "." + format;
		// getName strips any directory part, so a format containing a path separator, such as
		// "../x", yields a different name and is rejected before it can reach createTempFile.
		if (!suffix.equals(new File(suffix).getName()))
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"Invalid 'format' parameter.");
			return;
		}

		String x1 = request.getParameter("x1");
		String y1 = request.getParameter("y1");
		String x2 = request.getParameter("x2");
		String y2 = request.getParameter("y2");

		// Stays null unless all four coordinates are given.
		Rectangle bounds = null;
		if (x1 != null && y1 != null && x2 != null && y2 != null)
		{
			int x = Integer.parseInt(x1);
			int y = Integer.parseInt(y1);
			// The second pair is the opposite corner, so x1=10 and x2=110 give a width of 100.
			int w = Integer.parseInt(x2) - x;
			int h = Integer.parseInt(y2) - y;
			bounds = new Rectangle(x, y, w, h);
		}

		JMXServiceURL JMX_SERVER_URL = MBeanUtils.getURL("127.0.0.1", "8084");
		JMXConnector jmxc = null;

		try
		{
			try
			{
				jmxc = JMXConnectorFactory.connect(JMX_SERVER_URL);
				MBeanServerConnection server = jmxc.getMBeanServerConnection();

				// The head number is appended to MBEAN_NAME to select the proxy, so head "2" gives
				// MBEAN_NAME + 2.
				int headNo = Integer.parseInt(head);
				HeadProxyMBean headProxy = MBeanUtils
						.getMBeanProxy(server, HeadProxyMBean.MBEAN_NAME
								+ headNo, HeadProxyMBean.class);

				response.setContentType("image/" + format);
				response.setHeader("Expires", "0");
				response.setHeader("Cache-Control",
						"must-revalidate, post-check=0, pre-check=0");
				response.setHeader("Pragma", "public");
				response.setHeader("Content-Disposition", "inline");

				File tmp = null;
				FileInputStream in = null;
				try
				{
					tmp = File.createTempFile("screenCapture", suffix);
					headProxy.dumpScreenCapture(tmp.getAbsolutePath(), format,
							bounds);
					in = new FileInputStream(tmp);
					IOUtils.copy(in, response.getOutputStream());
				}
				finally
				{
					// The stream is closed before the delete so the file is no longer held open.
					if (in != null)
					{
						in.close();
					}
					if (tmp != null)
					{
						tmp.delete();
					}
				}

			}
			catch (Exception e)
			{
				log.error("Cannot get HeadProxyMBean for head " + head, e);
				// Any exception from connecting onward is logged and returned as a 500 with its
				// message.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						e.getMessage());
			}
		}
		finally
		{
			if (jmxc != null)
			{
				try
				{
					// Close failures are swallowed so they do not replace the response already
					// produced.
					jmxc.close();
				}
				catch (IOException e)
				{
				}
			}
		}

	}

}
