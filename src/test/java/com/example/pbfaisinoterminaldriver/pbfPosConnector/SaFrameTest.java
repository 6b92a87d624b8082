/*
 * Plain JUnit tests that round-trip SAPacket fields through POSConnectorInterface.getExchangeData
 * and deserialize. They show that a damaged last byte makes deserialize return null, that text is
 * carried as CP1251, and that an oversized field makes framing return null.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SaFrameTest {
    @Test
    public void framedPacketReadsBackAndACorruptedCrcIsRefused() {
        SAPacket request = new SAPacket();
        request.put_Amount("000000012345");
        request.put_CurrencyCode("643");
        // The operation code is put through the raw field map as the string "01" and comes back
        // from get_OperationCode as the int 1.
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

        // Flipping the low bit of the last byte breaks the check, and deserialize returns null
        // instead of a packet.
        frame[frame.length - 1] ^= 1;
        assertNull(POSConnectorInterface.deserialize(frame));
    }

    @Test
    public void cyrillicTextTravelsAsCp1251() throws Exception {
        SAPacket answer = new SAPacket();
        answer.put_TextResponse("ОТКАЗ");
        answer.put_ReceiptData("ЧЕК\nОДОБРЕНО");
        SAPacket read = POSConnectorInterface.deserialize(POSConnectorInterface.getExchangeData(answer));
        assertEquals("ОТКАЗ", read.get_TextResponse());
        assertEquals("ЧЕК\nОДОБРЕНО", read.get_ReceiptData());
        // The raw field bytes equal the CP1251 encoding, one byte per Cyrillic letter.
        assertArrayEquals("ОТКАЗ".getBytes("CP1251"), read.p_sa_m.GetBytes(SAPacket.EnumSAFields.TEXT_RESPONSE.getId()));
    }

    @Test
    public void aFieldThatDoesNotFitTheBufferFailsTheFrame() {
        SAPacket request = new SAPacket();
        request.put_Amount("000000012345");
        // new char[2000] is all '\0', so replace yields 2000 'x'; a field this long makes
        // getExchangeData return null rather than a cut frame.
        request.put_AdditionalData(new String(new char[2000]).replace('\0', 'x'));
        request.put_ReceiptData("AB");
        assertNull(POSConnectorInterface.getExchangeData(request));
    }
}
