/*
 * Defines the SA message as a table of tag ids to SA_Field objects and converts the table to and
 * from a stream of tag-length-data records. Callers set values by tag through the inherited Put,
 * call Serialize to write every field that holds data, or call Deserialize to fill fields from
 * received bytes and then read them with Get or GetBytes. Each field object stays in the map for
 * the message's lifetime, so values persist between calls until replaced.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector.SARealization;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces.IField;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.Interfaces.IMessage;
import com.example.pbfaisinoterminaldriver.utility.ByteArray;
import com.example.pbfaisinoterminaldriver.utility.Utility;

import java.util.Arrays;
import java.util.Map;

import static com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket.EnumSAFields.*;

public class SA_Message extends IMessage{
    final public static String TAG = "com.example.pbfaisinoterminaldriver";

    /**
     * Registering a tag is what lets Put store a value for it and lets Deserialize keep an
     * incoming record with it rather than skip it; bare numbers register tags with no named
     * constant here. Each key maps to one field, since a repeated put replaces the earlier one.
     */
    public SA_Message(){
        super();
        m_msg.put(AMOUNT.getId(), SA_Field.Num(12, 12));
        m_msg.put(ADDITIONAL_AMOUNT.getId(), SA_Field.Num(12, 12));
        m_msg.put(CURRENCY_CODE.getId(), SA_Field.Num(3, 3));
        m_msg.put(DATE_TIME_HOST.getId(), SA_Field.Num(14, 14));
        m_msg.put(CARD_ENTRY_MODE.getId(), SA_Field.Num(1, 1));
        m_msg.put(PIN_CODING_MODE.getId(), SA_Field.Num(1, 1));
        m_msg.put(PAN_10.getId(), SA_Field.Num(13, 19));
        m_msg.put(CARD_EXPIRY_DATE.getId(), SA_Field.Num(4, 4));
        m_msg.put(TRACK_2.getId(), SA_Field.Num(21, 37));
        m_msg.put(AUTHORIZATION_CODE.getId(), SA_Field.Num(8, 8));
        m_msg.put(REFERENCE_NUMBER.getId(), SA_Field.Num(12, 12));
        m_msg.put(RESPONSE_CODE_HOST.getId(), SA_Field.Num( 3, 3));
        m_msg.put(PIN_BLOCK.getId(), SA_Field.Num(16, 16));
        m_msg.put(PIN_KEY.getId(), SA_Field.Num(16, 64));
        m_msg.put(TEXT_RESPONSE.getId(), SA_Field.Num(99, 99));
        m_msg.put(TERMINAL_DATE_TIME.getId(), SA_Field.Num(14, 14));
        m_msg.put(TRX_ID.getId(), SA_Field.Num(6, 6));
        m_msg.put(OPERATION_CODE.getId(), SA_Field.Num(2, 2));
        m_msg.put(TERMINAL_TRX_ID.getId(), SA_Field.Num(6, 6));
        m_msg.put(TERMINAL_ID.getId(), SA_Field.Num(15, 15));
        m_msg.put(MERCHANT_ID.getId(), SA_Field.Num(15, 15));
        m_msg.put(DEBIT_AMOUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(DEBIT_COUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(CREDIT_AMOUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(CREDIT_COUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(MAC_36.getId(), SA_Field.Num(16, 16));
        m_msg.put(STATUS.getId(), SA_Field.Num(3, 3));
        m_msg.put(ADMIN_TRACK2.getId(), SA_Field.Num(21, 37));
        m_msg.put(ADMIN_PIN_BLOCK.getId(), SA_Field.Num(16, 16));
        m_msg.put(ADMIN_PAN.getId(), SA_Field.Num(13, 19));
        m_msg.put(ADMIN_CARD_EXPIRY_DATE.getId(), SA_Field.Num(4, 4));
        m_msg.put(ADMIN_CARD_ENTRY_MODE.getId(), SA_Field.Num(1, 1));
        m_msg.put(47, SA_Field.Num(4, 4));
        m_msg.put(VOID_DEBIT_AMOUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(VOID_DEBIT_COUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(VOID_CREDIT_AMOUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(VOID_CREDIT_COUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(PROCESSING_FLAG.getId(), SA_Field.Num(3, 3));
        m_msg.put(HOST_TRX_ID.getId(), SA_Field.Num(10, 10));
        m_msg.put(55, SA_Field.Num(1, 999));
        m_msg.put(DEVICE_SERNUMBER.getId(), SA_Field.Num(12, 12));
        m_msg.put(ACCOUNT_TYPE.getId(), SA_Field.Num( 2, 2));
        m_msg.put(COMMODITY_CODE.getId(), SA_Field.Num(1, 999));
        m_msg.put(PAYMENT_DETAILS.getId(), SA_Field.Num(1, 999));
        m_msg.put(PROVIDER_CODE.getId(), SA_Field.Num(12, 12));
        m_msg.put(ACQUIRER.getId(), SA_Field.Num(1, 999));
        m_msg.put(ADDITIONAL_DATA.getId(), SA_Field.Num(1, 999));
        m_msg.put(89, SA_Field.Num(1, 999));
        m_msg.put(RECEIPT_DATA.getId(), SA_Field.Num(1, 999));
        m_msg.put(COMMON_AMOUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(93, SA_Field.Num( 1, 999));
        m_msg.put(96, SA_Field.Num( 1, 1));
        m_msg.put(107, SA_Field.Num( 1, 1));
        m_msg.put(108, SA_Field.Num( 6, 6));
        m_msg.put(109, SA_Field.Num( 1, 999));
        m_msg.put(CARD_HASH.getId(), SA_Field.Num(1, 999));
        m_msg.put(ISSUER_NAME.getId(), SA_Field.Num(1, 999));
        m_msg.put(EC_BASKET_ID.getId(), SA_Field.Num(1, 999));
        m_msg.put(EC_AMOUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(EC_OWN_FUNDS_AMOUNT.getId(), SA_Field.Num(1, 999));
        m_msg.put(RESPONSE_CODE.getId(), SA_Field.Num(1, 999));
        m_msg.put(SBP_SRC_ID.getId(), SA_Field.Num(1, 999));
    }

    @Override
    public int Serialize(ByteArray byteArray, int len){
        // msgLen starts as the buffer capacity and shrinks by each field's length, so every field
        // is checked against the space left.
        int dstPos = 0, shift = 0, packLen = 0, msgLen = len;

        // Fields are written in HashMap iteration order, which the insertion order above does not
        // set; Deserialize finds fields by tag, not position.
        for( Map.Entry<Integer, IField> m_it : m_msg.entrySet()) {
            try {
                // The copy starts at dstPos before it advances by the previous field's length, and
                // the field writes into this copy from its index 0.
                byte[] src_old = Arrays.copyOfRange(byteArray.getArray(), dstPos, byteArray.length());
                ByteArray src_res = new ByteArray(src_old);
                dstPos += shift;
                shift = m_it.getValue().Serialize(src_res, msgLen);
                // A field that does not fit fails the whole message.
                if (shift < 0) return -1;

                // The buffer is rebuilt as its first dstPos bytes followed by the field's array.
                byte[] src = Arrays.copyOf(byteArray.getArray(), dstPos);
                byte[] res = Utility.arraysConcatenate(src, src_res.getArray());

                byteArray.setArray(res, 0, res.length);

                msgLen -= shift;

                // Example: AMOUNT with 12 data bytes adds 15; an unset field adds 0.
                packLen += shift;
            } catch (Exception e) {
                // Any exception from a copy or a field ends serialization with -1.
                e.printStackTrace();
                return -1;
            }
        }

        // The total number of bytes reported by all fields, or -1 when a field fails.
        return packLen;
    }

    @Override
    public boolean Deserialize(ByteArray byteArray, int len){
        // A null buffer or a non-positive len returns false without touching any field.
        if(byteArray != null && len > 0){
            int src, t, fieldLen;
            // src is the offset of the current record; each pass moves it by one whole record, and
            // the loop ends once it reaches len.
            for(src = 0; src < len;){
                try {
                    t = byteArray.getByte(src);
                    // The tag byte is looked up as an Integer key; only registered tags are parsed
                    // into fields.
                    if (m_msg.get(t) != null) {
                        ByteArray src_res = new ByteArray(byteArray.getArray(), src, byteArray.length());

                        // len - src is the bytes left, so a record whose stated length runs past
                        // the message makes the field return 0.
                        fieldLen = m_msg.get(t).Deserialize(src_res, len - src);
                        if (fieldLen <= 0) {
                            // Fields filled in earlier passes keep their new data.
                            return false;
                        }
                        src += fieldLen;

                        // src - fieldLen is the start of this record. Rebuilds the buffer as the
                        // bytes before the record plus the contents of the field's view.
                        byte[] src_old = Arrays.copyOf(byteArray.getArray(), src - fieldLen);
                        byte[] res = Utility.arraysConcatenate(src_old, src_res.getArray());
                        byteArray.setArray(res);
                    } else {
                        // unknown tag: skip its 3-byte header and data
                        fieldLen = (((int) byteArray.getByte(src + 2)) & 0xff) * 256 | (((int) byteArray.getByte(src + 1)) & 0xff);
                        src += fieldLen + 3;
                    }
                }
                catch (Exception e){
                    // Reading past the buffer, or any other exception, returns false.
                    e.printStackTrace();
                    return false;
                }
            }

            // True even when every tag was unknown and no field changed.
            return true;
        }
        else return false;
    }
}
