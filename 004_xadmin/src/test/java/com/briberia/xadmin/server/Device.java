package com.briberia.xadmin.server;

import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.Mockito.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.management.MBeanServerInvocationHandler;
import javax.management.remote.*;
import javax.servlet.*;
import javax.servlet.http.HttpServletRequest;
import org.mockito.MockedStatic;
import org.springframework.mock.web.*;
import com.briberia.commons.lang.*;
import com.briberia.commons.management.*;
import com.google.gwt.user.server.rpc.AbstractRemoteServiceServlet;

/**
 * The device for tests: every JMX lookup (JmxConnectionManager, JMXConnectorFactory + MBeanUtils,
 * MBeanServerInvocationHandler) answers the given test double of the asked interface, so nothing
 * goes over the network. Also the servlet set-up the tests share.
 */
final class Device implements AutoCloseable {

    final List<JMXServiceURL> urls = new CopyOnWriteArrayList<>();
    boolean connectFails;
    private final List<Object> doubles;
    private final List<MockedStatic<?>> statics;

    Device(Object... doubles) {
        this.doubles = Arrays.asList(doubles);
        JmxConnectionManager manager = mock(JmxConnectionManager.class, inv -> {
            urls.add(inv.getArgument(0));
            return find(inv.getArgument(2));
        });
        MockedStatic<JmxConnectionManager> managers = mockStatic(JmxConnectionManager.class);
        managers.when(JmxConnectionManager::getInstance).thenReturn(manager);
        statics = Arrays.asList(managers,
                mockStatic(JMXConnectorFactory.class, inv -> {
                    urls.add(inv.getArgument(0));
                    if (connectFails) {
                        throw new IOException("Connection refused");
                    }
                    return mock(inv.getMethod().getReturnType(), RETURNS_MOCKS);
                }),
                mockStatic(MBeanUtils.class, inv -> inv.getMethod().getName().equals("getMBeanProxy")
                        ? find(inv.getArgument(2)) : inv.callRealMethod()),
                mockStatic(MBeanServerInvocationHandler.class, inv -> find(inv.getArgument(2))));
    }

    private Object find(Class<?> type) throws ServiceException {
        for (Object d : doubles) {
            if (type.isInstance(d)) {
                return d;
            }
        }
        throw new ServiceException(type.getSimpleName() + " is not registered");
    }

    @Override
    public void close() {
        statics.forEach(MockedStatic::close);
    }

    /** Guards the tests that could reach the reboot lines of the Rainbow and STB probe models. */
    static void assumeNoRebootModel() {
        String id = NativeInfo.getFrameModelId();
        assumeFalse(NativeInfo.isRainbow(id) || NativeInfo.isSTBProbe(id), "frame model " + id);
    }

    static <T extends GenericServlet> T init(T servlet) throws ServletException {
        MockServletContext context = new MockServletContext();
        // a loopback address where no device listens, should a lookup ever slip past the doubles
        context.addInitParameter("MACHINE_IP", "127.0.0.2");
        context.addInitParameter("JMV_VROOM_PORT", "8086");
        context.addInitParameter("JMV_HEAD1_PORT", "8084");
        servlet.init(new MockServletConfig(context));
        return servlet;
    }

    static MockHttpServletRequest request(WebAdminVisit visit) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("visit", visit);
        return request;
    }

    /** An RPC service initialised and bound to the request, as during a call on this thread. */
    static <T extends AbstractRemoteServiceServlet> T rpc(T service, HttpServletRequest request) throws Exception {
        init(service);
        Field field = AbstractRemoteServiceServlet.class.getDeclaredField("perThreadRequest");
        field.setAccessible(true);
        ThreadLocal<HttpServletRequest> perThread = new ThreadLocal<>();
        perThread.set(request);
        field.set(service, perThread);
        return service;
    }
}
