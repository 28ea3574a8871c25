/*
 * Exercises the page-content RPC service against a mocked XAdmin MBean: login against an
 * MD5-hashed admin password, conversion of network settings to transfer objects, saving and
 * applying network and date settings, date and time reads, help pages, and expansion toggling.
 * Each service is made with Device.rpc around a request whose visit wraps the mock, so every read
 * and write lands on the mock. The bean helper supplies a fixed frame with a system interface, an
 * stb interface and two cards. Many assertions trace these values into the transfer objects and,
 * after a save, back into the NetworkConfigBean captured from setMachineConfig.
 */
package com.briberia.xadmin.server;

import static com.briberia.monako.resources.InetConfigProperties.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import org.apache.commons.lang.SerializationUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;
import org.springframework.mock.web.*;
import com.briberia.adapter.vroom.data.*;
import com.briberia.adapter.vroom.data.InetInterfaceConfigBean.CardType;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.commons.net.InetInterfaceLinkMode;
import com.briberia.monako.resources.FrameModelFactory;
import com.briberia.monako.resources.InetConfigProperties.ExtraAttribute;
import com.briberia.xadmin.client.XAdminAuthenticationException;
import com.briberia.xadmin.client.XAdminException;
import com.briberia.xadmin.client.model.*;

class PageContentServiceImplTest {

    private final XAdminMBean xadmin = mock(XAdminMBean.class);
    /**
     * One request per test instance, so the session, and with it the login state, is shared by
     * every service() call within a test.
     */
    private final MockHttpServletRequest request = Device.request(new WebAdminVisit(xadmin));

    static String md5(String text) throws Exception {
        // BigInteger drops leading zeros, so %032x pads the digest back to 32 hex digits. getBytes
        // uses the platform default charset.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    static IPv4Address ip(String ip) {
        return new IPv4Address(ip);
    }

    /** A unit's settings as the XAdmin MBean hands them out: a fresh, unchanged copy. */
    static NetworkConfigBean bean(String modelId) {
        InetInterfaceConfigBean system = new InetInterfaceConfigBean("system", CardType.OUTPUT, true, ip("10.0.0.5"),
                ip("255.255.0.0"), null);
        // The system interface is configured "auto", detected "100,full", and offers two modes;
        // its link mode is configurable with blanks allowed.
        system.setConfiguredLinkMode(new InetInterfaceLinkMode("auto"));
        system.setDetectedLinkMode(new InetInterfaceLinkMode("100,full"));
        system.getSupportedLinkModes().add(new InetInterfaceLinkMode("auto"));
        system.getSupportedLinkModes().add(new InetInterfaceLinkMode("100,half"));
        system.getConfigurableNetworkProperties().add(LINK_MODE);
        system.getConfigurableNetworkAttributes(LINK_MODE).add(ExtraAttribute.BLANK_ALLOWED);
        system.getDisplayableNetworkProperties().add(CONTROLLER_IP_ADDRESS);
        system.setDensiteControllerAddress(ip("10.0.0.9"));
        InetInterfaceConfigBean stb = new InetInterfaceConfigBean("stbData", CardType.OUTPUT, false, ip("10.1.0.5"),
                ip("255.0.0.0"), ip("10.1.0.1"));
        InetInterfaceConfigBean card1 = new InetInterfaceConfigBean("1", CardType.OUTPUT, true, ip("10.0.0.6"),
                ip("255.255.0.0"), null);
        card1.getDisplayableNetworkProperties().addAll(Arrays.asList(IP_ADDRESS, NETWORK_MASK, DEFAULT_GATEWAY));
        card1.getConfigurableNetworkProperties().add(IP_ADDRESS);
        card1.getConfigurableNetworkAttributes(IP_ADDRESS).add(ExtraAttribute.CHAIN_IP);
        // Card 2 is an inactive input card with neither mask nor gateway, which the conversion
        // must fill or leave out.
        InetInterfaceConfigBean card2 = new InetInterfaceConfigBean("2", CardType.KIP_INPUT, false, ip("10.0.0.7"),
                null, null);
        card2.getDisplayableNetworkProperties().addAll(Arrays.asList(NETWORK_MASK, DENSITE_SLOT_NUMBER));
        card2.getConfigurableNetworkProperties().add(LINK_MODE);
        card2.setDisplayableDensiteFrameSlotNumber("12");
        // Cloning by serialization gives every call an independent copy, so edits the service
        // makes to one bean never leak into the next one the mock returns.
        return (NetworkConfigBean) SerializationUtils.clone(new NetworkConfigBean("Frame",
                FrameModelFactory.getModel(modelId), system, stb, new InetInterfaceConfigBean[] {card1, card2}));
    }

    private PageContentServiceImpl service() throws Exception {
        // Binds the new service to this test's shared request and its session.
        return Device.rpc(new PageContentServiceImpl(), request);
    }

    @Test
    void logsInAndOutWithTheAdminPassword() throws Exception {
        PageContentServiceImpl service = service();
        when(xadmin.getAdminPassword()).thenReturn(md5("pw"));
        assertFalse(service.passwordDisabled());
        assertFalse(service.isLoggedIn());
        // Before login, applyChanges throws, and the MBean's apply is never reached.
        assertThrows(XAdminAuthenticationException.class, () -> service.applyChanges(false));
        verify(xadmin, never()).apply(anyBoolean());
        assertFalse(service.attemptLogIn("bad"));
        assertTrue(service.attemptLogIn("pw"));
        assertTrue(service.isLoggedIn());
        // The session is taken before logout, because logout invalidates it.
        MockHttpSession session = (MockHttpSession) request.getSession();
        service.logout();
        assertTrue(session.isInvalid());

        // A stored hash equal to MD5 of the empty string means no password. A fresh request is
        // used, so the earlier login cannot carry over.
        when(xadmin.getAdminPassword()).thenReturn(md5(""));
        assertTrue(Device.rpc(new PageContentServiceImpl(), Device.request(new WebAdminVisit(xadmin))).passwordDisabled());
    }

    @Test
    void sendsTheNetworkSettingsAsTransferObject() throws Exception {
        // thenAnswer builds a new bean on each read, unlike thenReturn, which would hand out one
        // shared instance.
        when(xadmin.getMachineConfig(true)).thenAnswer(i -> new NetworkConfigBean[] {bean("1")});
        when(xadmin.getLocalLogicalSlotId()).thenReturn(5);
        NetworkConfigTransferObject n = service().getNetworkConfigTransferObject();

        assertEquals(Arrays.asList("Frame", "10.0.0.5", "255.255.0.0", "", "auto", "100,full", "100 Mb/s full duplex"),
                Arrays.asList(n.getSystemName(), n.getFrameIP(), n.getNetworkMask(), n.getGateway(),
                        n.getSystemConfiguredLinkMode(), n.getSystemDetectedLinkMode(), n.getSystemDetectedLinkModeName()));
        assertEquals(Arrays.asList("auto", "100,half"), n.getSystemSupportedLinkModes());
        assertEquals("100 Mb/s half duplex", n.getSystemSupportedLinkModeName("100,half"));
        assertEquals(5, n.getLocalLogicalSlotId());
        // enum values travel as their ordinals
        assertEquals(Arrays.asList(LINK_MODE.ordinal()), n.getConfigurableNetworkProperties());
        assertEquals(Arrays.asList(ExtraAttribute.BLANK_ALLOWED.ordinal()), n.getConfigurableNetworkExtraAttributes());
        assertEquals(Arrays.asList(CONTROLLER_IP_ADDRESS.ordinal()), n.getDisplayableNetworkProperties());
        assertEquals("Controller IP address", n.getControllerIpLabel());
        assertEquals("10.0.0.9", n.getControllerIp());
        assertEquals(Arrays.asList("10.1.0.5", "255.0.0.0", "10.1.0.1", "1"), Arrays.asList(n.getStbpDataIP(),
                n.getStbDataNetworkMask(), n.getStbpDataGateway(), n.getFrameModelID()));

        CardNetworkConfigurationTransferObject card1 = n.getCardNetworkConfigurations().get(0);
        assertEquals(Arrays.asList("Card 1", "IP address", "10.0.0.6", "Network mask", "255.255.0.0", "Gateway", "0.0.0.0"),
                Arrays.asList(card1.getName(), card1.getIpAddressLabel(), card1.getIpAddress(), card1.getNetworkMaskLabel(),
                        card1.getNetworkMask(), card1.getGatewayLabel(), card1.getGateway()));
        assertEquals(CardNetworkConfigurationTransferObject.CARD_TYPE_OUTPUT, card1.getCardType());
        // These are the ordinals of the three displayable properties added to card 1 in bean(), in
        // the same order.
        assertEquals(Arrays.asList(1, 2, 3), card1.getDisplayableNetworkProperties());
        assertEquals(Arrays.asList(IP_ADDRESS.ordinal()), card1.getConfigurableNetworkProperties());
        assertEquals(Arrays.asList(ExtraAttribute.CHAIN_IP.ordinal()), card1.getConfigurableNetworkExtraAttributes());

        CardNetworkConfigurationTransferObject card2 = n.getCardNetworkConfigurations().get(1);
        // no address shown; no mask: the default one; a label missing from the bundle; the Densite slot
        assertEquals(Arrays.asList(CardNetworkConfigurationTransferObject.CARD_TYPE_KIP_INPUT, false, null,
                "255.255.255.0", "[1.slot.2.linkmode.configured]", 2, "12"), Arrays.asList(card2.getCardType(),
                card2.isActive(), card2.getIpAddressLabel(), card2.getNetworkMask(), card2.getConfiguredLinkModeLabel(),
                card2.getLogicalSlotId(), card2.getDensiteSlot()));
    }

    /** Rainbow cards take all their settings, other cards only their address. */
    @ParameterizedTest
    @ValueSource(strings = {"8", "1"})
    void savesNetworkAndDateAndAppliesThem(String model) throws Exception {
        // The two runs cover both save paths: model "8" copies every card field, while model "1"
        // copies only the address.
        boolean rainbow = model.equals("8");
        when(xadmin.getMachineConfig(true)).thenAnswer(i -> new NetworkConfigBean[] {bean(model)});
        when(xadmin.getNTPConfig()).thenReturn(new NTPConfigBean(TimeZone.getTimeZone("UTC"), true, ip("10.0.0.2")));
        when(xadmin.isTimeConfigurable()).thenReturn(true);
        // The empty-password hash disables the password, so applyChanges at the end succeeds
        // without a login.
        when(xadmin.getAdminPassword()).thenReturn(md5(""));
        PageContentServiceImpl service = service();
        NetworkConfigTransferObject n = service.getNetworkConfigTransferObject();
        n.setSystemName("New");
        n.setFrameIP("10.0.0.50");
        n.setSystemConfiguredLinkMode("100,half");
        n.setStbHalfDuplex(true);
        n.setSystemFrameRate50Hz(true);
        n.setNameResolution(true);
        CardNetworkConfigurationTransferObject card = n.getCardNetworkConfigurations().get(0);
        card.setIpAddress("10.0.0.60");
        card.setNetworkMask("255.0.0.0");
        card.setActive(false);
        card.setConfiguredLinkModeId("100,full");
        card.setGateway("10.0.0.1");
        n.getCardNetworkConfigurations().remove(1); // a card sent without settings takes the frame address
        DateTimeTransferObject d = new DateTimeTransferObject();
        d.setLocaleID("French");
        d.setTimeZoneID("Europe/Paris");
        // NTP is off only in the rainbow run, so one run checks the direct date set and the other
        // checks the NTP server.
        d.setNtpEnabled(!rainbow);
        d.setNtpIPAddress("10.0.0.3");
        // 1000000000000 ms is a fixed instant, checked unchanged on the captured Calendar.
        d.setDate(new Date(1000000000000L));
        assertFalse(service.hasPendingChanges());

        // The locale reaches the MBean during the save itself; the network and time settings are
        // captured only after applyChanges.
        service.saveSystemConfig(n, d);
        verify(xadmin).setCurrentLocale("French");
        assertTrue(service.hasPendingChanges());
        assertTrue(service.changesNeedReboot());
        assertEquals("New", service.getNetworkConfigTransferObject().getSystemName()); // kept until applied
        assertTrue(service.applyChanges(false));

        ArgumentCaptor<NetworkConfigBean[]> saved = ArgumentCaptor.forClass(NetworkConfigBean[].class);
        verify(xadmin).setMachineConfig(saved.capture());
        NetworkConfigBean b = saved.getValue()[0];
        assertEquals("New", b.getSystemName());
        assertEquals("10.0.0.50", b.getSystemAddress().getIpAddress().getIPString());
        // The system had no gateway, and none was entered, so it stays null rather than becoming
        // an empty address.
        assertNull(b.getSystemAddress().getGatewayAddress());
        assertEquals("100,half", b.getSystemAddress().getConfiguredLinkMode().getId());
        assertTrue(b.isStbUse100MbHalfDuplex() && b.isSystemFrameRate50Hz() && b.isNameResolutionEnabled());
        InetInterfaceConfigBean card1 = b.getInetInterfaceConfigs()[0];
        assertEquals("10.0.0.60", card1.getIpAddress().getIPString());
        // For the non-rainbow model only the address is copied, so the mask, the active flag and
        // the missing link mode keep their read values.
        assertEquals(rainbow ? "255.0.0.0" : "255.255.0.0", card1.getNetworkMask().getIPString());
        assertEquals(!rainbow, card1.isActive());
        assertEquals(rainbow ? "100,full" : null, card1.getConfiguredLinkMode() == null ? null : card1.getConfiguredLinkMode().getId());
        assertEquals("10.0.0.50", b.getInetInterfaceConfigs()[1].getIpAddress().getIPString());

        ArgumentCaptor<NTPConfigBean> ntp = ArgumentCaptor.forClass(NTPConfigBean.class);
        verify(xadmin).setNTPConfig(ntp.capture());
        assertEquals("Europe/Paris", ntp.getValue().getTimeZone().getID());
        assertEquals(!rainbow, ntp.getValue().isSynchronizationEnabled());
        if (rainbow) { // without NTP the date is set
            ArgumentCaptor<Calendar> date = ArgumentCaptor.forClass(Calendar.class);
            verify(xadmin).setCurrentDate(date.capture());
            // The Calendar carries both the chosen instant and the selected time zone.
            assertEquals(1000000000000L, date.getValue().getTimeInMillis());
            assertEquals("Europe/Paris", date.getValue().getTimeZone().getID());
        } else {
            assertEquals("10.0.0.3", ntp.getValue().getNtpServerIP().getIPString());
            verify(xadmin, never()).setCurrentDate(any());
        }
        // The flag reaches the MBean's apply exactly as it was passed to applyChanges.
        verify(xadmin).apply(false);
        // A successful apply clears the pending state that the save set.
        assertFalse(service.hasPendingChanges());
    }

    @Test
    void aSaveOrReadThatCannotReachTheSettingsFails() throws Exception {
        // A failing poke makes each call look for the MBean again, and the empty Device scope
        // makes that lookup fail.
        doThrow(new IllegalStateException("Connection refused")).when(xadmin).poke();
        try (Device device = new Device()) { // nor can the unit's XAdmin MBean be found again
            assertEquals("Cannot get the XAdminMBean proxy.", assertThrows(XAdminException.class,
                    () -> service().saveSystemConfig(new NetworkConfigTransferObject(), new DateTimeTransferObject())).getMessage());
            assertThrows(XAdminException.class, () -> service().getTimeDate());
        }
    }

    @Test
    void sendsDateAndTimeAsTransferObject() throws Exception {
        // A non-UTC zone, so the NTP zone and the clock's zone can be told apart.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Montreal"));
        when(xadmin.getCurrentDate()).thenReturn(now);
        when(xadmin.getCurrentLocale()).thenReturn("English");
        when(xadmin.listAvailableLocales()).thenReturn(new String[] {"English", "French"});
        when(xadmin.listAvailableTimeZoneIDs()).thenReturn(new String[] {"UTC"});
        when(xadmin.isTimeConfigurable()).thenReturn(true);
        NTPConfigBean ntp = new NTPConfigBean(TimeZone.getTimeZone("UTC"), true, ip("10.0.0.2"));
        when(xadmin.getNTPConfig()).thenReturn(ntp);
        DateTimeTransferObject d = service().getTimeDate();
        assertEquals(now.getTime(), d.getDate());
        assertEquals("English", d.getLocaleID());
        assertEquals(2, d.getLocales().length);
        assertTrue(d.isNtpEnabled());
        assertEquals("10.0.0.2", d.getNtpIPAddress());
        assertEquals("UTC", d.getTimeZoneID()); // with NTP: the NTP time zone
        assertArrayEquals(new String[] {"UTC"}, d.getTimeZones());

        // thenReturn hands out this same NTP bean, so changing it here changes what the next read
        // sees.
        ntp.setSynchronizationEnabled(false);
        assertEquals("America/Montreal", service().getTimeDate().getTimeZoneID()); // else the unit's clock's
        // When time is not configurable, the time zone list is left null; a fresh request keeps
        // the earlier service out of it.
        when(xadmin.isTimeConfigurable()).thenReturn(false);
        assertNull(Device.rpc(new PageContentServiceImpl(), Device.request(new WebAdminVisit(xadmin))).getTimeDate()
                .getTimeZones());
    }

    @Test
    void servesHelpAndPagesAndTogglesExpansion() throws Exception {
        PageContentServiceImpl service = service();
        String help = service.getHelp("SystemConfig");
        assertTrue(help.startsWith("<div id=\"help-title\">Help</div>"));
        // An unknown page gives null rather than an exception.
        assertNull(service.getHelp("NoSuchPage"));
        assertNotNull(service.getHTML("Support"));

        // the page's read, the toggle's own read, then the device as the toggle left it
        when(xadmin.getMachineConfig(true)).thenReturn(new NetworkConfigBean[] {bean("2")},
                new NetworkConfigBean[] {bean("2")}, new NetworkConfigBean[] {bean("3")});
        assertFalse(service.getNetworkConfigTransferObject().isExpanded());
        assertTrue(service.toggleExpansion(true).isExpanded());
        ArgumentCaptor<NetworkConfigBean[]> saved = ArgumentCaptor.forClass(NetworkConfigBean[].class);
        verify(xadmin).setMachineConfig(saved.capture());
        // The array written back carries frame model 3, while the page first showed model 2.
        assertEquals("3", saved.getValue()[0].getFrameModel().getModelId());
        when(xadmin.forceSystemFrameRateTo50Hz(true)).thenReturn(true);
        // The service passes on the MBean's boolean result.
        assertTrue(service.forceSystemFrameRateTo50Hz(true));
    }
}
