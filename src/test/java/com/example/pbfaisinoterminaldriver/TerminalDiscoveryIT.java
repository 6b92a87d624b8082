/*
 * Integration tests for finding the terminal by its TID when it is not at the configured address,
 * and for restarting a NetworkScanner. hostOnTheTestNetwork first checks that each non-loopback
 * IPv4 address of the machine starts with the discovery.subnet prefix. It then gives the
 * Robolectric device an active default network with internet capability, which TestHost turns off.
 * The address where the terminal is expected comes from discovery.terminal.
 */
package com.example.pbfaisinoterminaldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ru.evotor.devices.drivers.IPaySystemDriverService;
import ru.evotor.devices.drivers.IVirtualDriverManagerService;
import ru.evotor.devices.drivers.paysystem.PayInfo;

/**
 * Terminal discovery scans every address of the device's /24, so this test runs only inside the
 * network namespace .ci/run makes (-Ddiscovery.subnet), with the stand-in terminal on one of its
 * test hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalDiscoveryIT {
    /** Checks that only the test subnet can be scanned and gives the device its network. */
    private static TestHost hostOnTheTestNetwork(String subnet) throws Exception {
        // Without the property the test fails at once instead of scanning whatever network the
        // machine is on.
        assertNotNull("runs only in the network namespace that .ci/run makes", subnet);
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                assertTrue("would scan " + address, nic.isLoopback() || !(address instanceof Inet4Address)
                        || address.getHostAddress().startsWith(subnet));
            }
        }
        TestHost host = new TestHost();
        ConnectivityManager connectivity = (ConnectivityManager) host.service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // TestHost made the default network inactive; these shadow calls turn it back on and give
        // the active network internet capability as the service sees it.
        shadowOf(connectivity).setDefaultNetworkActive(true);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return host;
    }

    @Test
    public void terminalIsFoundByItsTidWhenNotAtTheConfiguredIp() throws Exception {
        String subnet = System.getProperty("discovery.subnet");
        TestHost host = hostOnTheTestNetwork(subnet);
        // Appending 9 to the prefix gives an address inside the subnet, so a successful payment
        // has to come from the terminal's real address.
        host.configure(subnet + "9", 8888, 3000);
        int id = host.<IVirtualDriverManagerService>bind(TestHost.VIRTUAL).addNewVirtualDevice();
        IPaySystemDriverService pay = host.bind(TestHost.PAY);
        assertEquals("00", pay.payment(id, new PayInfo(new BigDecimal("5.00"))).getResultCode());
        String terminalIp = System.getProperty("discovery.terminal");
        // The found address must replace the configured one, both as the device's server IP and
        // under _terminalIp_ in the AisinoPrefs preferences.
        assertEquals(terminalIp, pay.getServerIP(id));
        assertEquals(terminalIp, host.service.getSharedPreferences("AisinoPrefs", 0).getString("_terminalIp_", null));
    }

    /**
     * Turns the scanner's callbacks into a future. Completion delivers a copy of the found list,
     * an error fails the future with an AssertionError, and single finds are ignored.
     */
    private static NetworkScanner.ScanCallback into(CompletableFuture<List<String>> result) {
        return new NetworkScanner.ScanCallback() {
            public void onDeviceFound(String ip, String hostname) {
            }

            public void onScanComplete(List<String> foundDevices) {
                result.complete(new ArrayList<>(foundDevices));
            }

            public void onError(String error) {
                result.completeExceptionally(new AssertionError(error));
            }
        };
    }

    @Test
    public void aScanStartedRightAfterAStopRunsToItsEnd() throws Exception {
        TestHost host = hostOnTheTestNetwork(System.getProperty("discovery.subnet"));
        NetworkScanner scanner = new NetworkScanner(host.service, 8888);
        CompletableFuture<List<String>> first = new CompletableFuture<>();
        CompletableFuture<List<String>> second = new CompletableFuture<>();
        scanner.scanNetwork(into(first));
        // A stop followed at once by a new scan must not let the stopped scan end or swallow the
        // new one.
        scanner.stopScanning();
        scanner.scanNetwork(into(second));
        // get waits up to 60 s, and the second scan must find exactly the terminal's address and
        // nothing else.
        assertEquals(Collections.singletonList(System.getProperty("discovery.terminal")), second.get(60, TimeUnit.SECONDS));
        // The stopped scan must never report completion.
        assertFalse(first.isDone());
    }
}
