/*
 * Checks WebAdminVisit, the admin session's state, against a mocked XAdmin MBean. The tests cover
 * login by comparing password hashes, pending changes and which of them need a reboot, and how
 * applySettings reports failures. They also cover the frame model read from the DAQ MBean and the
 * update lock held around reboot and shutdown. Edits stay in the visit until applySettings sends
 * them to xadmin and calls apply, which clears them. The look-and-feel and reboot tests reach the
 * visit through Device.rpc, with a request built by Device.request.
 */
package com.briberia.xadmin.server;

import static com.briberia.xadmin.server.PageContentServiceImplTest.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.Mockito.*;

import java.util.TimeZone;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import com.briberia.adapter.vroom.VroomException;
import com.briberia.adapter.vroom.data.*;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.update.manager.UpdateLockManager;
import com.briberia.xadmin.client.*;
import com.briberia.xadmin.client.model.LookAndFeelTransferObject;
import com.briberia.xadmin.server.reboot.RebootServiceImpl;

class WebAdminVisitTest {

    /**
     * Each test gets a fresh visit over a fresh mock, so no pending change carries over from
     * another test.
     */
    private final XAdminMBean xadmin = mock(XAdminMBean.class);
    private final WebAdminVisit visit = new WebAdminVisit(xadmin);

    @Test
    void logsInWithTheSessionPasswordUnlessNoneIsSet() throws Exception {
        // EMPTYHASH is the MD5 of the empty string; a unit reporting it has no password, and any
        // session is logged in.
        assertEquals(md5(""), visit.EMPTYHASH);
        when(xadmin.getAdminPassword()).thenReturn(visit.EMPTYHASH);
        assertTrue(visit.isLoggedIn()); // no password on the unit
        // The stored hash is uppercase while md5 gives lowercase; setSessionPassword hashes its
        // argument, and the match ignores case.
        when(xadmin.getAdminPassword()).thenReturn(md5("secret").toUpperCase());
        assertFalse(visit.isLoggedIn());
        visit.setSessionPassword("secret"); // hashes compare case-insensitively
        assertTrue(visit.isLoggedIn());
        // This setter stores its argument as the hash itself, and "" does not equal the unit's
        // hash.
        visit.setMD5lessSessionPassword("");
        assertFalse(visit.isLoggedIn());
        // An empty stored hash never matches, not even the hash of an empty session password.
        when(xadmin.getAdminPassword()).thenReturn("");
        visit.setSessionPassword("");
        assertFalse(visit.isLoggedIn()); // no hash known: nobody
    }

    @Test
    void newPasswordIsPendingUntilApplied() throws Exception {
        when(xadmin.getAdminPassword()).thenReturn(visit.EMPTYHASH);
        assertFalse(visit.passwordChanged() || visit.hasPendingChanges());
        // Setting the current password again is a pending change, though not a password change.
        visit.setAdminPassword("");
        assertFalse(visit.passwordChanged()); // the same password
        assertTrue(visit.hasPendingChanges());
        visit.setAdminPassword("new");
        assertTrue(visit.passwordChanged());
        assertFalse(visit.changesNeedReboot());
        // Apply sends the MD5 of the new password, then apply(false), and clears both flags.
        visit.applySettings(false);
        verify(xadmin).setAdminPassword(md5("new"));
        verify(xadmin).apply(false);
        assertFalse(visit.passwordChanged() || visit.hasPendingChanges());
    }

    @Test
    void networkNtpAndDateChangesNeedAReboot() throws Exception {
        // thenAnswer builds a new bean for each call, so editing the one the visit holds does not
        // change what xadmin returns afterwards.
        when(xadmin.getMachineConfig(true)).thenAnswer(i -> new NetworkConfigBean[] {bean("1")});
        when(xadmin.getNTPConfig()).thenReturn(new NTPConfigBean(TimeZone.getTimeZone("UTC"), false, new IPv4Address("10.0.0.2")));
        // With a single bean there is no slave Ethernet config, and asking for it throws.
        assertFalse(visit.hasSlaveEthernetConfig());
        assertThrows(XAdminException.class, visit::getSlaveMachineConfig);
        assertFalse(visit.hasPendingChanges() || visit.changesNeedReboot());
        // Renaming the system is a network change: it is pending and needs a reboot until applied.
        visit.getMasterMachineConfig().setSystemName("other");
        assertTrue(visit.hasPendingChanges() && visit.changesNeedReboot());
        visit.applySettings(false);
        assertFalse(visit.changesNeedReboot());

        visit.getNTPConfig().setSynchronizationEnabled(true);
        assertTrue(visit.hasPendingChanges() && visit.changesNeedReboot());
        visit.applySettings(false);
        // A date change pending on the unit counts as well, even with nothing edited in the visit.
        when(xadmin.hasPendingDateChange()).thenReturn(true);
        assertTrue(visit.hasPendingChanges() && visit.changesNeedReboot());
    }

    @Test
    void applyReportsTheVroomErrorCodeAndKeepsTheChanges() throws Exception {
        when(xadmin.getMachineConfig(true)).thenAnswer(i -> new NetworkConfigBean[] {bean("1")});
        visit.getMasterMachineConfig().setSystemName("other");
        // The VroomException's code comes through as the XAdminException error code; apply is
        // never called, and the edit stays pending for a forced retry.
        doThrow(new VroomException("force", XAdminException.MUST_FORCE_SYSTEM)).when(xadmin).setMachineConfig(any());
        XAdminException e = assertThrows(XAdminException.class, () -> visit.applySettings(false));
        assertEquals(XAdminException.MUST_FORCE_SYSTEM, e.getErrorCode());
        verify(xadmin, never()).apply(anyBoolean());
        assertTrue(visit.hasPendingChanges());
        doNothing().when(xadmin).setMachineConfig(any());
        visit.applySettings(true);
        verify(xadmin).apply(true);
        assertFalse(visit.hasPendingChanges());
        // Any exception other than a VroomException becomes a generic XAdminException with this
        // message.
        doThrow(new IllegalStateException("Connection refused")).when(xadmin).apply(false); // not a Vroom error
        assertEquals("Cannot apply settings.", assertThrows(XAdminException.class, () -> visit.applySettings(false)).getMessage());
    }

    @Test
    void looksFollowTheFrameModelTheDeviceReports() throws Exception {
        // Runs only when NativeInfo has no frame model of its own, so the model comes from
        // daq.getFrameType().
        assumeTrue(NativeInfo.UNKNOWN_FRAME_ID.equals(NativeInfo.getFrameModelId()), "frame model set by property");
        DAQManagementMBean daq = mock(DAQManagementMBean.class);
        try (Device device = new Device(daq)) {
            // The test maps frame type 9 to STBP with the EV stylesheet, maps 6 to AXO2, and
            // checks that 42 is not AXO2.
            when(daq.getFrameType()).thenReturn("9");
            LookAndFeelTransferObject look = Device.rpc(new LookAndFeelServiceImpl(), Device.request(visit))
                    .getLookAndFeelTransferObject();
            assertTrue(look.getFrameModel().isFrameModelSTBP());
            assertEquals(LookAndFeelTransferObject.EV_STYLESHEET_NAME, look.getStylesheetName());
            when(daq.getFrameType()).thenReturn("6");
            // The model is read again on each call, so changing the mock changes the answer.
            assertTrue(visit.getFrameModel().isFrameModelAXO2());
            assertEquals(0, visit.getNbOfActiveHead()); // the unit's own model is unknown
            when(daq.getFrameType()).thenReturn("42");
            assertFalse(visit.getFrameModel().isFrameModelAXO2());
        }
    }

    @Test
    void rebootAndShutdownHoldTheUpdateLock() throws Exception {
        Device.assumeNoRebootModel();
        RebootServiceImpl service = Device.rpc(new RebootServiceImpl(), Device.request(visit));
        when(xadmin.getAdminPassword()).thenReturn(md5("pw"));
        // With a password set and none in the session, restartApplication is refused.
        assertThrows(XAdminAuthenticationException.class, service::restartApplication);

        service.reboot();
        // The lock is named after the action and must wrap rebootFrame: acquire, reboot, release,
        // in that order.
        InOrder order = inOrder(xadmin);
        order.verify(xadmin).checkAndAcquireUpdateLock("XAdmin - rebootFrame");
        order.verify(xadmin).rebootFrame();
        order.verify(xadmin).releaseUpdateLock("XAdmin - rebootFrame");
        // A failing shutdown still releases its own lock and reports this message.
        doThrow(new VroomException("no")).when(xadmin).shutdownFrame();
        assertEquals("A problem occurred while shutting down the unit.",
                assertThrows(XAdminException.class, service::shutdown).getMessage());
        verify(xadmin).releaseUpdateLock("XAdmin - shutdownFrame");

        // With the lock busy, reboot fails with an "Unable to restart" message; the counts of one
        // show that this attempt neither rebooted nor released a lock.
        doThrow(new UpdateLockManager.LockNotAvailable("busy")).when(xadmin).checkAndAcquireUpdateLock(anyString());
        assertTrue(assertThrows(XAdminException.class, service::reboot).getMessage().startsWith("Unable to restart"));
        verify(xadmin, times(1)).rebootFrame();
        verify(xadmin, times(1)).releaseUpdateLock("XAdmin - rebootFrame");
    }
}
