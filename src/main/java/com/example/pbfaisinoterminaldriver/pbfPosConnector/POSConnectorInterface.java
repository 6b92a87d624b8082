/*
 * Frames a serialized SAPacket for sending, and checks and parses a received frame. A frame is
 * byte 2, a two-byte little-endian payload length, the payload, and a big-endian CRC-16 over
 * everything before it.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector;

import com.example.pbfaisinoterminaldriver.utility.ByteArray;
import com.example.pbfaisinoterminaldriver.utility.Utility;

import java.util.Arrays;

public class POSConnectorInterface {
    public final static byte[] msgFinalizing = {0x06,0x06,0x06,0x04};
    public final static byte[] msgACK = {0x06};

    // CRC-16, polynomial 0x8005, initial value 0, no reflection
    static private char CRC16_BYPASS(byte[] arr, int len){
        char crc = 0x0;
        short bit;
        int c = 0;

        while (len > 0) {
            // A negative byte sign-extends, but the compound assignment keeps only 16 bits, so
            // byte 0xFF still contributes 0xFF00.
            crc ^= (char)arr[c++] << 8;
            for (bit = 8; bit > 0; --bit) {
                if ((crc & 0x8000) != 0)
                    crc = (char) ((crc << 1) ^ 0x8005);
                else
                    crc <<= 1;
            }
            --len;
        }
        return crc;
    }

    static public byte[] getExchangeData(SAPacket request){
        int BYTES_BUFFER_LENGTH = 2000;

        ByteArray buffer = new ByteArray(BYTES_BUFFER_LENGTH);
        int length = request.Serialize(buffer,BYTES_BUFFER_LENGTH);
        // A length of zero or less yields null.
        if (length <= 0)
            return null;

        byte[] before = {2,(byte)0,(byte)0};

        byte[] src_new = Utility.arraysConcatenate(before, buffer.getArray());

        src_new[0] = 2;                             // fill in header begin byte
        // Example: 300 is 0x012C, so this byte is 0x2C and the next is 0x01.
        src_new[1] = (byte)(length & 0xff);         // fill in low byte of length
        src_new[2] = (byte)((length >> 8) & 0xff);  // fill in high byte of length

        char crc = CRC16_BYPASS(src_new, length + 3);
        src_new[length + 3] = (byte)((crc >> 8) & 0xff);
        src_new[length + 4] = (byte)(crc & 0xff);     // fill in CRC in BigEndian Order

        // Trims to header, payload and CRC: a 300-byte payload gives a 305-byte frame.
        byte[] dst = Arrays.copyOf(src_new, length + 5);

        return dst;
    }

    static public SAPacket deserialize(byte[] obuf) {
        SAPacket response = new SAPacket();
        int rcvd_len_data, rcvd_len_msg;
        // Starts non-zero so an empty buffer fails the CRC check below.
        char crc = 0xFFFF;

        rcvd_len_msg = obuf.length;
        if (rcvd_len_msg > 0) {
            rcvd_len_data = rcvd_len_msg - 5;

            // CRC over the whole message including its checksum is 0 when valid
            crc = CRC16_BYPASS(obuf, rcvd_len_msg);
        }
        else
            rcvd_len_data = rcvd_len_msg;

        int result = 0;
        if((rcvd_len_msg > 0) && (crc == 0) && (rcvd_len_data > 0)) {
            // Remove header and checksum
            ByteArray clearData = new ByteArray(Arrays.copyOfRange(obuf, 3, obuf.length));
            result = response.Deserialize(clearData,rcvd_len_data);
        }

        // null covers an empty frame, a CRC mismatch, no payload, or a parse that returns 0.
        return result != 0 ? response : null;
    }


}
