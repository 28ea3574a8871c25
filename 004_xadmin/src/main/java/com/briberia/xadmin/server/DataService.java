/*
 * Reads data-property values from the data-service MBean over JMX and returns them as plain text.
 * A GET takes one uri and one method and returns that single value, or an HTML page when DEBUG is
 * sent empty. A POST treats every parameter name as a URI and its values as method names. It runs
 * one task per URI on a thread pool built for that request and concatenates the results in
 * parameter order. In both methods any exception answers 400 with the exception message.
 */
package com.briberia.xadmin.server;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.monako.dsi.spi.DSIManagementMBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataService extends HttpServlet {
    private static final long serialVersionUID = -5099609984550112749L;
    private static final Log log = LogFactory.getLog(DataService.class);
    /**
     * Read from the system property of the same name, and 4 when that property is unset or not an
     * integer.
     */
    public final static int THREAD_COUNT = Integer.getInteger("com.briberia.xadmin.server.DataService.THREAD_COUNT", 4);
	
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

    	String uriDataProperty = request.getParameter("uri");
		String methodDataProperty = request.getParameter("method");
		String debugParam = request.getParameter("DEBUG");


		ServletOutputStream out = response.getOutputStream();

		try {

			// Both checks throw plain Exceptions so the catch below turns them into a 400 carrying
			// the message; isEmpty treats null and "" alike.
			if (StringUtils.isEmpty(uriDataProperty))
				throw new Exception("The data URI is missing");

			if (StringUtils.isEmpty(methodDataProperty))
				throw new Exception("The data method is missing");

			DSIManagementMBean dsiManagement = getDSIManagementMBean();

			// With a null proxy nothing is written and no error is sent.
			if (dsiManagement != null) {
				String dataPropertyStr = dsiManagement.getDataProperty(uriDataProperty, methodDataProperty);
								
				response.setStatus(HttpServletResponse.SC_OK);

				if ((debugParam != null) && (debugParam.equals(""))) {

					response.setContentType("text/html");
					response.setHeader("Cache-Control", "no-cache");

					out.print("<HTML>");
					out.print("<head><title>Data Property</title></head>");
					out.print("<BODY>The requested URI is: <b>" + StringEscapeUtils.escapeHtml(uriDataProperty) + "</b><BR>");
					out.print("The data property method to call is: <b>" + StringEscapeUtils.escapeHtml(methodDataProperty) + "</b><BR>");
					out.print("The data property measured value is: " + StringEscapeUtils.escapeHtml(dataPropertyStr) + "<BR>");
					out.print("</BODY></HTML>");
					out.flush();
					out.close();
				} else {

					response.setContentType("text/plain");
					response.setHeader("Cache-Control", "no-cache");

					out.print(dataPropertyStr);
					out.flush();
					out.close();
				}
			}

		} catch (Exception e) {

			// Failed lookups and remote calls land here too, so they answer 400 rather than 500.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}
    
    
	protected void doPost(HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
		// For example, a=x&a=y&b=z yields two tasks: one for URI a with methods [x, y] and one for
		// URI b with [z].
		Enumeration<String> enumeration = request.getParameterNames();
		log.debug("doPost");
		
		String dataPropertyStr = "";
		ServletOutputStream out = response.getOutputStream();
		
		// A new pool per request, shut down in finally, so THREAD_COUNT bounds the parallel MBean
		// calls within one request only.
		ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);
		
		try {
			DSIManagementMBean dsiManagement = getDSIManagementMBean();
			
			if (dsiManagement != null) {
				List<Callable<String>> listTasks = new ArrayList<Callable<String>>();

				for (;enumeration.hasMoreElements();) {
					String name = enumeration.nextElement();
					log.debug("doPost "+name);
					String[] values = request.getParameterValues(name);
						
					GetDataPropertyExecute getDataPropertyExecute = new GetDataPropertyExecute(name,Arrays.asList(values), dsiManagement);
					listTasks.add(getDataPropertyExecute);
					
				}

				// invokeAll blocks until every task is done and returns futures in task order, so
				// output follows parameter order whatever the finishing order.
				List<Future<String>> futures = executor.invokeAll(listTasks);

				for ( Future<String> future : futures )
				{
				    log.debug( "doPost "+future.get() );
				    // A failed task makes get throw ExecutionException, which the catch turns into
				    // 400; nothing has been printed yet at that point.
				    dataPropertyStr += future.get();
				}

				
				response.setContentType("text/plain");
				response.setHeader("Cache-Control", "no-cache");

				out.print(dataPropertyStr);
				out.flush();
			}

		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,e.getMessage());
		} finally {
			executor.shutdown();
			// Runs after sendError as well as after a normal reply.
			out.close();
		}
	}
    
    private DSIManagementMBean getDSIManagementMBean() throws ServiceException {
		return JmxConnectionManager
				.getInstance().getMBeanProxy(
						MBeanUtils.getURL(getServletContext()
								.getInitParameter("MACHINE_IP"), "8084"),
						DSIManagementMBean.MBEAN_NAME,
						DSIManagementMBean.class, 1000);
	}
    

}
