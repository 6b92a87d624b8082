/*
 * Base for a message field holding a one-byte tag, raw bytes and a format; subclasses turn it into
 * wire bytes and back, and IMessage reads and writes the text through the package-private methods.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces;

import com.example.pbfaisinoterminaldriver.utility.ByteArray;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public abstract class IField {
    protected byte m_index;
    protected byte[] m_data;
    protected IFormat m_format;

    public IField(){
        // -1 marks a field not yet given a tag by Put or by deserializing.
        m_index = (byte)-1;
        m_data = null;
        m_format = null;
    }

    public abstract int Serialize(ByteArray array, int len);
    public abstract int Deserialize(ByteArray array, int len);

    String Get(){
        if (m_data != null)
            try {
                return new String(m_data, "CP1251");
            }
            catch (UnsupportedEncodingException u){
                return "";
            }
        else
            return "";
    }

    byte[] GetBytes(){
        return m_data;
    }

    boolean Put(int id, String str){
        // Encoded as CP1251, the charset Get decodes.
        m_data = str.getBytes(Charset.forName("CP1251"));
        // Keeps only the low 8 bits of id, so ids above 127 are stored as negative bytes.
        m_index = (byte)id;
        return true;
    }
}
