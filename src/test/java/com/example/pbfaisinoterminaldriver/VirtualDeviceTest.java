package com.example.pbfaisinoterminaldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Arrays;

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
        int port = terminal.startTcp(InetAddress.getLoopbackAddress(), 0);
        host = new TestHost();
        host.configure("127.0.0.1", port, 5000);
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
        assertEquals(12, result.getRrn().length());
        String slip = String.join("\n", result.getSlip());
        assertTrue(slip, slip.contains("SALE") && slip.contains("AMOUNT 123.45") && slip.contains("APPROVED"));
        assertEquals(0, id % 2);
    }
}
