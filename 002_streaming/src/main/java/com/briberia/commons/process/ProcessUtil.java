/*
 * Runs external commands and waits for them: every loadProcess variant goes through waitFor, which
 * reads the child's stdout on the calling thread and its stderr on a helper thread, then returns
 * the exit code. The writer variants hand the output to the caller and propagate IOExceptions; the
 * named variants log the output and exit code through logged and answer -1 on failure.
 */
package com.briberia.commons.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs external commands, waits for them and answers their exit code.
 */
public class ProcessUtil {
    private static final Log log = LogFactory.getLog(ProcessUtil.class);

    private ProcessUtil() {
    }

    /** Runs the command (split on white space); stdout and stderr are collected in the writers. */
    public static int loadProcess(String command, StringWriter stdout, StringWriter stderr) throws IOException {
        // Runtime.exec(String) splits on white space only and does not interpret quotes, so an
        // argument containing spaces needs the array form.
        return waitFor(Runtime.getRuntime().exec(command), stdout, stderr);
    }

    public static int loadProcess(String[] command, StringWriter stdout, StringWriter stderr) throws IOException {
        return waitFor(Runtime.getRuntime().exec(command), stdout, stderr);
    }

    /** Runs the command and logs its output under the given name; -1 if it cannot be run. */
    public static int loadProcess(String command, String name) {
        try {
            // logged also throws IOException if reading the output fails or the wait is
            // interrupted, so those cases return -1 and are logged as "cannot run" too.
            return logged(Runtime.getRuntime().exec(command), name);
        } catch (IOException e) {
            log.error("[" + name + "] cannot run '" + command + "'", e);
            return -1;
        }
    }

    public static int loadProcess(String[] command, String name) {
        try {
            return logged(Runtime.getRuntime().exec(command), name);
        } catch (IOException e) {
            log.error("[" + name + "] cannot run '" + String.join(" ", command) + "'", e);
            return -1;
        }
    }

    private static int logged(Process process, String name) throws IOException {
        StringWriter stdout = new StringWriter();
        StringWriter stderr = new StringWriter();
        int exitCode = waitFor(process, stdout, stderr);
        // Empty streams are not logged; stderr text goes out at warn level.
        if (stdout.getBuffer().length() > 0) {
            log.info("[" + name + "] " + stdout);
        }
        if (stderr.getBuffer().length() > 0) {
            log.warn("[" + name + "] " + stderr);
        }
        log.info("[" + name + "] exit code " + exitCode);
        return exitCode;
    }

    private static int waitFor(Process process, Writer stdout, Writer stderr) throws IOException {
        // Closing stdin gives the child end-of-file at once, so a command that reads input does
        // not wait forever.
        process.getOutputStream().close();
        // Both pipes are drained at the same time; reading one after the other could block the
        // child once the unread pipe's buffer fills.
        Thread errReader = copyInBackground(process.getErrorStream(), stderr);
        copy(process.getInputStream(), stdout);
        try {
            // Joining first ensures stderr is fully copied into its writer before the exit code is
            // returned.
            errReader.join();
            return process.waitFor();
        } catch (InterruptedException e) {
            // On interruption the child is killed and the interrupt flag is restored before an
            // IOException is reported.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the process", e);
        }
    }

    private static Thread copyInBackground(final InputStream in, final Writer out) {
        Thread thread = new Thread("process stderr") {
            public void run() {
                try {
                    copy(in, out);
                } catch (IOException e) {
                    log.warn("Cannot read process stderr", e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void copy(InputStream in, Writer out) throws IOException {
        // Decodes with the platform default charset.
        Reader reader = new InputStreamReader(in);
        try {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
    }
}
