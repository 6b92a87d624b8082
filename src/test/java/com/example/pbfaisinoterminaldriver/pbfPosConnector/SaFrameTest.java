package com.example.pbfaisinoterminaldriver.pbfPosConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaFrameTest {
    @Test
    public void framedPacketReadsBackAndACorruptedCrcIsRefused() {
        SAPacket request = new SAPacket();
        request.put_Amount("000000012345");
        request.put_CurrencyCode("643");
        request.p_sa_m.Put(SAPacket.EnumSAFields.OPERATION_CODE.getId(), "01");
        request.put_TerminalID("PBFTEST1");
        request.put_DebitAmount("500");

        byte[] frame = POSConnectorInterface.getExchangeData(request);
        SAPacket read = POSConnectorInterface.deserialize(frame);
        assertEquals("000000012345", read.get_Amount());
        assertEquals("643", read.get_CurrencyCode());
        assertEquals(1, read.get_OperationCode());
        assertEquals("PBFTEST1", read.get_TerminalID());
        assertEquals("500", read.get_DebitAmount());

        frame[frame.length - 1] ^= 1;
        assertNull(POSConnectorInterface.deserialize(frame));
    }
}
