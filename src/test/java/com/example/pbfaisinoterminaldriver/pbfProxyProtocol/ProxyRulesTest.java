/*
 * setUp opens a local ServerSocket, publishes its port in the usbserial.standin.port property and
 * attaches a USB terminal through UsbTestSupport. The driver's StandInSerialPort then connects to
 * that socket, and the test plays the terminal on it. Frames are built with StandInTerminal.frame
 * and read with readProxyFrame. The tests cover frames split over reads or joined in one read, NAK
 * on a bad checksum, and a bank-side close being reported to the terminal.
 */
package com.example.pbfaisinoterminaldriver.pbfProxyProtocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static standin.StandInTerminal.frame;
import static standin.StandInTerminal.readProxyFrame;

import android.hardware.usb.UsbDevice;

import com.example.pbfaisinoterminaldriver.UsbTestSupport;
import com.example.pbfaisinoterminaldriver.utility.Utility;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** The proxy's COM rules, with the test playing the terminal on the stand-in serial port. */
@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {
    private static final byte[] ECR = {0, 0, 0, 1};
    private static final byte[] ACK = {(byte) 0xFE, 0x06};
    private ServerSocket comPort;
    private Socket terminal;
    private InputStream in;
    private OutputStream out;

    @Before
    public void setUp() throws Exception {
        comPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Set before the device is attached so the port's open() finds it.
        System.setProperty("usbserial.standin.port", String.valueOf(comPort.getLocalPort()));
        UsbDevice device = UsbTestSupport.attachTerminal();
        UsbTestSupport.addUsbDevice(device);
        // An accept timeout makes the test fail if the driver never opens the port, instead of
        // hanging.
        comPort.setSoTimeout(10000);
        terminal = comPort.accept();
        terminal.setSoTimeout(10000);
        in = terminal.getInputStream();
        out = terminal.getOutputStream();
    }

    @After
    public void tearDown() throws Exception {
        terminal.close();
        comPort.close();
    }

    private static byte[] keepAlive() {
        // A keep-alive is a PMT_EVENT_ACCESS frame addressed with ECR and carrying an empty
        // payload.
        return frame(PBFProxyProtocol.MsgType.PMT_EVENT_ACCESS.getType(), ECR, new byte[0]);
    }

    /** The next proxy frame of the type (acknowledged as a terminal does), skipping the others. */
    private byte[] next(int type) throws Exception {
        while (true) {
            byte[] frame = readProxyFrame(in);
            // Two-byte frames are the driver's ACK or NAK and are skipped; every longer frame is
            // acknowledged, as a terminal would.
            if (frame.length > 2) {
                out.write(ACK);
                // The message type sits at index 4; the returned payload runs from index 9 up to
                // the two trailing checksum bytes.
                if ((frame[4] & 0xff) == type) {
                    return Arrays.copyOfRange(frame, 9, frame.length - 2);
                }
            }
        }
    }

    private int cmdResult(byte[] data) {
        // The command result is the value of the BER-TLV tag C3 in the payload, turned into an
        // int.
        return Utility.byteArrayToInt(new BerTlvParser().parse(data).find(new BerTag(0xC3)).getBytesValue());
    }

    @Test
    public void frameSplitOverReadsAndTwoFramesInOneReadAreAllAnswered() throws Exception {
        byte[] keepAlive = keepAlive();
        // The first four bytes go out alone, with a 300 ms pause, so the driver sees a partial
        // frame and must wait for the rest.
        out.write(Arrays.copyOf(keepAlive, 4));
        out.flush();
        Thread.sleep(300);
        out.write(Arrays.copyOfRange(keepAlive, 4, keepAlive.length));
        next(PBFProxyProtocol.MsgType.PMT_EVENT_ACCESS.getType());

        // Two frames in one write must still get one answer each.
        out.write(Utility.arraysConcatenate(keepAlive, keepAlive));
        next(PBFProxyProtocol.MsgType.PMT_EVENT_ACCESS.getType());
        next(PBFProxyProtocol.MsgType.PMT_EVENT_ACCESS.getType());
    }

    @Test
    public void badChecksumIsAnsweredWithNak() throws Exception {
        byte[] broken = keepAlive();
        broken[broken.length - 1] ^= 1;
        out.write(broken);
        // The driver's reply is the two-byte NAK, FE 15, rather than a data frame.
        byte[] answer = readProxyFrame(in);
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x15}, answer);
    }

    @Test
    public void hostConnectionClosedByTheBankReachesTheTerminal() throws Exception {
        try (ServerSocket bank = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread closer = new Thread(() -> {
                try {
                    // The bank accepts one connection and closes it at once.
                    bank.accept().close();
                } catch (Exception ignored) {
                }
            });
            closer.start();
            // the gate opens 2 s after the port opened and two KeepAlive answers
            for (int i = 0; i < 3; i++) {
                out.write(keepAlive());
                next(PBFProxyProtocol.MsgType.PMT_EVENT_ACCESS.getType());
                Thread.sleep(800);
            }
            byte[] host = {0, 0, 0, 42};
            // An F2 template carrying the bank's host, port and a third text field under tags 81,
            // 82 and 83.
            byte[] connect = new BerTlvBuilder(new BerTag(0xF2))
                    .addText(new BerTag(0x81), "127.0.0.1")
                    .addText(new BerTag(0x82), String.valueOf(bank.getLocalPort()))
                    .addText(new BerTag(0x83), "5")
                    .buildArray();
            out.write(frame(PBFProxyProtocol.MsgType.PMT_SEND_CMD.getType(), host, connect));
            // The first result, 0, is for the connect; the second, -3, is what the driver sends
            // once the bank closes the connection.
            assertEquals(0, cmdResult(next(PBFProxyProtocol.MsgType.PMT_SEND_CMD_RESULT.getType())));
            assertEquals(-3, cmdResult(next(PBFProxyProtocol.MsgType.PMT_SEND_CMD_RESULT.getType())));
        }
    }
}
