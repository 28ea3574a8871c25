/*
 * Drives DataService and DataActivationService through Spring mock requests and responses, with
 * Device answering every JMX lookup with the DSIManagementMBean and AlarmServiceInterfaceMBean
 * mocks. GET reads one property as plain text or a debug page, POST reads several as lines, and
 * activation sends each URI to the alarm service or the data service depending on what the data
 * service reports for it. Each Device scope is closed before the next, and a Device with no
 * doubles makes every lookup fail, which the servlets answer with 400 or 500.
 */
package com.briberia.xadmin.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.*;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.*;
import com.briberia.adapters.gsm.client.spi.AlarmServiceInterfaceMBean;
import com.briberia.monako.dsi.spi.*;

class DataServletsTest {

    /**
     * POST output ends each line with the platform separator, so the expectation uses it too.
     */
    private static final String EOL = System.lineSeparator();
    private final DSIManagementMBean dsi = mock(DSIManagementMBean.class);
    private final AlarmServiceInterfaceMBean alarms = mock(AlarmServiceInterfaceMBean.class);

    /**
     * params is read as name, value pairs; an odd count fails with ArrayIndexOutOfBoundsException
     * on the last name.
     */
    private static MockHttpServletRequest request(String method, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    private MockHttpServletResponse get(String... params) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A fresh servlet per request, initialised with Device's context parameters, so no state
        // carries over between calls.
        Device.init(new DataService()).service(request("GET", params), response);
        return response;
    }

    @Test
    void getReadsOneDataProperty() throws Exception {
        when(dsi.getDataProperty("kx://a", "getValue")).thenReturn("<v>");
        when(dsi.getDataProperty("kx://bad", "getValue")).thenThrow(new DataServiceException("Unknown uri"));
        try (Device device = new Device(dsi)) {
            MockHttpServletResponse plain = get("uri", "kx://a", "method", "getValue");
            assertEquals(200, plain.getStatus());
            assertEquals("text/plain", plain.getContentType());
            assertEquals("<v>", plain.getContentAsString());
            // A DEBUG parameter, even empty, switches to an HTML page in which the value is
            // escaped: "<v>" shows as "&lt;v&gt;".
            String page = get("uri", "kx://a", "method", "getValue", "DEBUG", "").getContentAsString();
            assertTrue(page.contains("The requested URI is: <b>kx://a</b>"));
            assertTrue(page.contains("measured value is: &lt;v&gt;<BR>"));
            // Missing parameters are reported through sendError, so getErrorMessage holds the
            // text.
            assertEquals("The data URI is missing", get("method", "getValue").getErrorMessage());
            assertEquals("The data method is missing", get("uri", "kx://a").getErrorMessage());
            MockHttpServletResponse failed = get("uri", "kx://bad", "method", "getValue");
            assertEquals(400, failed.getStatus());
            assertEquals("Unknown uri", failed.getErrorMessage());
        }
        // With no doubles registered the lookup throws ServiceException, and GET answers 400, the
        // same status as an unknown URI.
        try (Device device = new Device()) {
            assertEquals(400, get("uri", "kx://a", "method", "getValue").getStatus());
        }
    }

    @Test
    void postReadsManyDataPropertiesAsLines() throws Exception {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("m1", "1");
        a.put("m2", "2");
        when(dsi.getDataProperties("kx://a", Arrays.asList("m1", "m2"))).thenReturn(a);
        when(dsi.getDataProperties("kx://b", Arrays.asList("m3"))).thenReturn(Collections.singletonMap("m3", "3"));
        when(dsi.getDataProperties("kx://bad", Arrays.asList("m"))).thenThrow(new DataServiceException("Unknown uri"));
        MockHttpServletRequest request = request("POST", "kx://a", "m1", "kx://a", "m2", "kx://b", "m3");
        MockHttpServletResponse response = new MockHttpServletResponse();
        try (Device device = new Device(dsi)) {
            Device.init(new DataService()).service(request, response);
            // Lines come out as "uri|method=value" in parameter order, one map entry per line.
            assertEquals("kx://a|m1=1" + EOL + "kx://a|m2=2" + EOL + "kx://b|m3=3" + EOL, response.getContentAsString());
            MockHttpServletResponse failed = new MockHttpServletResponse();
            Device.init(new DataService()).service(request("POST", "kx://b", "m3", "kx://bad", "m"), failed);
            assertEquals(400, failed.getStatus());
        }
        // Called directly with a null third argument and no Device open, call() yields an empty
        // string rather than throwing.
        assertEquals("", new GetDataPropertyExecute("kx://a", Arrays.asList("m1"), null).call());
    }

    /** With the debug page when the activation starts with a capital. */
    private MockHttpServletResponse activation(String activation, String... uris) throws Exception {
        // All URIs are added as several values of the one "uri" parameter.
        MockHttpServletRequest request = request("POST", "activation", activation);
        if (Character.isUpperCase(activation.charAt(0))) {
            request.addParameter("DEBUG", "");
        }
        request.addParameter("uri", uris);
        MockHttpServletResponse response = new MockHttpServletResponse();
        Device.init(new DataActivationService()).service(request, response);
        return response;
    }

    @Test
    void activationGoesToTheAlarmServiceForStatusesAndToTheDataServiceOtherwise() throws Exception {
        when(dsi.getDataProperty(anyString(), anyString())).thenReturn("true");
        when(dsi.getDataProperty("kx://data", "isStatus")).thenReturn("false");
        try (Device device = new Device(dsi, alarms)) {
            String page = activation("Activate", "kx://status", "kx://data").getContentAsString();
            verify(alarms).forceAlarmDataActivation("kx://status");
            verify(dsi).forceDataActivation("kx://data");
            assertTrue(page.contains("<title>3</title>"));
            assertTrue(page.contains("<b>ActivatedAlarm with URI: kx://status</b><BR><b>ActivatedListener with URI: kx://data</b>"));
            // Upper-case "DEACTIVATE" is accepted like "Activate", so the activation word is
            // compared ignoring case.
            assertEquals(200, activation("DEACTIVATE", "kx://status", "kx://data").getStatus());
            verify(alarms).unForceAlarmDataActivation("kx://status");
            verify(dsi).unForceDataActivation("kx://data");

            MockHttpServletResponse bad = activation("toggle", "kx://data");
            assertEquals(400, bad.getStatus());
            // The message joins a fixed text and the value with no space between them.
            assertEquals("Bad Activation Parametertoggle", bad.getErrorMessage());
            // The earlier force and unforce calls are verified, so this proves the rejected
            // "toggle" never reached the alarm service.
            verifyNoMoreInteractions(alarms);

            doThrow(new DataServiceException("Unknown uri")).when(dsi).forceDataActivation("kx://data");
            MockHttpServletResponse invalid = activation("activate", "kx://data", "kx://status");
            assertEquals(400, invalid.getStatus());
            assertEquals("Invalid uri: kx://data", invalid.getErrorMessage());
            verify(alarms, times(2)).forceAlarmDataActivation("kx://status"); // the next URI is still done
        }
        try (Device device = new Device()) {
            // Without doubles activation answers 500, unlike the 400 that GET gives for the same
            // failed lookup.
            assertEquals(500, activation("activate", "kx://data").getStatus());
        }
    }

    @Test
    void activationWithoutAnActivationOrAUriIsABadRequest() throws Exception {
        MockHttpServletResponse noActivation = new MockHttpServletResponse();
        MockHttpServletResponse noUri = new MockHttpServletResponse();
        try (Device device = new Device(dsi, alarms)) {
            // Each request lacks one required parameter, and both are rejected before either
            // double is called.
            Device.init(new DataActivationService()).service(request("POST", "uri", "kx://data"), noActivation);
            Device.init(new DataActivationService()).service(request("POST", "activation", "activate"), noUri);
        }
        assertEquals(400, noActivation.getStatus());
        assertEquals(400, noUri.getStatus());
        assertEquals("The data URI is missing", noUri.getErrorMessage());
        verifyNoInteractions(dsi, alarms);
    }

    @Test
    void activationWithTwoInvalidUrisAnswersOneBadRequest() throws Exception {
        when(dsi.getDataProperty(anyString(), anyString())).thenThrow(new DataServiceException("Unknown uri"));
        try (Device device = new Device(dsi, alarms)) {
            MockHttpServletResponse invalid = activation("activate", "kx://bad1", "kx://bad2");
            assertEquals(400, invalid.getStatus());
            assertEquals("Invalid uri: kx://bad2", invalid.getErrorMessage());
        }
    }

    @Test
    void activationsAtTheSameTimeEachAnswerTheirOwnRequest() throws Exception {
        // "false" makes both URIs data URIs handled by the dsi mock.
        when(dsi.getDataProperty(anyString(), anyString())).thenReturn("false");
        MockHttpServletResponse first = new MockHttpServletResponse();
        MockHttpServletResponse second = new MockHttpServletResponse();
        try (Device device = new Device(dsi, alarms)) {
            DataActivationService servlet = Device.init(new DataActivationService());
            // the second request comes in while the first one activates its URI
            doAnswer(i -> {
                servlet.service(request("POST", "activation", "deactivate", "uri", "kx://b"), second);
                return null;
            }).when(dsi).forceDataActivation("kx://a");
            servlet.service(request("POST", "activation", "activate", "DEBUG", "", "uri", "kx://a"), first);
        }
        // The first response names only its own URI, and the second, sent without DEBUG, has an
        // empty body.
        assertTrue(first.getContentAsString().contains("<b>ActivatedListener with URI: kx://a</b>"));
        assertEquals("", second.getContentAsString());
    }
}
