/*
 * Wraps a tag-keyed SA_Message so that callers read and write transaction fields by name instead
 * of by numeric tag. EnumSAFields gives each field its tag number, and every get_/put_ pair passes
 * that number to p_sa_m.Get or p_sa_m.Put. Numeric fields are converted with Long.parseLong and
 * Long.toString, text fields pass through unchanged, and receipt data is decoded from raw bytes as
 * Cp1251. ttable pairs tag numbers with padded display labels, which getTAG_TABLE looks up.
 * Serialize and Deserialize hand a ByteArray to the same SA_Message, so fields are filled with
 * put_ calls before Serialize and read with get_ calls after Deserialize.
 */
package com.example.pbfaisinoterminaldriver.pbfPosConnector;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.SARealization.SA_Message;
import com.example.pbfaisinoterminaldriver.utility.ByteArray;

import java.io.UnsupportedEncodingException;

/**
 * The only per-instance state is p_sa_m, while ttable is static and shared by every SAPacket.
 */
public class SAPacket
{
   /**
    * Display labels keyed by tag number and padded with spaces so they line up in columns; the
    * unpadded "Admin card entry mode" sets the 21-character width. Rows are matched by id, not by
    * array position, so their order only matters if two rows share an id, in which case
    * getTAG_TABLE returns the first.
    */
   static TAG_TABLE[] ttable=
           {
                   new TAG_TABLE("Amount               ", EnumSAFields.AMOUNT.getId()          ),
                   new TAG_TABLE("Additional amount    ", EnumSAFields.ADDITIONAL_AMOUNT.getId() ),
                   new TAG_TABLE("Currency code        ", EnumSAFields.CURRENCY_CODE.getId()     ),
                   new TAG_TABLE("Date time host       ", EnumSAFields.DATE_TIME_HOST.getId()    ),
                   new TAG_TABLE("Card entry mode      ", EnumSAFields.CARD_ENTRY_MODE.getId()   ),
                   new TAG_TABLE("PIN coding mode      ", EnumSAFields.PIN_CODING_MODE.getId()   ),
                   new TAG_TABLE("PAN                  ", EnumSAFields.PAN_10.getId()            ),
                   new TAG_TABLE("Card expiry date     ", EnumSAFields.CARD_EXPIRY_DATE.getId()),
                   new TAG_TABLE("Track 2              ", EnumSAFields.TRACK_2.getId()             ),
                   new TAG_TABLE("Authorization code   ", EnumSAFields.AUTHORIZATION_CODE.getId() ),
                   new TAG_TABLE("Reference number     ", EnumSAFields.REFERENCE_NUMBER.getId()  ),
                   new TAG_TABLE("Response code host   ", EnumSAFields.RESPONSE_CODE_HOST.getId()),
                   new TAG_TABLE("Pin block            ", EnumSAFields.PIN_BLOCK.getId()           ),
                   new TAG_TABLE("Pin key              ", EnumSAFields.PIN_KEY.getId()             ),
                   new TAG_TABLE("Work key             ", EnumSAFields.WORK_KEY.getId()            ),
                   new TAG_TABLE("Text response        ", EnumSAFields.TEXT_RESPONSE.getId()       ),
                   new TAG_TABLE("Terminal date time   ", EnumSAFields.TERMINAL_DATE_TIME.getId()),
                   new TAG_TABLE("Trx id               ", EnumSAFields.TRX_ID.getId()            ),
                   new TAG_TABLE("Operation code       ", EnumSAFields.OPERATION_CODE.getId()    ),
                   new TAG_TABLE("Terminal trx id      ", EnumSAFields.TERMINAL_TRX_ID.getId()   ),
                   new TAG_TABLE("Terminal id          ", EnumSAFields.TERMINAL_ID.getId()         ),
                   new TAG_TABLE("Merchant id          ", EnumSAFields.MERCHANT_ID.getId()         ),
                   new TAG_TABLE("Debit amount         ", EnumSAFields.DEBIT_AMOUNT.getId()         ),
                   new TAG_TABLE("Debit count          ", EnumSAFields.DEBIT_COUNT.getId()          ),
                   new TAG_TABLE("Credit amount        ", EnumSAFields.CREDIT_AMOUNT.getId()        ),
                   new TAG_TABLE("Credit count         ", EnumSAFields.CREDIT_COUNT.getId()         ),
                   new TAG_TABLE("Orig operation       ", EnumSAFields.ORIG_OPERATION.getId()       ),
                   new TAG_TABLE("MAC                  ", EnumSAFields.MAC_36.getId()              ),
                   new TAG_TABLE("Status               ", EnumSAFields.STATUS.getId()              ),
                   new TAG_TABLE("Admin track2         ", EnumSAFields.ADMIN_TRACK2.getId()        ),
                   new TAG_TABLE("Admin pin block      ", EnumSAFields.ADMIN_PIN_BLOCK.getId()     ),
                   new TAG_TABLE("Admin pan            ", EnumSAFields.ADMIN_PAN.getId()           ),
                   new TAG_TABLE("Admin card exp.  date", EnumSAFields.ADMIN_CARD_EXPIRY_DATE.getId()),
                   new TAG_TABLE("Admin card entry mode" , EnumSAFields.ADMIN_CARD_ENTRY_MODE.getId()),
                   new TAG_TABLE("Void debit amount    ", EnumSAFields.VOID_DEBIT_AMOUNT.getId()   ),
                   new TAG_TABLE("Void debit count     ", EnumSAFields.VOID_DEBIT_COUNT.getId()    ),
                   new TAG_TABLE("Void credit amount   ", EnumSAFields.VOID_CREDIT_AMOUNT.getId()  ),
                   new TAG_TABLE("Void credit count    ", EnumSAFields.VOID_CREDIT_COUNT.getId()   ),
                   new TAG_TABLE("Processing flag      ", EnumSAFields.PROCESSING_FLAG.getId()     ),
                   new TAG_TABLE("Host trx id          ", EnumSAFields.HOST_TRX_ID.getId()         ),
                   new TAG_TABLE("Recipient address    ", EnumSAFields.RECIPIENT_ADDRESS.getId()   ),
                   new TAG_TABLE("Device sernumber     ", EnumSAFields.DEVICE_SERNUMBER.getId()   ),
                   new TAG_TABLE("Command mode         ", EnumSAFields.COMMAND_MODE.getId()        ),
                   new TAG_TABLE("Command mode2        ", EnumSAFields.COMMAND_MODE2.getId()       ),
                   new TAG_TABLE("Command result       ", EnumSAFields.COMMAND_RESULT.getId()      ),
                   new TAG_TABLE("File data            ", EnumSAFields.FILE_DATA.getId()    ),
                   new TAG_TABLE("Cashier request      ", EnumSAFields.CASHIER_REQUEST.getId()     ),
                   new TAG_TABLE("Cashier response     ", EnumSAFields.CASHIER_RESPONSE.getId()    ),
                   new TAG_TABLE("Account type         ", EnumSAFields.ACCOUNT_TYPE.getId()        ),
                   new TAG_TABLE("Commodity code       ", EnumSAFields.COMMODITY_CODE.getId()      ),
                   new TAG_TABLE("Payment details      ", EnumSAFields.PAYMENT_DETAILS.getId()     ),
                   new TAG_TABLE("Provider code        ", EnumSAFields.PROVIDER_CODE.getId()       ),
                   new TAG_TABLE("Acquirer             ", EnumSAFields.ACQUIRER.getId()            ),
                   new TAG_TABLE("Additional data      ", EnumSAFields.ADDITIONAL_DATA.getId()     ),
                   new TAG_TABLE("Receipt data         ", EnumSAFields.RECEIPT_DATA.getId()        ),
                   new TAG_TABLE("Common amount        ", EnumSAFields.COMMON_AMOUNT.getId()       ),
                   new TAG_TABLE("SHA-1                ", EnumSAFields.CARD_HASH.getId()           ),
                   new TAG_TABLE("Issuer name          ", EnumSAFields.ISSUER_NAME.getId()         ),
                   new TAG_TABLE("Ec basket Id         ", EnumSAFields.EC_BASKET_ID.getId()         ),
                   new TAG_TABLE("Ec amount Id         ", EnumSAFields.EC_AMOUNT.getId()         ),
                   new TAG_TABLE("Ec own funds amount  ", EnumSAFields.EC_OWN_FUNDS_AMOUNT.getId()         ),
                   new TAG_TABLE("Response code        ", EnumSAFields.RESPONSE_CODE.getId()         ),
                   new TAG_TABLE("SBP Orig ID          ", EnumSAFields.SBP_SRC_ID.getId()         ),
           };

    /**
     * Scans ttable in order, comparing tag numbers. For CARD_ENTRY_MODE the scan matches id 8 and
     * returns "Card entry mode      " with its padding intact, so a caller that needs the bare
     * label must trim it.
     */
    public static String getTAG_TABLE(EnumSAFields enumSAFields) {
        for (TAG_TABLE tag : ttable) {
            // Compares getId(), not ordinal(), because the ids are sparse: CURRENCY_CODE has id 4
            // but ordinal 2, so ordinals would select the wrong row.
            if(tag.id == enumSAFields.getId())
                return tag.name;
        }
        // A field with no row in ttable yields an empty string rather than null, so the result can
        // be concatenated without a check. An enum constant added without a matching row lands
        // here.
        return "";
    }

    /**
     * Immutable pair of label and tag id. getTAG_TABLE reads the private fields directly, which
     * nesting inside SAPacket allows.
     */
    static class TAG_TABLE
    {
       private final String name;
       private final int id;

       public TAG_TABLE(String   name, int   id) {
          this.name = name;
          this.id = id;
       }

        public String getName() {
            return name;
        }

        public int getId() {
            return id;
        }
    }

   /**
    * Field names mapped to the numeric tags that SA_Message uses as keys. Gaps in the numbering
    * (2, 3, 5, 7 and others) are tags that no accessor here touches, so a new constant must carry
    * the tag number SA_Message expects, not the next free number.
    */
   public enum EnumSAFields {
        AMOUNT(0),
        ADDITIONAL_AMOUNT(1),
        CURRENCY_CODE(4),
        DATE_TIME_HOST(6),
        CARD_ENTRY_MODE(8),
        PIN_CODING_MODE(9),
        PAN_10(10),
        CARD_EXPIRY_DATE(11),
        TRACK_2(12),
        AUTHORIZATION_CODE(13),
        REFERENCE_NUMBER(14),
        RESPONSE_CODE_HOST(15),
        PIN_BLOCK(16),
        PIN_KEY(17),
        WORK_KEY(18),
        TEXT_RESPONSE(19),
        TERMINAL_DATE_TIME(21),
        TRX_ID(23),
        OPERATION_CODE(25),
        TERMINAL_TRX_ID(26),
        TERMINAL_ID(27),
        MERCHANT_ID(28),
        DEBIT_AMOUNT(29),
        DEBIT_COUNT(30),
        CREDIT_AMOUNT(31),
        CREDIT_COUNT(32),
        ORIG_OPERATION(34),
        MAC_36(36),
        STATUS(39),
        ADMIN_TRACK2(40),
        ADMIN_PIN_BLOCK(41),
        ADMIN_PAN(42),
        ADMIN_CARD_EXPIRY_DATE(43),
        ADMIN_CARD_ENTRY_MODE(46),
        VOID_DEBIT_AMOUNT(49),
        VOID_DEBIT_COUNT(50),
        VOID_CREDIT_AMOUNT(51),
        VOID_CREDIT_COUNT(52),
        PROCESSING_FLAG(53),
        HOST_TRX_ID(54),
        RECIPIENT_ADDRESS(56),
        DEVICE_SERNUMBER(63),
        COMMAND_MODE(64),
        COMMAND_MODE2(65),
        COMMAND_RESULT(67),
        FILE_DATA(70),
        CASHIER_REQUEST(76),
        CASHIER_RESPONSE(77),
        ACCOUNT_TYPE(79),
        COMMODITY_CODE(80),
        PAYMENT_DETAILS(81),
        PROVIDER_CODE(82),
        ACQUIRER(83),
        ADDITIONAL_DATA(86),
        RECEIPT_DATA(90),
        COMMON_AMOUNT(92),
        CARD_HASH(111),
        ISSUER_NAME(112),
        EC_BASKET_ID(114),
        EC_AMOUNT(115),
        EC_OWN_FUNDS_AMOUNT(116),
        RESPONSE_CODE(117),
        SBP_SRC_ID(120);

        /**
         * Tag number passed to SA_Message.Get and Put; it is fixed per constant.
         */
        private final int id;

        EnumSAFields(int id) {
            this.id = id;
        }

       public int getId() {
           return id;
       }
    }

       /**
        * Backing store for every field: all accessors, Serialize and Deserialize go through this
        * one object. The field is public and assignable, so code that replaces it also replaces
        * every value seen through the accessors.
        */
       public SA_Message p_sa_m = new SA_Message();

       /**
        * Numeric getters share one pattern. They fetch the tag's text, treat an empty string as
        * absent and return Long.MIN_VALUE, and otherwise parse the text as a decimal long; tag 8
        * stored as "71" returns 71.
        */
       public long   get_CardEntryMode() {
          String tmp = p_sa_m.Get(EnumSAFields.CARD_ENTRY_MODE.getId());
          // Long.MIN_VALUE is the not-set sentinel. Callers must test for it before using the
          // number, or it passes as a very large negative value.
          if(tmp.length() == 0) return Long.MIN_VALUE;
          // Text that is not a plain decimal integer, such as " 7" or "7.0", makes Long.parseLong
          // throw NumberFormatException, which reaches the caller unhandled.
          return Long.parseLong(tmp);
       }
       /**
        * Stores the decimal text of val, so put_CardEntryMode(71) writes "71". Writing
        * Long.MIN_VALUE stores "-9223372036854775808", which the getter reads back as that same
        * value, so it looks unset.
        */
       public void put_CardEntryMode(long  val) {
           p_sa_m.Put(EnumSAFields.CARD_ENTRY_MODE.getId(), Long.toString(val));
       }

       /**
        * Tag 23, with the same empty-to-Long.MIN_VALUE rule as get_CardEntryMode.
        */
       public long   get_TrxID() {
          String tmp = p_sa_m.Get(EnumSAFields.TRX_ID.getId());
          if(tmp.length() == 0) return Long.MIN_VALUE;
          return Long.parseLong(tmp);
       }
       /**
        * Negative values round-trip as well: put_TrxID(-1) stores "-1", and get_TrxID then returns
        * -1.
        */
       public void put_TrxID(long   val) {
           p_sa_m.Put(EnumSAFields.TRX_ID.getId(), Long.toString(val));
       }

       /**
        * Tag 26 is kept apart from TRX_ID (tag 23) and HOST_TRX_ID (tag 54); the three ids are
        * independent fields.
        */
       public long   get_TerminalTrxID() {
          String tmp = p_sa_m.Get(EnumSAFields.TERMINAL_TRX_ID.getId());
          if(tmp.length() == 0) return Long.MIN_VALUE;
          return Long.parseLong(tmp);
       }
       public void put_TerminalTrxID(long   val) {
           p_sa_m.Put(EnumSAFields.TERMINAL_TRX_ID.getId(), Long.toString(val));
       }

       /**
        * Tag 25, read as a number. get_OrigOperation reads tag 34 with the same encoding, so an
        * operation code can be copied between the two as a long.
        */
       public long   get_OperationCode() {
          String tmp = p_sa_m.Get(EnumSAFields.OPERATION_CODE.getId());
          if(tmp.length() == 0) return Long.MIN_VALUE;
          return Long.parseLong(tmp);
       }
       public void put_OperationCode(long   val) {
           p_sa_m.Put(EnumSAFields.OPERATION_CODE.getId(), Long.toString(val));
       }

       /**
        * Tag 39. A stored "0" parses to 0, which callers can tell apart from an empty field
        * because that yields Long.MIN_VALUE.
        */
       public long   get_Status() {
           String tmp = p_sa_m.Get(EnumSAFields.STATUS.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_Status(long   val) {
           p_sa_m.Put(EnumSAFields.STATUS.getId(), Long.toString(val));
       }

       /**
        * Tag 54. Long.parseLong accepts values up to 9223372036854775807 (19 digits) and throws on
        * anything larger.
        */
       public long   get_HostTrxID() {
           String tmp = p_sa_m.Get(EnumSAFields.HOST_TRX_ID.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_HostTrxID(long   val) {
           p_sa_m.Put(EnumSAFields.HOST_TRX_ID.getId(), Long.toString(val));
       }

       /**
        * Tag 64. It is paired with get_CommandMode2 on tag 65, but the two are stored and parsed
        * independently.
        */
       public long   get_CommandMode() {
           String tmp = p_sa_m.Get(EnumSAFields.COMMAND_MODE.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_CommandMode(long   val) {
           p_sa_m.Put(EnumSAFields.COMMAND_MODE.getId(), Long.toString(val));
       }

       /**
        * Tag 65, parsed with the same sentinel rule as tag 64.
        */
       public long   get_CommandMode2() {
           String tmp = p_sa_m.Get(EnumSAFields.COMMAND_MODE2.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_CommandMode2(long   val) {
           p_sa_m.Put(EnumSAFields.COMMAND_MODE2.getId(), Long.toString(val));
       }

       /**
        * Tag 67. An unset result reads as Long.MIN_VALUE, not 0, so a zero result is
        * distinguishable from no result.
        */
       public long   get_CommandResult() {
           String tmp = p_sa_m.Get(EnumSAFields.COMMAND_RESULT.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_CommandResult(long   val) {
           p_sa_m.Put(EnumSAFields.COMMAND_RESULT.getId(), Long.toString(val));
       }

       /**
        * Tag 34, separate from OPERATION_CODE at tag 25.
        */
       public long   get_OrigOperation() {
           String tmp = p_sa_m.Get(EnumSAFields.ORIG_OPERATION.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_OrigOperation(long   val) {
           p_sa_m.Put(EnumSAFields.ORIG_OPERATION.getId(), Long.toString(val));
       }

       /**
        * Tag 53. Long.parseLong accepts a leading plus sign, so "+1" reads as 1.
        */
       public long   get_ProcessingFlag() {
           String tmp = p_sa_m.Get(EnumSAFields.PROCESSING_FLAG.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_ProcessingFlag(long   val) {
           p_sa_m.Put(EnumSAFields.PROCESSING_FLAG.getId(), Long.toString(val));
       }

       /**
        * Tag 46, the admin counterpart of CARD_ENTRY_MODE at tag 8. They are separate fields that
        * share the same numeric encoding.
        */
       public long   get_AdminCardEntryMode() {
           String tmp = p_sa_m.Get(EnumSAFields.ADMIN_CARD_ENTRY_MODE.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_AdminCardEntryMode(long   val) {
           p_sa_m.Put(EnumSAFields.ADMIN_CARD_ENTRY_MODE.getId(), Long.toString(val));
       }

       /**
        * Tag 9, stored as decimal text like the other numeric fields.
        */
       public long   get_PINCodingMode() {
           String tmp = p_sa_m.Get(EnumSAFields.PIN_CODING_MODE.getId());
           if(tmp.length() == 0) return Long.MIN_VALUE;
           return Long.parseLong(tmp);
       }
       public void put_PINCodingMode(long   val) {
           p_sa_m.Put(EnumSAFields.PIN_CODING_MODE.getId(), Long.toString(val));
       }

       public long   get_CardWaitTimeout() {
          return 0;
       }
       public void put_CardWaitTimeout(long   val) {

       }

       /**
        * Tag 56 is read as a number, so address text containing anything other than an optional
        * sign and digits throws NumberFormatException.
        */
       public long   get_RecipientAddress() {
          String tmp = p_sa_m.Get(EnumSAFields.RECIPIENT_ADDRESS.getId());
          if(tmp.length() == 0) return Long.MIN_VALUE;
          return Long.parseLong(tmp);
       }
       public void put_RecipientAddress(long   val) {
           p_sa_m.Put(EnumSAFields.RECIPIENT_ADDRESS.getId(), Long.toString(val));
       }

       /**
        * Text getters return the stored value for the tag without parsing it, so an amount keeps
        * its stored format and any numeric handling is left to the caller.
        */
       public String get_Amount() {
           return p_sa_m.Get(EnumSAFields.AMOUNT.getId());
       }
       /**
        * Stores val as given. Nothing here validates or normalises it, so the caller controls the
        * exact text.
        */
       public void put_Amount(String  val) {
           p_sa_m.Put(EnumSAFields.AMOUNT.getId(), val);
       }

       public String get_AdditionalAmount() {
           return p_sa_m.Get(EnumSAFields.ADDITIONAL_AMOUNT.getId());
       }
       public void put_AdditionalAmount(String  val) {
           p_sa_m.Put(EnumSAFields.ADDITIONAL_AMOUNT.getId(), val);
       }

       /**
        * Tag 4, kept as text, so a code with leading zeros keeps them; through the numeric
        * pattern, "0643" would instead become 643.
        */
       public String get_CurrencyCode() {
           return p_sa_m.Get(EnumSAFields.CURRENCY_CODE.getId());
       }
       public void put_CurrencyCode(String  val) {
           p_sa_m.Put(EnumSAFields.CURRENCY_CODE.getId(), val);
       }

       /**
        * Tag 6, the host-side timestamp, kept apart from TERMINAL_DATE_TIME at tag 21. Neither is
        * parsed or reformatted here.
        */
       public String get_DateTimeHost() {
           return p_sa_m.Get(EnumSAFields.DATE_TIME_HOST.getId());
       }
       public void put_DateTimeHost(String  val) {
           p_sa_m.Put(EnumSAFields.DATE_TIME_HOST.getId(), val);
       }

       /**
        * PAN_10 resolves to tag 10. The _10 suffix equals the tag number, as it does for MAC_36 at
        * tag 36.
        */
       public String get_PAN() {
           return p_sa_m.Get(EnumSAFields.PAN_10.getId());
       }
       public void put_PAN(String  val) {
           p_sa_m.Put(EnumSAFields.PAN_10.getId(), val);
       }

       public String get_CardExpiryDate() {
           return p_sa_m.Get(EnumSAFields.CARD_EXPIRY_DATE.getId());
       }
       public void put_CardExpiryDate(String  val) {
           p_sa_m.Put(EnumSAFields.CARD_EXPIRY_DATE.getId(), val);
       }

       /**
        * Tag 12. ADMIN_TRACK2 at tag 40 is a separate field, read by get_AdminTrack2.
        */
       public String get_TRACK2() {
           return p_sa_m.Get(EnumSAFields.TRACK_2.getId());
       }
       public void put_TRACK2(String  val) {
           p_sa_m.Put(EnumSAFields.TRACK_2.getId(), val);
       }

       public String get_AuthorizationCode() {
           return p_sa_m.Get(EnumSAFields.AUTHORIZATION_CODE.getId());
       }
       public void put_AuthorizationCode(String  val) {
           p_sa_m.Put(EnumSAFields.AUTHORIZATION_CODE.getId(), val);
       }

       public String get_ReferenceNumber() {
           return p_sa_m.Get(EnumSAFields.REFERENCE_NUMBER.getId());
       }
       public void put_ReferenceNumber(String  val) {
           p_sa_m.Put(EnumSAFields.REFERENCE_NUMBER.getId(), val);
       }

       public String get_ResponseCodeHost() {
           return p_sa_m.Get(EnumSAFields.RESPONSE_CODE_HOST.getId());
       }
       public void put_ResponseCodeHost(String  val) {
           p_sa_m.Put(EnumSAFields.RESPONSE_CODE_HOST.getId(), val);
       }

       /**
        * Tag 16. The value is held as a String like any other text field, with no conversion
        * between text and bytes here.
        */
       public String get_PinBlock() {
           return p_sa_m.Get(EnumSAFields.PIN_BLOCK.getId());
       }
       public void put_PinBlock(String  val) {
           p_sa_m.Put(EnumSAFields.PIN_BLOCK.getId(), val);
       }

       public String get_TextResponse() {
           return p_sa_m.Get(EnumSAFields.TEXT_RESPONSE.getId());
       }
       public void put_TextResponse(String  val) {
           p_sa_m.Put(EnumSAFields.TEXT_RESPONSE.getId(), val);
       }

       public String get_TerminalDateTime() {
           return p_sa_m.Get(EnumSAFields.TERMINAL_DATE_TIME.getId());
       }
       public void put_TerminalDateTime(String  val) {
           p_sa_m.Put(EnumSAFields.TERMINAL_DATE_TIME.getId(), val);
       }

       public String get_TerminalID() {
           return p_sa_m.Get(EnumSAFields.TERMINAL_ID.getId());
       }
       public void put_TerminalID(String  val) {
           p_sa_m.Put(EnumSAFields.TERMINAL_ID.getId(), val);
       }

       public String get_MerchantID() {
           return p_sa_m.Get(EnumSAFields.MERCHANT_ID.getId());
       }
       public void put_MerchantID(String  val) {
           p_sa_m.Put(EnumSAFields.MERCHANT_ID.getId(), val);
       }

       /**
        * Reads tag 36 through MAC_36. The value is returned as stored; nothing in this class
        * computes or checks it.
        */
       public String get_MAC() {
           return p_sa_m.Get(EnumSAFields.MAC_36.getId());
       }
       public void put_MAC(String  val) {
           p_sa_m.Put(EnumSAFields.MAC_36.getId(), val);
       }

       /**
        * Cashier request and cashier response are separate tags, 76 and 77.
        */
       public String get_CashierRequest() {
           return p_sa_m.Get(EnumSAFields.CASHIER_REQUEST.getId());
       }
       public void put_CashierRequest(String  val) {
           p_sa_m.Put(EnumSAFields.CASHIER_REQUEST.getId(), val);
       }

       public String get_CashierResponse() {
           return p_sa_m.Get(EnumSAFields.CASHIER_RESPONSE.getId());
       }
       public void put_CashierResponse(String  val) {
           p_sa_m.Put(EnumSAFields.CASHIER_RESPONSE.getId(), val);
       }

       public String get_CommodityCode() {
           return p_sa_m.Get(EnumSAFields.COMMODITY_CODE.getId());
       }
       public void put_CommodityCode(String  val) {
           p_sa_m.Put(EnumSAFields.COMMODITY_CODE.getId(), val);
       }

       public String get_PaymentDetails() {
           return p_sa_m.Get(EnumSAFields.PAYMENT_DETAILS.getId());
       }
       public void put_PaymentDetails(String  val) {
           p_sa_m.Put(EnumSAFields.PAYMENT_DETAILS.getId(), val);
       }

       public String get_ProviderCode() {
           return p_sa_m.Get(EnumSAFields.PROVIDER_CODE.getId());
       }
       public void put_ProviderCode(String  val) {
           p_sa_m.Put(EnumSAFields.PROVIDER_CODE.getId(), val);
       }

       public String get_Acquirer() {
           return p_sa_m.Get(EnumSAFields.ACQUIRER.getId());
       }
       public void put_Acquirer(String  val) {
           p_sa_m.Put(EnumSAFields.ACQUIRER.getId(), val);
       }

       /**
        * Tag 18. PIN_KEY at tag 17 is read separately by get_PinKey.
        */
       public String get_WorkKey() {
           return p_sa_m.Get(EnumSAFields.WORK_KEY.getId());
       }
       public void put_WorkKey(String  val) {
           p_sa_m.Put(EnumSAFields.WORK_KEY.getId(), val);
       }

       /**
        * Debit and credit amounts and counts are text fields, unlike get_TrxID, so a caller that
        * needs arithmetic on a count must parse it.
        */
       public String get_DebitAmount() {
           return p_sa_m.Get(EnumSAFields.DEBIT_AMOUNT.getId());
       }
       public void put_DebitAmount(String  val) {
           p_sa_m.Put(EnumSAFields.DEBIT_AMOUNT.getId(), val);
       }

       public String get_DebitCount() {
           return p_sa_m.Get(EnumSAFields.DEBIT_COUNT.getId());
       }
       public void put_DebitCount(String  val) {
           p_sa_m.Put(EnumSAFields.DEBIT_COUNT.getId(), val);
       }

       public String get_CreditAmount() {
           return p_sa_m.Get(EnumSAFields.CREDIT_AMOUNT.getId());
       }
       public void put_CreditAmount(String  val) {
           p_sa_m.Put(EnumSAFields.CREDIT_AMOUNT.getId(), val);
       }

       public String get_CreditCount() {
           return p_sa_m.Get(EnumSAFields.CREDIT_COUNT.getId());
       }
       public void put_CreditCount(String  val) {
           p_sa_m.Put(EnumSAFields.CREDIT_COUNT.getId(), val);
       }

       /**
        * Void totals use tags 49 to 52, separate from the plain debit and credit totals at tags 29
        * to 32.
        */
       public String get_VoidDebitAmount() {
           return p_sa_m.Get(EnumSAFields.VOID_DEBIT_AMOUNT.getId());
       }
       public void put_VoidDebitAmount(String  val) {
           p_sa_m.Put(EnumSAFields.VOID_DEBIT_AMOUNT.getId(), val);
       }

       public String get_VoidDebitCount() {
           return p_sa_m.Get(EnumSAFields.VOID_DEBIT_COUNT.getId());
       }
       public void put_VoidDebitCount(String  val) {
           p_sa_m.Put(EnumSAFields.VOID_DEBIT_COUNT.getId(), val);
       }

       public String get_VoidCreditAmount() {
           return p_sa_m.Get(EnumSAFields.VOID_CREDIT_AMOUNT.getId());
       }
       public void put_VoidCreditAmount(String  val) {
           p_sa_m.Put(EnumSAFields.VOID_CREDIT_AMOUNT.getId(), val);
       }

       public String get_VoidCreditCount() {
           return p_sa_m.Get(EnumSAFields.VOID_CREDIT_COUNT.getId());
       }
       public void put_VoidCreditCount(String  val) {
           p_sa_m.Put(EnumSAFields.VOID_CREDIT_COUNT.getId(), val);
       }

       public String get_PinKey() {
           return p_sa_m.Get(EnumSAFields.PIN_KEY.getId());
       }
       public void put_PinKey(String  val) {
           p_sa_m.Put(EnumSAFields.PIN_KEY.getId(), val);
       }

       /**
        * Admin card fields use tags 40 to 43 and 46, which do not overlap the cardholder fields at
        * tags 10 to 12 and 16.
        */
       public String get_AdminTrack2() {
           return p_sa_m.Get(EnumSAFields.ADMIN_TRACK2.getId());
       }
       public void put_AdminTrack2(String  val) {
           p_sa_m.Put(EnumSAFields.ADMIN_TRACK2.getId(), val);
       }

       public String get_AdminPinBlock() {
           return p_sa_m.Get(EnumSAFields.ADMIN_PIN_BLOCK.getId());
       }
       public void put_AdminPinBlock(String  val) {
           p_sa_m.Put(EnumSAFields.ADMIN_PIN_BLOCK.getId(), val);
       }

       public String get_AdminPAN() {
           return p_sa_m.Get(EnumSAFields.ADMIN_PAN.getId());
       }
       public void put_AdminPAN(String  val) {
           p_sa_m.Put(EnumSAFields.ADMIN_PAN.getId(), val);
       }

       public String get_AdminCardExpiryDate() {
           return p_sa_m.Get(EnumSAFields.ADMIN_CARD_EXPIRY_DATE.getId());
       }
       public void put_AdminCardExpiryDate(String  val) {
           p_sa_m.Put(EnumSAFields.ADMIN_CARD_EXPIRY_DATE.getId(), val);
       }

       /**
        * Tag 70 goes through the plain String Get, unlike receipt data, which is decoded from
        * bytes.
        */
       public String get_FileData() {
           return  p_sa_m.Get(EnumSAFields.FILE_DATA.getId());
       }
       public void put_FileData(String  val) {
           p_sa_m.Put(EnumSAFields.FILE_DATA.getId(), val);
       }

       /**
        * Tag 79 is text, while PIN coding mode and card entry mode are numeric. The encoding
        * follows the accessor's type, not the field's meaning.
        */
       public String get_AccountType() {
           return p_sa_m.Get(EnumSAFields.ACCOUNT_TYPE.getId());
       }
       public void put_AccountType(String  val) {
           p_sa_m.Put(EnumSAFields.ACCOUNT_TYPE.getId(), val);
       }

       public String get_AdditionalData() {
           return p_sa_m.Get(EnumSAFields.ADDITIONAL_DATA.getId());
       }
       public void put_AdditionalData(String  val) {
           p_sa_m.Put(EnumSAFields.ADDITIONAL_DATA.getId(), val);
       }

       /**
        * Reads the raw bytes for tag 90 and decodes them as Cp1251 instead of using Get. When
        * GetBytes returns null, the result is an empty string.
        */
       public String get_ReceiptData() {
            try {
                // Cp1251 matches ASCII for bytes below 0x80, so the bytes {0x41, 0x42} decode to
                // "AB".
                return p_sa_m.GetBytes(EnumSAFields.RECEIPT_DATA.getId()) != null ?
                        new String(p_sa_m.GetBytes(EnumSAFields.RECEIPT_DATA.getId()), "Cp1251") : "";
            } catch (UnsupportedEncodingException e) {
                // If the JVM does not support Cp1251, the stack trace is printed and control falls
                // through to the empty-string return. A decoding failure and an absent field
                // therefore look the same to the caller.
                e.printStackTrace();
            }
           return "";
       }
       /**
        * The write side goes through Put with a String, not through bytes. Put encodes it as
        * CP1251, the same charset used when reading.
        */
       public void put_ReceiptData(String  val) {
           p_sa_m.Put(EnumSAFields.RECEIPT_DATA.getId(), val);
       }

       public String get_DeviceSerNumber() {
           return p_sa_m.Get(EnumSAFields.DEVICE_SERNUMBER.getId());
      }
       public void put_DeviceSerNumber(String  val) {
           p_sa_m.Put(EnumSAFields.DEVICE_SERNUMBER.getId(), val);
      }

       /**
        * Tag 92. Nothing here derives it from AMOUNT (tag 0) or ADDITIONAL_AMOUNT (tag 1); it
        * holds only what put_CommonAmount or Deserialize places there.
        */
       public String get_CommonAmount() {
           return p_sa_m.Get(EnumSAFields.COMMON_AMOUNT.getId());
      }
       public void put_CommonAmount(String  val) {
           p_sa_m.Put(EnumSAFields.COMMON_AMOUNT.getId(), val);
      }

       /**
        * Tag 111, which ttable labels "SHA-1". The value is whatever text the caller supplies, and
        * no hashing happens in this class.
        */
       public String get_CardHash() {
           return p_sa_m.Get(EnumSAFields.CARD_HASH.getId());
      }
       public void put_CardHash(String  val) {
           p_sa_m.Put(EnumSAFields.CARD_HASH.getId(), val);
      }

       public String get_IssuerName() {
           return p_sa_m.Get(EnumSAFields.ISSUER_NAME.getId());
      }
       public void put_IssuerName(String  val) {
           p_sa_m.Put(EnumSAFields.ISSUER_NAME.getId(), val);
      }

       /**
        * Tags 114 to 116 hold the Ec basket, amount and own-funds values as independent text
        * fields.
        */
       public String get_EcBasketId() {
           return p_sa_m.Get(EnumSAFields.EC_BASKET_ID.getId());
      }
       public void put_EcBasketId(String  val) {
           p_sa_m.Put(EnumSAFields.EC_BASKET_ID.getId(), val);
      }

       public String get_EcAmount() {
           return p_sa_m.Get(EnumSAFields.EC_AMOUNT.getId());
      }
       public void put_EcAmount(String  val) {
           p_sa_m.Put(EnumSAFields.EC_AMOUNT.getId(), val);
      }

       public String get_EcOwnFundsAmount() {
           return p_sa_m.Get(EnumSAFields.EC_OWN_FUNDS_AMOUNT.getId());
      }
       public void put_EcOwnFundsAmount(String  val) {
           p_sa_m.Put(EnumSAFields.EC_OWN_FUNDS_AMOUNT.getId(), val);
      }

       /**
        * Tag 117, distinct from RESPONSE_CODE_HOST at tag 15, which get_ResponseCodeHost reads.
        */
       public String get_ResponseCode() {
           return p_sa_m.Get(EnumSAFields.RESPONSE_CODE.getId());
       }
       public void put_ResponseCode(String  val) {
           p_sa_m.Put(EnumSAFields.RESPONSE_CODE.getId(), val);
       }

       /**
        * The accessor name and the constant SBP_SRC_ID both refer to tag 120.
        */
       public String get_SbpOrigId() {
           return p_sa_m.Get(EnumSAFields.SBP_SRC_ID.getId());
       }
       public void put_SbpOrigId(String  val) {
           p_sa_m.Put(EnumSAFields.SBP_SRC_ID.getId(), val);
       }
       private void Print()
       {

       }

       /**
        * Passes src and len to p_sa_m.Serialize and returns its result unchanged. Fields must be
        * filled with put_ calls first, since only what p_sa_m holds at this moment is handed over.
        */
       int Serialize(ByteArray src, int len)
       {
          int s_res = p_sa_m.Serialize(src, len);
          Print();
          return s_res;
       }

       /**
        * Hands src and len to p_sa_m.Deserialize. The get_ accessors then read from the same
        * p_sa_m, so they are called after this returns.
        */
       int Deserialize(ByteArray src, int len)
       {
          boolean d_res = p_sa_m.Deserialize(src, len);
          // Turns the boolean into an int: true becomes -1 and false becomes 0, so callers must
          // test for these two values.
          return  d_res ? -1 : 0;
       }
   }
