/*
 * Checks that RuntimeExecutor runs a command within the time limit given to its constructor,
 * returning the exit value and exposing stdout as a stream and stderr as a string. It also checks
 * that it throws TimeoutException rather than waiting out a long command.
 */
package com.briberia.xadmin.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeoutException;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class RuntimeExecutorTest {

    @Test
    void givesTheOutputsAndExitValueOfACommand() throws Exception {
        RuntimeExecutor executor = new RuntimeExecutor(10000);
        assertEquals(3, executor.execute(new String[] {"sh", "-c", "printf out; printf err >&2; exit 3"}));
        assertEquals("out", IOUtils.toString(executor.getStdout(), "UTF-8"));
        assertEquals("err", executor.getStderr());
    }

    @Test
    void stopsACommandAtItsTimeLimit() {
        long start = System.currentTimeMillis();
        assertThrows(TimeoutException.class, () -> new RuntimeExecutor(200).execute(new String[] {"sleep", "20"}));
        // The 10-second bound shows the process is stopped at the limit, not waited out for its
        // full 20 seconds.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
