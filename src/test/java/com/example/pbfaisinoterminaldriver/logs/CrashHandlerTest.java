/*
 * Checks the crash handler TestHost installs: an uncaught exception in a worker is written to the
 * errlogevo log and handed to the handler that was the default before. After an OutOfMemoryError
 * the handler still hands exceptions on but logs nothing more.
 */
package com.example.pbfaisinoterminaldriver.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.pbfaisinoterminaldriver.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionIsLoggedAndHandedOnAndNothingAfterAnOom() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // Set before TestHost so this recording handler is the one the driver's handler wraps and
        // hands on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        new TestHost();
        Thread crasher = new Thread(() -> {
            throw new IllegalStateException("crash in a worker");
        }, "crasher");
        crasher.start();
        crasher.join();
        assertEquals("crash in a worker", handedOn.get(0).getMessage());
        assertTrue(LogFiles.await("errlogevo", "Uncaught exception in thread: crasher").contains("crash in a worker"));

        try {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            handler.uncaughtException(crasher, new OutOfMemoryError("heap"));
            handler.uncaughtException(crasher, new IllegalStateException("after the oom"));
            // Three entries: the worker crash, the OutOfMemoryError and the exception after it,
            // which shows that handing on continues after the OOM.
            assertEquals(3, handedOn.size());
            String errors = LogFiles.await("errlogevo", "OutOfMemoryError in thread: crasher");
            assertFalse(errors.contains("after the oom"));
        } finally {
            // The OOM flag is static, so it is reset here to let later tests in the same JVM log
            // errors again.
            LoggingUtil.setOomDetected(false);
        }
    }
}
