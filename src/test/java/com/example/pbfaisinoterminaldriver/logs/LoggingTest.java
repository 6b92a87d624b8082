/*
 * Shows that the saved logging level and the hex-dump flag decide whether hex dumps are written at
 * all and in which form. It also shows that error and wtf entries go only to the errlogevo file,
 * each exactly once.
 */
package com.example.pbfaisinoterminaldriver.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.pbfaisinoterminaldriver.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Test
    public void levelAndHexDumpSettingDecideWhatIsWritten() throws Exception {
        new TestHost();
        byte[] data = {0x21, 0x22, 0x23};
        // At PARTIAL with hex dumps off, logHexDump writes neither its full nor its partial
        // message, while info entries still go through.
        FileLoggingUtil.INSTANCE.saveLoggingLevel(FileLoggingUtil.LoggingLevel.PARTIAL);
        LoggingUtil.setHexDumpEnabled(false);
        LoggingUtil.info("T", "info at partial");
        LoggingUtil.logHexDump("T", data, "full dump one: ", "partial dump one: ");
        // Writing is asynchronous, so a later marker entry tells await that the earlier entries
        // have had their turn.
        LoggingUtil.info("T", "end of partial run");
        String partial = LogFiles.await("logevo", "end of partial run");
        assertTrue(partial.contains("info at partial"));
        assertFalse(partial.contains("dump one"));

        FileLoggingUtil.INSTANCE.saveLoggingLevel(FileLoggingUtil.LoggingLevel.ALL);
        LoggingUtil.setHexDumpEnabled(true);
        // At ALL with dumps on, the bytes are written as space-separated hex, such as 21 22 23.
        LoggingUtil.logHexDump("T", data, "full dump two: ", "partial dump two: ");
        LoggingUtil.error("T", "failure entry", new IllegalStateException("cause"));
        LoggingUtil.wtf("T", "critical entry", new IllegalStateException("cause"));
        LoggingUtil.info("T", "after the errors");
        String all = LogFiles.await("logevo", "after the errors");
        assertTrue(all.contains("21 22 23"));
        String errors = LogFiles.await("errlogevo", "critical entry");
        assertTrue(errors.contains("IllegalStateException"));
        // each error is written once, to the error log alone
        assertFalse(all.contains("failure entry") || all.contains("critical entry"));
        // The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
        // occurrences.
        assertEquals(1, errors.split("failure entry", -1).length - 1);
        assertEquals(1, errors.split("critical entry", -1).length - 1);
    }
}
