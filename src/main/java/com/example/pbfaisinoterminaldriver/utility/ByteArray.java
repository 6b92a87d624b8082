package com.example.pbfaisinoterminaldriver.utility;

import java.util.Arrays;

/**
 * A fixed-size byte buffer. getArray returns the whole backing array, spare tail included.
 */
public class ByteArray {
    private byte[] array;

    public ByteArray(int size) {
        array = new byte[size];
    }

    public ByteArray(byte[] array) {
        this.array = array;
    }

    /**
     * A copy of src from index from (inclusive) to to (exclusive).
     */
    public ByteArray(byte[] src, int from, int to) {
        array = Arrays.copyOfRange(src, from, to);
    }

    public byte[] getArray() {
        return array;
    }

    public int length() {
        return array.length;
    }

    public byte getByte(int index) {
        return array[index];
    }

    public void setByte(int index, byte value) {
        array[index] = value;
    }

    public void setArray(byte[] array) {
        this.array = array;
    }

    public void setArray(byte[] src, int from, int to) {
        array = Arrays.copyOfRange(src, from, to);
    }
}
