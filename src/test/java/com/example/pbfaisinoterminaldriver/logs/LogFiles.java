/*
 * Test helper that finds the logs folder under the app's external files directory and reads or
 * polls the log files.
 */
package com.example.pbfaisinoterminaldriver.logs;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads the driver's log files, waiting for the asynchronous writer. */
final class LogFiles {
    private LogFiles() {
    }

    static File dir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");
    }

    /** The text of the log files whose names start with the prefix. */
    static String read(String prefix) throws IOException {
        // Flushing first puts entries still held by the asynchronous writer on disk before the
        // files are read.
        FileLoggingUtil.INSTANCE.flushLogs();
        StringBuilder text = new StringBuilder();
        // A missing folder makes listFiles return null, which gives an empty string. The prefix
        // "logevo" does not match "errlogevo" files, so the two logs are read apart.
        File[] files = dir().listFiles((d, name) -> name.startsWith(prefix));
        if (files != null) {
            for (File file : files) {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    static String await(String prefix, String marker) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, before failing with the marker and the prefix
        // in the message.
        for (int i = 0; i < 100; i++) {
            String text = read(prefix);
            if (text.contains(marker)) {
                return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(marker + " never reached the " + prefix + " log");
    }
}
