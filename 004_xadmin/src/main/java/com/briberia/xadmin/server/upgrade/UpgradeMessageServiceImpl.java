/*
 * Runs an uploaded upgrade package as a child process and streams its console output to clients as
 * remote events. startUpgrade reads the package path from the session, takes the update lock and
 * marks the file executable. It then starts a background thread that runs the package with "--
 * install" and waits for it to finish. Two ProcessMessageThread readers feed stdout and stderr
 * lines into a shared MessageBuffer, which batches them, appends them to an upgrade log and
 * publishes them as UpgradeMessageEvents. Status changes go through setUpgradeStatus, which
 * publishes an UpgradeStatusEvent and, once the status has ended, flushes the buffer and releases
 * the lock.
 */
package com.briberia.xadmin.server.upgrade;

import com.briberia.monako.update.manager.UpdateLockManager;
import com.briberia.xadmin.client.XAdminAuthenticationException;
import com.briberia.xadmin.client.XAdminException;
import com.briberia.xadmin.client.upgrade.UpgradeMessageEvent;
import com.briberia.xadmin.client.upgrade.UpgradeMessageService;
import com.briberia.xadmin.client.upgrade.UpgradeStatusEvent;
import com.briberia.xadmin.server.WebAdminVisit;

import de.novanic.eventservice.service.RemoteEventServiceServlet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Actual implementation of upgrade service.
 *
 */
public class UpgradeMessageServiceImpl extends RemoteEventServiceServlet implements UpgradeMessageService {

    private static final Log log = LogFactory.getLog(UpgradeMessageServiceImpl.class);

    /**
     * Read by getUpgradeStatus without synchronization while the request thread and the wait
     * thread change it through setUpgradeStatus.
     */
    private UpgradeStatus upgradeStatus = UpgradeStatus.NONE;
    /**
     * Recreated for each upgrade; setUpgradeStatus closes it on an ended status, so it must exist
     * before the first status change of a run.
     */
    private MessageBuffer messageBuffer;
    /**
     * Marks both that an upgrade is in progress and that the update lock must be released;
     * setUpgradeStatus clears it when an ended status arrives.
     */
    private boolean upgradeRunning = false;
    /**
     * Kept so that setUpgradeStatus, running on the wait thread with no current request, can
     * release the lock through the same visit that acquired it.
     */
    private WebAdminVisit adminVisit;

    @Override
    public synchronized void startUpgrade() throws XAdminException {

        if (!getVisit().isLoggedIn()) {
            throw new XAdminAuthenticationException("The password may have been changed.");
        }

        // When the session has no UpgradeFile attribute, the method returns without error, status
        // change or event.
        final String absoluteFilePath = (String) getThreadLocalRequest().getSession().getAttribute("UpgradeFile");

        if (absoluteFilePath != null) {

            if (upgradeRunning) {
                throw new XAdminException("An Update is already occuring.");
            }

            adminVisit = getVisit();

            try {

                adminVisit.checkAndAcquireUpdateLock("XAdmin - Update");

            } catch (XAdminException ex) {
                // the upgrade proceeds even if the lock could not be checked
            } catch (UpdateLockManager.LockNotAvailable ex) {
                throw new XAdminException("An Update is already occuring.");
            }

            messageBuffer = new MessageBuffer(3000);

            // Set before the chmod step so that the FAILURE status on its error paths also
            // releases the lock and resets this flag.
            upgradeRunning = true;

            setUpgradeStatus(UpgradeStatus.NONE);

            try {

                final String[] execCmd = new String[] { "chmod", "+x", absoluteFilePath };

                log.info("startUpgrade - Will execute the command: " + ArrayUtils.toString(execCmd));

                Process execProc = Runtime.getRuntime().exec(execCmd);

                // Blocks this synchronized call until chmod exits; a nonzero status or any
                // exception ends the run as FAILURE without starting the install.
                final int status = execProc.waitFor();

                if (status != 0) {
                    log.error("Could not make the package executable [" + status + "]. Aborting the upgrade.");
                    setUpgradeStatus(UpgradeStatus.FAILURE);
                    return;
                }

            } catch (Exception e) {
                log.error("startUpgrade - Failed to make the package executable!", e);
                setUpgradeStatus(UpgradeStatus.FAILURE);
                return;
            }

            // The install runs on its own thread so that startUpgrade returns at once while output
            // keeps arriving as events.
            Thread processWaitingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        final String[] cmd = new String[] { absoluteFilePath, "--", "install"};
                        log.info("Will execute the command: " + ArrayUtils.toString(cmd));

                        setUpgradeStatus(UpgradeStatus.UPGRADING);
                        Process upgradeProcess = Runtime.getRuntime().exec(cmd);

                        final ProcessMessageThread stderr = new ProcessMessageThread(upgradeProcess.getErrorStream(), true);
                        final ProcessMessageThread stdout = new ProcessMessageThread(upgradeProcess.getInputStream(), false);

                        stderr.start();
                        stdout.start();

                        // Both readers are joined after waitFor so that every output line reaches
                        // the buffer before the final status flushes and closes it.
                        final int status = upgradeProcess.waitFor();

                        stderr.join();
                        stdout.join();

                        log.info("run - Command ends with status: " + status);

                        if (status == 0) {
                            setUpgradeStatus(UpgradeStatus.SUCCESS);
                        } else {
                            setUpgradeStatus(UpgradeStatus.FAILURE);
                        }

                    } catch (InterruptedException e) {

                    } catch (IOException e) {
                        log.error("startUpgrade - Failed to execute the command!", e);
                        // The stack trace goes through the same buffer, so clients see it as
                        // upgrade output before the FAILURE status arrives.
                        sendExceptionStackTrace(e);
                        setUpgradeStatus(UpgradeStatus.FAILURE);
                    }
                }
            }, "Upgrade process wait thread");

            processWaitingThread.start();
        }
    }

    /**
     * On an ended status, the buffer is flushed and closed first. The lock is then released and
     * upgradeRunning cleared only if a run had set it, so a second ended status does not release
     * the lock again.
     */
    private synchronized void setUpgradeStatus(final UpgradeStatus status) {

        this.upgradeStatus = status;

        if (upgradeStatus.isEnded()) {
            try {
                messageBuffer.close();
            } catch (IOException ex) {
                log.error("setUpgradeStatus - Faile to close the message buffer.", ex);
            }
            if (upgradeRunning) {
                try {
                    adminVisit.releaseUpdateLock("XAdmin - Update");
                } catch (XAdminException e) {

                }
                this.upgradeRunning = false;
            }
        }

        UpgradeStatusEvent statusEvent = new UpgradeStatusEvent(upgradeStatus);
        addEvent(UpgradeMessageEvent.UPGRADE_DOMAIN, statusEvent);
    }

    @Override
    public UpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    /**
     * Prints the stack trace into a pipe whose other end is read by a ProcessMessageThread;
     * closing the print stream ends the reader's loop, and join waits until every line is
     * buffered.
     */
    private void sendExceptionStackTrace(Exception exception) {

        PipedInputStream pin;

        try {
            pin = new PipedInputStream();

            PipedOutputStream pout = new PipedOutputStream(pin);

            PrintStream exceptionStream = new PrintStream(pout);

            ProcessMessageThread stderr = new ProcessMessageThread(pin, true);
            stderr.start();

            exception.printStackTrace(exceptionStream);
            exceptionStream.close();

            stderr.join();

        } catch (IOException ex) {

        } catch (InterruptedException e) {

        }

    }

    /**
     * Reads one stream line by line until end of stream and hands each line to the shared
     * messageBuffer; the error flag only changes the thread name.
     */
    private class ProcessMessageThread extends Thread {

        private final InputStream stream;

        public ProcessMessageThread(InputStream stream, boolean error) {
            super("Upgrade process " + (error ? "error" : "output") + "Stream");
            this.stream = stream;
        }

        @Override
        public void run() {

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    messageBuffer.sendMessage(line);
                }
            } catch (IOException e) {

            }
        }

    }

    /**
     * Batches output lines into fewer events. Each new line restarts the timeout, and the batch is
     * sent after a quiet period, at more than 1000 pending lines, or on close.
     */
    private class MessageBuffer {

        private final String NEW_LINE = System.getProperty("line.separator");

        private final List<String> bufferedMessages = new ArrayList<String>();
        private final Timer timer = new Timer();
        private TimerTask scheduledTask;
        private final int timeout;

        private BufferedWriter upgradeLog;

        /**
         * The timeout is in milliseconds, so 3000 from startUpgrade means three seconds without
         * output. If the log file cannot be opened, upgradeLog stays null and batches are only
         * published as events.
         */
        public MessageBuffer(final int timeout) {
            this.timeout = timeout;
            try {
                upgradeLog = new BufferedWriter(new FileWriter("/usr/local/k3/logs/upgrade.log"));
            } catch (IOException ex) {
                log.warn("MessageBuffer - Could not open the upgrade log [upgrade.log]. We won't log the upgrade.", ex);
            }
        }

        public void sendMessage(final String message) {

            synchronized (this) {

                bufferedMessages.add(message);

                if (scheduledTask != null) {
                    scheduledTask.cancel();
                    scheduledTask = null;
                }

                // For example, the 1001st pending line flushes at once on the calling reader
                // thread instead of scheduling another timer task.
                if (bufferedMessages.size() > 1000) {

                    run();

                } else {

                    scheduledTask = new TimerTask() {
                        @Override
                        public void run() {
                            MessageBuffer.this.run();
                        }

                    };
                    timer.schedule(scheduledTask, timeout);

                }
            }
        }

        /**
         * Flushes the remaining lines directly instead of waiting for the timer, then stops the
         * timer thread and closes the log writer.
         */
        public synchronized void close() throws IOException {

            if (scheduledTask != null) {
                scheduledTask.cancel();
                scheduledTask = null;
            }

            run();
            timer.cancel();

            if (upgradeLog != null) {
                upgradeLog.close();
            }
        }

        /**
         * Swaps the pending lines out under the lock and formats them outside it, so readers can
         * keep adding lines meanwhile. For lines a and b, the event text is "a<br/>b", while the
         * log gets a and b each followed by a line separator.
         */
        private void run() {

            String[] messageCopy;

            synchronized (this) {
                messageCopy = bufferedMessages.toArray(new String[bufferedMessages.size()]);
                bufferedMessages.clear();
            }

            if (messageCopy.length > 0) {

                String formattedMessageToSend = "";
                String formattedMessageToLog = "";

                for (int i = 0; i < messageCopy.length; i++) {

                    if (i != 0) {
                        formattedMessageToSend += "<br/>";
                        formattedMessageToLog += NEW_LINE;
                    }

                    formattedMessageToSend += messageCopy[i];
                    formattedMessageToLog += messageCopy[i];
                }

                if (upgradeLog != null) {
                    try {
                        upgradeLog.write(formattedMessageToLog + NEW_LINE);
                    } catch (IOException e) {
                        log.error("run - Could not write a message to the log", e);
                    }
                }

                UpgradeMessageEvent messageEvent = new UpgradeMessageEvent(formattedMessageToSend);
                addEvent(UpgradeMessageEvent.UPGRADE_DOMAIN, messageEvent);
            }
        }

    }

    /**
     * Creates the session's visit from the MACHINE_IP init parameter on first use; it relies on
     * the current request, so it only works on a request thread.
     */
    public WebAdminVisit getVisit() {
        HttpSession session = getThreadLocalRequest().getSession();
        WebAdminVisit visit = (WebAdminVisit) session.getAttribute("visit");
        if (visit == null) {
            visit = new WebAdminVisit(getServletContext().getInitParameter("MACHINE_IP"));
            session.setAttribute("visit", visit);
        }
        return visit;
    }

}
