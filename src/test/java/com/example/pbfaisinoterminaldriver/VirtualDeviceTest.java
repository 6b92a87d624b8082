/*
 * Robolectric tests that drive the payment driver through its Evotor bound-service interfaces
 * against a StandInTerminal listening on loopback TCP. setUp starts the terminal on a free port,
 * points TestHost at it, adds one virtual device through the VIRTUAL binder and binds the PAY
 * interface, so every test starts with a working device id. Most tests chain calls, passing the
 * RRN returned by one operation into the next void or return. The rest cover settlement totals,
 * the error slips printed when the terminal is unreachable or silent, how device ids are kept in
 * SharedPreferences, and the SA socket's read timeout.
 */
package com.example.pbfaisinoterminaldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.example.pbfaisinoterminaldriver.pbfSocketManager.IClientSocketHandler;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFClientSocketManager;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.SAClientSocketManager;

import java.math.BigDecimal;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.evotor.devices.drivers.IPaySystemDriverService;
import ru.evotor.devices.drivers.IVirtualDriverManagerService;
import ru.evotor.devices.drivers.paysystem.PayInfo;
import ru.evotor.devices.drivers.paysystem.PayResult;
import standin.StandInTerminal;

@RunWith(RobolectricTestRunner.class)
public class VirtualDeviceTest {
    private StandInTerminal terminal;
    private TestHost host;
    private IPaySystemDriverService pay;
    private int id;

    @Before
    public void setUp() throws Exception {
        terminal = new StandInTerminal("PBFTEST1", "MERCHANT000001");
        // Port 0 lets the system pick a free port; startTcp returns the one actually bound, and
        // that value is what the driver is configured with.
        int port = terminal.startTcp(InetAddress.getLoopbackAddress(), 0);
        host = new TestHost();
        host.configure("127.0.0.1", port, 5000);
        // The explicit type argument picks the interface that bind returns; the new device id is
        // kept in a field and passed to every PAY call.
        id = host.<IVirtualDriverManagerService>bind(TestHost.VIRTUAL).addNewVirtualDevice();
        pay = host.bind(TestHost.PAY);
    }

    @After
    public void tearDown() {
        terminal.close();
    }

    @Test
    public void paymentIsApprovedWithTheAmountOnTheSlip() throws Exception {
        PayResult result = pay.payment(id, new PayInfo(new BigDecimal("123.45")));
        assertEquals("00", result.getResultCode());
        // The 12-character RRN is the key the other tests pass back for voids and returns.
        assertEquals(12, result.getRrn().length());
        String slip = String.join("\n", result.getSlip());
        assertTrue(slip, slip.contains("SALE") && slip.contains("AMOUNT 123.45") && slip.contains("APPROVED"));
        // Ids are handed out in steps of two, as the lifecycle test shows with id + 2.
        assertEquals(0, id % 2);
        // the wait overlay was shown for the operation
        assertEquals(ProgressActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private PayInfo rubles(String amount) {
        return new PayInfo(new BigDecimal(amount));
    }

    private static String slipOf(PayResult result) {
        return String.join("\n", result.getSlip());
    }

    @Test
    public void cancelPaymentVoidsThatPayment() throws Exception {
        PayResult sale = pay.payment(id, rubles("10.00"));
        // The sale is identified only by the RRN it returned; the amount is repeated as on the
        // original sale.
        PayResult voided = pay.cancelPayment(id, rubles("10.00"), sale.getRrn());
        assertEquals("00", voided.getResultCode());
        assertTrue(slipOf(voided).contains("VOID SALE"));
    }

    @Test
    public void paybackReturnsPartOfAPayment() throws Exception {
        PayResult sale = pay.payment(id, rubles("10.00"));
        PayResult back = pay.payback(id, rubles("4.00"), sale.getRrn());
        assertEquals("00", back.getResultCode());
        // A return gets an RRN of its own, and cancelPayback later voids the return by that RRN,
        // not by the sale's.
        assertNotEquals(sale.getRrn(), back.getRrn());
        assertTrue(slipOf(back).contains("RETURN") && slipOf(back).contains("AMOUNT 4.00"));
    }

    @Test
    public void cancelPaybackVoidsTheReturn() throws Exception {
        PayResult sale = pay.payment(id, rubles("10.00"));
        PayResult back = pay.payback(id, rubles("4.00"), sale.getRrn());
        PayResult voided = pay.cancelPayback(id, rubles("4.00"), back.getRrn());
        assertEquals("00", voided.getResultCode());
        assertTrue(slipOf(voided).contains("VOID RETURN"));
    }

    @Test
    public void closeSessionPrintsTheTotalsSinceTheLastOne() throws Exception {
        PayResult first = pay.payment(id, rubles("100.00"));
        pay.payment(id, rubles("50.00"));
        pay.cancelPayment(id, rubles("100.00"), first.getRrn());
        // Totals are in minor units: the two sales 100.00 + 50.00 give 15000 and count 2, while
        // the voided 100.00 is reported separately as 10000 and is not subtracted from the debit
        // amount.
        String slip = slipOf(pay.closeSession(id));
        assertTrue(slip, slip.contains("SETTLEMENT") && slip.contains("Debit amount: 15000")
                && slip.contains("Debit count: 2") && slip.contains("Void debit amount: 10000"));
        // A second settlement right after the first shows count 0, so each settlement resets the
        // counters.
        assertTrue(slipOf(pay.closeSession(id)).contains("Debit count: 0"));
    }

    @Test
    public void voidOfAnRrnTheTerminalNeverIssuedIsDeclined() throws Exception {
        // An unknown RRN is a terminal decline returned as a normal result with code 05, unlike
        // connection failures, which throw.
        PayResult voided = pay.cancelPayment(id, rubles("10.00"), "999999999999");
        assertEquals("05", voided.getResultCode());
        assertTrue(slipOf(voided).contains("DECLINED: UNKNOWN RRN"));
    }

    @Test
    public void terminalNotListeningPrintsThe403Slip() throws Exception {
        int closedPort;
        // The port is bound and then closed by try-with-resources, so it was free a moment ago and
        // now refuses connections.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        host.configure("127.0.0.1", closedPort, 2000);
        int device = host.<IVirtualDriverManagerService>bind(TestHost.VIRTUAL).addNewVirtualDevice();
        // The failure reaches the caller as a RuntimeException whose message starts with the error
        // code.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> pay.payment(device, rubles("1.00")));
        assertTrue(failure.getMessage().startsWith("Ошибка 403"));
        // The slip is printed asynchronously, so awaitSlip waits for it; the slip names the
        // configured host address.
        assertTrue(TestHost.awaitSlip("Ошибка 403").contains("127.0.0.1"));
    }

    @Test
    public void terminalThatNeverAcksPrintsThe101Slip() throws Exception {
        // This server accepts one connection and drains it without writing, so the connection
        // succeeds and the driver waits in vain for an answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread reader = new Thread(() -> {
                try (Socket s = silent.accept(); InputStream in = s.getInputStream()) {
                    // Reading until end of stream keeps the socket open, so the failure comes from
                    // the missing answer, not from a closed connection.
                    while (in.read() >= 0) {
                        // reads the request and never answers
                    }
                } catch (Exception ignored) {
                }
            });
            reader.start();
            host.configure("127.0.0.1", silent.getLocalPort(), 1000);
            int device = host.<IVirtualDriverManagerService>bind(TestHost.VIRTUAL).addNewVirtualDevice();
            assertThrows(RuntimeException.class, () -> pay.payment(device, rubles("1.00")));
            TestHost.awaitSlip("Ошибка 101");
        }
    }

    @Test
    public void serviceMenuAndInfoGettersComeFromTheTerminal() throws Exception {
        // Opening the service menu starts SettingsActivity.
        pay.openServiceMenu(id);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // Terminal id and merchant name are the values StandInTerminal was built with in setUp,
        // and the server IP is the configured host.
        assertEquals("PBFTEST1", pay.getTerminalID(id));
        assertEquals("127.0.0.1", pay.getServerIP(id));
        assertEquals("MERCHANT000001", pay.getMerchEngName(id));
        assertEquals("STAND-IN BANK", pay.getBankName(id));
        assertFalse(pay.isNotNeedRRN(id));
    }

    @Test
    public void recreateAndDestroyKeepIdsEvenAndInThePreferences() throws Exception {
        IVirtualDriverManagerService manager = host.bind(TestHost.VIRTUAL);
        int second = manager.addNewVirtualDevice();
        // A second device gets the next id, two above the first.
        assertEquals(id + 2, second);
        manager.recreateNewVirtualDevice(second);
        // The recreated device keeps its id and can still pay.
        assertEquals("00", pay.payment(second, rubles("1.00")).getResultCode());
        SharedPreferences prefs = host.service.getSharedPreferences("AisinoPrefs", 0);
        // The count covers the device from setUp plus this one.
        assertEquals(2, prefs.getInt("virtualDevices_count", 0));

        manager.destroy(second);
        assertEquals(1, prefs.getInt("virtualDevices_count", 0));
        // After destroy the id is unknown, the payment throws, and the driver prints an error 600
        // slip.
        assertThrows(Exception.class, () -> pay.payment(second, rubles("1.00")));
        TestHost.awaitSlip("Ошибка 600");

        // a restarted service goes on from the saved counter
        PBFAisinoService restarted = Robolectric.buildService(PBFAisinoService.class).create().get();
        // A fresh service instance reads the saved counter, so its next id continues at second + 2
        // instead of starting over.
        int third = ((IVirtualDriverManagerService) restarted.onBind(new Intent(TestHost.VIRTUAL))).addNewVirtualDevice();
        assertEquals(second + 2, third);
    }

    @Test
    public void saReadsWaitForTheReadTimeoutNotTheConnectTimeout() throws Exception {
        try (ServerSocket slowHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The host waits 1000 ms before sending its single byte, then closes the socket.
            new Thread(() -> {
                try (Socket socket = slowHost.accept()) {
                    Thread.sleep(1000);
                    socket.getOutputStream().write(6);
                } catch (Exception ignored) {
                }
            }).start();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // A one-element array lets the anonymous handler record that the connection was
            // reported lost.
            boolean[] lost = new boolean[1];
            // The fourth and fifth arguments are 300 and 5000; the byte arrives only if reads wait
            // past 300 ms, which the assertions check by expecting it to arrive with no
            // lost-connection report.
            SAClientSocketManager sa = new SAClientSocketManager("127.0.0.1", slowHost.getLocalPort(), 64, 300, 5000, null, null);
            sa.setClientSocketHandler(new IClientSocketHandler() {
                public void OnDataFromClientSocket(byte[] data, PBFClientSocketManager manager) {
                    received.write(data, 0, data.length);
                }

                public void onBankHostConnectionLost(PBFClientSocketManager manager, boolean isConnectionLost) {
                    lost[0] = true;
                }
            });
            // run() blocks the test thread, so the assertions see everything the handler recorded.
            sa.run(); // ends when the host closes
            assertFalse(lost[0]);
            assertEquals(1, received.size());
        }
    }
}
