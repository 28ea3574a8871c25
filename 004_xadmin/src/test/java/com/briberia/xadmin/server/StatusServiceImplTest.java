/*
 * Tests the status RPC service against mocked MBeans made available through a Device scope: frame
 * snapshots, discovery, card reset under the update lock, option keys and the master slot. A
 * Device built with no MBean, or with connectFails set, stands for an unreachable service.
 * Depending on the call, the service then answers with null, a placeholder key, -1 or an
 * exception. Some tests also check the JMX port in the first connection URL the fixture recorded,
 * and that every option call closes its connector.
 */
package com.briberia.xadmin.server;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.management.remote.JMXConnector;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.mockito.Mockito;
import org.mockito.listeners.MockCreationListener;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.adapters.agent.discovery.DiscoveryManagerMBean;
import com.briberia.adapters.agent.option.*;
import com.briberia.executive.ExecutiveManagementMBean;
import com.briberia.monako.daq.spi.DAQManagementMBean;
import com.briberia.monako.sam.snapshot.*;
import com.briberia.monako.update.manager.UpdateLockManager;
import com.briberia.xadmin.client.XAdminException;

class StatusServiceImplTest {

    private final XAdminMBean xadmin = mock(XAdminMBean.class);
    private final DAQManagementMBean daq = mock(DAQManagementMBean.class);
    private final DiscoveryManagerMBean discovery = mock(DiscoveryManagerMBean.class);
    private final OptionManager options = mock(OptionManager.class);
    private final ExecutiveManagementMBean executive = mock(ExecutiveManagementMBean.class);

    private StatusServiceImpl service() throws Exception {
        return Device.rpc(new StatusServiceImpl(), Device.request(new WebAdminVisit(xadmin)));
    }

    @Test
    void showsTheFrameSnapshotAndUpdatesASlot() throws Exception {
        SnapEquipment equipment = new SnapEquipment("Frame");
        SnapSlot slot = new SnapSlot(3, 3, "Slot 3", false);
        slot.setCard(mock(SnapCard.class));
        SnapSlot updated = new SnapSlot(3, 3, "Slot 3", false);
        when(daq.snapEquipment(false, true)).thenReturn(equipment);
        // Returns the other slot only if the card has been removed from the passed slot by the
        // time of the call.
        when(daq.updateSnapSlot(slot, true)).thenAnswer(i -> slot.getCard() == null ? updated : slot);
        try (Device device = new Device(daq)) {
            StatusServiceImpl service = service();
            assertSame(equipment, service.getSnapEquipment(true));
            assertSame(updated, service.updateSnapSlot(slot, true)); // the card is dropped to force the update
            // The DAQ MBean is reached over port 8084.
            assertTrue(device.urls.get(0).toString().endsWith(":8084/jmxrmi"));
            Device.init(new XAdminInit()); // the start-up builds the first snapshot
            // Start-up asks for the snapshot with (true, false), whereas the page call above uses
            // (false, true).
            verify(daq).snapEquipment(true, false);
        }
        try (Device device = new Device()) {
            // With no DAQ MBean, the snapshot read gives null instead of throwing.
            assertNull(service().getSnapEquipment(true));
        }
    }

    @Test
    void showsAndAcceptsTheDiscovery() throws Exception {
        SnapDiscovery snap = new SnapDiscovery();
        when(discovery.snapDiscovery()).thenReturn(snap);
        try (Device device = new Device(discovery)) {
            StatusServiceImpl service = service();
            assertSame(snap, service.getSnapDiscovery());
            service.acceptCurrentSdiIndexConfiguration();
            verify(discovery).acceptCurrentSdiIndexConfiguration();
        }
        try (Device device = new Device()) {
            assertNull(service().getSnapDiscovery());
            // Accepting without a discovery MBean throws with this message, whereas the read above
            // only gives null.
            assertEquals("Discovery service not found.",
                    assertThrows(Exception.class, service()::acceptCurrentSdiIndexConfiguration).getMessage());
        }
    }

    @Test
    void resetsACardUnderTheUpdateLock() throws Exception {
        Device.assumeNoRebootModel();
        // Slot 1 is the local one, which is why resetCard(1) below is deferred.
        when(xadmin.getLocalHardSlotId()).thenReturn(1);
        try (Device device = new Device()) {
            assertThrows(XAdminException.class, () -> service().resetCard(5)); // no DAQ MBean
            // The lock is released even though the reset failed for lack of a DAQ MBean.
            verify(xadmin).releaseUpdateLock("XAdmin - resetCard 5");
        }
        try (Device device = new Device(daq)) {
            StatusServiceImpl service = service();
            service.resetCard(3);
            // The reset must happen between taking and releasing the lock.
            InOrder order = inOrder(xadmin, daq);
            order.verify(xadmin).checkAndAcquireUpdateLock("XAdmin - resetCard 3");
            order.verify(daq).resetCard(3);
            order.verify(xadmin).releaseUpdateLock("XAdmin - resetCard 3");
            service.resetCard(1); // the card serving this page: a second later
            // Right after the call the reset has not happened yet; the timeout check then waits up
            // to 5 s for it.
            verify(daq, never()).resetCard(1);
            verify(daq, timeout(5000)).resetCard(1);

            // When the lock is refused, nothing is reset and nothing is released, since no lock
            // was taken.
            doThrow(new UpdateLockManager.LockNotAvailable("busy")).when(xadmin).checkAndAcquireUpdateLock(anyString());
            assertEquals("there is a Live Update running.",
                    assertThrows(XAdminException.class, () -> service.resetCard(4)).getMessage());
            verify(daq, never()).resetCard(4);
            verify(xadmin, never()).releaseUpdateLock("XAdmin - resetCard 4");
        }
    }

    @Test
    void showsEnablesAndDisablesOptions() throws Exception {
        when(options.getKey("sn", "opt")).thenReturn("KEY");
        when(options.getKey("sn", "none")).thenThrow(new OptionManagerException("no key"));
        // Every key is rejected, so enabling an option must never activate it.
        when(options.isKeyValid(anyString(), anyString(), anyString())).thenReturn(false);
        try (Device device = new Device(options)) {
            StatusServiceImpl service = service();
            assertEquals("KEY", service.getOptionKey("sn", "opt"));
            assertTrue(device.urls.get(0).toString().endsWith(":8084/jmxrmi"));
            // An OptionManagerException from getKey is turned into eight question marks.
            assertEquals("????????", service.getOptionKey("sn", "none"));
            assertNull(service.enableOption("card", "sn", "opt", "WRONG"));
            verify(options).isKeyValid("sn", "opt", "WRONG");
            verify(options, never()).activate(anyString(), anyString());
            service.disableOption("card", "opt");
            verify(options).deactivate("card", "opt");
            doThrow(new OptionManagerException("not active")).when(options).deactivate("card", "none");
            // The failure message from deactivate is carried by the XAdminException.
            assertEquals("not active", assertThrows(XAdminException.class, () -> service.disableOption("card", "none")).getMessage());
        }
    }

    @Test
    void showsThePlaceholderKeyAndChangesNoOptionWhenTheOptionManagerCannotBeReached() throws Exception {
        try (Device device = new Device(options)) {
            // The MBean is present, but opening a connection fails.
            device.connectFails = true;
            assertEquals("????????", service().getOptionKey("sn", "opt"));
            assertNull(service().enableOption("card", "sn", "opt", "KEY"));
            assertThrows(XAdminException.class, () -> service().disableOption("card", "opt"));
        }
    }

    @Test
    void closesTheConnectionOfEachOptionCall() throws Exception {
        List<JMXConnector> opened = new CopyOnWriteArrayList<>();
        // Records every JMXConnector mock that is created, that is, one for each connection the
        // service opens through the fixture.
        MockCreationListener listener = (mock, settings) -> {
            if (mock instanceof JMXConnector) {
                opened.add((JMXConnector) mock);
            }
        };
        Mockito.framework().addListener(listener);
        try (Device device = new Device(options)) {
            StatusServiceImpl service = service();
            service.getOptionKey("sn", "opt");
            service.enableOption("card", "sn", "opt", "WRONG");
            service.disableOption("card", "opt");
        } finally {
            // Removed in finally, so the listener never stays on Mockito's framework for later
            // tests.
            Mockito.framework().removeListener(listener);
        }
        // Three option calls open three connectors, and each one must be closed.
        assertEquals(3, opened.size());
        for (JMXConnector connector : opened) {
            verify(connector).close();
        }
    }

    @Test
    void findsTheMasterSlot() throws Exception {
        when(executive.getOurSlot()).thenReturn(3);
        try (Device device = new Device(executive)) {
            assertEquals(3, service().getMasterSlot());
            // The executive MBean is reached over port 8086, unlike the DAQ and option MBeans on
            // 8084.
            assertTrue(device.urls.get(0).toString().endsWith(":8086/jmxrmi"));
            device.connectFails = true;
            // A failed connection yields -1 instead of an exception.
            assertEquals(-1, service().getMasterSlot());
        }
    }
}
