package com.example.pbfaisinoterminaldriver.utility;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Collects the chunks of one frame until the expected number of bytes has arrived.
 */
public class MByteArray {
    private final ByteArrayOutputStream collected = new ByteArrayOutputStream();
    private int expected;

    public boolean isClean() {
        return expected == 0 && collected.size() == 0;
    }

    public void clear() {
        collected.reset();
        expected = 0;
    }

    /**
     * The size of the whole frame being collected.
     */
    public void setRemainingBytes(int totalFrameBytes) {
        expected = totalFrameBytes;
    }

    public void addBytes(byte[] data) {
        collected.write(data, 0, data.length);
    }

    public boolean isDataReady() {
        return expected > 0 && collected.size() >= expected;
    }

    /**
     * Exactly the expected bytes of the frame.
     */
    public byte[] getBytes() {
        return Arrays.copyOf(collected.toByteArray(), expected);
    }

    /**
     * What arrived past the expected bytes: the start of the next frame.
     */
    public byte[] getRemainder() {
        byte[] all = collected.toByteArray();
        return Arrays.copyOfRange(all, Math.min(expected, all.length), all.length);
    }
}
