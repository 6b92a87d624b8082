/*
 * Runs one payment-system operation end to end against a StandInTerminal on loopback and prints
 * the result code, RRN and slip lines. The operation, amount and optional rrn come from system
 * properties. TestHost starts the driver service, and configure points it at the terminal's TCP
 * port. Only then are a virtual device added and the pay service bound, whose calls carry the
 * device id.
 */
package com.example.pbfaisinoterminaldriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.net.InetAddress;

import ru.evotor.devices.commons.DeviceServiceConnector;
import ru.evotor.devices.drivers.IPaySystemDriverService;
import ru.evotor.devices.drivers.IVirtualDriverManagerService;
import ru.evotor.devices.drivers.paysystem.PayInfo;
import ru.evotor.devices.drivers.paysystem.PayResult;
import standin.StandInTerminal;

/**
 * The host's part, as the README starts it: a stand-in terminal, the settings pointed at it, a
 * virtual device added and one operation run on it.
 * mvn -B -q test -Dtest=HostExample -Doperation=payment -Damount=100.00 [-Drrn=...]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        String operation = System.getProperty("operation", "payment");
        PayInfo payInfo = new PayInfo(new BigDecimal(System.getProperty("amount", "100.00")));
        // rrn stays null unless it is given on the command line.
        String rrn = System.getProperty("rrn");
        try (StandInTerminal terminal = new StandInTerminal("PBFTEST1", "MERCHANT000001")) {
            TestHost host = new TestHost();
            // Port 0 lets the OS pick a free port, and the port that startTcp returns is the one
            // the driver is configured with, together with a 30000 ms timeout.
            host.configure("127.0.0.1", terminal.startTcp(InetAddress.getLoopbackAddress(), 0), 30000);
            int id = host.<IVirtualDriverManagerService>bind(TestHost.VIRTUAL).addNewVirtualDevice();
            IPaySystemDriverService pay = host.bind(TestHost.PAY);
            // Only payment and closeSession need no RRN. Every other operation, an unknown one
            // included, first runs a payment for the same amount when no rrn is given, so it has a
            // sale to refer to.
            if (rrn == null && !operation.equals("payment") && !operation.equals("closeSession")) {
                rrn = pay.payment(id, payInfo).getRrn();
                System.out.println("payment to refer to: rrn " + rrn);
            }
            PayResult result;
            try {
                switch (operation) {
                    case "payment": result = pay.payment(id, payInfo); break;
                    case "cancelPayment": result = pay.cancelPayment(id, payInfo, rrn); break;
                    case "payback": result = pay.payback(id, payInfo, rrn); break;
                    case "cancelPayback": result = pay.cancelPayback(id, payInfo, rrn); break;
                    case "closeSession": result = pay.closeSession(id); break;
                    default: throw new IllegalArgumentException("unknown operation " + operation);
                }
                System.out.println(operation + ": code " + result.getResultCode() + ", rrn " + result.getRrn()
                        + "\n" + String.join("\n", result.getSlip()));
            } catch (RuntimeException e) {
                System.out.println(operation + " failed: " + e.getMessage());
            }
            // Waits 200 ms before counting, so slips still on their way to the host's printer can
            // be included.
            Thread.sleep(200);
            System.out.println("slips printed by the host: " + DeviceServiceConnector.getPrintedDocuments().size());
        }
    }
}
