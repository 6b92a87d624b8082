/*
 * Unit tests for ProxyTunnelComWriter and NonBtpUsbTransport. In the writer tests, the write
 * callback records each payload in written, and hold() parks the writer's worker thread so the
 * test can enqueue, pause and unpause while the worker is busy. The assertions then check that one
 * manager's chunks reach the callback in the order they were enqueued. The last test feeds
 * NonBtpUsbTransport a frame with a corrupted length and checks that the next good frame is still
 * found and answered.
 */
package com.example.pbfaisinoterminaldriver.pbfProxyProtocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFClientSocketManager;
import com.example.pbfaisinoterminaldriver.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Bytes from the terminal's bank hosts reach COM in the order the hosts sent them, and COM framing resynchronizes. */
@RunWith(RobolectricTestRunner.class)
public class TunnelOrderTest {
    /**
     * The worker thread adds while the test thread reads, so the list is synchronized.
     */
    private final List<String> written = Collections.synchronizedList(new ArrayList<>());
    /**
     * busy tells the test that the worker is inside the callback; release lets it go on. Both
     * count once, so after release every later hold() returns at once.
     */
    private final CountDownLatch busy = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    private static PBFClientSocketManager tunnel() {
        // These managers are never run; they serve only as owners whose pause flag the writer
        // checks.
        return new PBFClientSocketManager("127.0.0.1", 1, 8192, 1000, 1000, null, null);
    }

    private static byte[] chunk(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private String write(byte[] payload) {
        String text = new String(payload, StandardCharsets.US_ASCII);
        written.add(text);
        return text;
    }

    private void hold() {
        busy.countDown();
        try {
            release.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private List<String> awaitWritten(int count) throws InterruptedException {
        // Waits up to about 5 s but returns whatever arrived, so a shortfall shows up in the
        // assertion.
        for (int i = 0; i < 100 && written.size() < count; i++) {
            Thread.sleep(50);
        }
        return new ArrayList<>(written);
    }

    @Test
    public void chunksHeldBackDuringAPauseKeepTheirOrder() throws Exception {
        PBFClientSocketManager bank = tunnel();
        PBFClientSocketManager other = tunnel();
        ProxyTunnelComWriter writer = new ProxyTunnelComWriter((payload, csm) -> {
            write(payload);
            hold();
        });
        // o0 parks the worker in hold(), so all the enqueues below happen while nothing is being
        // written.
        writer.enqueue(chunk("o0"), other);
        busy.await();
        bank.setHostToComPaused(true);
        writer.enqueue(chunk("b1"), bank);
        writer.enqueue(chunk("b2"), bank);
        writer.enqueue(chunk("b3"), bank);
        bank.setHostToComPaused(false);
        writer.enqueue(chunk("b4"), bank); // before the held ones are requeued
        writer.enqueue(chunk("o1"), other);
        writer.enqueue(chunk("o2"), other);
        writer.enqueue(chunk("o3"), other);
        writer.requeueDeferredPaused(); // room for one chunk only
        release.countDown(); // the worker promotes into a full queue
        List<String> bankOrder = new ArrayList<>();
        // Eight chunks in all, o0 to o3 and b1 to b4; the other manager's chunks may interleave,
        // so only the bank's order is checked.
        for (String text : awaitWritten(8)) {
            if (text.startsWith("b")) {
                bankOrder.add(text);
            }
        }
        assertEquals(Arrays.asList("b1", "b2", "b3", "b4"), bankOrder);
        writer.shutdown();
    }

    @Test
    public void chunkQueuedBeforeAPauseStaysAheadOfOneHeldDuringIt() throws Exception {
        PBFClientSocketManager bank = tunnel();
        PBFClientSocketManager other = tunnel();
        // A one-element array lets the callback reach the writer it is passed to.
        ProxyTunnelComWriter[] writer = new ProxyTunnelComWriter[1];
        writer[0] = new ProxyTunnelComWriter((payload, csm) -> {
            String text = write(payload);
            if (text.equals("b1")) {
                hold();
                bank.setHostToComPaused(true); // an exchange starts
                writer[0].enqueue(chunk("b3"), bank);
            } else if (text.equals("o1")) { // b2 is held by now
                bank.setHostToComPaused(false);
                writer[0].requeueDeferredPaused();
            }
        });
        // Trace: b1 parks the worker while b2 and o1 are queued. On release the callback pauses
        // the bank and enqueues b3, so b2 and b3 are both held. o1's callback unpauses and
        // requeues, and b2, queued before the pause, still comes before b3.
        writer[0].enqueue(chunk("b1"), bank);
        busy.await();
        writer[0].enqueue(chunk("b2"), bank); // queued before the pause
        writer[0].enqueue(chunk("o1"), other);
        release.countDown();
        assertEquals(Arrays.asList("b1", "o1", "b2", "b3"), awaitWritten(4));
        writer[0].shutdown();
    }

    /** The proxy's CRC16: even and odd bytes XORed, the last two bytes left out. */
    private static byte[] crc(byte[] src) {
        byte[] crc = {0, 0};
        // For example, {1, 2, 3, 4, 9, 9} gives {1^3, 2^4} = {2, 6}; with an odd length the last
        // pair read still stops short of the final two bytes.
        for (int i = 0; i < src.length - 2; i += 2) {
            crc[0] ^= src[i];
            crc[1] ^= src[i + 1];
        }
        return crc;
    }

    @Test
    public void corruptedLengthDoesNotHoldBackTheNextFrame() {
        List<byte[]> sent = new ArrayList<>();
        // Sent frames are collected in sent, TunnelOrderTest::crc is the checksum, and the last
        // callback does nothing.
        NonBtpUsbTransport usb = new NonBtpUsbTransport("test", sent::add, TunnelOrderTest::crc, () -> { });
        byte[] inner = {0, 5, 53, 0, 0, 0, 1}; // a KeepAlive packet
        // The frame is FE FD, a two-byte length of 2 + 8 + 7 = 17, an eight-byte header starting
        // with 7, then the inner packet; the checksum is appended below.
        byte[] head = ByteBuffer.allocate(4 + 8 + inner.length).put((byte) 0xFE).put((byte) 0xFD)
                .putShort((short) (2 + 8 + inner.length)).put(new byte[]{7, 0, 0, 0, 0, 0, 0, 0}).put(inner).array();
        // The length field reads 0xF00E, or 61454 bytes, so the transport must resync on the next
        // FE FD rather than wait for that many bytes.
        usb.ingest(new byte[]{(byte) 0xFE, (byte) 0xFD, (byte) 0xF0, 0x0E, 1, 2, 3}); // length hit by line noise
        List<byte[]> payloads = usb.ingest(Utility.arraysConcatenate(head, crc(head)));
        // Only the good frame yields a payload, and it is exactly the inner packet.
        assertEquals(1, payloads.size());
        assertArrayEquals(inner, payloads.get(0));
        // The first frame sent back is FE FC followed by the good frame's eight-byte header.
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFC, 7, 0, 0, 0, 0, 0, 0, 0}, sent.get(0));
    }
}
