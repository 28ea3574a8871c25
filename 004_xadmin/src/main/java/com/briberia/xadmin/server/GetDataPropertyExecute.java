/*
 * A Callable that fetches several data properties of one URI in a single data-service MBean call
 * and formats them as text lines. DataService's POST builds one per request parameter and runs
 * them on its thread pool. A null MBean gives an empty result.
 */
package com.briberia.xadmin.server;

import com.briberia.monako.dsi.spi.DSIManagementMBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetDataPropertyExecute implements Callable<String> {
    private final String uri;
    private final List<String>  listDataMethodNames;
    private final DSIManagementMBean dsiManagement;
    
    /**
     * Logs under DataService's category, so its debug lines appear next to that servlet's.
     */
    private static final Log log = LogFactory.getLog(DataService.class);
    
    /**
     * The host JVM's line separator, so each result line ends with "\n" or "\r\n" depending on the
     * platform.
     */
    private static final String endOfLine = System.getProperty("line.separator");
    
    public GetDataPropertyExecute(String uri, List<String> listDataMethodNames, DSIManagementMBean dsiManagement) {
        this.uri = uri;
        this.listDataMethodNames = listDataMethodNames;
        this.dsiManagement = dsiManagement;
    }

    public String call() throws Exception {
        return processCommand();
    }

    private String processCommand() throws Exception {
		String result = "";
		log.debug("ProcessCommand "+uri);
		if (dsiManagement != null) {
			// ((dataPropertyMethodName1, dataPropertyMeasuredValue1), (dataPropertyMethodName2, dataPropertyMeasuredValue2)...)
			Map<String,String> map = dsiManagement.getDataProperties(uri, listDataMethodNames);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// For example, URI a with method x measuring 5 adds "a|x=5" plus the separator;
				// lines follow the map's iteration order.
				result+=uri+"|"+key+"="+value+endOfLine;
			}
			log.debug("ProcessCommand "+result);
		}
    	return result;
    }
}
