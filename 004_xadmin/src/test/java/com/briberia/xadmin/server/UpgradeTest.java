/*
 * Exercises the upgrade page: UpgradeUploadService stores an uploaded file, then
 * UpgradeMessageServiceImpl's startUpgrade runs it and reports progress as events. The service is
 * subclassed so addEvent records every event and counts down ended at the first status whose
 * isEnded is true, which lets a test wait for the run to finish. The session holds a WebAdminVisit
 * whose unit password hash is md5(""). Tests check the status sequence NONE, UPGRADING, then
 * SUCCESS or FAILURE, the lines the messages carried, and that the update lock is taken and
 * released.
 */
package com.briberia.xadmin.server;

import static com.briberia.xadmin.server.PageContentServiceImplTest.md5;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.apache.commons.fileupload.FileItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.MockedConstruction;
import org.springframework.mock.web.*;
import com.briberia.adapter.vroom.server.mbeans.XAdminMBean;
import com.briberia.monako.update.manager.UpdateLockManager;
import com.briberia.xadmin.client.*;
import com.briberia.xadmin.client.upgrade.*;
import com.briberia.xadmin.client.upgrade.UpgradeMessageService.UpgradeStatus;
import com.briberia.xadmin.server.upgrade.UpgradeMessageServiceImpl;
import com.briberia.xadmin.server.upload.*;
import de.novanic.eventservice.client.event.Event;
import gwtupload.server.exceptions.UploadActionException;
import de.novanic.eventservice.client.event.domain.Domain;

/** The upgrade page: the package upload, then its run with its statuses, messages and lock. */
class UpgradeTest {

    /**
     * The name under which startUpgrade must acquire and release the update lock.
     */
    private static final String LOCK = "XAdmin - Update";

    @TempDir
    Path folder;
    private final XAdminMBean xadmin = mock(XAdminMBean.class);
    /**
     * Events can arrive while the test thread waits on ended, so the list allows adds from another
     * thread.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    /**
     * Released by the first end status; every test that waits on it gives up after ten seconds.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private final MockServletContext context = new MockServletContext();
    private final MockHttpServletRequest request = new MockHttpServletRequest(context);
    private final UpgradeMessageServiceImpl service = new UpgradeMessageServiceImpl() {
        @Override
        public void addEvent(Domain domain, Event event) {
            // Every event must go to the upgrade domain.
            assertSame(UpgradeMessageEvent.UPGRADE_DOMAIN, domain);
            events.add(event);
            if (event instanceof UpgradeStatusEvent && ((UpgradeStatusEvent) event).getUpgradeStatus().isEnded()) {
                ended.countDown();
            }
        }
    };

    UpgradeTest() throws Exception {
        // startUpgrade and the upload services find the login through this attribute; with md5("")
        // stored, the visit counts as logged in without a password, as WebAdminVisitTest shows.
        request.getSession().setAttribute("visit", new WebAdminVisit(xadmin));
        when(xadmin.getAdminPassword()).thenReturn(md5(""));
    }

    /**
     * Mocks a browser upload: the name carries a Windows path, so the service must keep only its
     * last segment, and write copies content into whatever File the service passes.
     */
    private static List<FileItem> upload(String name, String content) throws Exception {
        FileItem item = mock(FileItem.class);
        when(item.getName()).thenReturn("C:\\Users\\me\\" + name);
        doAnswer(i -> Files.write(i.<File>getArgument(0).toPath(), content.getBytes())).when(item).write(any());
        return new ArrayList<>(Arrays.asList(item));
    }

    /** Uploads the package as the upgrade page does: it lands in UPGRADE_FOLDER, named in UpgradeFile. */
    private void upload(String script) throws Exception {
        // Set before the upload; the assertion below shows the file lands in this folder under its
        // bare name.
        context.addInitParameter("UPGRADE_FOLDER", folder.toString());
        Device.init(new UpgradeUploadService()).executeAction(request, upload("package.run", script));
        assertEquals(folder.resolve("package.run").toString(), request.getSession().getAttribute("UpgradeFile"));
    }

    /** Starts the upgrade; the upgrade log file (a fixed path) is a test double. */
    private void start() throws Exception {
        try (MockedConstruction<FileWriter> log = mockConstruction(FileWriter.class)) {
            Device.rpc(service, request).startUpgrade();
        }
    }

    /** The statuses in the order they were sent, and every line the messages carried. */
    private List<Object> statuses(List<String> lines) {
        List<Object> statuses = new ArrayList<>();
        for (Event event : events) {
            if (event instanceof UpgradeStatusEvent) {
                statuses.add(((UpgradeStatusEvent) event).getUpgradeStatus());
            } else {
                lines.addAll(Arrays.asList(((UpgradeMessageEvent) event).getMessage().split("<br/>")));
            }
        }
        return statuses;
    }

    /**
     * The script echoes its first two arguments, one line to stdout and one to stderr, then exits
     * with the given code; "-- install" is that first echo, and "warning" shows that stderr is
     * forwarded too.
     */
    @ParameterizedTest
    @ValueSource(ints = {0, 3})
    void runsTheUploadedPackageUnderTheUpdateLock(int exit) throws Exception {
        upload("#!/bin/sh\necho \"$1 $2\"\necho installed\necho warning >&2\nexit " + exit + "\n");
        start();
        assertTrue(ended.await(10, TimeUnit.SECONDS), "no end status");
        verify(xadmin).checkAndAcquireUpdateLock(LOCK);
        verify(xadmin).releaseUpdateLock(LOCK);
        // Exit 0 ends in SUCCESS; exit 3 ends in FAILURE.
        UpgradeStatus end = exit == 0 ? UpgradeStatus.SUCCESS : UpgradeStatus.FAILURE;
        assertEquals(end, service.getUpgradeStatus());
        List<String> lines = new ArrayList<>();
        // A NONE status event is sent before UPGRADING.
        assertEquals(Arrays.asList(UpgradeStatus.NONE, UpgradeStatus.UPGRADING, end), statuses(lines));
        assertTrue(lines.containsAll(Arrays.asList("-- install", "installed", "warning")), lines.toString());
    }

    @Test
    void aPackageThatCannotBeRunFailsWithItsError() throws Exception {
        // A shebang naming a missing interpreter makes the process start fail; the first message
        // line is the IOException text, and the lock is still released.
        upload("#!/no/such/shell\n");
        start();
        assertTrue(ended.await(10, TimeUnit.SECONDS), "no end status");
        verify(xadmin).releaseUpdateLock(LOCK);
        List<String> lines = new ArrayList<>();
        assertEquals(Arrays.asList(UpgradeStatus.NONE, UpgradeStatus.UPGRADING, UpgradeStatus.FAILURE), statuses(lines));
        assertTrue(lines.get(0).startsWith("java.io.IOException: Cannot run program"), lines.toString());
    }

    @Test
    void aPackageThatCannotBeMadeExecutableFails() throws Exception {
        // The session names a file that was never uploaded; FAILURE is checked right after start,
        // without waiting on ended.
        request.getSession().setAttribute("UpgradeFile", folder.resolve("missing.run").toString());
        start();
        assertEquals(UpgradeStatus.FAILURE, service.getUpgradeStatus());
        verify(xadmin).releaseUpdateLock(LOCK);
    }

    @Test
    void startsNothingWithoutLoginPackageOrLock() throws Exception {
        // No UpgradeFile in the session: start returns, the status stays NONE and no lock is
        // touched.
        start(); // nothing uploaded
        assertEquals(UpgradeStatus.NONE, service.getUpgradeStatus());
        request.getSession().setAttribute("UpgradeFile", folder.resolve("package.run").toString());
        // A lock already held surfaces as an XAdminException with this exact message.
        doThrow(new UpdateLockManager.LockNotAvailable("busy")).when(xadmin).checkAndAcquireUpdateLock(anyString());
        assertEquals("An Update is already occuring.", assertThrows(XAdminException.class, this::start).getMessage());
        // A different unit password logs the session out, so start is refused; across all three
        // attempts no event is sent and no lock is released.
        when(xadmin.getAdminPassword()).thenReturn(md5("pw"));
        assertThrows(XAdminAuthenticationException.class, this::start);
        assertTrue(events.isEmpty());
        verify(xadmin, never()).releaseUpdateLock(anyString());
    }

    @Test
    void keepsUploadedFontsInTheFontFolderForALoggedInSession() throws Exception {
        Path fonts = folder.resolve("fonts");
        // The fonts folder is not created here, so the read passing shows the file exists there
        // after the upload.
        context.addInitParameter("FONT_FOLDER", fonts.toString());
        FontUploadService service = Device.init(new FontUploadService());
        service.executeAction(request, upload("a.ttf", "font"));
        assertEquals("font", new String(Files.readAllBytes(fonts.resolve("a.ttf"))));
        when(xadmin.getAdminPassword()).thenReturn(md5("pw"));
        // Once the password no longer matches, the upload fails with UploadActionException and
        // writes nothing.
        assertThrows(UploadActionException.class, () -> service.executeAction(request, upload("b.otf", "font")));
        assertFalse(Files.exists(fonts.resolve("b.otf")));
    }
}
