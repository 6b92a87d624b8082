/*
 * Checks posconnector.ini handling by InitParser and by the service's start. The bundled file must
 * parse valid. Saving an empty default must leave a file that still parses. A file with an extra
 * discovery section that contains a blank line must be kept whole. Each test creates a fresh
 * TestHost first, so the service's start has prepared the file in Documents/pbf before any parser
 * reads it.
 */
package com.example.pbfaisinoterminaldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class PosConnectorIniTest {
    @Test
    public void bundledIniIsCopiedAndParsesValid() {
        TestHost host = new TestHost();
        InitParser parser = new InitParser(host.service);
        // ParseWithRecovery must succeed on the file the service's start put in place.
        assertTrue(parser.ParseWithRecovery());
        assertTrue(parser.isConfigurationValid());
        // the 15 sections and the TID discovery section the service adds
        assertEquals(16, parser.getPosConnectorItems().size());
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    public void anEmptyDefaultIsNotSavedIntoAFileThatNoLongerParses() {
        TestHost host = new TestHost();
        InitParser parser = new InitParser(host.service);
        parser.Parse();
        // An empty TERMINAL_ID default for Sale is the edge case; after the save, a second parser
        // must still read the file with the OK result.
        parser.setRequestItemDefaultValue("Sale", SAPacket.EnumSAFields.TERMINAL_ID, "");
        parser.saveInitFile();
        InitParser reread = new InitParser(host.service);
        reread.Parse();
        assertEquals(InitParser.EnumErrResults.OK, reread.getErrResult());
    }

    @Test
    public void aBlankLineInsideAMidFileDiscoverySectionKeepsTheRestOfTheIni() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "pbf");
        // mkdirs returns false when the directory already exists, so isDirectory accepts a
        // directory left by an earlier run.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        String bundled;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.posconnector)) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The written file has the bundled TID replaced and a discovery section inserted before
        // [Load Keys], with a blank line inside it, so the section sits in the middle of the file
        // rather than at its end.
        Files.write(new File(dir, "posconnector.ini").toPath(), bundled.replace("PBFTEST1", "TID00042")
                .replace("[Load Keys]", "[TestTidDiscovery]\ndescription=Test connection for TID discovery\n\n"
                        + "request=25M:12\nresponse=39M,15O\n\n[Load Keys]").getBytes(StandardCharsets.UTF_8));
        new TestHost(); // the service's start repairs the file
        String ini = read(new File(dir, "posconnector.ini").toPath());
        assertTrue(ini.contains("[Report]"));
        // The sections after the blank line must survive the repair, and the replaced TID must
        // stay, with none of the bundled one left.
        assertTrue(ini.contains("27M:TID00042"));
        assertFalse(ini.contains("PBFTEST1"));
    }
}
