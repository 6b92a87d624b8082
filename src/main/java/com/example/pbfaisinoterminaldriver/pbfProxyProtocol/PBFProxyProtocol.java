/*
 * Bridges a payment terminal on a USB serial port with TCP sockets: the host sessions that the
 * terminal opens by command, and the cashier-side server socket. Bytes from the COM port are
 * unpacked either by the NonBtp transport or by the legacy path (FE control pairs, then a
 * length-prefixed frame with a two-byte checksum). The result is dispatched by message type to a
 * host socket, the server socket or a KeepAlive reply. Outbound data is wrapped in the same format
 * and written through paths that share a busy flag, a write coordinator and an inbound-processing
 * flag. A ready gate, built from link stability time and KeepAlive replies, decides when host
 * connections may open. Host ConnIDs are tracked so a -3 close code can be sent to the terminal,
 * or queued and persisted until the link returns, while exchange callbacks pause, throttle or
 * defer tunnel and recovery work.
 */
package com.example.pbfaisinoterminaldriver.pbfProxyProtocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.misc.ComActivityTracker;
import com.example.pbfaisinoterminaldriver.misc.Environment;
import com.example.pbfaisinoterminaldriver.misc.UsbDeviceReadiness;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.POSConnectorInterface;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.IClientSocketHandler;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.IServerSocketHandler;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFClientSocketManager;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFServerSocketManager;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.SAClientSocketManager;
import com.example.pbfaisinoterminaldriver.pbfUsbComportManager.IComPortHandler;
import com.example.pbfaisinoterminaldriver.pbfUsbComportManager.PBFUsbComPortManager;
import com.example.pbfaisinoterminaldriver.utility.MByteArray;
import com.example.pbfaisinoterminaldriver.utility.Utility;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives three kinds of callbacks: host client sockets, the cashier server socket and the USB
 * COM port manager. Those callbacks can arrive on different threads, which is why most shared
 * state here is volatile, held in concurrent maps or guarded by dedicated locks.
 */
public class PBFProxyProtocol implements IClientSocketHandler, IServerSocketHandler, IComPortHandler {

    /**
     * Told true from notifyUsbLinkReady and false when the link drops or sockets are stopped; each
     * call is posted to the main looper.
     */
    public interface ConnectionResultListener {
        void onConnectionResult(boolean connected);
    }

    /**
     * isExchangeActive switches NonBtp ACK timeouts and retry counts, defers fatal USB recovery
     * and moves KeepAlive replies to the main thread; the other three methods report steps of an
     * operation.
     */
    public interface ExchangeLifecycleListener {
        boolean isExchangeActive();

        void onComPaymentPayloadSent();

        void onLegacyComAck();

        void onTerminalOperationAccepted();
    }
    
    private final ProxyConfig config;
    private final Context context;
    private final String TAG;
    private final NonBtpUsbTransport nonBtpUsb;
    private ProxyTunnelComWriter tunnelComWriter;
    /**
     * Set after each PMT_EVENT_DATA written for the cashier, cleared by the first legacy ACK that
     * follows. Only that ACK is forwarded to the cash register.
     */
    private volatile boolean awaitingPaymentLegacyComAck;

    private ConnectionResultListener connectionResultListener;
    private ExchangeLifecycleListener exchangeLifecycleListener;
    /**
     * Guards notifyUsbLinkReady so the ready callback fires once per link-up; markUsbLinkNotReady
     * clears it, and isReadyForOperation requires it.
     */
    private volatile boolean usbLinkReadyNotified;
    /** Включается после KeepAlive в режиме NonBtp: туннель идёт через SEND_DATA_CONTROL. */
    private volatile boolean enableControlData;
    /** true, пока обрабатываются входящие данные с COM. */
    private volatile boolean processingComPortInbound;

    private PBFUsbComPortManager usbComPortManager = null;
    /**
     * Synchronized list, so every iteration below holds its monitor or works on a copy taken under
     * it; only host sockets that connected successfully are added.
     */
    private final List<PBFClientSocketManager> socketManagerList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Last frame written on the legacy busy path, kept so handleNakResponse can resend it;
     * resetComPortState nulls it.
     */
    private byte[] comPortData = new byte[0];
    /**
     * Resend count for comPortData, compared against config.getCountSendingIterations() in
     * handleNakResponse.
     */
    private int countRepeatedProxyData = 0;
    /**
     * Main-looper handler, used for listener callbacks, deferred COM writes during inbound
     * processing and the delayed pending-close flush.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread, so payloads the terminal sends toward hosts are written in arrival order
     * and the COM callback never blocks on a slow socket.
     */
    private final ExecutorService proxyHostDataExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ProxyHostDataWrite");
                t.setDaemon(true);
                return t;
            });
    /**
     * Reassembly buffer for one legacy frame split across reads; guarded by mByteArrayLock, and
     * its isClean state also gates parsing of FE control pairs.
     */
    private final MByteArray mByteArray = new MByteArray();
    /**
     * Monitor for isComPortBusy, comPortData and countRepeatedProxyData; writers wait on it and
     * resetComPortState notifies it.
     */
    private final Object comPortLock = new Object();

    /**
     * True from a legacy busy-path write until ACK, NAK exhaustion, failure or a forced timeout
     * reset; later writes wait up to 3 s for it to clear.
     */
    private volatile boolean isComPortBusy = false;
    /**
     * Set once by cleanupAllConnections; after that OnDataFromComPort drops all input.
     */
    private volatile boolean isDestroyed = false;

    /**
     * Control writes bracket themselves with begin/endControlWrite, and each tunnel chunk calls
     * awaitTunnelWriteSlot first, so tunnel traffic is interleaved around control frames.
     */
    private final ComPortWriteCoordinator comPortWriteCoordinator = new ComPortWriteCoordinator();

    // Хранение номеров пакетов для каждого соединения
    private final Map<String, Integer> expectedPacketNumbers = new ConcurrentHashMap<>(); // Для приема
    /**
     * Next outgoing SEND_DATA_CONTROL number per ConnID hex key; it pairs with
     * expectedPacketNumbers above, and both are reset to 0 when a host session starts.
     */
    private final Map<String, Integer> sendPacketNumbers = new ConcurrentHashMap<>();     // Для отправки
    /** ConnID host-сессий, открытых по запросу терминала. */
    private final Map<String, byte[]> trackedProxyConnectionIds = new ConcurrentHashMap<>();
    /**
     * ConnIDs still owed a -3 close, keyed by hex; merged from PendingProxyCloseStore at several
     * points and drained by flushPendingProxyCloseNotifications.
     */
    private final Map<String, byte[]> pendingProxyCloseConnIds = new ConcurrentHashMap<>();
    /**
     * Time the COM link was last marked stable; 0 means the gate has no reference point and
     * evaluateProxyReadyGate returns at once.
     */
    private volatile long comLinkStableSinceMs = 0;
    private volatile int consecutiveKeepAliveResponses = 0;
    /**
     * Once true, the gate stays open until resetProxyReadyGate, onComLinkActivity or
     * beginComLinkRecoveryGate clears it.
     */
    private volatile boolean proxyReadyForHostConnections = false;
    private volatile boolean comLinkRecoveryMode = false;
    /**
     * Set after a port open or light recovery, it selects the strictest gate thresholds and turns
     * off the recovery fallback.
     */
    private volatile boolean usbReopenQuiescence = false;
    /**
     * While true, queueProxyCloseNotification drops requests entirely; set by light recovery and
     * cleared when the ready gate opens.
     */
    private volatile boolean suppressPersistedProxyClose;
    /**
     * Until this time, host tunnels marked mute skip COM writes; set after an exchange ends and
     * after USB reopen or recovery.
     */
    private volatile long postSettlementProxyThrottleUntilMs;
    private Runnable deferredPendingCloseFlushRunnable;
    /**
     * Limits the shared-server restart watchdog to one restart per readiness wait or recovery
     * cycle.
     */
    private volatile boolean serverRestartAttempted = false;
    /**
     * When the watchdog first saw a missing ECR ConnID; 0 means not yet waiting.
     */
    private volatile long awaitingConnIdSinceMs = 0;
    /**
     * Error text of a fatal USB error that arrived during an active exchange; onExchangeFinished
     * applies light recovery when it is non-null.
     */
    private volatile String deferredFatalUsbError;
    /**
     * Makes notifyTerminalAboutConnectionLossOnce run once until beginComLinkRecoveryGate re-arms
     * it.
     */
    private volatile boolean connectionLossProxyNotified = false;
    private String errorDescription = null;
    private final Object mByteArrayLock = new Object();
    /**
     * Start time of the legacy frame now being assembled; assembly is abandoned 1000 ms after it.
     */
    long timeMByteArray = 0;

    
    // Дополнительные поля для управления серверным сокетом
    private PBFServerSocketManager serverSocketManager;

    /**
     * Invoked by the watchdog when the ECR server never receives a ConnID after USB recovery; the
     * owner recreates the server and calls reattachServerSocketManager.
     */
    public interface ServerRecoveryCallback {
        void restartSharedEcrServer();
    }

    private ServerRecoveryCallback serverRecoveryCallback;

    /**
     * The server socket manager may be replaced later via reattachServerSocketManager; TAG uses
     * the package name, so all log lines share one tag.
     */
    public PBFProxyProtocol(PBFServerSocketManager serverSocketManager, ProxyConfig config, Context context) {
        this.serverSocketManager = serverSocketManager;
        this.config = config;
        this.context = context;
        this.TAG = context.getPackageName();
        // The NonBtp transport writes raw frames through the current usbComPortManager (false
        // while it is null), uses calcCRC16 for framing and calls notifyUsbLinkReady on its first
        // response.
        this.nonBtpUsb = new NonBtpUsbTransport(
                TAG,
                frame -> usbComPortManager != null && usbComPortManager.writePort(frame),
                this::calcCRC16,
                this::notifyUsbLinkReady);
        this.tunnelComWriter = newProxyTunnelComWriter();
        // Persisted pending closes are loaded before the cold reset; the reset clears tracked IDs
        // and counters but leaves pendingProxyCloseConnIds intact, so queued -3 codes survive a
        // restart.
        mergePersistedPendingProxyCloses();
        resetInMemoryProxyStateOnColdStart();
    }

    public Context getContext() {
        return context;
    }

    public void setUsbComPortManager(PBFUsbComPortManager usbComPortManager) {
        this.usbComPortManager = usbComPortManager;
    }

    public void setConnectionResultListener(ConnectionResultListener listener) {
        this.connectionResultListener = listener;
    }

    public void setExchangeLifecycleListener(ExchangeLifecycleListener listener) {
        this.exchangeLifecycleListener = listener;
    }

    public void setServerRecoveryCallback(ServerRecoveryCallback callback) {
        this.serverRecoveryCallback = callback;
    }

    /**
     * Binds a recreated server to this handler and clears its ConnID so the next KeepAlive
     * supplies one; a null argument is ignored.
     */
    public void reattachServerSocketManager(PBFServerSocketManager newServerSocketManager) {
        if (newServerSocketManager == null) {
            return;
        }
        this.serverSocketManager = newServerSocketManager;
        newServerSocketManager.setServerSocketHandler(this);
        // Setting serverRestartAttempted stops the watchdog from restarting again, and zeroing the
        // wait stamp restarts its timing.
        newServerSocketManager.setConnectionId(null);
        this.serverRestartAttempted = true;
        this.awaitingConnIdSinceMs = 0;
        LoggingUtil.info(TAG, "Shared server reattached to proxy handler");
    }

    /**
     * Clears per-session maps and flags, but not the pending-close queue.
     */
    private void resetInMemoryProxyStateOnColdStart() {
        trackedProxyConnectionIds.clear();
        expectedPacketNumbers.clear();
        sendPacketNumbers.clear();
        awaitingPaymentLegacyComAck = false;
        deferredFatalUsbError = null;
        resetProxyReadyGate();
        LoggingUtil.info(TAG, "In-memory proxy state reset on cold start");
    }

    /**
     * Closes the gate and drops all thresholds' progress; with comLinkStableSinceMs at 0,
     * evaluateProxyReadyGate cannot reopen it until a new stability time is set.
     */
    private void resetProxyReadyGate() {
        comLinkStableSinceMs = 0;
        consecutiveKeepAliveResponses = 0;
        proxyReadyForHostConnections = false;
        comLinkRecoveryMode = false;
        usbReopenQuiescence = false;
        serverRestartAttempted = false;
        awaitingConnIdSinceMs = 0;
    }

    /**
     * Restarts stability timing from now and zeroes the KeepAlive count, so the gate must be
     * re-earned from this moment.
     */
    private void onComLinkActivity() {
        comLinkStableSinceMs = System.currentTimeMillis();
        consecutiveKeepAliveResponses = 0;
        proxyReadyForHostConnections = false;
    }

    /** Начало восстановления USB после фатальной ошибки / переоткрытия порта. */
    private void beginComLinkRecoveryGate() {
        // Recovery mode is on only when some ConnID still owes a -3, whether from memory or from
        // disk.
        mergePersistedPendingProxyCloses();
        boolean recovery = !pendingProxyCloseConnIds.isEmpty();
        comLinkStableSinceMs = 0;
        consecutiveKeepAliveResponses = 0;
        proxyReadyForHostConnections = false;
        comLinkRecoveryMode = recovery;
        connectionLossProxyNotified = false;
        // Assigning 0 and then now leaves the timer starting at this call;
        // connectionLossProxyNotified is re-armed so a later loss can notify the terminal again.
        comLinkStableSinceMs = System.currentTimeMillis();
        if (recovery) {
            LoggingUtil.info(TAG, "COM link recovery mode (pending -3="
                    + pendingProxyCloseConnIds.size() + ")");
        }
    }

    /**
     * Each KeepAlive reply (and the first NonBtp link-up) counts toward the gate, and the gate is
     * rechecked right away.
     */
    private void onKeepAliveResponseSent() {
        consecutiveKeepAliveResponses++;
        evaluateProxyReadyGate();
    }

    /**
     * Opens the gate when the link has been stable long enough and enough KeepAlive replies were
     * counted, with thresholds chosen by mode: USB reopen first, then recovery, then normal.
     */
    private void evaluateProxyReadyGate() {
        // Already open, or no stability reference yet: nothing to evaluate.
        if (proxyReadyForHostConnections || comLinkStableSinceMs == 0) {
            return;
        }
        // Time since comLinkStableSinceMs; it must reach the mode's minimum before the KeepAlive
        // count matters.
        long stableMs = System.currentTimeMillis() - comLinkStableSinceMs;
        long requiredStableMs;
        if (usbReopenQuiescence) {
            requiredStableMs = Environment.PROXY_USB_REOPEN_STABLE_MS;
        } else if (comLinkRecoveryMode) {
            requiredStableMs = Environment.PROXY_READY_STABLE_MS_RECONNECT;
        } else {
            requiredStableMs = Environment.PROXY_READY_STABLE_MS;
        }
        int requiredKeepAlives;
        if (usbReopenQuiescence) {
            requiredKeepAlives = Environment.PROXY_USB_REOPEN_MIN_KEEPALIVES;
        } else if (comLinkRecoveryMode) {
            requiredKeepAlives = Environment.PROXY_READY_MIN_KEEPALIVES_RECONNECT;
        } else {
            requiredKeepAlives = Environment.PROXY_READY_MIN_KEEPALIVES;
        }
        if (stableMs < requiredStableMs) {
            return;
        }
        if (consecutiveKeepAliveResponses < requiredKeepAlives) {
            // Too few KeepAlives is tolerated only in recovery mode without USB-reopen quiescence,
            // after the fallback time and with at least the fallback count. For example, with a
            // fallback needing 20 s and 1 KeepAlive, 25 s stable and 1 reply opens the gate even
            // if the normal recovery count is higher.
            if (usbReopenQuiescence || !comLinkRecoveryMode
                    || stableMs < Environment.PROXY_READY_RECOVERY_FALLBACK_MS
                    || consecutiveKeepAliveResponses < Environment.PROXY_READY_RECOVERY_FALLBACK_MIN_KEEPALIVES) {
                return;
            }
            LoggingUtil.info(TAG, "Proxy ready fallback after recovery wait (stable "
                    + stableMs + " ms, keepAlives=" + consecutiveKeepAliveResponses + ")");
        }
        // Even when timing and count pass, the gate stays closed while the port manager is absent
        // or not running.
        if (!isComPortAvailable()) {
            return;
        }
        boolean wasRecovery = comLinkRecoveryMode;
        boolean wasUsbReopen = usbReopenQuiescence;
        proxyReadyForHostConnections = true;
        comLinkRecoveryMode = false;
        usbReopenQuiescence = false;
        suppressPersistedProxyClose = false;
        LoggingUtil.info(TAG, "Proxy ready for host connections (stable "
                + stableMs + " ms, keepAlives=" + consecutiveKeepAliveResponses
                + ", recovery=" + wasRecovery + ", usbReopen=" + wasUsbReopen + ")");
        // Opening the gate ends recovery and quiescence, re-enables persisted closes and schedules
        // the delayed flush of queued -3 codes.
        scheduleDeferredPendingCloseFlush();
    }

    /** true после стабильной работы COM и нужного числа ответов на KeepAlive. */
    public boolean isProxyReadyForHostConnections() {
        // Fast path; otherwise the gate is re-evaluated now, so callers polling this method can
        // open it from elapsed time alone.
        if (proxyReadyForHostConnections) {
            return true;
        }
        evaluateProxyReadyGate();
        return proxyReadyForHostConnections;
    }

    /**
     * После переоткрытия COM — до входящих TCP-соединений хостов.
     */
    public void onComPortOpened() {
        // Quiescence is set before the recovery gate so the strict reopen thresholds apply, and
        // watchdog state is re-armed for a fresh ConnID wait.
        LoggingUtil.info(TAG, "COM port opened — resetting proxy ready gate");
        usbReopenQuiescence = true;
        serverRestartAttempted = false;
        awaitingConnIdSinceMs = 0;
        beginComLinkRecoveryGate();
        // The gate timer was just reset to now, so this evaluation normally leaves the gate closed
        // unless the reopen minimums are zero.
        mergePersistedPendingProxyCloses();
        evaluateProxyReadyGate();
        applyUsbRecoveryProxyThrottle();
    }

    /**
     * Starts a post-settlement throttle window from now and drops queued tunnel payloads, so stale
     * host data is not written onto the fresh link.
     */
    private void applyUsbRecoveryProxyThrottle() {
        postSettlementProxyThrottleUntilMs = System.currentTimeMillis()
                + Environment.POST_SETTLEMENT_PROXY_THROTTLE_MS;
        tunnelComWriter.clearQueue();
        LoggingUtil.info(TAG,
                "USB reopen proxy throttle 25000 ms for background host tunnels");
    }

    /**
     * Writer that calls writeProxyTunnelPayloadToComBlocking for queued payloads; recreated after
     * shutdown in cleanupAllConnections.
     */
    private ProxyTunnelComWriter newProxyTunnelComWriter() {
        return new ProxyTunnelComWriter(this::writeProxyTunnelPayloadToComBlocking);
    }

    /**
     * Первый ответ модуля по USB (NonBtp или legacy ACK): канал готов,
     * подключение хостов по-прежнему ждёт ready gate.
     */
    private void notifyUsbLinkReady() {
        // Runs once per link-up and only when a listener is set; with no listener
        // usbLinkReadyNotified stays false, so isReadyForOperation also stays false.
        if (usbLinkReadyNotified || connectionResultListener == null) {
            return;
        }
        usbLinkReadyNotified = true;
        resetProxyTransportStateAfterUsbReady();
        try {
            // VPN listener start failures are logged and do not stop the link-up.
            VPNProxyManager.getInstance().ensureListening();
        } catch (Exception e) {
            LoggingUtil.error(TAG, "VPN proxy ensureListening after USB ready failed: " + e.getMessage());
        }
        String mode = nonBtpUsb.isActive() ? "NonBtp USB FEFD" : "legacy BTP";
        LoggingUtil.info(TAG, "USB-канал готов (" + mode + "), ожидание ready gate для host");
        // In NonBtp mode the first module response counts as one KeepAlive reply toward the gate.
        if (nonBtpUsb.isActive()) {
            onKeepAliveResponseSent();
        }
        // The listener's onConnectionResult(true) is posted to the main looper rather than called
        // on the COM thread.
        handler.post(() -> connectionResultListener.onConnectionResult(true));
    }

    /** Сброс номеров пакетов и ConnectionId серверного сокета. */
    private void resetProxyTransportStateAfterUsbReady() {
        // Packet numbers restart and the server ConnID is cleared, so a new KeepAlive must set it
        // before operations can run.
        expectedPacketNumbers.clear();
        sendPacketNumbers.clear();
        if (serverSocketManager != null) {
            serverSocketManager.setConnectionId(null);
        }
    }

    /**
     * Reports false only on a ready-to-not-ready transition, so repeated calls do not flood the
     * listener.
     */
    private void markUsbLinkNotReady() {
        if (!usbLinkReadyNotified) {
            return;
        }
        usbLinkReadyNotified = false;
        if (connectionResultListener != null) {
            handler.post(() -> connectionResultListener.onConnectionResult(false));
        }
    }

    /**
     * Returns the USB protocol to its initial state: NonBtp off, control-data wrapper off, gate
     * closed and link reported down.
     */
    private void resetUsbProtocolSession() {
        awaitingPaymentLegacyComAck = false;
        nonBtpUsb.reset();
        enableControlData = false;
        resetProxyReadyGate();
        markUsbLinkNotReady();
    }

    /**
     * Enabled only once per NonBtp session; cleared whenever the transport is reset.
     */
    private void enableNonBtpProxyControl() {
        if (!enableControlData) {
            enableControlData = true;
            LoggingUtil.info(TAG, "Включён SEND_DATA_CONTROL (0x0007)");
        }
    }

    /**
     * Falls back to legacy framing only when NonBtp is active, also disabling the
     * SEND_DATA_CONTROL wrapper that depends on it.
     */
    private void deactivateNonBtpUsbTransport() {
        if (nonBtpUsb.isActive()) {
            LoggingUtil.info(TAG, "Откат USB на legacy BTP (0xFE ACK/NAK, len+CRC)");
            nonBtpUsb.reset();
            enableControlData = false;
        }
    }

    /** COM-порт открыт (без проверки KeepAlive). */
    public boolean isComPortAvailable() {
        // True only for a running port; KeepAlive health is not checked here.
        return usbComPortManager != null && usbComPortManager.isRunning();
    }

    /**
     * После долгого простоя (10 минут и больше) будим COM до операции.
     */
    public boolean ensureComReadyAfterIdle() {
        // Below the idle threshold nothing is done; above it the link is marked down and the port
        // reopened, then readiness is polled every 100 ms until USB_IDLE_WAKE_WAIT_MS runs out.
        long idleMs = ComActivityTracker.idleMs();
        if (idleMs < Environment.USB_IDLE_WAKE_THRESHOLD_MS) {
            return true;
        }
        LoggingUtil.info(TAG, "USB idle " + idleMs + " ms — proactive wake before operation");
        // Marking the device and link not ready first makes isReadyForOperation fail until the
        // reopened port earns a fresh link-up.
        UsbDeviceReadiness.setReady(false);
        markUsbLinkNotReady();
        if (usbComPortManager == null) {
            LoggingUtil.warn(TAG, "COM manager null during idle wake");
            return false;
        }
        if (!usbComPortManager.proactiveWakeAfterIdle()) {
            LoggingUtil.warn(TAG, "Proactive COM reopen after idle failed");
            return false;
        }
        // Sleeps in 100 ms steps; an interrupt restores the thread's interrupt flag and reports
        // failure.
        long deadline = System.currentTimeMillis() + Environment.USB_IDLE_WAKE_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            if (isReadyForOperation()) {
                LoggingUtil.info(TAG, "COM ready after idle wake");
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        LoggingUtil.warn(TAG, "Timeout waiting COM ready after idle wake: "
                + describeEcrOperationReadiness());
        return false;
    }

    /**
     * COM+USB-ready + ready gate + действующий ConnID от ECR-сокета (shared server).
     */
    public boolean isReadyForOperation() {
        // All five checks must hold; isProxyReadyForHostConnections may itself open the gate as a
        // side effect.
        return isComPortAvailable()
                && usbLinkReadyNotified
                && isProxyReadyForHostConnections()
                && hasEcrServerConnectionId()
                && !UsbDeviceReadiness.isConnectionLost();
    }

    /**
     * The ECR ConnID is set from KeepAlive in respondToKeepAlive, so this stays false until the
     * terminal has sent one.
     */
    private boolean hasEcrServerConnectionId() {
        return serverSocketManager != null
                && isValidProxyConnectionId(serverSocketManager.getConnectionId());
    }

    private String describeEcrOperationReadiness() {
        return "com=" + isComPortAvailable()
                + " usbLink=" + usbLinkReadyNotified
                + " proxyGate=" + isProxyReadyForHostConnections()
                + " connId=" + hasEcrServerConnectionId()
                + " connectionLost=" + UsbDeviceReadiness.isConnectionLost();
    }

    /**
     * Ждёт готовности к операции до timeoutMs (при timeoutMs <= 0 — 30 с).
     */
    public boolean awaitReadyForOperation(long timeoutMs) {
        // Blocks the caller, polling every 100 ms, and also drives the shared-server watchdog
        // while it waits.
        long effectiveTimeoutMs = timeoutMs > 0 ? timeoutMs : Environment.PROXY_OPERATION_READY_WAIT_MS;
        // Re-arms the watchdog so each wait may trigger at most one server restart.
        serverRestartAttempted = false;
        awaitingConnIdSinceMs = 0;
        if (isReadyForOperation()) {
            LoggingUtil.info(TAG, "operation readiness OK: " + describeEcrOperationReadiness());
            return true;
        }
        long deadline = System.currentTimeMillis() + effectiveTimeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (isReadyForOperation()) {
                LoggingUtil.info(TAG, "operation readiness OK: " + describeEcrOperationReadiness());
                return true;
            }
            // Restarts the shared server only when everything but the ConnID is ready for longer
            // than the watchdog period.
            maybeRestartSharedServerForMissingConnId();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LoggingUtil.warn(TAG, "ECR operation readiness wait interrupted");
                return false;
            }
        }
        LoggingUtil.warn(TAG, "operation readiness timeout: " + describeEcrOperationReadiness());
        return false;
    }

    /**
     * Restarts the shared ECR server once when the link and gate are ready but no ConnID arrives.
     * The first qualifying call only stamps the time; any non-qualifying call resets the stamp.
     */
    private void maybeRestartSharedServerForMissingConnId() {
        if (serverRestartAttempted || serverRecoveryCallback == null || hasEcrServerConnectionId()) {
            awaitingConnIdSinceMs = 0;
            return;
        }
        if (!isComPortAvailable()
                || !usbLinkReadyNotified
                || !isProxyReadyForHostConnections()
                || UsbDeviceReadiness.isConnectionLost()) {
            awaitingConnIdSinceMs = 0;
            return;
        }
        long now = System.currentTimeMillis();
        // First time in the waiting state: start the watchdog clock and check again on the next
        // poll.
        if (awaitingConnIdSinceMs == 0) {
            awaitingConnIdSinceMs = now;
            return;
        }
        if (now - awaitingConnIdSinceMs < Environment.PROXY_ECR_SERVER_RESTART_WATCHDOG_MS) {
            return;
        }
        // Marked before the callback runs so a slow or re-entrant restart cannot trigger a second
        // one.
        serverRestartAttempted = true;
        awaitingConnIdSinceMs = 0;
        LoggingUtil.warn(TAG, "ConnID missing after USB recovery — restarting shared ECR server");
        serverRecoveryCallback.restartSharedEcrServer();
    }

    /**
     * Hex string of the ID, used as the key in every per-connection map, since byte arrays compare
     * by identity in maps.
     */
    private static String connectionIdKey(byte[] connectionId) {
        if (connectionId == null) return "";
        return HexUtil.toHexString(connectionId);
    }

    /** ConnectionId из одних нулей считается неназначенным. */
    public static boolean isValidProxyConnectionId(byte[] connectionId) {
        // Null, empty or all-zero IDs are invalid; any non-zero byte makes the ID valid.
        if (connectionId == null) return false;
        for (byte b : connectionId) {
            if (b != 0) return true;
        }
        return false;
    }

    private void rememberProxyConnection(byte[] connectionId) {
        if (!isValidProxyConnectionId(connectionId)) {
            return;
        }
        // Stores a copy so later changes to the caller's array cannot alter the tracked key or
        // value.
        byte[] copy = Arrays.copyOf(connectionId, connectionId.length);
        trackedProxyConnectionIds.put(connectionIdKey(copy), copy);
    }

    /**
     * Removes the ID from tracking, the in-memory close queue and the persisted store, so no
     * further -3 is sent for it.
     */
    private void forgetProxyConnection(byte[] connectionId) {
        if (connectionId == null) {
            return;
        }
        trackedProxyConnectionIds.remove(connectionIdKey(connectionId));
        pendingProxyCloseConnIds.remove(connectionIdKey(connectionId));
        PendingProxyCloseStore.remove(context, connectionId);
    }

    /**
     * Adds disk entries into the in-memory queue; entries already in memory are kept, and same
     * keys are overwritten with the persisted bytes.
     */
    private void mergePersistedPendingProxyCloses() {
        Map<String, byte[]> persisted = PendingProxyCloseStore.loadAll(context);
        pendingProxyCloseConnIds.putAll(persisted);
    }

    /** Новый host-сеанс — сброс счётчиков обёртки SEND_DATA_CONTROL для этого ConnectionId. */
    private void resetPacketNumbersForConnection(byte[] connectionId) {
        // Both directions restart at 0 for this ConnID, matching the terminal's numbering for a
        // new session.
        String key = connectionIdKey(connectionId);
        expectedPacketNumbers.put(key, 0);
        sendPacketNumbers.put(key, 0);
    }

    private void removePacketNumbersForConnection(byte[] connectionId) {
        String key = connectionIdKey(connectionId);
        expectedPacketNumbers.remove(key);
        sendPacketNumbers.remove(key);
    }

    /**
     * Missing counters read as 0, so a ConnID without an explicit reset still starts numbering at
     * 0.
     */
    private static int packetNumberOrZero(Map<String, Integer> map, String key) {
        Integer v = map.get(key);
        return v != null ? v : 0;
    }

    /**
     * Открытие host-сокета под ConnectionId из PMT_SEND_CMD.
     * Для уже открытого ConnID только повторно отправляется OK.
     */
    private void startProxyClientConnection(String hostIp, int hostPort, int hostTimeOutMs,
                                            byte[] connectionId, boolean sendCmdResultToTerminal) {
        // A duplicate command for a connected ConnID re-sends success; a duplicate while
        // connecting sends nothing, so the terminal gets one result from the pending attempt.
        PBFClientSocketManager existing = getSocketByConnectionId(connectionId);
        if (existing != null) {
            if (existing.getState() == PBFClientSocketManager.EState.Ok && sendCmdResultToTerminal) {
                LoggingUtil.info(TAG, "PMT_SEND_CMD duplicate for active ConnID, resend OK");
                sendCmdResultSuccess(connectionId);
            } else {
                LoggingUtil.info(TAG, "PMT_SEND_CMD skipped: ConnID connect already in progress");
            }
            return;
        }
        // Within the throttle window, stale queued tunnel data is dropped unless some kept tunnel
        // still needs its queue.
        if (System.currentTimeMillis() < postSettlementProxyThrottleUntilMs) {
            if (!hasOpenKeptTunnel()) {
                tunnelComWriter.clearQueue();
                LoggingUtil.info(TAG, "New host connect during post-settlement throttle: tunnel queue cleared");
            } else {
                LoggingUtil.info(TAG, "New host connect during post-settlement throttle: "
                        + hostIp + ":" + hostPort + " (queue kept, kept tunnel open)");
            }
        }
        // The socket manager runs on its own thread with an 8192 buffer, the terminal's connect
        // timeout and the shared socket read timeout.
        PBFClientSocketManager csm = new PBFClientSocketManager(
                hostIp,
                hostPort,
                8192,
                hostTimeOutMs,
                Environment.SO_TIMEOUT,
                context,
                this);
        csm.setConnectionId(connectionId);
        // Counters are reset before the connect starts, so data arriving right after success is
        // numbered from 0.
        resetPacketNumbersForConnection(connectionId);
        LoggingUtil.info(TAG, "Set connection ID: " + Arrays.toString(connectionId));

        // Runs when the connect attempt ends; only a successful socket is added to the list and
        // tracked for later -3 codes.
        csm.setOnConnectionResult(state -> {
            if (state == PBFClientSocketManager.EState.Ok) {
                socketManagerList.add(csm);
                rememberProxyConnection(connectionId);
                LoggingUtil.info(TAG, "Socket added to list with connection ID: " + Arrays.toString(connectionId));
            }
            LoggingUtil.info(TAG, "Socket state = " + state);

            if (sendCmdResultToTerminal) {
                // Success sends all-zero result bytes, failure sends the hex form of -3, both with
                // the fixed TAG_IDTERMINAL value.
                String result = (state == PBFClientSocketManager.EState.Ok) ? "00000000" : Utility.toHexString(-3);
                byte[] answerTLV = new BerTlvBuilder()
                    .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_IDTERMINAL.getTag()), "556E6B6E6F776E")
                    .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_RESULT.getTag()), result)
                    .buildArray();
                writeComPortWithSynchronized(wrapData(MsgType.PMT_SEND_CMD_RESULT, answerTLV, connectionId));
            }
        });

        csm.setClientSocketHandler(this);
        Thread threadCsm = new Thread(csm);
        threadCsm.setName("Client Socket Manager ConnectionID");
        threadCsm.start();
    }

    /**
     * Proxy ещё не готов — отвечаем терминалу -3, host-tunnel не открываем.
     */
    private void sendCmdResultHostNotReady(byte[] connectionId) {
        // Same result frame as a failed connect, sent without creating any socket.
        byte[] answerTLV = new BerTlvBuilder()
            .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_IDTERMINAL.getTag()), "556E6B6E6F776E")
            .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_RESULT.getTag()),
                Utility.toHexString(-3))
            .buildArray();
        writeComPortWithSynchronized(wrapData(MsgType.PMT_SEND_CMD_RESULT, answerTLV, connectionId));
        LoggingUtil.warn(TAG, "PMT_SEND_CMD rejected: proxy not ready, ConnID=" + Arrays.toString(connectionId));
    }

    /**
     * Re-sends the success result for a ConnID whose socket is already connected.
     */
    private void sendCmdResultSuccess(byte[] connectionId) {
        byte[] answerTLV = new BerTlvBuilder()
            .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_IDTERMINAL.getTag()), "556E6B6E6F776E")
            .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_RESULT.getTag()), "00000000")
            .buildArray();
        writeComPortWithSynchronized(wrapData(MsgType.PMT_SEND_CMD_RESULT, answerTLV, connectionId));
    }

    /** Туннель заглушён на время post-settlement throttle. */
    private boolean isPostSettlementBackgroundProxy(PBFClientSocketManager clientSocketManager) {
        // A tunnel is muted only inside the throttle window and only if onExchangeFinished marked
        // it; outside the window every tunnel passes.
        if (clientSocketManager == null
                || System.currentTimeMillis() >= postSettlementProxyThrottleUntilMs) {
            return false;
        }
        return clientSocketManager.isMuteHostToComPostSettlement();
    }

    /**
     * True when any listed tunnel was open at the start of an exchange and kept afterwards;
     * queue-clearing decisions depend on this.
     */
    private boolean hasOpenKeptTunnel() {
        synchronized (socketManagerList) {
            for (PBFClientSocketManager csm : socketManagerList) {
                if (csm != null && csm.isKeepHostToComAfterExchange()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Закрыть все proxy-host сокеты.
     * {@code notifyTerminal} — поставить в очередь код -3 для каждого ConnectionId.
     */
    private void closeOrphanProxyHostSockets(boolean notifyTerminal) {
        // Empties the socket list under its lock first, so other threads see no sockets while
        // these close outside the lock.
        List<PBFClientSocketManager> toClose;
        synchronized (socketManagerList) {
            toClose = new ArrayList<>(socketManagerList);
            socketManagerList.clear();
        }
        for (PBFClientSocketManager csm : toClose) {
            byte[] connId = csm.getConnectionId();
            removePacketNumbersForConnection(connId);
            if (notifyTerminal && isValidProxyConnectionId(connId)) {
                queueProxyCloseNotification(connId);
            }
            // Whether a -3 is owed is decided here by notifyTerminal, and skipProxyCloseCommand is
            // called on each manager before its socket is closed.
            csm.skipProxyCloseCommand();
            csm.closeSocket();
        }
        // All tracked IDs are dropped even when notifyTerminal is false, so those sessions are
        // then not persisted as owing a -3.
        trackedProxyConnectionIds.clear();
    }

    /** Закрытие с постановкой -3 в очередь на каждый ConnectionId. */
    private void closeOrphanProxyHostSockets() {
        closeOrphanProxyHostSockets(true);
    }

    /**
     * Removes a scheduled flush so at most one delayed flush is pending.
     */
    private void cancelDeferredPendingCloseFlush() {
        if (deferredPendingCloseFlushRunnable != null) {
            handler.removeCallbacks(deferredPendingCloseFlushRunnable);
            deferredPendingCloseFlushRunnable = null;
        }
    }

    /**
     * Отложенная на 3 с отправка накопленных -3.
     */
    private void scheduleDeferredPendingCloseFlush() {
        // Nothing is scheduled when no -3 is owed; otherwise an earlier pending flush is replaced
        // by a new one.
        mergePersistedPendingProxyCloses();
        if (pendingProxyCloseConnIds.isEmpty()) {
            return;
        }
        cancelDeferredPendingCloseFlush();
        // The runnable clears its own field before flushing, so a flush that reschedules does not
        // cancel itself.
        deferredPendingCloseFlushRunnable = () -> {
            deferredPendingCloseFlushRunnable = null;
            flushPendingProxyCloseNotifications();
        };
        LoggingUtil.info(TAG, "Deferred pending proxy close flush in 3000 ms (queue="
                + pendingProxyCloseConnIds.size() + ")");
        handler.postDelayed(deferredPendingCloseFlushRunnable, Environment.PROXY_PENDING_CLOSE_FLUSH_DELAY_MS);
    }

    /**
     * Запомнить ConnID для отправки -3 после восстановления канала.
     */
    private void queueProxyCloseNotification(byte[] connectionId) {
        // Persists to disk only when the ID belongs to a tracked host session and persistence is
        // not suppressed.
        queueProxyCloseNotification(connectionId, shouldPersistProxyClose(connectionId));
    }

    /**
     * Untracked IDs get an in-memory entry only, so they do not outlive a process restart.
     */
    private boolean shouldPersistProxyClose(byte[] connectionId) {
        if (suppressPersistedProxyClose) {
            return false;
        }
        return trackedProxyConnectionIds.containsKey(connectionIdKey(connectionId));
    }

    /**
     * Invalid IDs and the suppression window both drop the request without queueing anything.
     */
    private void queueProxyCloseNotification(byte[] connectionId, boolean persistToDisk) {
        if (!isValidProxyConnectionId(connectionId)) {
            return;
        }
        if (suppressPersistedProxyClose) {
            return;
        }
        // Stores a copy, trims the in-memory queue and optionally writes the copy to the persisted
        // store; disk entries are not trimmed here.
        byte[] copy = Arrays.copyOf(connectionId, connectionId.length);
        String key = connectionIdKey(copy);
        pendingProxyCloseConnIds.put(key, copy);
        trimPendingProxyCloseInMemory();
        if (persistToDisk) {
            PendingProxyCloseStore.add(context, copy);
        }
    }

    /** Ограничение in-memory очереди 32 записями. */
    private void trimPendingProxyCloseInMemory() {
        // Drops entries while the size is over PROXY_PENDING_CLOSE_MAX. The entry dropped is the
        // first yielded by the map's iterator, which for a ConcurrentHashMap follows hash layout,
        // not age.
        while (pendingProxyCloseConnIds.size() > Environment.PROXY_PENDING_CLOSE_MAX) {
            Iterator<String> it = pendingProxyCloseConnIds.keySet().iterator();
            if (!it.hasNext()) {
                break;
            }
            String removed = it.next();
            it.remove();
            LoggingUtil.warn(TAG, "Pending close in-memory overflow, dropped ConnID=" + removed);
        }
    }

    /**
     * Отправить терминалу код -3 по ConnectionId; если COM недоступен — поставить в очередь.
     */
    public void notifyTerminalProxyConnectionClosed(byte[] connectionId) {
        // Queues the close when the port is down; otherwise writes the -3 frame and forgets the ID
        // right away, so it is not queued again.
        if (!isValidProxyConnectionId(connectionId)) {
            return;
        }
        // A stopped port means the frame cannot be written now, so the -3 waits for the gate to
        // reopen and the delayed flush.
        if (!isComPortAvailable()) {
            queueProxyCloseNotification(connectionId);
            LoggingUtil.warn(TAG, "Proxy close (-3) queued until COM recovers, ConnID=" + Arrays.toString(connectionId));
            return;
        }
        byte[] answerTLV = new BerTlvBuilder()
                .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_IDTERMINAL.getTag()), "556E6B6E6F776E")
                .addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_RESULT.getTag()),
                        Utility.toHexString(-3))
                .buildArray();
        byte[] frame = wrapData(MsgType.PMT_SEND_CMD_RESULT, answerTLV, connectionId);
        writeComPortWithSynchronized(frame);
        // Forgetting happens after the write call regardless of its outcome, since
        // writeComPortWithSynchronized returns nothing.
        forgetProxyConnection(connectionId);
        LoggingUtil.info(TAG, "Proxy close (-3) sent to terminal, ConnID=" + Arrays.toString(connectionId));
    }

    /** Поставить -3 в очередь. */
    public void queueProxyClose(byte[] connectionId) {
        queueProxyCloseNotification(connectionId);
    }

    /** Поставить -3 в очередь без сохранения на диск. */
    public void queueProxyCloseEphemeral(byte[] connectionId) {
        queueProxyCloseNotification(connectionId, false);
    }

    /**
     * Закрываем на терминале все отслеживаемые и открытые ConnectionId кодом -3.
     */
    private void notifyAllTrackedProxyConnectionsClosed() {
        // Merges tracked IDs with IDs of listed sockets, keyed by hex, so an ID in both sets gets
        // one -3.
        Map<String, byte[]> toClose = new ConcurrentHashMap<>(trackedProxyConnectionIds);
        List<PBFClientSocketManager> managers;
        synchronized (socketManagerList) {
            managers = new ArrayList<>(socketManagerList);
        }
        for (PBFClientSocketManager csm : managers) {
            byte[] connId = csm.getConnectionId();
            if (isValidProxyConnectionId(connId)) {
                toClose.put(connectionIdKey(connId), Arrays.copyOf(connId, connId.length));
            }
        }
        if (toClose.isEmpty()) {
            LoggingUtil.warn(TAG, "No proxy ConnID to close on terminal (tracked list empty)");
            return;
        }
        LoggingUtil.info(TAG, "Notifying terminal: close " + toClose.size() + " proxy ConnID(s) with -3");
        // Each ID goes through notifyTerminalProxyConnectionClosed, so IDs are sent now or queued,
        // depending on port state.
        for (byte[] connId : toClose.values()) {
            notifyTerminalProxyConnectionClosed(connId);
        }
    }

    /** Отправить накопленные -3, если COM доступен. */
    private void flushPendingProxyCloseNotifications() {
        // Nothing is sent while the port is down; the queue stays for the next gate opening.
        if (!isComPortAvailable()) {
            return;
        }
        mergePersistedPendingProxyCloses();
        if (pendingProxyCloseConnIds.isEmpty()) {
            return;
        }
        LoggingUtil.info(TAG, "Flushing " + pendingProxyCloseConnIds.size()
                + " pending proxy close (-3) after USB recovery");
        // Iterates a copy because each send removes its entry from pendingProxyCloseConnIds.
        for (byte[] connId : new ArrayList<>(pendingProxyCloseConnIds.values())) {
            notifyTerminalProxyConnectionClosed(connId);
        }
    }

    /**
     * Closes every host socket without sending -3 and reports the link as down to the listener.
     */
    public void stopAllClientSockets() {
        List<PBFClientSocketManager> socketsToClose;
        
        synchronized (socketManagerList) {
            socketsToClose = new ArrayList<>(socketManagerList);
            socketManagerList.clear();
        }
        
        for (PBFClientSocketManager clientSocketManager : socketsToClose) {
            clientSocketManager.closeSocket();
        }
        if (connectionResultListener != null) {
            handler.post(() -> connectionResultListener.onConnectionResult(false));
        }
    }
    
    /**
     * Linear search by array content under the list lock; returns null when no connected socket
     * has this ID.
     */
    private PBFClientSocketManager getSocketByConnectionId(byte[] connectionId) {
        synchronized (socketManagerList) {
            for (PBFClientSocketManager socketManager : socketManagerList) {
                if (Arrays.equals(socketManager.getConnectionId(), connectionId)) {
                    return socketManager;
                }
            }
        }
        return null;
    }
    
    /**
     * Builds a full outbound frame: outer length prefix, the wrap() body and a two-byte checksum.
     * For example, with a 2-byte length, 2-byte type and 4-byte ConnID, a 10-byte payload gives an
     * 18-byte body, outer length 20 and a 22-byte frame.
     */
    public byte[] wrapData(MsgType msgType, byte[] bytes, byte[] connectionId) {
        byte[] wdata = wrap(new PBFProxyProtocol.MessageWrapper(msgType, connectionId, bytes));
        // Only the length of the checksum is used here; calcCRC16 of a non-null array always
        // returns two bytes.
        int crcLength = calcCRC16(wdata).length;
        byte[] lenPrefix = Utility.intToByteArray(
                wdata.length + crcLength,  // Общая длина = данные + CRC
                config.getCountBytesMessLen()
        );
        
        byte[] lenAndBody = Utility.arraysConcatenate(lenPrefix, wdata);
        
        // The checksum covers the length prefix and body; calcCRC16 leaves the last two bytes of
        // its input out of the sum.
        byte[] crcBytes = calcCRC16(lenAndBody);
        
        return Utility.arraysConcatenate(lenAndBody, crcBytes);
    }

    /**
     * Данные от host-сокета — в очередь на запись в COM.
     */
    @Override
    public void OnDataFromClientSocket(byte[] bytes, PBFClientSocketManager clientSocketManager) {
        // Data is taken only from connected sockets; empty reads produce no frame.
        if (clientSocketManager.getState() != PBFClientSocketManager.EState.Ok) {
            return;
        }
        if (bytes == null || bytes.length == 0) {
            return;
        }

        // Host data arriving while the gate is closed ends that tunnel and sends the terminal -3,
        // rather than buffering it.
        if (!isProxyReadyForHostConnections()) {
            LoggingUtil.warn(TAG, "Proxy tunnel data ignored: host connections not ready");
            closeTunnelDueToComFailure(clientSocketManager);
            return;
        }

        // Muted tunnels lose their data during the throttle window instead of queuing it.
        if (isPostSettlementBackgroundProxy(clientSocketManager)) {
            LoggingUtil.info(TAG, "Post-settlement throttle: skip tunnel COM for ConnID "
                    + connectionIdKey(clientSocketManager.getConnectionId()));
            return;
        }

        // Queued rather than written here, so the socket's reader thread does not block on COM ACK
        // waits.
        tunnelComWriter.enqueue(bytes, clientSocketManager);
    }

    private void writeProxyTunnelPayloadToComBlocking(
            byte[] socketPayload,
            PBFClientSocketManager clientSocketManager) {
        // Splits the payload into chunks of at most PROXY_MAX_WRITE_PAYLOAD_BYTES, each framed and
        // written in order. With a limit of 1000, a 2500-byte payload becomes chunks of 1000, 1000
        // and 500.
        byte[] connectionId = clientSocketManager.getConnectionId();
        int offset = 0;
        while (offset < socketPayload.length) {
            // Waits for any control write to finish before each chunk, so control frames are not
            // blocked behind a long tunnel payload.
            comPortWriteCoordinator.awaitTunnelWriteSlot();
            if (clientSocketManager.getState() != PBFClientSocketManager.EState.Ok) {
                LoggingUtil.warn(TAG, "Proxy tunnel: socket not OK, stop chunk chain");
                return;
            }
            // The socket state is rechecked per chunk, so a socket closed mid-payload stops the
            // chain without an error.
            int chunkLen = Math.min(Environment.PROXY_MAX_WRITE_PAYLOAD_BYTES, socketPayload.length - offset);
            byte[] chunk = Arrays.copyOfRange(socketPayload, offset, offset + chunkLen);

            byte[] wrapped;
            // With NonBtp and control data on, each chunk carries a 4-byte sequence number ahead
            // of its data, and the per-ConnID counter advances by one per chunk.
            if (nonBtpUsb.isActive() && enableControlData) {
                String connKey = connectionIdKey(connectionId);
                int sendNum = packetNumberOrZero(sendPacketNumbers, connKey);
                byte[] numberBytes = Utility.intToByteArray(sendNum, 4);
                byte[] payload = Utility.arraysConcatenate(numberBytes, chunk);
                wrapped = wrapData(MsgType.PMT_SEND_DATA_CONTROL, payload, connectionId);
                sendPacketNumbers.put(connKey, sendNum + 1);
            } else {
                wrapped = wrapData(MsgType.PMT_SEND_DATA, chunk, connectionId);
            }

            // One failed chunk ends the tunnel and notifies the terminal; the rest of the payload
            // is not sent.
            if (!writeComPortForProxyTunnel(wrapped)) {
                LoggingUtil.error(TAG, "Proxy tunnel: COM write failed at offset "
                        + offset + ", stop chunk chain");
                closeTunnelDueToComFailure(clientSocketManager);
                return;
            }
            offset += chunkLen;
        }
    }

    /**
     * Removes the socket and its counters, sends or queues -3, then closes the socket with
     * skipProxyCloseCommand set first.
     */
    private void closeTunnelDueToComFailure(PBFClientSocketManager clientSocketManager) {
        byte[] connectionId = clientSocketManager.getConnectionId();
        synchronized (socketManagerList) {
            socketManagerList.remove(clientSocketManager);
        }
        removePacketNumbersForConnection(connectionId);
        if (isValidProxyConnectionId(connectionId)) {
            notifyTerminalProxyConnectionClosed(connectionId);
        }
        clientSocketManager.skipProxyCloseCommand();
        clientSocketManager.closeSocket();
    }

    /**
     * Tunnel chunks use the NonBtp ACK/retry path with normal timeouts, not the exchange timeouts,
     * and never touch the legacy busy flag.
     */
    private boolean writeComPortForProxyTunnel(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        if (usbComPortManager == null) {
            LoggingUtil.warn(TAG, "Proxy tunnel: COM manager null");
            return false;
        }
        // If the frame cannot be reduced to its inner packet, it goes out as raw bytes through
        // writeComPort.
        if (nonBtpUsb.isActive()) {
            byte[] nonBtpPayload = toNonBtpInnerPayload(data);
            if (nonBtpPayload != null) {
                return nonBtpUsb.writeWithRetry(
                        nonBtpPayload,
                        NonBtpUsbTransport.ACK_TIMEOUT_MS,
                        NonBtpUsbTransport.MAX_RETRIES);
            }
        }
        return writeComPort(data);
    }

    /**
     * Данные от кассового (серверного) сокета — на COM как PMT_EVENT_DATA.
     */
    @Override
    public void OnDataFromServerSocket(byte[] bytes, PBFServerSocketManager serverSocketManager) {
        // Просто пересылаем то, что пришло. Никаких счетчиков.
        if (serverSocketManager == null) {
            return;
        }
        sendServerSocketPayloadToCom(bytes, serverSocketManager);
    }
    
    // Вспомогательный метод для отправки данных через COM порт
    private void sendServerSocketPayloadToCom(byte[] bytes, PBFServerSocketManager serverSocketManager) {
        // Without a ConnID from KeepAlive there is no address for the cashier data, so the data is
        // dropped.
        if (serverSocketManager.getConnectionId() == null) {
            LoggingUtil.error(TAG, "PMT_EVENT_DATA не отправлен: ConnID server socket не задан");
            return;
        }
        writeComPortWithSynchronized(wrapData(MsgType.PMT_EVENT_DATA, bytes, serverSocketManager.getConnectionId()));
        // Marks that the next legacy ACK belongs to this payload and tells the exchange listener.
        notifyComPaymentPayloadSent();
    }

    /**
     * Arms forwarding of the next legacy ACK to the cashier, before the listener callback runs.
     */
    private void notifyComPaymentPayloadSent() {
        awaitingPaymentLegacyComAck = true;
        if (exchangeLifecycleListener != null) {
            exchangeLifecycleListener.onComPaymentPayloadSent();
        }
    }

    /**
     * Legacy COM ACK (0xFE 0x06) во время операции пробрасывается на кассу,
     * только если ожидается ответ на отправленный PMT_EVENT_DATA.
     */
    private void forwardLegacyAckDuringExchange() {
        // Legacy ACKs are forwarded only during an active exchange.
        if (exchangeLifecycleListener == null || !exchangeLifecycleListener.isExchangeActive()) {
            return;
        }
        // An ACK without an outstanding PMT_EVENT_DATA may belong to another frame, so it is not
        // passed on.
        if (!awaitingPaymentLegacyComAck) {
            LoggingUtil.partial(TAG, "Legacy COM ACK (0xFE 0x06) во время операции — не от PMT_EVENT_DATA, на кассу не шлём");
            return;
        }
        // Clearing first lets only one ACK per sent payload reach the cash register.
        awaitingPaymentLegacyComAck = false;
        LoggingUtil.info(TAG, "Legacy COM ACK (0xFE 0x06) после PMT_EVENT_DATA — проброс на кассу");
        if (serverSocketManager != null) {
            serverSocketManager.writeSocket(POSConnectorInterface.msgACK);
        }
        exchangeLifecycleListener.onLegacyComAck();
    }

    private void closeSessionSockets(byte[] connectionId) {
        // Проверяем, что connectionId не null
        if (connectionId == null) {
            LoggingUtil.warn(TAG, "Attempt to close session with null connection ID");
            return;
        }
        // The terminal closed this session itself, so it is no longer tracked and no -3 is owed.
        forgetProxyConnection(connectionId);
        
        // The session is forgotten even if no socket exists, so a late -3 is never sent for a
        // session the terminal closed itself.
        PBFClientSocketManager clientSocketManager = getSocketByConnectionId(connectionId);
        if (clientSocketManager != null) {
            LoggingUtil.info(TAG, "Closing socket with connection ID: " + Arrays.toString(connectionId));
            removePacketNumbersForConnection(connectionId);
            clientSocketManager.skipProxyCloseCommand();
            clientSocketManager.closeSocket();
            // Removal after closing; the synchronized list makes this single remove thread-safe
            // without holding its monitor.
            socketManagerList.remove(clientSocketManager);
        } else {
            LoggingUtil.warn(TAG, "No socket found for connection ID: " + Arrays.toString(connectionId));
        }
    }

    /**
     * Raw write with no framing, busy flag or coordinator; returns the port manager's result.
     */
    public boolean writeComPort(byte[] data) {
        if (data == null || data.length == 0) {
            LoggingUtil.warn(TAG, "Attempt to write empty or null data to COM port");
            return false;
        }

        if (usbComPortManager == null) {
            LoggingUtil.info(TAG, "COMPORT == NULL");
            return false;
        }

        boolean success = usbComPortManager.writePort(data);

        return success;
    }

    /**
     * Неблокирующая запись на COM: если входящие данные NonBtp ещё обрабатываются — кладём пакет в очередь на main.
     */
    public boolean tryWriteToComPort(byte[] data) {
        // Non-blocking variant that may defer the write to the main looper.
        if (data == null || data.length == 0 || usbComPortManager == null) {
            return false;
        }
        // During NonBtp inbound processing, a copy is reposted to the main looper and true is
        // returned, although the write has not happened yet.
        if (nonBtpUsb.isActive() && processingComPortInbound) {
            byte[] payload = Arrays.copyOf(data, data.length);
            handler.post(() -> tryWriteToComPort(payload));
            return true;
        }
        return tryWriteToComPortBlocking(data);
    }

    /**
     * Синхронная запись в COM; во время обработки входящих данных NonBtp не выполняется.
     */
    private boolean tryWriteToComPortBlocking(byte[] data) {
        // Unlike writeComPortWithSynchronized, this path reports failure to the caller and skips
        // the legacy busy-wait.
        if (data == null || data.length == 0 || usbComPortManager == null) {
            return false;
        }
        if (!isComPortAvailable()) {
            return false;
        }
        // Refuses rather than defers, because the caller waits for this result.
        if (nonBtpUsb.isActive() && processingComPortInbound) {
            LoggingUtil.warn(TAG, "Blocking COM write skipped: inbound processing active");
            return false;
        }

        // Marks a control write so tunnel chunks wait in awaitTunnelWriteSlot until
        // endControlWrite in finally.
        comPortWriteCoordinator.beginControlWrite();
        try {
            if (nonBtpUsb.isActive()) {
                byte[] nonBtpPayload = toNonBtpInnerPayload(data);
                if (nonBtpPayload != null) {
                    // During an exchange, NonBtp uses the exchange ACK timeout and retry count.
                    boolean exchangeActive = exchangeLifecycleListener != null
                            && exchangeLifecycleListener.isExchangeActive();
                    int ackTimeoutMs = exchangeActive
                            ? NonBtpUsbTransport.ACK_TIMEOUT_EXCHANGE_MS
                            : NonBtpUsbTransport.ACK_TIMEOUT_MS;
                    int maxRetries = exchangeActive
                            ? NonBtpUsbTransport.MAX_RETRIES_EXCHANGE
                            : NonBtpUsbTransport.MAX_RETRIES;
                    return nonBtpUsb.writeWithRetry(nonBtpPayload, ackTimeoutMs, maxRetries);
                }
            }
            // The legacy write holds comPortLock, but it does not wait for or set isComPortBusy.
            synchronized (comPortLock) {
                return writeComPort(data);
            }
        } finally {
            comPortWriteCoordinator.endControlWrite();
        }
    }

    /**
     * Отправка финализации на COM как PMT_EVENT_DATA на ConnID серверного сокета.
     */
    public boolean trySendFinalizationToCom(byte[] saPayload) {
        // Sends finalization to the cashier ConnID and reports whether the COM write succeeded.
        if (saPayload == null || saPayload.length == 0) {
            return false;
        }
        if (!isComPortAvailable()) {
            LoggingUtil.error(TAG, "Финализация не отправлена: COM недоступен");
            return false;
        }
        if (serverSocketManager == null || serverSocketManager.getConnectionId() == null) {
            LoggingUtil.error(TAG, "Финализация не отправлена: ConnID server socket не задан");
            return false;
        }
        // Uses the blocking path so the caller learns delivery status, unlike
        // OnDataFromServerSocket.
        byte[] wrapped = wrapData(MsgType.PMT_EVENT_DATA, saPayload, serverSocketManager.getConnectionId());
        // On success the next legacy ACK is treated as belonging to this finalization.
        boolean sent = tryWriteToComPortBlocking(wrapped);
        if (sent) {
            LoggingUtil.info(TAG, "Финализация PMT_EVENT_DATA доставлена на COM (" + saPayload.length + " bytes)");
            notifyComPaymentPayloadSent();
        } else {
            LoggingUtil.error(TAG, "Финализация: запись PMT_EVENT_DATA на COM не удалась");
        }
        return sent;
    }

    /**
     * COM переоткрыт: сброс ready gate, NonBtp и нумерации, host-сокеты закрываются без отправки -3.
     */
    public void onComPortReopened() {
        // Unlike onComPortOpened, this path does not set usbReopenQuiescence, so normal or
        // recovery thresholds apply.
        LoggingUtil.info(TAG, "COM port reopened — reset ready gate, close orphan host sockets");
        beginComLinkRecoveryGate();
        nonBtpUsb.reset();
        enableControlData = false;
        expectedPacketNumbers.clear();
        sendPacketNumbers.clear();
        // Host sockets close without queuing -3, because their ConnIDs belong to the session
        // before the reopen.
        closeOrphanProxyHostSockets(false);
        evaluateProxyReadyGate();
    }

    /**
     * Public method for proper synchronization
     */
    public void writeComPortWithSynchronized(byte[] data) {
        // Fire-and-forget write: failures are logged or trigger fallbacks, and nothing is
        // returned.
        if (usbComPortManager == null) {
            LoggingUtil.warn(TAG, "COM port manager is null, skipping write");
            return;
        }
        // The internal write, including any repost or legacy wait, runs inside a control-write
        // bracket so tunnel chunks yield to it.
        comPortWriteCoordinator.beginControlWrite();
        try {
            writeComPortWithSynchronizedInternal(data);
        } finally {
            comPortWriteCoordinator.endControlWrite();
        }
    }

    private void writeComPortWithSynchronizedInternal(byte[] data) {
        // During NonBtp inbound handling, a copy is reposted to the main looper and written later,
        // outside the inbound pass.
        if (nonBtpUsb.isActive() && processingComPortInbound) {
            byte[] payload = Arrays.copyOf(data, data.length);
            handler.post(() -> writeComPortWithSynchronized(payload));
            return;
        }

        if (nonBtpUsb.isActive()) {
            byte[] nonBtpPayload = toNonBtpInnerPayload(data);
            if (nonBtpPayload != null) {
                boolean exchangeActive = exchangeLifecycleListener != null
                        && exchangeLifecycleListener.isExchangeActive();
                int ackTimeoutMs = exchangeActive
                        ? NonBtpUsbTransport.ACK_TIMEOUT_EXCHANGE_MS
                        : NonBtpUsbTransport.ACK_TIMEOUT_MS;
                int maxRetries = exchangeActive
                        ? NonBtpUsbTransport.MAX_RETRIES_EXCHANGE
                        : NonBtpUsbTransport.MAX_RETRIES;
                // A delivered NonBtp frame ends the write; it never reaches the legacy busy path.
                if (nonBtpUsb.writeWithRetry(nonBtpPayload, ackTimeoutMs, maxRetries)) {
                    return;
                }
                // During an exchange a failed NonBtp write is dropped instead of falling back to
                // legacy framing.
                if (exchangeActive) {
                    LoggingUtil.error(TAG, "NonBtp: отправка не удалась во время операции — "
                            + "откат на legacy BTP запрещён (терминал в режиме FEFD)");
                    return;
                }
            }
            // With the port stopped, a legacy retry could not succeed, so NonBtp stays active.
            if (!isComPortAvailable()) {
                LoggingUtil.error(TAG, "NonBtp: не удалось отправить, COM недоступен — откат на legacy пропущен");
                return;
            }
            LoggingUtil.warn(TAG, "NonBtp: не удалось отправить, повтор по legacy USB");
            // Outside an exchange, a failed NonBtp write switches the transport to legacy and the
            // frame is resent below in legacy form.
            deactivateNonBtpUsbTransport();
        }
        synchronized (comPortLock) {
            // ЖДЁМ пока COM порт освободится, а не пропускаем запись
            long waitStartTime = System.currentTimeMillis();
            // Waits on comPortLock for the previous legacy frame's ACK. After 3 s in total the
            // state is force-reset and this write proceeds anyway.
            while (isComPortBusy) {
                // Ждём максимум 3 секунды
                long elapsed = System.currentTimeMillis() - waitStartTime;
                long remaining = 3000 - elapsed;
                if (remaining > 0) {
                    try {
                        comPortLock.wait(remaining);
                    } catch (InterruptedException e) {
                        LoggingUtil.warn(TAG, "Wait interrupted");
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    // Forced reset drops the previous frame's resend data, so a late NAK for it
                    // cannot resend.
                    LoggingUtil.warn(TAG, "Timeout waiting for COM port, forcing reset");
                    resetComPortState();
                    break;
                }
            }
            
            // The frame is kept for NAK resends and the port stays busy until an ACK, a failure or
            // NAK exhaustion resets it.
            isComPortBusy = true;
            comPortData = data;
            countRepeatedProxyData = 0;
            
            try {
                // A failed or throwing write resets the busy state at once, so queued writers do
                // not wait out the 3 s timeout.
                boolean success = writeComPort(data);
                if (success) {
                    LoggingUtil.debug(TAG, "Data written to COM port");
                } else {
                    LoggingUtil.error(TAG, "Failed to write to COM port");
                    resetComPortState();
                }
            } catch (Exception e) {
                LoggingUtil.error(TAG, "Error writing to COM port: " + e.getMessage());
                resetComPortState();
            }
        }
    }

    @Override
    public void OnDataFromComPort(byte[] data, PBFUsbComPortManager usbComPortManager ) {
        // Raised for the whole callback, including recursive calls for extra frames, so NonBtp
        // writes issued from dispatch are deferred rather than written in the middle of parsing.
        processingComPortInbound = true;
        try {
            if (isDestroyed) {
                return;
            }
            if (data == null || data.length == 0) {
                LoggingUtil.warn(TAG, "Received empty or null data from COM port");
                resetComPortState();
                return;
            }
            // Reads longer than PROXY_MAX_READ_PAYLOAD_BYTES are cut to that size, and the extra
            // bytes are discarded.
            if (data.length > Environment.PROXY_MAX_READ_PAYLOAD_BYTES) {
                LoggingUtil.warn(TAG, "COM read chunk exceeds VPN limit 65536 bytes, truncating");
                data = Arrays.copyOf(data, Environment.PROXY_MAX_READ_PAYLOAD_BYTES);
            }

            LoggingUtil.logHexDump(TAG, data,
                    "READ FROM COM PORT (" + data.length + " bytes):\n",
                    "READ FROM COM PORT (" + data.length + " bytes), first 256:\n");
            LoggingUtil.partial(TAG, "READ FROM COM PORT hashCode: " + usbComPortManager.hashCode());

            // Adopts the manager that delivered the data, so later writes go to the port that
            // actually answered.
            this.usbComPortManager = usbComPortManager;

            if (nonBtpUsb.isActive() && data.length >= 2) {
                LoggingUtil.partial(TAG, String.format(Locale.US,
                        "COM RX %d bytes, head FE%02X %02X",
                        data.length,
                        data[0] & 0xFF,
                        data[1] & 0xFF));
            }

            List<byte[]> innerPackets = new ArrayList<>();
            boolean nonBtpFrameSeen = false;

            // NonBtp parsing applies when the transport is active, when this chunk looks like a
            // NonBtp frame, or when a partial NonBtp frame is buffered.
            if (nonBtpUsb.isActive() || NonBtpUsbTransport.looksLikeFrame(data) || nonBtpUsb.hasReceiveBuffer()) {
                innerPackets = nonBtpUsb.ingest(data);
                for (byte[] inner : innerPackets) {
                    if (!processNonBtpInnerPacket(inner)) {
                        LoggingUtil.error(TAG, "NonBtp: ошибка разбора внутреннего proxy-пакета");
                    }
                }
                // A chunk that looked like a NonBtp frame never reaches the legacy parser, even if
                // no complete packet came out of it.
                if (NonBtpUsbTransport.looksLikeFrame(data)) {
                    nonBtpFrameSeen = true;
                }
                // If NonBtp consumed or buffered anything, the legacy path is skipped; otherwise
                // the same bytes are parsed as legacy below.
                if (nonBtpFrameSeen || !innerPackets.isEmpty() || nonBtpUsb.hasReceiveBuffer()) {
                    return;
                }
            }

            // Leading FE control pairs are parsed only between frames; mid-frame, FE bytes are
            // frame data.
            while (data.length >= 2 && data[0] == DataTypeResult.CMD.getType() && mByteArray.isClean()) {
                LoggingUtil.partial(TAG, "PBF PROXY >>> CMD (legacy)");
                // A NonBtp control byte after FE ends handling of the whole chunk.
                if (NonBtpUsbTransport.isNonBtpControlByte(data[1])) {
                    // Управляющие байты NonBtp здесь не обрабатываются
                    return;
                }
                // NAK from the module: any NonBtp mode falls back to legacy, then the last legacy
                // frame is resent.
                if (data[1] == DataTypeResult.NAK.getType()) {
                    if (nonBtpUsb.isActive()) {
                        LoggingUtil.info(TAG, "BL ответил legacy NAK (0xFE 0x15) — откат на BTP");
                        deactivateNonBtpUsbTransport();
                    }
                    LoggingUtil.info(TAG, "Received NAK, resending data");
                    handleNakResponse();
                } else if (data[1] == DataTypeResult.ACK.getType()) {
                    LoggingUtil.partial(TAG, "Received ACK, resending data");
                    notifyUsbLinkReady();
                    resetComPortState();
                    forwardLegacyAckDuringExchange();
                } else {
                    // An unknown pair in NonBtp mode causes fallback, and the loop exits with the
                    // pair still at the head of data, so it flows into the frame assembly below.
                    if (nonBtpUsb.isActive()) {
                        LoggingUtil.warn(TAG, "Неожиданный ответ BL (FE "
                                + String.format(Locale.US, "%02X", data[1] & 0xFF) + "), откат на BTP");
                        deactivateNonBtpUsbTransport();
                        break;
                    }
                    LoggingUtil.warn(TAG, "Unknown CMD response, sending NAK");
                    usbComPortManager.writePort(CMD_NAK());
                    resetComPortState();
                }

                // A pure control read ends here; otherwise the pair is stripped and the loop
                // checks the next two bytes. FE 06 FE 06 followed by a frame handles two ACKs,
                // then the frame.
                if (data.length == 2) return;
                byte[] newData = new byte[data.length - 2];
                System.arraycopy(data, 2, newData, 0, newData.length);
                data = newData;
            }

            // Сборка legacy-кадра: длина, данные, контрольная сумма
            synchronized (mByteArrayLock) {
                // A new frame starts only when the buffer is clean; its length comes from the
                // first getCountBytesMessLen bytes.
                if (mByteArray.isClean()) {
                    if (data.length < config.getCountBytesMessLen()) {
                        LoggingUtil.warn(TAG, "Not enough data to read message length, waiting for more data");
                        return;
                    }

                    // The length field counts everything after itself, so the total frame is
                    // prefix plus len; for a prefix of 2 and len 20 that is 22 bytes.
                    int len = Utility.byteArrayToInt(Arrays.copyOf(data, config.getCountBytesMessLen()));
                    // A zero length drops the chunk without a NAK and leaves the buffer clean.
                    if (len == 0) return;
                    int totalFrameBytes = config.getCountBytesMessLen() + len;
                    // Oversized frames are rejected with a NAK before any buffering, so the buffer
                    // never grows past the read limit.
                    if (totalFrameBytes > Environment.PROXY_MAX_READ_PAYLOAD_BYTES) {
                        LoggingUtil.error(TAG, "Proxy frame from COM too large: "
                                + totalFrameBytes + " bytes (max 65536)");
                        mByteArray.clear();
                        resetComPortState();
                        if (usbComPortManager != null) {
                            usbComPortManager.writePort(CMD_NAK());
                        }
                        return;
                    }
                    // Tells the buffer how many bytes complete the frame; the start time begins
                    // the 1000 ms window.
                    mByteArray.setRemainingBytes(totalFrameBytes);
                    timeMByteArray = System.currentTimeMillis();
                }

                // A frame not completed within 1000 ms of its first byte is discarded along with
                // the current chunk, and no NAK is sent.
                if (System.currentTimeMillis() > (timeMByteArray + 1000)) {
                    mByteArray.clear();
                    return;
                }

                // The chunk may finish the frame and spill over into the next one; the spill-over
                // is returned by getRemainder.
                mByteArray.addBytes(data);
                if (mByteArray.isDataReady()) {
                    byte[] fullData = mByteArray.getBytes();
                    // Bytes past the frame end are kept before clear(), so a read holding two
                    // frames processes both.
                    byte[] nextFrames = mByteArray.getRemainder();
                    mByteArray.clear();

                    // A bad checksum or body draws a NAK. A good frame was already ACKed inside
                    // processProxyPacket, and the busy state is reset here.
                    if (!processProxyPacket(fullData, true)) {
                        LoggingUtil.error(TAG, "Packet parsing failed, sending NAK");
                        usbComPortManager.writePort(CMD_NAK());
                    } else {
                        resetComPortState();
                    }
                    // The remainder re-enters this method as a new read, recursively, while
                    // mByteArrayLock is still held by this thread.
                    if (nextFrames.length > 0) {
                        OnDataFromComPort(nextFrames, usbComPortManager);
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing exception drops the partial frame, frees the busy flag and NAKs, so the
            // module can resend the whole frame.
            LoggingUtil.error(TAG, "Critical error in OnDataFromComPort: " + e.getMessage());
            synchronized (mByteArrayLock) {
                mByteArray.clear();
            }
            resetComPortState();
            if (usbComPortManager != null) {
                try {
                    usbComPortManager.writePort(CMD_NAK());
                } catch (Exception ex) {
                    LoggingUtil.error(TAG, "Failed to send NAK: " + ex.getMessage());
                }
            }
        } finally {
            // Cleared even on early returns and exceptions, so deferred writes are not blocked
            // forever.
            processingComPortInbound = false;
        }
    }

    /**
     * @param sendLegacyUsbAck true — подтвердить кадр по legacy USB (0xFE 0x06).
     */
    private boolean processProxyPacket(byte[] data, boolean sendLegacyUsbAck) {
        // Verifies the checksum, ACKs the frame on the legacy link, validates the outer length and
        // then dispatches the unwrapped message. The ACK goes out before the length and type
        // checks, so a frame with a valid checksum but an unknown type is still acknowledged.
        if (!checkSum(data)) {
            return false;
        }
        // The first valid frame also reports link-up, since a legacy ACK was just written
        // successfully.
        if (sendLegacyUsbAck && usbComPortManager != null) {
            usbComPortManager.writePort(CMD_ACK());
            notifyUsbLinkReady();
        }
        // The outer length must cover at least the prefix and fit inside the received frame,
        // otherwise the slice below would be empty or out of range.
        int len = Utility.byteArrayToInt(Arrays.copyOf(data, config.getCountBytesMessLen()));
        if (len < config.getCountBytesMessLen() || len > data.length) {
            LoggingUtil.error(TAG, "Invalid proxy frame length: " + len + " (frame " + data.length + " bytes)");
            return false;
        }
        // Slices from after the length prefix up to index len, which removes the trailing checksum
        // and yields exactly the wrap() body.
        byte[] cleanedData = Arrays.copyOfRange(data, config.getCountBytesMessLen(), len);
        MessageWrapper messageWrapper = unwrap(cleanedData);
        if (messageWrapper == null || messageWrapper.getMsgType() == null) {
            LoggingUtil.error(TAG, "Failed to unwrap message or message type is null");
            return false;
        }
        dispatchProxyMessage(messageWrapper);
        return true;
    }

    /** Внутренний BTP-пакет из NonBtp (LEN+type без внешнего LEN+CRC). */
    private boolean processNonBtpInnerPacket(byte[] inner) {
        // Inner packets have no outer length or checksum; they must be at least length plus type
        // bytes before unwrap does its own checks.
        if (inner == null || inner.length < config.getCountBytesMessLen() + config.getCountBytesMessType()) {
            return false;
        }
        MessageWrapper messageWrapper = unwrap(inner);
        if (messageWrapper == null || messageWrapper.getMsgType() == null) {
            LoggingUtil.error(TAG, "NonBtp: не удалось разобрать DataProtokol (unwrap)");
            return false;
        }
        dispatchProxyMessage(messageWrapper);
        return true;
    }

    /**
     * Приводит NonBtp внутренний пакет к формату {@link #unwrap(byte[])} (как в processProxyPacket).
     */
    private byte[] toNonBtpInnerPayload(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        // Reduces a full wrapData frame to its inner body for NonBtp sending: the checksum must
        // match and the outer length must be valid, with the same slice as processProxyPacket.
        if (data.length >= config.getCountBytesMessLen() + config.getCountBytesMessType()) {
            if (checkSum(data)) {
                int len = Utility.byteArrayToInt(Arrays.copyOf(data, config.getCountBytesMessLen()));
                // A frame that fails the checksum or length check is sent unchanged.
                if (len > config.getCountBytesMessLen() && len <= data.length) {
                    return Arrays.copyOfRange(data, config.getCountBytesMessLen(), len);
                }
            }
        }
        return data;
    }

    private void respondToKeepAlive(PBFProxyProtocol.MessageWrapper messageWrapper) {
        LoggingUtil.partial(TAG, "PBF PROXY >>> PMT_EVENT_ACCESS (KeepAlive)");

        // KeepAlive is where the cashier server socket gets its ConnID; a later KeepAlive with a
        // different ID replaces it.
        if (serverSocketManager != null) {
            serverSocketManager.setConnectionId(messageWrapper.getConnectionId());
        }

        if (nonBtpUsb.isActive()) {
            // In NonBtp mode the first KeepAlive switches tunnels to numbered SEND_DATA_CONTROL
            // frames.
            enableNonBtpProxyControl();
        }

        String jsonConfig = getConfigAsJson();
        byte[] jsonBytes = jsonConfig.getBytes(StandardCharsets.UTF_8);
        byte[] responseData = wrapData(MsgType.PMT_EVENT_ACCESS, jsonBytes,
                messageWrapper.getConnectionId());

        if (usbComPortManager != null) {
            writeComPortWithSynchronized(responseData);
            // The reply is counted toward the gate only when a port manager exists, that is, when
            // the reply was actually attempted.
            onKeepAliveResponseSent();
            LoggingUtil.info(TAG, nonBtpUsb.isActive()
                    ? "Ответ KeepAlive с supported_NonBtp (NonBtp USB FEFD/FEFC)"
                    : "Ответ KeepAlive с supported_NonBtp (legacy USB до FEFD от BL)");
        }
    }

    private void dispatchProxyMessage(MessageWrapper messageWrapper) {
        // Routes one unwrapped message by type; types without a case, including PMT_EVENT_RESULT,
        // are ignored.
        switch (messageWrapper.getMsgType()) {
            case PMT_SEND_CMD: {
                LoggingUtil.info(TAG, "PBF PROXY >>> PMT_SEND_CMD");
                // The hex round trip yields a separate copy of the data bytes for the TLV parser.
                byte[] bytes = HexUtil.parseHex(HexUtil.toHexString(messageWrapper.getData()));
                BerTlvParser parser = new BerTlvParser();
                BerTlvs tlvs = parser.parse(bytes, 0, bytes.length);

                BerTlv tlvData;

                // A connection template asks to open a host session; while the gate is closed it
                // is refused with -3, and the break also skips the result check below.
                if ((tlvData = tlvs.find(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION.getTag()))) != null) {
                    // Checked per command, so calling the gate check may itself open the gate.
                    if (!isProxyReadyForHostConnections()) {
                        sendCmdResultHostNotReady(messageWrapper.getConnectionId());
                        break;
                    }

                    BerTlv tlvHostIp = tlvData.find(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_IP.getTag()));
                    BerTlv tlvHostPort = tlvData.find(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_PORT.getTag()));
                    BerTlv tlvHostTimeOut = tlvData.find(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_TIMEOUT.getTag()));

                    // The TLV values are text; missing sub-tags cause a NullPointerException,
                    // which the COM callback catches and answers with a NAK.
                    String hostIp = tlvHostIp.getTextValue();
                    int hostPort = Integer.parseInt(tlvHostPort.getTextValue());
                    // Timeout is given in seconds; "30" becomes 30000 ms for the socket connect
                    // timeout.
                    int hostTimeOut = Integer.parseInt(tlvHostTimeOut.getTextValue()) * 1000; // Convert seconds to milliseconds

                    LoggingUtil.info(TAG, "PBF PROXY TLV >>> " + hostIp + ":" + hostPort);
                    LoggingUtil.info(TAG, "PBF PROXY TLV >>> timeout " + hostTimeOut);

                    startProxyClientConnection(hostIp, hostPort, hostTimeOut,
                            messageWrapper.getConnectionId(), true);
                }

                // A result of -3 in a command means the terminal closed the session, so its host
                // socket closes without sending -3 back.
                if ((tlvData = tlvs.find(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_RESULT.getTag()))) != null) {
                    int connectionResult = Utility.byteArrayToInt( tlvData.getBytesValue() );

                    // Other result codes in PMT_SEND_CMD are ignored.
                    if (connectionResult == -3) {
                        closeSessionSockets(messageWrapper.getConnectionId());
                    }
                }
                break;
            }
            case PMT_SEND_CMD_RESULT: {
                LoggingUtil.info(TAG, "PBF PROXY >>> PMT_SEND_CMD_RESULT");
                try {
                    byte[] cmdResultBytes = HexUtil.parseHex(HexUtil.toHexString(messageWrapper.getData()));
                    BerTlvParser cmdResultParser = new BerTlvParser();
                    BerTlvs cmdResultTlvs = cmdResultParser.parse(cmdResultBytes, 0, cmdResultBytes.length);
                    
                    BerTlv tlvConnectionResult = cmdResultTlvs.find(
                            new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_RESULT.getTag()));
                    if (tlvConnectionResult != null) {
                        int connectionResult = Utility.byteArrayToInt(tlvConnectionResult.getBytesValue());
                        // Any non-zero result from the terminal closes that host session and
                        // reports failure to the listener; errors while parsing are logged only.
                        if (connectionResult != 0) {
                            LoggingUtil.error(TAG, "Connection failed. Result code: " + connectionResult);
                            closeSessionSockets(messageWrapper.getConnectionId());
                            if (connectionResultListener != null) {
                                handler.post(() -> connectionResultListener.onConnectionResult(false));
                            }
                        }
                    }
                } catch (Exception e) {
                    LoggingUtil.error(TAG, "Error processing PMT_SEND_CMD_RESULT: " + e.getMessage());
                }
                break;
            }
            case PMT_SEND_DATA: {
                LoggingUtil.info(TAG, "PBF PROXY >>> PMT_SEND_DATA");
                forwardDataToHost(messageWrapper.getConnectionId(), messageWrapper.getData());
                break;
            }
            case PMT_SEND_DATA_CONTROL: {
                LoggingUtil.info(TAG, "PBF PROXY >>> PMT_SEND_DATA_CONTROL (новый протокол)");
                
                byte[] controlData = messageWrapper.getData();
                // At least 5 bytes are needed: 4 for the sequence number and 1 or more of data.
                if (controlData.length <= 4) {
                    LoggingUtil.error(TAG, "SEND_DATA_CONTROL: слишком короткий payload");
                    break;
                }
                
                // Извлекаем номер пакета
                int packetNumber = Utility.byteArrayToInt(Arrays.copyOf(controlData, 4));
                // Everything after the 4-byte number is socket data, forwarded like PMT_SEND_DATA.
                byte[] socketPayload = Arrays.copyOfRange(controlData, 4, controlData.length);
                
                // Проверяем порядок пакетов
                String connKey = connectionIdKey(messageWrapper.getConnectionId());
                int expected = packetNumberOrZero(expectedPacketNumbers, connKey);
                
                // Sequence handling per ConnID: lower numbers are dropped as duplicates, higher
                // ones resync. With 5 expected, packet 3 is ignored; packet 8 is forwarded and
                // moves the expected number to 9.
                if (packetNumber < expected) {
                    // Повторная отправка - проигнорировать
                    LoggingUtil.info(TAG, "Дубликат пакета " + packetNumber + ", ожидался " + expected + " — игнор");
                    break;
                }
                
                // Skipped numbers are accepted, since gaps cannot be re-requested here; the
                // counter follows the sender.
                if (packetNumber != expected) {
                    LoggingUtil.warn(TAG, "Пакет вне порядка " + packetNumber + ", ожидался " + expected + " — ресинхронизация");
                    // Продолжаем нумерацию с полученного номера
                    expectedPacketNumbers.put(connKey, packetNumber);
                    expected = packetNumber;
                }
                
                // Пересылаем данные как обычный PMT_SEND_DATA
                forwardDataToHost(messageWrapper.getConnectionId(), socketPayload);
                
                // Увеличиваем ожидаемый счетчик
                expectedPacketNumbers.put(connKey, expected + 1);
                
                break;
            }
            case PMT_SEND_DATA_RESULT: {
                LoggingUtil.info(TAG, "PBF PROXY >>> PMT_SEND_DATA_RESULT");
                break;
            }
            case PMT_EVENT_DATA: {
                // Данные для кассового сокета
                LoggingUtil.info(TAG, "PBF PROXY >>> PMT_EVENT_DATA");
                if (serverSocketManager != null) {
                    serverSocketManager.writeSocket(messageWrapper.getData());
                }
                // Data for the cashier during an exchange also tells the listener that the
                // terminal accepted the operation.
                if (exchangeLifecycleListener != null && exchangeLifecycleListener.isExchangeActive()) {
                    exchangeLifecycleListener.onTerminalOperationAccepted();
                }
                break;
            }
            case PMT_EVENT_ACCESS: {
                // During an exchange the reply is posted to the main looper, so its blocking
                // NonBtp write does not run inside the inbound pass.
                if (exchangeLifecycleListener != null && exchangeLifecycleListener.isExchangeActive()) {
                    handler.post(() -> respondToKeepAlive(messageWrapper));
                } else {
                    respondToKeepAlive(messageWrapper);
                }
                break;
            }
            default:
                break;
        }
    }

    private void forwardDataToHost(byte[] connectionId, byte[] payload) {
        // Payloads over 65536 bytes are dropped with an error, not split.
        if (payload != null && payload.length > 65536) {
            LoggingUtil.error(TAG, "PMT_SEND_DATA payload too large for VPN/COM tunnel: "
                    + payload.length + " bytes (max 65536)");
            return;
        }
        // Copies are made because the write happens later on the executor thread while the source
        // arrays may be reused.
        byte[] connCopy = connectionId != null ? Arrays.copyOf(connectionId, connectionId.length) : null;
        byte[] payloadCopy = payload != null ? Arrays.copyOf(payload, payload.length) : null;
        // The single-thread executor keeps host writes in arrival order.
        proxyHostDataExecutor.execute(() -> forwardDataToHostBlocking(connCopy, payloadCopy));
    }

    private void forwardDataToHostBlocking(byte[] connectionId, byte[] payload) {
        if (connectionId == null || payload == null) {
            return;
        }
        // Host sockets take priority; a ConnID matching no host socket may still address the
        // cashier server socket.
        PBFClientSocketManager csm = getSocketByConnectionId(connectionId);
        try {
            if (csm != null) {
                // Сокет ещё подключается — запись ждёт до 3 с
                if (!csm.isSocketInitialized()) {
                    // Writes to a socket still connecting wait up to PROXY_SOCKET_INIT_WAIT_MS for
                    // it instead of failing.
                    csm.writeSocket(payload, Environment.PROXY_SOCKET_INIT_WAIT_MS);
                } else {
                    csm.writeSocket(payload, 0L);
                }
                return;
            }
            // The server socket gets data only for an exact ConnID match; otherwise the data is
            // logged as unroutable and dropped.
            if (serverSocketManager != null && serverSocketManager.getConnectionId() != null
                    && Arrays.equals(connectionId, serverSocketManager.getConnectionId())) {
                LoggingUtil.info(TAG, "PMT_SEND_DATA → server socket (касса)");
                serverSocketManager.writeSocket(payload);
                return;
            }
            LoggingUtil.warn(TAG, "No socket found for connection ID: " + Arrays.toString(connectionId));
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Error writing to socket: " + e.getMessage());
        }
    }

    // Checking received data
    // true - checksum matches
    private boolean checkSum(byte[] data) {
        // Splits off the trailing getCountBytesMessLen bytes as the received sum; only its first
        // two bytes are compared.
        byte[] src = Arrays.copyOf(data, data.length - config.getCountBytesMessLen());
        byte[] crcin = Arrays.copyOfRange(data, data.length - config.getCountBytesMessLen(), data.length);
        byte[] crccalc = calcCRC16(src);

        if (crccalc == null) {
            throw new AssertionError();
        }

        // Both bytes of the computed XOR sum must match the received ones.
        boolean highByteMatches = crcin[0] == crccalc[0];
        boolean lowByteMatches = crcin[1] == crccalc[1];
        return highByteMatches && lowByteMatches;
    }

    // Calculation of the control sums
    private byte[] calcCRC16(byte[] src) {
        if (src == null) return null;

        // XOR-folds even-indexed bytes into the first sum byte and odd-indexed into the second,
        // stopping before the last two bytes. For 01 02 03 04 05 06 the result is 02 06; bytes 05
        // 06 are not included.
        byte[] crccalc = new byte[]{0, 0};
        int i = 0;
        while (i < src.length - 2) {
            crccalc[0] = (byte) (src[i] ^ crccalc[0]);
            crccalc[1] = (byte) (src[i + 1] ^ crccalc[1]);
            i += 2;
        }

        return crccalc;
    }

    // Unpacking protocol
    private PBFProxyProtocol.MessageWrapper unwrap(byte[] cleanedData) {
        if (cleanedData == null) return null;

        // Minimum body size: length, type and ConnID fields; shorter input yields null.
        int headerLen = config.getCountBytesMessLen() + config.getCountBytesMessType() + config.getCountBytesConnectionId();
        if (cleanedData.length < headerLen) return null;

        int len = Utility.byteArrayToInt(Arrays.copyOf(cleanedData, config.getCountBytesMessLen()));
        // The length field counts type, ConnID and data, so data length is len minus those. With
        // 2-byte type, 4-byte ConnID and len 16, that is 10 data bytes; the long type prevents
        // overflow in the bounds check.
        long dataLen = (long) len - config.getCountBytesMessType() - config.getCountBytesConnectionId();
        if (dataLen < 0 || headerLen + dataLen > cleanedData.length) return null;
        // Unknown type values give null, which callers treat as a parse failure.
        int msgTypeValue = Utility.byteArrayToInt(Arrays.copyOfRange(cleanedData, config.getCountBytesMessLen(), config.getCountBytesMessLen() + config.getCountBytesMessType()));

        PBFProxyProtocol.MsgType msgType = null;
        for (PBFProxyProtocol.MsgType value : PBFProxyProtocol.MsgType.values()) {
            if (value.getType() == msgTypeValue) {
                msgType = value;
                break;
            }
        }
        if (msgType == null) return null;

        int posConnectionId = config.getCountBytesMessLen() + config.getCountBytesMessType();
        // ConnID and data are copied out, so the wrapper does not share the caller's buffer.
        byte[] connectionId = Arrays.copyOfRange(cleanedData, posConnectionId, config.getCountBytesConnectionId() + posConnectionId);

        int posDataBytes = config.getCountBytesConnectionId() + posConnectionId;
        byte[] dataBytes = Arrays.copyOfRange(cleanedData, posDataBytes, posDataBytes + len - config.getCountBytesMessType() - config.getCountBytesConnectionId());

        return new PBFProxyProtocol.MessageWrapper(msgType, connectionId, dataBytes);
    }

    // Packaging protocol
    private byte[] wrap(PBFProxyProtocol.MessageWrapper messageWrapper) {
        // Inverse of unwrap: the length covers type, ConnID and data but not itself.
        int len = config.getCountBytesMessType() + config.getCountBytesConnectionId() + messageWrapper.getData().length;
        int msgType = messageWrapper.getMsgType().getType();
        byte[] connectionId = messageWrapper.getConnectionId();
        byte[] data = messageWrapper.getData();

        byte[] lenBytes = Utility.intToByteArray(len, config.getCountBytesMessLen());
        byte[] msgTypeBytes = Utility.intToByteArray(msgType, config.getCountBytesMessType());
        // The ConnID bytes are copied as given; their length is not checked against
        // getCountBytesConnectionId.
        byte[] res = Utility.arraysConcatenate(lenBytes, msgTypeBytes, connectionId, data);

        return res;
    }

    /**
     * Ошибка записи на USB обрабатывается как фатальная USB-ошибка.
     */
    @Override
    public void onWriteError(String errorMessage) {
        // Write errors from the port manager take the same path as any fatal USB error.
        onFatalUsbError(errorMessage);
    }

    public void onFatalUsbError(String errorMessage) {
        errorDescription = errorMessage;
        LoggingUtil.error(TAG, errorMessage);
        // During an exchange, the reset waits for onExchangeFinished; the terminal still gets -3
        // for open sessions now, and their host sockets close.
        if (shouldDeferFatalUsbReset()) {
            deferredFatalUsbError = errorMessage;
            LoggingUtil.warn(TAG, "Deferring full USB reset during active ECR exchange");
            notifyTerminalAboutConnectionLossOnce();
            return;
        }
        // Outside an exchange, recovery runs at once; the link is reported down only if the port
        // is no longer running.
        applyLightUsbRecovery();
        if (!isComPortAvailable()) {
            markUsbLinkNotReady();
        }
    }

    private boolean shouldDeferFatalUsbReset() {
        return exchangeLifecycleListener != null && exchangeLifecycleListener.isExchangeActive();
    }

    /**
     * Лёгкое восстановление после фатальной USB-ошибки: host-сессии прокси закрываются,
     * NonBtp и ready gate сбрасываются, ECR server сохраняется.
     */
    private void applyLightUsbRecovery() {
        // Clears the deferred error, so a later onExchangeFinished does not repeat this recovery.
        deferredFatalUsbError = null;
        // Suppression is set before closing so no -3 is queued or persisted for these sessions; it
        // lifts when the gate next opens.
        suppressPersistedProxyClose = true;
        cancelDeferredPendingCloseFlush();
        // The whole close queue, in memory and on disk, is discarded, so recovery mode below
        // starts from an empty queue.
        pendingProxyCloseConnIds.clear();
        PendingProxyCloseStore.clearAll(context);
        // Host sockets close without -3, and their tracked IDs are cleared.
        closeOrphanProxyHostSockets(false);
        nonBtpUsb.reset();
        enableControlData = false;
        expectedPacketNumbers.clear();
        sendPacketNumbers.clear();
        // Reopen quiescence applies the strictest gate thresholds for the new link.
        usbReopenQuiescence = true;
        serverRestartAttempted = false;
        awaitingConnIdSinceMs = 0;
        // With the pending queue empty, recovery mode stays off, but quiescence still governs the
        // thresholds.
        beginComLinkRecoveryGate();
        evaluateProxyReadyGate();
        // Also drops queued tunnel data, so nothing from the old link reaches the new one.
        applyUsbRecoveryProxyThrottle();
        LoggingUtil.info(TAG, "Light USB recovery applied (proxy host sessions closed, ECR server kept)");
    }

    /**
     * Конец операции: возобновить приостановленные туннели, остальные заглушить на 25 с
     * и применить отложенное восстановление USB.
     */
    public void onExchangeFinished() {
        // Resumes every tunnel, then lets through only those kept from the exchange start; others
        // are muted for the throttle window.
        resumePausedTunnelsAfterExchange();
        int keptPersistent = 0;
        int throttled = 0;
        synchronized (socketManagerList) {
            for (PBFClientSocketManager csm : socketManagerList) {
                if (csm == null) {
                    continue;
                }
                // Tunnels open when the exchange began stay unmuted; tunnels opened during the
                // exchange are muted.
                if (csm.isKeepHostToComAfterExchange()) {
                    csm.setMuteHostToComPostSettlement(false);
                    keptPersistent++;
                    LoggingUtil.info(TAG, "Keep paused tunnel after exchange: "
                            + csm.getHostIp() + ":" + csm.getHostPort()
                            + " bytes=" + csm.getBytesFromHost()
                            + " ConnID=" + connectionIdKey(csm.getConnectionId()));
                } else {
                    // Muted tunnels skip COM writes until postSettlementProxyThrottleUntilMs
                    // passes.
                    csm.setMuteHostToComPostSettlement(true);
                    throttled++;
                }
            }
        }
        postSettlementProxyThrottleUntilMs = System.currentTimeMillis()
                + Environment.POST_SETTLEMENT_PROXY_THROTTLE_MS;
        // With no kept tunnel, the queued tunnel data is dropped; otherwise it stays for the kept
        // tunnels.
        if (keptPersistent == 0) {
            tunnelComWriter.clearQueue();
        }
        LoggingUtil.info(TAG, "Post-settlement proxy throttle 25000 ms"
                + ", throttled tunnels: " + throttled
                + ", kept persistent tunnels: " + keptPersistent);
        // A fatal USB error deferred during the exchange is applied only now, after tunnel flags
        // are set.
        if (deferredFatalUsbError != null) {
            LoggingUtil.warn(TAG, "Applying deferred USB recovery after exchange finished");
            applyLightUsbRecovery();
            if (!isComPortAvailable()) {
                markUsbLinkNotReady();
            }
        }
    }

    public String getErrorDescription() {
        return errorDescription;
    }
    
    /**
     * Очищает описание ошибки (вызывается после обработки ошибки)
     */
    public void clearErrorDescription() {
        errorDescription = null;
    }
    
    /**
     * Логирует потерю/восстановление соединения с банковским хостом
     */
    @Override
    public void onBankHostConnectionLost(PBFClientSocketManager clientSocketManager, boolean isConnectionLost) {
        LoggingUtil.warn(TAG, "Соединение с банковским хостом " + 
                (isConnectionLost ? "потеряно" : "восстановлено"));
    }
    
    /**
     * Отправляет в терминал по каждому ConnectionId код -3 и закрывает host-сокеты (однократно).
     */
    public void notifyTerminalAboutConnectionLoss() {
        // Runs once until the next recovery gate re-arms it; later calls only log.
        notifyTerminalAboutConnectionLossOnce();
    }

    private void notifyTerminalAboutConnectionLossOnce() {
        if (connectionLossProxyNotified) {
            LoggingUtil.warn(TAG, "Terminal connection loss already notified, skipping duplicate");
            return;
        }
        connectionLossProxyNotified = true;
        LoggingUtil.warn(TAG, "Notifying terminal about connection loss");
        // Sends or queues -3 for every known ConnID first, then closes the sockets with
        // skipProxyCloseCommand set so no second close goes out.
        notifyAllTrackedProxyConnectionsClosed();
        // -3 has just gone out (or been queued) for each of these sockets above.
        closeOrphanProxyHostSockets(false);
    }
    
    /**
     * Закрывает все активные сессии при потере соединения
     */
    public void closeAllActiveSessions() {
        // Sends or queues -3 for all sessions, clears counters and the server ConnID, closes every
        // host socket and frees the busy flag.
        LoggingUtil.info(TAG, "Closing all active sessions due to connection loss");
        notifyAllTrackedProxyConnectionsClosed();
        // Clears the server ConnID too, so operations need a fresh KeepAlive before
        // isReadyForOperation passes.
        resetProxyTransportStateAfterUsbReady();
        
        List<PBFClientSocketManager> socketsToClose;
        synchronized (socketManagerList) {
            socketsToClose = new ArrayList<>(socketManagerList);
            socketManagerList.clear();
        }
        
        for (PBFClientSocketManager clientSocketManager : socketsToClose) {
            try {
                // SA sockets use their own loss-close path; one failing close is logged and does
                // not stop the others.
                if (clientSocketManager instanceof SAClientSocketManager) {
                    ((SAClientSocketManager) clientSocketManager)
                            .closeSessionDueToConnectionLoss();
                } else {
                    clientSocketManager.closeSocket();
                }
            } catch (Exception e) {
                LoggingUtil.error(TAG, "Error closing socket during connection loss: " + e.getMessage());
            }
        }
        
        // Frees any writer blocked on the busy wait instead of letting it time out.
        synchronized (comPortLock) {
            isComPortBusy = false;
            comPortLock.notifyAll();
        }
    }

    /**
     * Legacy negative acknowledgement pair, written raw without framing.
     */
    private byte[] CMD_NAK() {
        return new byte[]{DataTypeResult.CMD.getType(), DataTypeResult.NAK.getType()};
    }

    private byte[] CMD_ACK() {
        return new byte[]{DataTypeResult.CMD.getType(), DataTypeResult.ACK.getType()};
    }

    /**
     * Generates configuration as JSON according to the specified format
     */
    private String getConfigAsJson() {
        // KeepAlive reply body; supported_NonBtp true offers the NonBtp transport and
        // confirmation_timeout is a fixed 3500.
        String driverVersion = getBuildVersion();

        // Formatted with the default locale, which affects how the %d buffer size is rendered.
        return String.format(Locale.getDefault(),
                "{\n" +
                        "   \"proxy\": {\n" +
                        "       \"serial_port\": \"%s\",\n" +
                        "       \"buffer_size\": %d,\n" +
                        "       \"version\": \"%s\",\n" +
                        "       \"build_time\": \"%s\",\n" +
                        "       \"os_type\": \"%s\",\n" +
                        "       \"os_version\": \"%s\",\n" +
                        "       \"supported_NonBtp\": true,\n" +
                        "       \"confirmation_timeout\": 3500\n" +
                        "   }\n" +
                        "}",
                getSerialPortInfo(),
                Environment.currentDevice.getMaxBuffer(),
                driverVersion,
                getBuildTime(),
                "Android",
                "Evotor_" + driverVersion);
    }

    // Metod1: Get serial port information
    private String getSerialPortInfo() {
        if (usbComPortManager != null) {
            return usbComPortManager.getSerialPortInfo();
        }
        return "USB_DISCONNECTED";
    }

    // Metod2: Get Build Version
    private String getBuildVersion() {
        // Constant build version, also used as the suffix of os_version in the KeepAlive reply.
        return "0.1.2.44_build266";
    }

    // Metod3: Get Build Time
    private String getBuildTime() {
        try {
            // Try multiple possible package names
            String[] possiblePackages = {
                    "com.example.pbfaisinoterminaldriver",
                    "com.example.pbfaisinoterminaldriver2",
                    "com.example.pbfaisinoterminaldriver4",
                    "com.example.pbfaisinoterminaldriver5"
            };

            for (String basePackage : possiblePackages) {
                try {
                    // Tries each candidate BuildConfig class; a missing class moves to the next,
                    // while a missing BUILD_DATE field goes straight to the fallback.
                    Class<?> buildConfigClass = Class.forName(basePackage + ".BuildConfig");
                    Field buildDateField = buildConfigClass.getField("BUILD_DATE");
                    return (String) buildDateField.get(null);
                } catch (ClassNotFoundException e) {
                    // Continue to next package
                    continue;
                }
            }

            // If BuildConfig not found in any package
            throw new Exception("BuildConfig not found in any package");

        } catch (Exception e) {
            // If no build date is found, today's date in dd.MM.yy is returned, so the reported
            // value changes from day to day.
            LoggingUtil.error(TAG, "Error getting build date: " + e.getMessage());
            // In case of error, return current date
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            return sdf.format(new Date());
        }
    }

    public void cleanupAllConnections() {
        // One-way shutdown; a second call does nothing, and inbound COM data is ignored from here
        // on.
        if (isDestroyed) return;
        
        isDestroyed = true;
        LoggingUtil.info(TAG, "Performing complete connection cleanup");
        
        // Закрываем все сокеты
        List<PBFClientSocketManager> socketsCopy;
        synchronized (socketManagerList) {
            socketsCopy = new ArrayList<>(socketManagerList);
            socketManagerList.clear();
        }
        
        for (PBFClientSocketManager socketManager : socketsCopy) {
            if (socketManager != null) {
                try {
                    socketManager.closeSocket();
                } catch (Exception e) {
                    LoggingUtil.error(TAG, "Error closing socket: " + e.getMessage());
                }
            }
        }
        
        // Небольшая пауза для завершения операций закрытия сокетов
        try {
            // Short pause after closing sockets before counters and the busy flag are reset.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // Сбрасываем все счетчики и состояния
        resetComPortState();
        nonBtpUsb.reset();
        enableControlData = false;
        expectedPacketNumbers.clear();
        sendPacketNumbers.clear();

        // The tunnel writer is shut down and replaced, so later enqueue calls still have a writer.
        if (tunnelComWriter != null) {
            tunnelComWriter.shutdown();
            tunnelComWriter = newProxyTunnelComWriter();
        }
        
        LoggingUtil.info(TAG, "Complete cleanup finished");
    }

    private void handleNakResponse() {
        // Resends the last legacy frame while under the iteration limit. With a limit of 3, the
        // first three NAKs resend and the fourth resets the state; a null frame resets at once.
        if (comPortData != null && countRepeatedProxyData < config.getCountSendingIterations()) {
            countRepeatedProxyData++;
            LoggingUtil.info(TAG, "Resending data, attempt: " + countRepeatedProxyData);
            try {
                writeComPort(comPortData);
            } catch (Exception e) {
                LoggingUtil.error(TAG, "Error resending data: " + e.getMessage());
                resetComPortState();
            }
        } else {
            LoggingUtil.error(TAG, "Max resend attempts reached or no data to resend");
            resetComPortState();
        }
    }

    /**
     * Frees the legacy busy flag, drops resend data and wakes every writer waiting on comPortLock.
     */
    private void resetComPortState() {
        synchronized (comPortLock) {
            isComPortBusy = false;
            comPortData = null;
            countRepeatedProxyData = 0;
            comPortLock.notifyAll();
            LoggingUtil.debug(TAG, "COM port state reset");
        }
    }

    /**
     * Сброс буфера приёма и состояния COM перед новой операцией;
     * открытые туннели приостанавливаются на время операции.
     */
    public void resetBeforeNewOperation() {
        // Clears parse and busy state so leftovers from a previous operation cannot join the new
        // one.
        errorDescription = null;
        awaitingPaymentLegacyComAck = false;
        synchronized (mByteArrayLock) {
            mByteArray.clear();
            LoggingUtil.info(TAG, "Forced reset MByteArray before new operation");
        }
        synchronized (comPortLock) {
            LoggingUtil.info(TAG, "Forced reset COM port state before new operation");
            resetComPortState();
        }
        // Tunnels open now are paused and marked as kept, which decides their treatment in
        // onExchangeFinished.
        pauseOpenTunnelsForExchange();
    }

    /** На время операции открытые туннели не пишут host→COM. */
    private void pauseOpenTunnelsForExchange() {
        // Old exchange flags are cleared on all tunnels; only connected ones are paused and marked
        // kept.
        int paused = 0;
        synchronized (socketManagerList) {
            for (PBFClientSocketManager csm : socketManagerList) {
                if (csm == null) {
                    continue;
                }
                // Resets per-exchange flags so marks from an earlier exchange do not carry over.
                csm.clearExchangeComPolicyFlags();
                if (csm.getState() == PBFClientSocketManager.EState.Ok) {
                    csm.setHostToComPaused(true);
                    csm.setKeepHostToComAfterExchange(true);
                    paused++;
                }
            }
        }
        if (paused > 0) {
            LoggingUtil.info(TAG, "Paused " + paused + " open proxy tunnel(s) for exchange (host→COM)");
        }
    }

    /**
     * Unpauses every tunnel and asks the writer to requeue payloads deferred while paused.
     */
    private void resumePausedTunnelsAfterExchange() {
        synchronized (socketManagerList) {
            for (PBFClientSocketManager csm : socketManagerList) {
                if (csm != null) {
                    csm.setHostToComPaused(false);
                }
            }
        }
        if (tunnelComWriter != null) {
            // Null-guarded because cleanupAllConnections replaces the writer.
            tunnelComWriter.requeueDeferredPaused();
        }
    }

    /**
     * Second bytes of the legacy two-byte control pairs, with CMD as the leading byte.
     */
    public enum DataTypeResult {
        CMD((byte) 0xFE),
        ACK((byte) 0x06),
        NAK((byte) 0x15);

        private final byte type;

        DataTypeResult(byte type) {
            this.type = type;
        }

        public byte getType() {
            return type;
        }
    }

    /**
     * Wire values of the message type field, matched by unwrap through a linear scan over
     * values().
     */
    public enum MsgType {
        PMT_SEND_DATA(1),
        PMT_SEND_DATA_CONTROL(7),       // с нумерацией пакетов
        PMT_SEND_DATA_RESULT(17),
        PMT_SEND_CMD(2),
        PMT_SEND_CMD_RESULT(34),
        PMT_EVENT_DATA(3),
        PMT_EVENT_RESULT(52),
        PMT_EVENT_ACCESS(53);
        
        private final int type;
        
        MsgType(int type) {
            this.type = type;
        }
        
        public int getType() {
            return type;
        }
    }

    /**
     * One-byte BER tags: TAG_CONNECTION holds IP, port and timeout sub-tags; the result frames
     * carry the terminal ID and result tags.
     */
    public enum TLVTags {
        TAG_CONNECTION(new byte[]{(byte) 0xF2}),
        TAG_CONNECTION_IP(new byte[]{(byte) 0x81}),
        TAG_CONNECTION_PORT(new byte[]{(byte) 0x82}),
        TAG_CONNECTION_TIMEOUT(new byte[]{(byte) 0x83}),
        TAG_IDTERMINAL(new byte[]{(byte) 0xC1}),
        TAG_CONNECTION_RESULT(new byte[]{(byte) 0xC3});

        private final byte[] tag;

        TLVTags(byte[] tag) {
            this.tag = tag;
        }

        public byte[] getTag() {
            return tag;
        }
    }

    /**
     * Holds the parsed or outgoing parts of one message; the arrays are stored as given, not
     * copied.
     */
    public static class MessageWrapper {
        private final MsgType msgType;
        private final byte[] connectionId;
        private final byte[] data;

        MessageWrapper(MsgType msgType, byte[] connectionId, byte[] data) {
            this.msgType = msgType;
            this.connectionId = connectionId;
            this.data = data;
        }

        MsgType getMsgType() {
            return msgType;
        }

        byte[] getConnectionId() {
            return connectionId;
        }

        byte[] getData() {
            return data;
        }
    }
}
