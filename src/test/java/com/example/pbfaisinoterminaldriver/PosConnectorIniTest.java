package com.example.pbfaisinoterminaldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosConnectorIniTest {
    @Test
    public void bundledIniIsCopiedAndParsesValid() {
        TestHost host = new TestHost();
        InitParser parser = new InitParser(host.service);
        assertTrue(parser.ParseWithRecovery());
        assertTrue(parser.isConfigurationValid());
        // the 15 sections and the TID discovery section the service adds
        assertEquals(16, parser.getPosConnectorItems().size());
    }
}
