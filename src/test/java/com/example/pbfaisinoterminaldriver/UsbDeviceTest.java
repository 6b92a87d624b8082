/*
 * Exercises the driver's USB path against a StandInTerminal whose COM side listens on a local TCP
 * port. The driver finds that port through the usbserial.standin.port property, and the USB device
 * is reported by the shadow UsbManager. setUp sets the property before TestHost starts the
 * service; one test points it at a silent socket instead. The tests cover payment, cancellation
 * and session close on a USB device, a terminal that never answers, ids after remove and re-add,
 * the UDP relay on a fixed local port, and a server socket manager giving back its port after its
 * accept times out.
 */
package com.example.pbfaisinoterminaldriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFServerSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import ru.evotor.devices.drivers.IPaySystemDriverService;
import ru.evotor.devices.drivers.IUsbDriverManagerService;
import ru.evotor.devices.drivers.IVirtualDriverManagerService;
import ru.evotor.devices.drivers.paysystem.PayInfo;
import ru.evotor.devices.drivers.paysystem.PayResult;
import standin.StandInTerminal;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceTest {
    private StandInTerminal terminal;
    private TestHost host;
    private UsbDevice usbDevice;

    @Before
    public void setUp() throws Exception {
        terminal = new StandInTerminal("PBFTEST1", "MERCHANT000001");
        // startCom(0) lets the OS pick the port, and the property carries it to the driver before
        // any device is added.
        System.setProperty("usbserial.standin.port", String.valueOf(terminal.startCom(0)));
        host = new TestHost();
        host.configure("127.0.0.1", 8888, 10000);
        usbDevice = UsbTestSupport.attachTerminal();
    }

    @After
    public void tearDown() {
        // Closes the terminal after every test, including a failing one.
        terminal.close();
    }

    @Test
    public void usbDeviceTakesAPaymentAuthorisedThroughTheBankHostTunnel() throws Exception {
        int id = addUsbDevice();
        // USB instance ids are expected to be odd, and the destroy test expects each new one two
        // above the last, for example 5 then 7.
        assertEquals(1, id % 2);
        IPaySystemDriverService pay = host.bind(TestHost.PAY);
        PayResult result = pay.payment(id, new PayInfo(new BigDecimal("42.00")));
        assertEquals("00", result.getResultCode());
        String slip = String.join("\n", result.getSlip());
        // the auth code comes from the bank host's answer, carried by the register's tunnel
        assertTrue(slip, slip.contains("AUTH ") && slip.contains("AMOUNT 42.00"));
    }

    private int addUsbDevice() throws Exception {
        // The path given matches the device name that UsbTestSupport builds.
        return host.<IUsbDriverManagerService>bind(TestHost.USB).addUsbDevice(usbDevice, "/dev/bus/usb/001/002");
    }

    @Test
    public void cancelPaymentAndCloseSessionOnTheUsbDevice() throws Exception {
        int id = addUsbDevice();
        IPaySystemDriverService pay = host.bind(TestHost.PAY);
        PayResult sale = pay.payment(id, new PayInfo(new BigDecimal("7.00")));
        // The cancel refers to the sale by its RRN and the same amount.
        assertEquals("00", pay.cancelPayment(id, new PayInfo(new BigDecimal("7.00")), sale.getRrn()).getResultCode());
        String slip = String.join("\n", pay.closeSession(id).getSlip());
        // The session report shows amounts in minor units, so 7.00 appears as 700, once as a debit
        // and once as a void.
        assertTrue(slip, slip.contains("Debit amount: 700") && slip.contains("Void debit amount: 700"));
    }

    @Test
    public void terminalThatNeverBecomesReadyPrintsThe402Slip() throws Exception {
        // A socket that accepts connections but never reads or writes plays a terminal that never
        // becomes ready.
        try (ServerSocket silentPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("usbserial.standin.port", String.valueOf(silentPort.getLocalPort()));
            int id = addUsbDevice();
            IPaySystemDriverService pay = host.bind(TestHost.PAY);
            // The payment throws to the caller, and the error slip reaches the host's printer
            // separately, so awaitSlip polls for it.
            assertThrows(RuntimeException.class, () -> pay.payment(id, new PayInfo(new BigDecimal("1.00"))));
            TestHost.awaitSlip("Ошибка 402");
        }
    }

    @Test
    public void destroyThenAddAgainWorksOnARestartedSharedServer() throws Exception {
        IUsbDriverManagerService usb = host.bind(TestHost.USB);
        int first = addUsbDevice();
        usb.destroy(first);
        int second = addUsbDevice();
        // Ids are not reused after destroy: the next add gets the old id plus 2.
        assertEquals(first + 2, second);
        // adding a virtual device rebuilds the USB device on a restarted shared server
        host.<IVirtualDriverManagerService>bind(TestHost.VIRTUAL).addNewVirtualDevice();
        IPaySystemDriverService pay = host.bind(TestHost.PAY);
        // The payment on the second id must still succeed on the rebuilt device.
        assertEquals("00", pay.payment(second, new PayInfo(new BigDecimal("3.00"))).getResultCode());
    }

    @Test
    public void udpRequestIsRelayedAndItsAnswerComesBack() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             Socket relay = new Socket(InetAddress.getLoopbackAddress(), 12556)) {
            Thread echoThread = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                    echo.receive(packet);
                    // Sends one datagram back to its sender and ends; errors are ignored because
                    // the socket closes at the end of the test.
                    echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            echoThread.start();
            byte[] payload = "ping".getBytes(StandardCharsets.US_ASCII);
            ByteBuffer request = ByteBuffer.allocate(2 + 13 + payload.length);
            // The frame is a 2-byte length of the rest, then 13 header bytes: an int 0, a short 0,
            // the 4-byte IPv4 address, the 2-byte echo port and a byte 1. The payload follows. For
            // "ping" the length field is 17 and the whole frame is 19 bytes.
            request.putShort((short) (13 + payload.length)).putInt(0).putShort((short) 0)
                    .put(InetAddress.getLoopbackAddress().getAddress()).putShort((short) echo.getLocalPort())
                    .put((byte) 1).put(payload);
            OutputStream out = relay.getOutputStream();
            out.write(request.array());
            out.flush();
            byte[] answer = new byte[request.capacity()];
            // readFully waits for exactly the request's length, and the answer must match it byte
            // for byte, header included.
            new DataInputStream(relay.getInputStream()).readFully(answer);
            assertArrayEquals(request.array(), answer);
        }
    }

    @Test
    public void serverWhoseAcceptTimesOutReleasesItsPort() throws Exception {
        int port;
        // Binding port 0 and closing it finds a port that was free a moment ago.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // run is called on this thread, so it must return once its accept gives up, within the 300
        // passed here.
        new PBFServerSocketManager(port, 1024, 300, 0, RuntimeEnvironment.getApplication()).run();
        // If run returned without closing its socket, this bind throws and fails the test.
        new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close(); // refused while the port is held
    }
}
