/*
 * Talks to the log server on loopback port 10115 once TestHost has started it. It sends the byte
 * 0x21 and reads a 37-byte header: 0x21 echoed, a 4-byte big-endian zip size, and the zip's MD5 as
 * 32 ASCII hex characters. It then acknowledges, reads the zip, checks its MD5 and checks that the
 * archive holds exactly the files in the logs folder.
 */
package com.example.pbfaisinoterminaldriver.logs;

import static org.junit.Assert.assertEquals;

import com.example.pbfaisinoterminaldriver.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogServerTest {
    private static Socket connect() throws Exception {
        // The server may not be listening yet when the test starts, so refused connections are
        // retried.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 10115);
            } catch (java.net.ConnectException e) {
                // Gives up after 51 attempts 100 ms apart, about 5 s.
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void clientGetsTheZippedLogsWithTheirMd5() throws Exception {
        new TestHost();
        LoggingUtil.info("T", "for the log server");
        // Waiting until the entry is on disk makes sure the archive has at least that log content.
        LogFiles.await("logevo", "for the log server");
        try (Socket socket = connect()) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(0x21);
            byte[] info = new byte[37];
            in.readFully(info);
            assertEquals(0x21, info[0]);
            // Each byte is masked with 0xff to stop sign extension; for example, bytes 00 00 01 2C
            // give 300.
            int size = (info[1] & 0xff) << 24 | (info[2] & 0xff) << 16 | (info[3] & 0xff) << 8 | (info[4] & 0xff);
            String md5 = new String(info, 5, 32, StandardCharsets.US_ASCII);
            // FE 06 acknowledges the header, after which the server sends the zip; ProxyRulesTest
            // names the same pair ACK.
            out.write(new byte[]{(byte) 0xFE, 0x06});
            byte[] zip = new byte[size];
            in.readFully(zip);
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
                // Lower-case two-digit hex, to match the header's form.
                digest.append(String.format("%02x", b));
            }
            assertEquals(md5, digest.toString());
            out.write(new byte[]{(byte) 0xFE, 0x06});

            Set<String> entries = new TreeSet<>();
            try (ZipInputStream entriesIn = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = entriesIn.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                }
            }
            // Both sides are sorted sets, so entry order does not matter, but every file must be
            // present and nothing extra.
            assertEquals(new TreeSet<>(Arrays.asList(LogFiles.dir().list())), entries);
        }
    }
}
