package com.briberia.commons.management;

import java.net.MalformedURLException;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

/**
 * JMX helpers: the service URL of a host and port, typed proxies.
 */
public class MBeanUtils {

    private MBeanUtils() {
    }

    /**
     * @return service:jmx:rmi:///jndi/rmi://host:port/jmxrmi
     */
    public static JMXServiceURL getURL(String host, String port) {
        try {
            return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid JMX host/port: " + host + ":" + port, e);
        }
    }

    /**
     * @return a proxy of type mbeanInterface for the MBean objectName on the connection
     */
    public static <T> T getMBeanProxy(MBeanServerConnection connection, String objectName, Class<T> mbeanInterface)
            throws MalformedObjectNameException {
        ObjectName name = new ObjectName(objectName);
        if (JMX.isMXBeanInterface(mbeanInterface)) {
            return JMX.newMXBeanProxy(connection, name, mbeanInterface);
        }
        return JMX.newMBeanProxy(connection, name, mbeanInterface);
    }
}
