/*
 * Hands out typed JMX proxies through one process-wide instance that caches a connector per
 * service URL. getMBeanProxy parses the name, takes a connection from getConnection, checks that
 * the MBean is registered and builds the proxy. getConnection probes a cached connector and
 * replaces it when the probe fails, while connect opens new connectors on a separate thread so the
 * caller waits at most the timeout.
 */
package com.briberia.commons.management;

import com.briberia.commons.lang.ServiceException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared JMX connections, one per service URL, reused while they are alive.
 */
public class JmxConnectionManager {
    private static final Log log = LogFactory.getLog(JmxConnectionManager.class);
    private static final JmxConnectionManager instance = new JmxConnectionManager();

    /**
     * Read and written only inside the synchronized getConnection, which keeps the plain HashMap
     * consistent across threads.
     */
    private final Map<JMXServiceURL, JMXConnector> connectors = new HashMap<JMXServiceURL, JMXConnector>();

    private JmxConnectionManager() {
    }

    public static JmxConnectionManager getInstance() {
        return instance;
    }

    /**
     * @param timeout milliseconds allowed to open a new connection
     * @return a proxy of type mbeanInterface for the MBean objectName served at url
     * @throws ServiceException if no connection can be made in time or the MBean is not registered
     */
    public <T> T getMBeanProxy(JMXServiceURL url, String objectName, Class<T> mbeanInterface, int timeout)
            throws ServiceException {
        try {
            ObjectName name = new ObjectName(objectName);
            MBeanServerConnection connection = getConnection(url, timeout);
            if (!connection.isRegistered(name)) {
                throw new ServiceException("MBean " + objectName + " is not registered at " + url);
            }
            return MBeanUtils.getMBeanProxy(connection, objectName, mbeanInterface);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Cannot get MBean " + objectName + " at " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Because this is synchronized, a slow connect to one URL holds up callers for every URL until
     * it returns or its timeout expires.
     */
    private synchronized MBeanServerConnection getConnection(JMXServiceURL url, int timeout)
            throws Exception {
        JMXConnector connector = connectors.get(url);
        if (connector != null) {
            try {
                MBeanServerConnection connection = connector.getMBeanServerConnection();
                connection.getMBeanCount(); // cheap remote call: fails on a dead connection
                return connection;
            } catch (IOException e) {
                log.info("JMX connection to " + url + " lost, reconnecting");
                connectors.remove(url);
                try {
                    connector.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The timeout applies only here, to opening a new connector; a cached connection that
        // passes the probe is returned without it.
        connector = connect(url, timeout);
        connectors.put(url, connector);
        return connector.getMBeanServerConnection();
    }

    private static JMXConnector connect(final JMXServiceURL url, int timeout) throws Exception {
        FutureTask<JMXConnector> task = new FutureTask<JMXConnector>(new Callable<JMXConnector>() {
            public JMXConnector call() throws IOException {
                return JMXConnectorFactory.connect(url);
            }
        });
        Thread thread = new Thread(task, "JMX connect " + url);
        // Daemon so that a connect that never returns cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the connecting thread; with a timeout of 5000 the caller
            // gives up after about 5 s, whatever that thread does next.
            task.cancel(true);
            throw new ServiceException("No JMX connection to " + url + " within " + timeout + " ms");
        } catch (ExecutionException e) {
            // The cause is unwrapped so the message names the connect failure itself rather than
            // the ExecutionException.
            throw new ServiceException("Cannot connect to " + url + ": " + e.getCause().getMessage(), e.getCause());
        }
    }
}
