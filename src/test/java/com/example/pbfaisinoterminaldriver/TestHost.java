package com.example.pbfaisinoterminaldriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.example.pbfaisinoterminaldriver.logs.FileLoggingUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import ru.evotor.devices.commons.DeviceServiceConnector;

/**
 * Plays the cash register's part in the tests: starts the driver's service and binds it with the
 * host's actions. The device has no network here, so NetworkScanner never scans this machine.
 */
public final class TestHost {
    static final String VIRTUAL = "ru.evotor.devices.drivers.VirtualDriverManager";
    static final String USB = "ru.evotor.devices.drivers.DriverManager";
    static final String PAY = "ru.evotor.devices.drivers.PaySystemService";

    final PBFAisinoService service;

    public TestHost() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        if (connectivity.getActiveNetwork() != null) {
            throw new AssertionError("the test device must have no network");
        }
        resetSingleton(ConfigParser.class, "instance");
        // each test logs into its own files, as a freshly started process does
        resetSingleton(FileLoggingUtil.class, "_logSettings");
        DeviceServiceConnector.getPrintedDocuments().clear();
        service = Robolectric.buildService(PBFAisinoService.class).create().get();
    }

    @SuppressWarnings("unchecked")
    <T> T bind(String action) {
        return (T) service.onBind(new Intent(action));
    }

    /** The settings a technician would enter: the terminal's address and the timeout. */
    void configure(String ip, int port, int timeoutMs) {
        ConfigParser config = ConfigParser.getInstance(service);
        config.setIpVirtualDevice(ip);
        config.setPortVirtualDevice(port);
        config.setTimeOutMillSec(timeoutMs);
    }

    /** Waits for a slip on the host's printer that contains the text. */
    static String awaitSlip(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<String> printed = DeviceServiceConnector.getPrintedDocuments();
            for (String slip : printed) {
                if (slip.contains(text)) {
                    return slip;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no slip with " + text + " in " + DeviceServiceConnector.getPrintedDocuments());
    }

    static void resetSingleton(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
