/*
 * One tag-length-value field: Serialize writes the tag byte, a little-endian two-byte length and
 * the data from index 0 of the given buffer, and Deserialize reads the same layout back and
 * returns the record's full length.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.SARealization;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces.IField;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces.IFormat;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces.NumFormat;
import com.example.pbfaisinoterminaldriver.utility.ByteArray;

import java.util.Arrays;

public class SA_Field extends IField{
    private SA_Field(IFormat format){
        super();
        m_format = format;
        m_data = null;
    }

    static SA_Field Num(int min, int max){
        return new SA_Field(new NumFormat(min, max));
    }

    @Override
    public int Serialize(ByteArray res, int len) {
        int ret_len = -1, dst_len;
        int res_len = 0, dstPos = 0;

        if(m_format.CheckFormat(m_data)) {
            // A field with no data writes nothing and returns 0, so unset fields add no bytes.
            if(m_data == null) return 0;

            res.setByte(dstPos, m_index);
            dstPos += 1;
            res_len = m_data.length;
            dst_len = res_len;

            // Example: 12 data bytes give 0x0C and 0x00, and the call returns 15.
            byte l_byte = (byte)(dst_len % 256);
            byte h_byte = (byte)(dst_len / 256);

            res.setByte(dstPos, l_byte);
            dstPos += 1;
            res.setByte(dstPos, h_byte);
            dstPos += 1;

            // len counts the header too; if the data does not fit, -1 is returned after the three
            // header bytes are written.
            if(len - dstPos >= dst_len){
                for(byte ch: m_data) {
                    res.setByte(dstPos, ch);
                    dstPos +=1;
                }
                ret_len = dstPos;
            }
        }

        return ret_len;
    }

    @Override
    public int Deserialize(ByteArray content, int len) {
        int ret_len, l_byte, h_byte, msg_len;

        l_byte = ((int) content.getByte(1)) & 0xff;
        h_byte = ((int) content.getByte(2)) & 0xff;
        msg_len = (h_byte << 8) | l_byte;

        // The tag is taken before the length check, so it changes even when the record is
        // rejected.
        m_index = content.getByte(0);

        // Rejects a length that runs past len, the bytes left in the message. The returned count
        // includes the 3-byte header.
        if(msg_len + 3 > len) return 0;

        try {
            // copyOfRange pads with zeros when the end passes the array and throws when the start
            // does; the throw is reported as 0.
            m_data = Arrays.copyOfRange(content.getArray(), 3, msg_len + 3);
        }
        catch (IndexOutOfBoundsException ibe){
            return 0;
        }

        ret_len = msg_len + 3;

        return ret_len;
    }
}
