package com.briberia.device.stub;

import com.briberia.adapters.gsm.client.spi.AlarmServiceInterfaceMBean;
import com.briberia.monako.dsi.spi.DSIManagementMBean;
import com.briberia.monako.dsi.spi.DataServiceException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's data service and alarm service: the data at a URI is a property,
 * status or option of a card of the Frame; forced activation is kept per data.
 */
public class DSIManagement implements DSIManagementMBean, AlarmServiceInterfaceMBean {
    private final Frame frame;

    public DSIManagement(Frame frame) {
        this.frame = frame;
    }

    private Frame.Item data(String uri) throws DataServiceException {
        Frame.Item item = frame.item(uri);
        if (item == null) {
            throw new DataServiceException("Unknown data URI: " + uri);
        }
        return item;
    }

    public void forceDataActivation(String uri) throws DataServiceException {
        setForced(data(uri), true);
    }

    public void unForceDataActivation(String uri) throws DataServiceException {
        setForced(data(uri), false);
    }

    /** Methods: getValue, getStateName (statuses), getDescription, isStatus, isProbingProperty, isForcedActivation. */
    public String getDataProperty(String uri, String methodName) throws DataServiceException {
        Frame.Item item = data(uri);
        synchronized (frame) {
            if (methodName.equals("getValue")) {
                return item.value != null ? item.value : String.valueOf(item.enabled);
            } else if (methodName.equals("getStateName") && item.status) {
                return item.value;
            } else if (methodName.equals("getDescription")) {
                return item.description;
            } else if (methodName.equals("isStatus")) {
                return String.valueOf(item.status);
            } else if (methodName.equals("isProbingProperty")) {
                return String.valueOf(item.value != null);
            } else if (methodName.equals("isForcedActivation")) {
                return String.valueOf(item.forced);
            }
        }
        throw new DataServiceException("Unknown data property method '" + methodName + "' for " + uri);
    }

    public Map<String, String> getDataProperties(String uri, List<String> methodNames) throws DataServiceException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String methodName : methodNames) {
            values.put(methodName, getDataProperty(uri, methodName));
        }
        return values;
    }

    public void forceAlarmDataActivation(String uri) {
        setForced(alarm(uri), true);
    }

    public void unForceAlarmDataActivation(String uri) {
        setForced(alarm(uri), false);
    }

    private Frame.Item alarm(String uri) {
        Frame.Item item = frame.item(uri);
        if (item == null || !item.status) {
            throw new IllegalArgumentException("Not a status URI: " + uri);
        }
        return item;
    }

    private void setForced(Frame.Item item, boolean forced) {
        synchronized (frame) {
            item.forced = forced;
        }
        frame.event((forced ? "forced activation of " : "activation unforced: ") + item.description);
    }
}
