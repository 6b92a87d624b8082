package com.example.pbfaisinoterminaldriver.utility;

import java.io.ByteArrayOutputStream;

public final class Utility {
    private Utility() {
    }

    /**
     * Joins the arrays in order; a null array counts as empty.
     */
    public static byte[] arraysConcatenate(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            if (array != null) {
                out.write(array, 0, array.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Eight hex digits, so -3 gives FFFFFFFD.
     */
    public static String toHexString(int value) {
        return String.format("%08X", value);
    }

    /**
     * The low len bytes of value, big-endian.
     */
    public static byte[] intToByteArray(int value, int len) {
        byte[] res = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            res[i] = (byte) value;
            value >>= 8;
        }
        return res;
    }

    /**
     * Reads the bytes as one big-endian number.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int res = 0;
        for (byte b : bytes) {
            res = (res << 8) | (b & 0xff);
        }
        return res;
    }

    /**
     * Sixteen bytes a line: offset, hex bytes and their printable characters.
     */
    public static String dumpHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            StringBuilder chars = new StringBuilder();
            sb.append(String.format("%n%04X: ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    sb.append(String.format("%02X ", bytes[i]));
                    chars.append(bytes[i] >= 0x20 && bytes[i] < 0x7f ? (char) bytes[i] : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(chars);
        }
        return sb.toString();
    }
}
