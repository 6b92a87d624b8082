package com.example.pbfaisinoterminaldriver.logs;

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
        FileLoggingUtil.INSTANCE.saveLoggingLevel(FileLoggingUtil.LoggingLevel.PARTIAL);
        LoggingUtil.setHexDumpEnabled(false);
        LoggingUtil.info("T", "info at partial");
        LoggingUtil.logHexDump("T", data, "full dump one: ", "partial dump one: ");
        LoggingUtil.info("T", "end of partial run");
        String partial = LogFiles.await("logevo", "end of partial run");
        assertTrue(partial.contains("info at partial"));
        assertFalse(partial.contains("dump one"));

        FileLoggingUtil.INSTANCE.saveLoggingLevel(FileLoggingUtil.LoggingLevel.ALL);
        LoggingUtil.setHexDumpEnabled(true);
        LoggingUtil.logHexDump("T", data, "full dump two: ", "partial dump two: ");
        LoggingUtil.error("T", "failure entry", new IllegalStateException("cause"));
        String all = LogFiles.await("logevo", "full dump two: ");
        assertTrue(all.contains("21 22 23"));
        assertTrue(LogFiles.await("errlogevo", "failure entry").contains("IllegalStateException"));
    }
}
