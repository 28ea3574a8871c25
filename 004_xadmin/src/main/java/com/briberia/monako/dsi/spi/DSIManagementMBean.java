package com.briberia.monako.dsi.spi;

import java.util.List;
import java.util.Map;

/**
 * JMX face of the device's data service: data properties by URI and their forced activation.
 */
public interface DSIManagementMBean {

    String MBEAN_NAME = "com.briberia.monako:type=DSIManagement";

    void forceDataActivation(String uri) throws DataServiceException;

    void unForceDataActivation(String uri) throws DataServiceException;

    /** @return the result of the named property method (e.g. "isStatus") on the data at uri, as text */
    String getDataProperty(String uri, String methodName) throws DataServiceException;

    /** @return method name to result, for each of the given property methods */
    Map<String, String> getDataProperties(String uri, List<String> methodNames) throws DataServiceException;
}
