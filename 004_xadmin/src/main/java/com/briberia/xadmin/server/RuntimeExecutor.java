package com.briberia.xadmin.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a command with a time limit. The output is read while the command runs; once it ended,
 * getStdout gives the standard output as a stream and getStderr the error output as text.
 */
public class RuntimeExecutor {

    private final int timeout;
    private BinaryStreamReader stdout;
    private StringStreamReader stderr;

    /**
     * @param timeout the time limit in milliseconds
     */
    public RuntimeExecutor(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return the exit value of the command
     * @throws TimeoutException if the command did not end in time; it is then destroyed
     */
    public int execute(String[] command) throws IOException, InterruptedException, TimeoutException {
        Process process = Runtime.getRuntime().exec(command);
        stdout = new BinaryStreamReader(process.getInputStream());
        stderr = new StringStreamReader(process.getErrorStream());
        if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
            process.destroy();
            throw new TimeoutException("'" + String.join(" ", command) + "' did not end within " + timeout + " ms");
        }
        return process.exitValue();
    }

    /**
     * @return the standard output, or null if it could not be read
     */
    public InputStream getStdout() {
        return stdout == null ? null : stdout.getInputStream();
    }

    /**
     * @return the error output, or null if it could not be read
     */
    public String getStderr() {
        return stderr == null ? null : stderr.getString();
    }
}
