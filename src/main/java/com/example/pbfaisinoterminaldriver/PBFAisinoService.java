/*
 * Runs as a bound Android service that returns one of three binder stubs, chosen by intent action,
 * and keeps two registries of device objects keyed by integer ID. USB-mode devices always point at
 * the proxy host IP and port and share one process-wide socket server. Virtual devices take their
 * IP and port from ConfigParser. Startup prepares posconnector.ini, restores ID counters and saved
 * virtual-device settings from SharedPreferences, and starts the VPN proxy and log server. A local
 * SETTINGS_UPDATED broadcast rebuilds the virtual device and then the USB device. The ipAddress
 * and port fields are overwritten by most create, recreate and lookup calls, so they hold whatever
 * settings were touched last.
 */
package com.example.pbfaisinoterminaldriver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.pbfaisinoterminaldriver.enums.EnumErrorsDriver;
import com.example.pbfaisinoterminaldriver.logs.CrashHandler;
import com.example.pbfaisinoterminaldriver.logs.FileLoggingUtil;
import com.example.pbfaisinoterminaldriver.logs.LogServerSocketManager;
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.misc.Environment;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.PosConnectorItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.RequestItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.ResponseItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket;
import com.example.pbfaisinoterminaldriver.pbfProxyProtocol.VPNProxyManager;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFServerSocketManager;
import com.example.pbfaisinoterminaldriver.printer.PrinterManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PBFAisinoService extends Service {
    /**
     * Scratch connection settings shared by several methods rather than per-device values;
     * recreateNewVirtualDevice falls back to them when the requested ID has no stored entry.
     */
    private String ipAddress;
    private int port;
    private UsbDevice usbDevice;
    /**
     * The current virtual device ID, or -1 when there is none. It is set by the create and
     * recreate methods and by loadState, and reset to -1 by a DriverManager bind, by failed
     * creation and by destroying that ID.
     */
    private int virtualDeviceId = -1;

    // Maps for maintaining instances
    private final Map<Integer, DeviceInfo> usbInstances = new HashMap<>();
    /**
     * Entries restored by loadState carry a null device until they are rebuilt, so getMyDevice
     * returns null for them until then.
     */
    private final Map<Integer, DeviceInfo> virtualInstances = new HashMap<>();

    /**
     * Static, so every instance of the service shares it; it is assigned in onCreate, and the
     * methods that read it rely on onCreate having run first.
     */
    static SharedPreferences sharedPreferences;
    // Shared ECR server for VPN proxy (one listener for Driver + Virtual instances)
    private static PBFServerSocketManager sharedServerSocketManager;
    /**
     * Kept so stopSharedServer can wait for the running server thread to end before the references
     * are cleared.
     */
    private static Thread sharedServerThread;
    /**
     * Once set, it stops later service instances in the same process from starting a second log
     * server.
     */
    private static Thread logServerThread;

    // Device ID counters
    private final AtomicInteger nextVirtualDeviceId = makeEven(new AtomicInteger(0));
    /**
     * Virtual IDs come from an even counter and USB IDs from an odd one, and both advance by 2.
     * While their start values keep that parity, the two ranges cannot meet, which matters because
     * getMyDevice and destroy search the USB map first. loadState later replaces both start values
     * with saved ones, or with 0 and 1001.
     */
    private final AtomicInteger nextUsbDeviceId = makeOdd(new AtomicInteger(1));

    public static final String PREF_NAME = "AisinoPrefs";
    /**
     * Keys are built by concatenation: PREF_USB_DEVICES + PREF_TERMINAL_ID gives
     * "usbDevices_terminalId_" for the USB terminal ID, PREF_USB_DEVICES + PREF_IS_USB gives
     * "usbDevices_isUSB_" for the mode flag, and PREF_VIRTUAL_DEVICES + PREF_TERMINAL_ID + 4 gives
     * "virtualDevices_terminalId_4".
     */
    static final String PREF_VIRTUAL_DEVICES = "virtualDevices";
    static final String PREF_USB_DEVICES = "usbDevices";
    static final String PREF_TERMINAL_ID = "_terminalId_";
    /**
     * Holds the last virtual-device IP written by the virtual paths. It replaces the config IP
     * whenever the config still holds the default proxy host IP.
     */
    public static final String PREF_TERMINAL_IP = "_terminalIp_";
    static final String PREF_IS_USB = "_isUSB_";
    /**
     * saveState writes both counters under these keys so IDs keep advancing across restarts
     * instead of reusing old values.
     */
    private static final String KEY_NEXT_VIRTUAL_DEVICE_ID = "nextVirtualDeviceId";
    private static final String KEY_NEXT_USB_DEVICE_ID = "nextUsbDeviceId";
    private static final String TAG = "PBFAisinoServiceClass";
    private PrinterManager printerManager;
    private VPNProxyManager vpnProxyManager;

    /**
     * Registered through LocalBroadcastManager in onCreate, so it only receives broadcasts sent
     * through the local manager in this process; onDestroy unregisters it.
     */
    private final BroadcastReceiver settingsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SETTINGS_UPDATED.equals(intent.getAction())) {
                LoggingUtil.info(TAG, "Received SETTINGS_UPDATED broadcast. Recreating virtual device");
                recreateVirtualDeviceWithNewSettings();
            }
        }
    };

    public static final String ACTION_SETTINGS_UPDATED = "com.example.pbfaisinoterminaldriver.SETTINGS_UPDATED";

    // Helper methods to ensure even and odd IDs
    private static AtomicInteger makeEven(AtomicInteger atomic) {
        int val;
        // An odd value is raised by one through compareAndSet, retrying if another thread changed
        // it in between; e.g. 3 becomes 4, while 0 is left as it is. The same object is returned
        // so the call can sit inside a field initializer.
        do {
            val = atomic.get();
            if ((val & 1) == 0) break; // val is even
        } while (!atomic.compareAndSet(val, val + 1));
        return atomic;
    }

    /**
     * Mirror of makeEven: an even value is raised by one, e.g. 0 becomes 1, and an odd value such
     * as 1 is kept.
     */
    private static AtomicInteger makeOdd(AtomicInteger atomic) {
        int val;
        do {
            val = atomic.get();
            if ((val & 1) == 1) break; // val is odd
        } while (!atomic.compareAndSet(val, val + 1));
        return atomic;
    }

    /**
     * Order matters here. The ini file is copied, recovered and patched before it is parsed and
     * validated. sharedPreferences must be assigned before loadState reads it, and the settings
     * receiver is registered only after the saved virtual ID has been restored.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        FileLoggingUtil.initBootLoggingIfNeeded(this);

        // Copy posconnector.ini from raw resources
        InitParser initParser = new InitParser(getApplicationContext());
        // The raw posconnector resource is handed to copyInitFile and closed here; a failure to
        // close is only logged.
        InputStream inputStream = getResources().openRawResource(R.raw.posconnector);
        initParser.copyInitFile(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            LoggingUtil.error(TAG, "Error closing stream: " + e.getMessage());
        }

        InitParser configParser = new InitParser(getApplicationContext());
        // A true result only means a restore happened and is logged; startup continues the same
        // way either way.
        if (configParser.recoverIfIncompleteConfiguration()) {
            LoggingUtil.info(TAG, "posconnector.ini restored from incomplete/truncated state");
        }
        // Runs before the parse below, so any TestTidDiscovery section this adds is already in the
        // file when it is parsed and validated.
        updateTestConnectionConfigForGettingTidList();

        // Ensure configuration is valid and backup is created
        if (configParser.ParseWithRecovery()) {
            // A working backup is made only when parsing succeeded and the result is valid; both
            // failure branches just log and let the service keep starting.
            if (configParser.isConfigurationValid()) {
                configParser.createWorkingBackupIfCustomized();
                LoggingUtil.info(TAG, "Service started with valid configuration");
            } else {
                LoggingUtil.error(TAG, "Configuration is invalid after recovery");
            }
        } else {
            LoggingUtil.error(TAG, "Configuration recovery failed on startup");
        }

        // Request the timeout value to initialize the config parser
        ConfigParser.getInstance(this).getTimeOut();

        // getMyDevice uses this instance to print an error log when a lookup fails.
        printerManager = PrinterManager.getInstance(getAppContext());
        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Restores the counters and the saved virtual entries; the entries have no device objects
        // yet.
        loadState();
        // Register the broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsUpdateReceiver, new IntentFilter(ACTION_SETTINGS_UPDATED));
        // Failures inside are caught and logged, so a proxy problem does not stop onCreate.
        startGlobalVpnProxy();
        // The handler is wrapped only when the current default is not already a CrashHandler, so a
        // repeated onCreate does not chain a second one; the previous handler is passed in to it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }
        startLogServer(getApplicationContext());
    }

    /** The log server (port 10115) runs once per process, on its own thread. */
    private static synchronized void startLogServer(Context ctx) {
        // Synchronized on the class, so two concurrent first calls cannot both create the thread.
        if (logServerThread == null) {
            logServerThread = new Thread(new LogServerSocketManager(ctx), "Log server");
            logServerThread.start();
        }
    }

    /**
     * Only the receiver is released. Devices in the two maps are not destroyed here, and neither
     * the static shared server nor the log server is stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsUpdateReceiver);
        // Do not stop global VPN proxy or shared ECR server here: they serve both Driver and Virtual instances
        LoggingUtil.info(TAG, "Service destroyed (shared ECR server and VPN proxy kept running)");
    }

    /**
     * Get shared ECR server for VPN proxy (creates and starts it if needed).
     * Used by both Driver and Virtual instances.
     */
    private static synchronized PBFServerSocketManager getOrCreateSharedServer(Context ctx) {
        // Lazy creation under the class lock: the first caller starts the server and later callers
        // get the same manager until restartSharedServer replaces it.
        if (sharedServerSocketManager == null) {
            startSharedServer(ctx);
        }
        return sharedServerSocketManager;
    }

    /**
     * Not synchronized itself, but both callers, getOrCreateSharedServer and restartSharedServer,
     * are static synchronized, so the static fields are only written under the class lock. The
     * listening port comes from the proxy_host_port resource.
     */
    private static void startSharedServer(Context ctx) {
        int port = ctx.getResources().getInteger(R.integer.proxy_host_port);
        sharedServerSocketManager = new PBFServerSocketManager(port, Environment.READ_BUFFER_SIZE, 0, 0, ctx);
        sharedServerThread = new Thread(sharedServerSocketManager);
        sharedServerThread.setName("Server Socket Manager (shared)");
        sharedServerThread.start();
        LoggingUtil.info(TAG, "Shared proxy server started on port " + port);
    }

    /**
     * Asks the server to stop, then waits up to 3000 ms for its thread. If the thread is still
     * alive after that, a warning is logged and the references are cleared anyway, so a new server
     * can be started while the old thread is still finishing.
     */
    private static void stopSharedServer() {
        if (sharedServerSocketManager == null) {
            return;
        }

        sharedServerSocketManager.stopServer();

        if (sharedServerThread != null) {
            try {
                sharedServerThread.join(3000);
                if (sharedServerThread.isAlive()) {
                    LoggingUtil.warn(TAG, "Shared server thread did not finish within 3s");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that InterruptedException cleared, so callers
                // further up can still see it.
                Thread.currentThread().interrupt();
                LoggingUtil.error(TAG, "Interrupted while waiting for shared ECR server stop");
            }
        }

        sharedServerSocketManager = null;
        sharedServerThread = null;
    }

    /**
     * Each call yields a new manager; recreateUsbDevice uses it so every rebuilt USB device gets a
     * fresh shared server.
     */
    public static synchronized PBFServerSocketManager restartSharedServer(Context ctx) {
        stopSharedServer();
        LoggingUtil.info(TAG, "Restarting shared server on port " + ctx.getResources().getInteger(R.integer.proxy_host_port));
        startSharedServer(ctx);
        return sharedServerSocketManager;
    }

    /**
     * Rebuilds the virtual device under the current virtualDeviceId (or a new even ID) from
     * freshly reloaded config, then rebuilds any USB device and drops virtual entries that
     * duplicate terminal ID, IP and port. Any exception is caught and logged, so the broadcast
     * receiver never throws.
     */
    private void recreateVirtualDeviceWithNewSettings() {
        try {
            // Marks virtual mode first, so the flag is set even if a later step fails.
            sharedPreferences.edit().putBoolean(PREF_USB_DEVICES + PREF_IS_USB, false).apply();
            LoggingUtil.info(TAG, "recreateVirtualDeviceWithNewSettings called");
            // Destroy existing virtual device
            if (virtualDeviceId != -1 && virtualInstances.containsKey(virtualDeviceId)) {
                // The old device is destroyed and removed only when its entry holds a live device.
                // An entry restored by loadState with a null device stays, and the put below
                // overwrites it because the key is the same.
                DeviceInfo oldDeviceInfo = virtualInstances.get(virtualDeviceId);
                if (oldDeviceInfo != null && oldDeviceInfo.device != null) {
                    oldDeviceInfo.device.destroy();
                    virtualInstances.remove(virtualDeviceId);
                    LoggingUtil.info(TAG, "Existing virtual device destroyed and removed");
                }
            }

            // Used when no virtual device exists yet; e.g. with the counter at 4 the device gets
            // ID 4 and the counter moves to 6.
            if(virtualDeviceId == -1) {
                // Fallback: preserve existing virtual device ID parity and avoid collisions
                // with the USB device's odd ID.
                virtualDeviceId = nextVirtualDeviceId.getAndAdd(2);
            }
            // Reload terminal settings from file
            ConfigParser configParser = ConfigParser.getInstance(this);
            // Reloads from file so values written by the settings screen are seen rather than
            // cached ones.
            configParser.reloadConfigFromFile();
            ipAddress = configParser.getIpVirtualDevice();

            // When the config still holds the default proxy IP, a non-empty saved terminal IP is
            // used instead; a null or empty saved value keeps the proxy IP.
            if (ipAddress.equals(getResources().getString(R.string.proxy_host_ip))) {
                String configuredIp = sharedPreferences.getString(PREF_TERMINAL_IP, null);
                if (configuredIp != null && !configuredIp.isEmpty()) {
                    ipAddress = configuredIp;
                    LoggingUtil.info(TAG, "Virtual device: using saved terminal IP " + ipAddress + " (config had default proxy IP)");
                }
            }
            // Saved even when unchanged, so later virtual creations and the USB-mode checks find
            // the IP in effect.
            sharedPreferences.edit().putString(PREF_TERMINAL_IP, ipAddress).apply();

            port = configParser.getPortVirtualDevice();

            String terminalId = getTerminalIdFromConfig();

            LoggingUtil.info(TAG, "Loaded new settings: ip = " + ipAddress + ", port = " + port);

            // Create new virtual device
            Context appContext = getApplication().getApplicationContext();
            // On failure the old device is already gone and nothing is stored under
            // virtualDeviceId. A later VirtualDriverManager bind sees that missing entry and tries
            // the rebuild again.
            AisinoDevice newVirtualDevice = createVirtualAisinoDeviceSafely(appContext, ipAddress, port, terminalId);
            if (newVirtualDevice == null) {
                LoggingUtil.error(TAG, "Virtual device recreation aborted: AisinoDevice creation failed");
                return;
            }

            // Store the new virtual device
            virtualInstances.put(virtualDeviceId, new DeviceInfo(ipAddress, port, terminalId, newVirtualDevice));
            LoggingUtil.info(TAG, "New virtual device created with id: " + virtualDeviceId);

            // Recreate USB device if it exists
            recreateUsbDevice(appContext);

            // Remove any duplicates after creating the new virtual device
            removeDuplicateVirtualDevices();

            // Called after duplicate removal, so the IDs that were dropped are not written back.
            saveState();
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to recreate virtual device with new settings: " + e.getMessage(), e);
        }
    }

    /**
     * The intent action picks the stub. DriverManager and VirtualDriverManager binds also switch
     * the mode flag and the connection fields; any other or missing action binds nothing.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return null;
        }
        switch (action) {
            case "ru.evotor.devices.drivers.DriverManager":
                // USB mode clears the current virtual ID and points the scratch fields at the
                // proxy host and port that USB devices use.
                sharedPreferences.edit().putBoolean(PREF_USB_DEVICES + PREF_IS_USB, true).apply();
                virtualDeviceId = -1;
                ipAddress = getResources().getString(R.string.proxy_host_ip);
                port = getResources().getInteger(R.integer.proxy_host_port);
                return new AisinoDriverManagerStub(this);
            case "ru.evotor.devices.drivers.VirtualDriverManager":
                sharedPreferences.edit().putBoolean(PREF_USB_DEVICES + PREF_IS_USB, false).apply();
                // Reloads config on each virtual bind so the fields reflect the file at bind time,
                // with the same saved-IP override as the other virtual paths.
                ConfigParser configParserVirtual = ConfigParser.getInstance(this);
                configParserVirtual.reloadConfigFromFile();
                ipAddress = configParserVirtual.getIpVirtualDevice();
                port = configParserVirtual.getPortVirtualDevice();
                if (ipAddress.equals(getResources().getString(R.string.proxy_host_ip))) {
                    String configuredIp = sharedPreferences.getString(PREF_TERMINAL_IP, null);
                    if (configuredIp != null && !configuredIp.isEmpty()) {
                        ipAddress = configuredIp;
                        LoggingUtil.info(TAG, "Virtual device: using saved terminal IP " + ipAddress + " (config had default proxy IP)");
                    }
                }
                // A rebuild runs only when a current ID has no map entry, for instance after a
                // recreation destroyed the old device but failed to build a new one. A restored
                // entry with a null device is not rebuilt here.
                if (virtualDeviceId != -1 && !virtualInstances.containsKey(virtualDeviceId)) {
                    try {
                        recreateVirtualDeviceWithNewSettings();
                    } catch (Exception e) {
                        LoggingUtil.error(TAG, "Virtual driver bind recovery failed: " + e.getMessage(), e);
                    }
                }
                return new AisinoVirtualDriverManagerStub(this);
            // Pay-system binds change no service state.
            case "ru.evotor.devices.drivers.PaySystemService":
                return new AisinoPaySystemStub(this);
            default:
                return null;
        }
    }

    /**
     * Only one USB device is kept: every existing USB device is destroyed and the map cleared
     * before the new one is built. It returns the new odd ID, or -1 if any step throws. It reuses
     * the existing shared server rather than restarting it, and it does not call saveState, so the
     * advanced USB counter is persisted only by a later saveState.
     */
    public int createNewDevice(UsbDevice usbDevice) {
        try {
            this.usbDevice = usbDevice;

            // Destroy and clear existing USB instances
            if (!usbInstances.isEmpty()) {
                for (DeviceInfo deviceInfo : usbInstances.values()) {
                    if (deviceInfo.device != null) {
                        deviceInfo.device.destroy();
                    }
                }
                usbInstances.clear();
            }

            // E.g. with the counter at 1001 the device gets ID 1001 and the counter moves to 1003.
            int currentIndexUsbDevice = nextUsbDeviceId.getAndAdd(2);
            // Use proxy host and port
            ipAddress = getResources().getString(R.string.proxy_host_ip);
            port = getResources().getInteger(R.integer.proxy_host_port);
            // Prefers the terminal ID saved for USB mode and falls back to the config value, which
            // is then saved.
            String terminalId = resolveUsbTerminalId();

            Context appContext = getApplication().getApplicationContext();
            // Proxy mode uses the shared same-port server.
            PBFServerSocketManager serverSocketManager = getOrCreateSharedServer(appContext);
            AisinoDevice newDriverDevice = new AisinoDevice(appContext, ipAddress, port, terminalId, false, serverSocketManager);
            // Store the new USB device
            usbInstances.put(currentIndexUsbDevice, new DeviceInfo(ipAddress, port, terminalId, newDriverDevice));

            return currentIndexUsbDevice;
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to create USB device: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Allocates a new even ID and builds a virtual device from reloaded config. Existing virtual
     * entries are not removed here, so the map can hold several. Returns the ID, or -1 with
     * virtualDeviceId reset if creation fails or throws.
     */
    public int createNewVirtualDevice() {
        try {
            // Seeds the USB terminal ID from config only when none is saved, so a later USB
            // resolve reuses this value instead of parsing again.
            if (sharedPreferences.getString(PREF_USB_DEVICES + PREF_TERMINAL_ID, null) == null) {
                sharedPreferences.edit().putString(PREF_USB_DEVICES + PREF_TERMINAL_ID, getTerminalIdFromConfig()).apply();
            }
            // Allocate new virtual device ID
            int currentIndexVirtualDevice = nextVirtualDeviceId.getAndAdd(2);
            // Set before the device is built so that both failure paths can reset it; e.g. a
            // counter at 0 gives ID 0 and moves the counter to 2.
            virtualDeviceId = currentIndexVirtualDevice;
            // Reload terminal settings from file
            ConfigParser configParser = ConfigParser.getInstance(this);
            configParser.reloadConfigFromFile();
            ipAddress = configParser.getIpVirtualDevice();
            if (ipAddress.equals(getResources().getString(R.string.proxy_host_ip))) {
                String configuredIp = sharedPreferences.getString(PREF_TERMINAL_IP, null);
                if (configuredIp != null && !configuredIp.isEmpty()) {
                    ipAddress = configuredIp;
                    LoggingUtil.info(TAG, "Virtual device: using saved terminal IP " + ipAddress + " (config had default proxy IP)");
                }
            }
            sharedPreferences.edit().putString(PREF_TERMINAL_IP, ipAddress).apply();
            port = configParser.getPortVirtualDevice();

            String terminalId = getTerminalIdFromConfig();

            Context appContext = getApplication().getApplicationContext();

            // Create a new AisinoDevice instance
            AisinoDevice newVirtualDevice = createVirtualAisinoDeviceSafely(appContext, ipAddress, port, terminalId);
            // The counter has already advanced, so the ID is not reused on the next attempt.
            if (newVirtualDevice == null) {
                virtualDeviceId = -1;
                return -1;
            }
            // Store the new virtual device
            virtualInstances.put(virtualDeviceId, new DeviceInfo(ipAddress, port, terminalId, newVirtualDevice));
            // Persists the new entry and the counters before recreateUsbDevice restarts the shared
            // server.
            saveState();
            recreateUsbDevice(appContext);
            sharedPreferences.edit().putBoolean(PREF_USB_DEVICES + PREF_IS_USB, false).apply();
            return currentIndexVirtualDevice;
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to create virtual device: " + e.getMessage(), e);
            virtualDeviceId = -1;
            return -1;
        }
    }

    /**
     * A new InitParser is parsed on each call and only the first section is read. Each failure
     * point, whether a failed parse, no sections, a null first section, no TERMINAL_ID request
     * field or a null or empty default, returns "defaultTerminalId".
     */
    String getTerminalIdFromConfig() {
        InitParser configParser = new InitParser(getApplicationContext());
        if (!configParser.ParseWithRecovery()) {
            return "defaultTerminalId";
        }
        List<PosConnectorItem> configItems = configParser.getPosConnectorItems();
        if (configItems == null || configItems.isEmpty()) {
            return "defaultTerminalId";
        }
        PosConnectorItem firstSection = configItems.get(0);
        if (firstSection == null) {
            return "defaultTerminalId";
        }
        RequestItem terminalFieldRequest = firstSection.getRequestItemModel(SAPacket.EnumSAFields.TERMINAL_ID);
        if (terminalFieldRequest == null) {
            return "defaultTerminalId";
        }
        String terminalId = terminalFieldRequest.getDefaultValue();
        return (terminalId != null && !terminalId.isEmpty()) ? terminalId : "defaultTerminalId";
    }

    private String getSavedUsbTerminalId() {
        return sharedPreferences.getString(PREF_USB_DEVICES + PREF_TERMINAL_ID, null);
    }

    /**
     * A saved value is trimmed and wins if anything is left; e.g. " 123 " gives "123". Otherwise
     * the config value is saved and returned. That includes the "defaultTerminalId" fallback,
     * which is then found as the saved value on later calls.
     */
    private String resolveUsbTerminalId() {
        String savedTerminalId = getSavedUsbTerminalId();
        if (savedTerminalId != null && !savedTerminalId.trim().isEmpty()) {
            return savedTerminalId.trim();
        }
        String terminalIdFromConfig = getTerminalIdFromConfig();
        sharedPreferences.edit().putString(PREF_USB_DEVICES + PREF_TERMINAL_ID, terminalIdFromConfig).apply();
        LoggingUtil.info(TAG, "USB terminal ID из posconnector.ini: " + terminalIdFromConfig);
        return terminalIdFromConfig;
    }

    /**
     * USB entries are only stored after the map is cleared, so it holds at most one entry, and its
     * ID is kept for the rebuilt device. The shared server is restarted and the new device is
     * built on it. If a step throws after the clear, the error is logged and the map stays empty.
     */
    private void recreateUsbDevice(Context appContext) {
        if (usbInstances.isEmpty()) {
            return;
        }
        try {
            int usbDeviceId = usbInstances.keySet().iterator().next();
            for (DeviceInfo usbInfo : usbInstances.values()) {
                if (usbInfo.device != null) {
                    usbInfo.device.destroy();
                }
            }
            usbInstances.clear();

            ipAddress = getResources().getString(R.string.proxy_host_ip);
            port = getResources().getInteger(R.integer.proxy_host_port);
            String terminalId = resolveUsbTerminalId();

            PBFServerSocketManager serverSocketManager = restartSharedServer(appContext);
            AisinoDevice newUsbDevice = new AisinoDevice(appContext, ipAddress, port, terminalId, false, serverSocketManager);
            usbInstances.put(usbDeviceId, new DeviceInfo(ipAddress, port, terminalId, newUsbDevice));
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to recreate USB device: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the virtual device under the given ID, reusing the IP, port and terminal ID stored
     * for it. If no entry exists, the ipAddress and port fields as last set by other calls are
     * used, with the config terminal ID. The old preference keys are removed, and saveState then
     * writes the map again.
     */
    public void recreateNewVirtualDevice(int id) {
        try {
            // 1. Check if a virtual device with the given ID exists
            // Use saved settings if existed
            String terminalId = getTerminalIdFromConfig();

            // Retrieve existing device info if present
            if (virtualInstances.get(id) != null) {
                DeviceInfo oldDeviceInfo = virtualInstances.get(id);
                if (oldDeviceInfo != null) {
                    ipAddress = oldDeviceInfo.ipAddress;
                    port = oldDeviceInfo.port;
                    if (oldDeviceInfo.terminalId != null) {
                        terminalId = oldDeviceInfo.terminalId;
                    }
                    if (oldDeviceInfo.device != null) {
                        oldDeviceInfo.device.destroy();
                    }
                }
                virtualInstances.remove(id);
                // Remove the old virtual device from preferences
                removeVirtualDeviceFromPrefs(id);
            }

            // Becomes the current virtual ID even when it was not the current one before.
            virtualDeviceId = id;
            // Create a new AisinoDevice instance with the same ID
            Context appContext = getApplication().getApplicationContext();
            // On failure the old entry and its preference keys are already gone, and
            // virtualDeviceId goes back to -1.
            AisinoDevice newVirtualDevice = createVirtualAisinoDeviceSafely(appContext, ipAddress, port, terminalId);
            if (newVirtualDevice == null) {
                virtualDeviceId = -1;
                LoggingUtil.error(TAG, "Virtual device recreation aborted for id: " + id);
                return;
            }
            // Store the new virtual device with the same ID
            virtualInstances.put(virtualDeviceId, new DeviceInfo(ipAddress, port, terminalId, newVirtualDevice));
            // State and the IP are saved before recreateUsbDevice, which restarts the shared
            // server and may fail separately.
            saveState();
            sharedPreferences.edit().putBoolean(PREF_USB_DEVICES + PREF_IS_USB, false).apply();
            sharedPreferences.edit().putString(PREF_TERMINAL_IP, ipAddress).apply();
            recreateUsbDevice(appContext);
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to recreate virtual device " + id + ": " + e.getMessage(), e);
            virtualDeviceId = -1;
        }
    }

    /**
     * Searches USB devices first, then virtual ones. As a side effect it copies the found entry's
     * IP and port into the scratch fields. Returns null with a printed error log when the ID is
     * unknown or the entry has no device, as with entries restored by loadState.
     */
    public AisinoDevice getMyDevice(int id) {
        DeviceInfo deviceInfo = usbInstances.get(id);

        if (deviceInfo == null) {
            deviceInfo = virtualInstances.get(id);
        }
        if (deviceInfo == null) {
            printerManager.printErrorLog(EnumErrorsDriver.DEVICE_INIT_ERROR.logError());
            return null;
        }
        // Update current connection settings for logging and operations
        ipAddress = deviceInfo.ipAddress;
        port = deviceInfo.port;
        // Ensure device is not null before returning
        if (deviceInfo.device == null) {
            LoggingUtil.error(TAG, "Device instance is null for id: " + id);
            printerManager.printErrorLog(EnumErrorsDriver.DEVICE_INIT_ERROR.logError());
            return null;
        }
        return deviceInfo.device;
    }

    /**
     * An unknown ID does nothing. Only removing the current virtual ID resets it and saves state;
     * removing another virtual ID changes only the map until the next saveState. USB entries are
     * never persisted, so their removal is not saved.
     */
    public void destroy(int id) {
        DeviceInfo deviceInfo = usbInstances.get(id);
        boolean isUsbDevice = true;

        if (deviceInfo == null) {
            deviceInfo = virtualInstances.get(id);
            isUsbDevice = false;
        }

        if (deviceInfo != null) {
            if (deviceInfo.device != null) {
                deviceInfo.device.destroy();
            }

            if (isUsbDevice) {
                usbInstances.remove(id);
            } else {
                virtualInstances.remove(id);
                if (virtualDeviceId == id) {
                    virtualDeviceId = -1;
                    saveState();
                }
            }
        }
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Layout: virtualDevices_id_<index> holds each ID in map iteration order, ip, port and
     * terminal ID are keyed by the ID itself, and virtualDevices_count holds the map size. E.g. a
     * map with IDs 0 and 4 writes indexes 0 and 1 and a count of 2. Index entries left beyond the
     * count by earlier saves remain, but loadState reads only up to the count.
     */
    private void saveState() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_NEXT_VIRTUAL_DEVICE_ID, nextVirtualDeviceId.get());
        editor.putInt(KEY_NEXT_USB_DEVICE_ID, nextUsbDeviceId.get());

        int index = 0;
        for (Map.Entry<Integer, DeviceInfo> entry : virtualInstances.entrySet()) {
            Integer id = entry.getKey();
            DeviceInfo deviceInfo = entry.getValue();
            editor.putInt(PREF_VIRTUAL_DEVICES + "_id_" + index, id);
            editor.putString(PREF_VIRTUAL_DEVICES + "_ip_" + id, deviceInfo.ipAddress);
            editor.putInt(PREF_VIRTUAL_DEVICES + "_port_" + id, deviceInfo.port);
            editor.putString(PREF_VIRTUAL_DEVICES + PREF_TERMINAL_ID + id, deviceInfo.terminalId);
            index++;
        }
        editor.putInt(PREF_VIRTUAL_DEVICES + "_count", virtualInstances.size());
        editor.apply();
    }

    /**
     * Defaults are 0 for the virtual counter and 1001 for the USB counter. A slot is skipped when
     * its ID is -1, its IP is missing or its port is -1; a missing terminal ID is allowed and
     * stays null. No device objects are created, and the current ID becomes the first key the
     * HashMap iterates, or -1 when none are restored.
     */
    private void loadState() {
        nextVirtualDeviceId.set(sharedPreferences.getInt(KEY_NEXT_VIRTUAL_DEVICE_ID, 0));
        nextUsbDeviceId.set(sharedPreferences.getInt(KEY_NEXT_USB_DEVICE_ID, 1001));

        int count = sharedPreferences.getInt(PREF_VIRTUAL_DEVICES + "_count", 0);
        virtualInstances.clear();
        for (int i = 0; i < count; i++) {
            int id = sharedPreferences.getInt(PREF_VIRTUAL_DEVICES + "_id_" + i, -1);
            String ip = sharedPreferences.getString(PREF_VIRTUAL_DEVICES + "_ip_" + id, null);
            int port = sharedPreferences.getInt(PREF_VIRTUAL_DEVICES + "_port_" + id, -1);
            String terminalId = sharedPreferences.getString(PREF_VIRTUAL_DEVICES + PREF_TERMINAL_ID + id, null);
            if (id != -1 && ip != null && port != -1) {
                virtualInstances.put(id, new DeviceInfo(ip, port, terminalId, null));
            }
        }

        // Set virtualDeviceId to the first virtual instance id if exists
        if (!virtualInstances.isEmpty()) {
            virtualDeviceId = virtualInstances.keySet().iterator().next();
        } else {
            virtualDeviceId = -1;
        }
    }

    /**
     * The count is left unchanged, so loadState later reads -1 from the removed index slot and
     * skips it. If the ID is not found, the search stops at index == count and the index key
     * removed is one that saveState never wrote for the current count.
     */
    private void removeVirtualDeviceFromPrefs(int deviceIdToRemove) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Remove the device with the specific deviceIdToRemove. Its "_id_" entry is keyed by list
        // position (see saveState), so the position holding this ID is looked up.
        int index = 0;
        while (index < sharedPreferences.getInt(PREF_VIRTUAL_DEVICES + "_count", 0)
                && sharedPreferences.getInt(PREF_VIRTUAL_DEVICES + "_id_" + index, -1) != deviceIdToRemove) {
            index++;
        }
        String idKey = PREF_VIRTUAL_DEVICES + "_id_" + index;
        String ipKey = PREF_VIRTUAL_DEVICES + "_ip_" + deviceIdToRemove;
        String portKey = PREF_VIRTUAL_DEVICES + "_port_" + deviceIdToRemove;
        String terminalIdKey = PREF_VIRTUAL_DEVICES + PREF_TERMINAL_ID + deviceIdToRemove;

        editor.remove(idKey);
        editor.remove(ipKey);
        editor.remove(portKey);
        editor.remove(terminalIdKey);

        editor.apply();
    }

    /**
     * Duplicates share terminal ID, IP and port, and the higher ID is kept. E.g. for IDs 2 and 6
     * with equal settings, whichever is met first, ID 2 ends up on the removal list and 6 stays. A
     * null terminal ID becomes the text "null" in the key, so such entries are compared the same
     * way.
     */
    private void removeDuplicateVirtualDevices() {
        // Map to track the latest devices by terminalId + ipAddress + port combination
        Map<String, Integer> latestDeviceMap = new HashMap<>();
        // Removal is done in a second pass because removing from virtualInstances while iterating
        // its entrySet would throw ConcurrentModificationException.
        List<Integer> devicesToRemove = new ArrayList<>();

        // First pass: identify duplicates and determine which to keep
        for (Map.Entry<Integer, DeviceInfo> entry : virtualInstances.entrySet()) {
            Integer deviceId = entry.getKey();
            DeviceInfo deviceInfo = entry.getValue();
            String deviceCombination = deviceInfo.terminalId + ":" + deviceInfo.ipAddress + ":" + deviceInfo.port;

            // If this combination already exists, mark the older device for removal
            if (latestDeviceMap.containsKey(deviceCombination)) {
                Integer existingDeviceId = latestDeviceMap.get(deviceCombination);
                // Keep the device with the higher ID (more recent)
                if (existingDeviceId != null && deviceId > existingDeviceId) {
                    devicesToRemove.add(existingDeviceId);
                    latestDeviceMap.put(deviceCombination, deviceId);
                } else {
                    devicesToRemove.add(deviceId);
                }
            } else {
                // First occurrence of this device combination
                latestDeviceMap.put(deviceCombination, deviceId);
            }
        }

        // Second pass: remove the identified devices
        for (Integer deviceIdToRemove : devicesToRemove) {
            // Each removed entry has its preference keys deleted and its device destroyed if one
            // exists; entries restored without a device are only logged.
            DeviceInfo deviceInfoToRemove = virtualInstances.get(deviceIdToRemove);
            if (deviceInfoToRemove != null) {
                LoggingUtil.debug(TAG, "Removing duplicate virtual device with ID: " + deviceIdToRemove + 
                    " terminalId: " + deviceInfoToRemove.terminalId + 
                    ", ip: " + deviceInfoToRemove.ipAddress + 
                    ", port: " + deviceInfoToRemove.port);

                // Remove from SharedPreferences
                removeVirtualDeviceFromPrefs(deviceIdToRemove);

                // Destroy the device to clean up resources
                if (deviceInfoToRemove.device != null) {
                    deviceInfoToRemove.device.destroy();
                } else {
                    LoggingUtil.debug(TAG, "deviceInfoToRemove.device with ID: " + deviceIdToRemove + 
                        " terminalId: " + deviceInfoToRemove.terminalId + 
                        ", ip: " + deviceInfoToRemove.ipAddress + 
                        ", port: " + deviceInfoToRemove.port + 
                        " already removed");
                }

                // Remove from virtualInstances
                virtualInstances.remove(deviceIdToRemove);
            }
        }

        // Nothing is logged when no duplicates were found.
        if (!devicesToRemove.isEmpty()) {
            LoggingUtil.info(TAG, "Removed " + devicesToRemove.size() + " duplicate virtual devices");
        }
    }

    /**
     * Ensures posconnector.ini has exactly one TestTidDiscovery section. Extra copies are removed
     * and the file saved. If none exists, the first "Test connection" section is cloned without
     * its TERMINAL_ID request field. Every failure or skip only logs, and if no "Test connection"
     * section exists nothing is added.
     */
    private void updateTestConnectionConfigForGettingTidList() {
        try {
            InitParser configParser = new InitParser(getApplicationContext());
            if (configParser.recoverIfIncompleteConfiguration()) {
                LoggingUtil.info(TAG, "posconnector.ini restored before TID discovery patch");
            }
            if (configParser.repairPosConnectorIniFile()) {
                LoggingUtil.info(TAG, "posconnector.ini repaired before TID discovery patch");
            }
            boolean isParsed = configParser.ParseWithRecovery();
            if (!isParsed) {
                LoggingUtil.warn(TAG, "Skip TID discovery patch: configuration parse failed");
                return;
            }

            List<PosConnectorItem> posConnectorItems = configParser.getPosConnectorItems();
            if (posConnectorItems == null || posConnectorItems.isEmpty()) {
                LoggingUtil.warn(TAG, "Skip TID discovery patch: posconnector items are empty");
                return;
            }
            // Deduplication runs before the presence check, so a file with several discovery
            // sections is cut to one and then left alone.
            int removedDuplicates = deduplicateTidDiscoverySections(posConnectorItems);
            if (removedDuplicates > 0) {
                configParser.saveInitFile();
                LoggingUtil.info(TAG, "Removed " + removedDuplicates + " duplicate TestTidDiscovery section(s) from posconnector.ini");
            }
            if (hasTidDiscoveryConfig(posConnectorItems)) {
                LoggingUtil.debug(TAG, "TID discovery configuration already present");
                return;
            }

            for (PosConnectorItem posConnectorItem : posConnectorItems) {
                if (posConnectorItem == null || posConnectorItem.getDescription() == null) {
                    continue;
                }

                // Only the first section with this description is cloned, and the method returns
                // right after handling it.
                if (posConnectorItem.getDescription().equals("Test connection")) {
                    List<RequestItem> sourceRequestItems = posConnectorItem.getRequestItems();
                    List<ResponseItem> sourceResponseItems = posConnectorItem.getResponseItems();
                    if (sourceRequestItems == null || sourceResponseItems == null) {
                        LoggingUtil.warn(TAG, "Skip TID discovery patch: Test connection has null request/response");
                        return;
                    }

                    // The new ArrayLists hold the same item objects as the source, but removing an
                    // item from the clone's list leaves the source section's list untouched.
                    PosConnectorItem clonedPosConnectorItem = new PosConnectorItem(
                            "TestTidDiscovery",
                            "Test connection for TID discovery",
                            new ArrayList<>(sourceRequestItems),
                            new ArrayList<>(sourceResponseItems)
                    );

                    List<RequestItem> clonedRequestItems = clonedPosConnectorItem.getRequestItems();
                    Iterator<RequestItem> requestIterator = clonedRequestItems.iterator();
                    while (requestIterator.hasNext()) {
                        RequestItem requestItem = requestIterator.next();
                        // Stops after the first TERMINAL_ID field, so only one such field is
                        // removed from the clone.
                        if (requestItem != null && requestItem.getFieldId() == SAPacket.EnumSAFields.TERMINAL_ID) {
                            requestIterator.remove();
                            break;
                        }
                    }
                    // A section whose only request field was the terminal ID is not added, since
                    // nothing would remain to send.
                    if (clonedRequestItems.isEmpty()) {
                        LoggingUtil.warn(TAG, "Skip TID discovery patch: no request fields left after TID removal");
                        return;
                    }
                    // The clone is appended to the list obtained from the parser before the file
                    // is saved.
                    posConnectorItems.add(clonedPosConnectorItem);
                    configParser.saveInitFile();
                    LoggingUtil.info(TAG, "Added TID discovery configuration");
                    return;
                }
            }
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to update TID discovery config: " + e.getMessage(), e);
        }
    }

    /**
     * Matches by tag rather than description, the same test deduplicateTidDiscoverySections uses.
     */
    private boolean hasTidDiscoveryConfig(List<PosConnectorItem> posConnectorItems) {
        for (PosConnectorItem posConnectorItem : posConnectorItems) {
            if (posConnectorItem == null) {
                continue;
            }
            if ("TestTidDiscovery".equals(posConnectorItem.getTag())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the first TestTidDiscovery section and removes each later one through the iterator;
     * null entries are skipped. E.g. three such sections give a return value of 2.
     */
    private int deduplicateTidDiscoverySections(List<PosConnectorItem> posConnectorItems) {
        boolean discoveryExists = false;
        int removedCount = 0;
        Iterator<PosConnectorItem> iterator = posConnectorItems.iterator();

        while (iterator.hasNext()) {
            PosConnectorItem posConnectorItem = iterator.next();
            if (posConnectorItem == null || !"TestTidDiscovery".equals(posConnectorItem.getTag())) {
                continue;
            }
            if (!discoveryExists) {
                discoveryExists = true;
                continue;
            }
            iterator.remove();
            removedCount++;
        }

        return removedCount;
    }

    /**
     * Builds a device with the final flag set to true and without a shared server, the form the
     * virtual paths use. Any constructor exception becomes null, so callers can abort and reset
     * their IDs.
     */
    private AisinoDevice createVirtualAisinoDeviceSafely(Context context, String ipAddress, int port, String terminalId) {
        try {
            return new AisinoDevice(context, ipAddress, port, terminalId, true);
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to create virtual AisinoDevice: " + e.getMessage(), e);
            return null;
        }
    }

    /** Запускает прокси при создании сервиса */
    private void startGlobalVpnProxy() {
        // The proxy manager is a process-wide instance; a failure in ensureListening is logged
        // without its stack trace, and onCreate continues.
        LoggingUtil.info(TAG, "Starting global VPN proxy");
        vpnProxyManager = VPNProxyManager.getInstance();
        try {
            vpnProxyManager.ensureListening();
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to ensure global VPN proxy: " + e.getMessage());
        }
    }

    /**
     * Mutable holder for one registry entry. The device is null for entries restored by loadState
     * until one of the recreate methods builds it.
     */
    private static class DeviceInfo {
        public String ipAddress;
        public int port;
        public String terminalId;
        public AisinoDevice device;

        public DeviceInfo(String ipAddress, int port, String terminalId, AisinoDevice device) {
            this.ipAddress = ipAddress;
            this.port = port;
            this.terminalId = terminalId;
            this.device = device;
        }
    }
}
