/*
 * Drives one payment terminal. Each public payment call goes through the synchronized operation,
 * which fills a section parsed from posconnector.ini with the amount, RRN and terminal ID, builds
 * an SAPacket and runs one exchange. Without a proxy the exchange goes over TCP, with a network
 * scan as fallback; otherwise it goes through the USB proxy. Every exchange opens its own
 * SAClientSocketManager, whose reader thread feeds bytes through OnDataFromClientSocket into a
 * per-socket Exchange buffer while the caller waits in awaitAnswer for an ACK and a complete
 * frame. The decoded answer is cached for the info getters and mapped to a PayResult; a failure
 * becomes an EnumErrorsDriver code that is printed and rethrown unchecked.
 */
package com.example.pbfaisinoterminaldriver;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.pbfaisinoterminaldriver.enums.EnumErrorsDriver;
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.misc.Environment;
import com.example.pbfaisinoterminaldriver.misc.UsbDeviceReadiness;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.PosConnectorItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.RequestItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.ResponseItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.POSConnectorInterface;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket.EnumSAFields;
import com.example.pbfaisinoterminaldriver.pbfProxyProtocol.PBFProxyProtocol;
import com.example.pbfaisinoterminaldriver.pbfProxyProtocol.ProxyConfig;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.IClientSocketHandler;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFClientSocketManager;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.PBFServerSocketManager;
import com.example.pbfaisinoterminaldriver.pbfSocketManager.SAClientSocketManager;
import com.example.pbfaisinoterminaldriver.pbfUsbComportManager.PBFUsbComPortManager;
import com.example.pbfaisinoterminaldriver.printer.PrinterManager;

import java.io.ByteArrayOutputStream;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ru.evotor.devices.drivers.paysystem.PayInfo;
import ru.evotor.devices.drivers.paysystem.PayResult;

/**
 * One payment terminal. Each operation takes its section of posconnector.ini, sends it as one SA
 * exchange to the terminal (over TCP in virtual mode, through the USB proxy otherwise) and turns
 * the answer into a PayResult. A failure prints its EnumErrorsDriver slip and is thrown.
 */
public class AisinoDevice implements IClientSocketHandler, PBFProxyProtocol.ExchangeLifecycleListener {
    private static final String TAG = "AisinoDevice";
    private static final String TID_DISCOVERY_TAG = "TestTidDiscovery";
    /**
     * Upper bound on how long discoverTerminal waits for the network scan to find the terminal,
     * two minutes.
     */
    private static final long SCAN_TIMEOUT_MS = 120_000;

    private final Context context;
    /**
     * Volatile because discovery may replace it with the address where the terminal was found, and
     * later operations and getServerIP must see the new value.
     */
    private volatile String ip;
    private final int port;
    private final String terminalId;
    private final boolean isVirtual;
    private final PrinterManager printerManager;
    /**
     * Stays null when the five-argument constructor is used, which makes operation take the TCP
     * path with discovery instead of the USB path.
     */
    private PBFProxyProtocol proxy;
    private PBFUsbComPortManager comPortManager;
    /**
     * Routes socket callbacks to the waiting exchange: each exchange registers its socket manager
     * here before its reader starts and removes it when done, so late callbacks for a closed
     * socket find nothing and are dropped.
     */
    private final Map<PBFClientSocketManager, Exchange> exchanges = new ConcurrentHashMap<>();
    /**
     * Set only around a USB exchange and reported to the proxy through isExchangeActive.
     */
    private volatile boolean exchangeActive;
    /**
     * Answer of the latest successful operation; the info getters read their fields from it.
     */
    private volatile SAPacket lastAnswer;

    /** A failed operation: its slip text is the message. */
    private static class DriverException extends Exception {
        DriverException(String message) {
            super(message);
        }
    }

    /** What one SA exchange has received so far. */
    private static class Exchange {
        /**
         * Appended by the socket reader thread and scanned by the waiting thread, both while
         * holding this Exchange's monitor.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Set when the socket reports the link lost before the session was completed.
         */
        boolean connectionLost;
    }

    public AisinoDevice(Context context, String ip, int port, String terminalId, boolean isVirtual) {
        this.context = context;
        this.ip = ip;
        this.port = port;
        this.terminalId = terminalId;
        this.isVirtual = isVirtual;
        this.printerManager = PrinterManager.getInstance(context);
    }

    public AisinoDevice(Context context, String ip, int port, String terminalId, boolean isVirtual, PBFServerSocketManager sharedServer) {
        this(context, ip, port, terminalId, isVirtual);
        // Wires the USB path: the proxy serves the shared server socket, its connection results
        // drive UsbDeviceReadiness, and when the server needs recovery the service restarts it and
        // the proxy is moved onto the new one.
        proxy = new PBFProxyProtocol(sharedServer, new ProxyConfig(ip, port, ConfigParser.getInstance(context).getTimeOut(), 2, 1, 4, 3), context);
        sharedServer.setServerSocketHandler(proxy);
        proxy.setExchangeLifecycleListener(this);
        proxy.setConnectionResultListener(UsbDeviceReadiness::setReady);
        proxy.setServerRecoveryCallback(() -> proxy.reattachServerSocketManager(PBFAisinoService.restartSharedServer(context)));
        // Created after the proxy because the proxy is both its data handler and, through
        // onComPortOpened, its open callback; start opens the port on a background thread.
        comPortManager = new PBFUsbComPortManager(context, proxy, proxy::onComPortOpened);
        proxy.setUsbComPortManager(comPortManager);
        comPortManager.start();
    }

    /**
     * Stops the COM port first so no more terminal data reaches the proxy, then drops the proxy's
     * connections and closes the socket of any exchange still running.
     */
    public void destroy() {
        if (comPortManager != null) {
            comPortManager.stop();
        }
        if (proxy != null) {
            proxy.cleanupAllConnections();
        }
        for (PBFClientSocketManager socketManager : exchanges.keySet()) {
            socketManager.closeSocketForAisinoDevice();
        }
    }

    public PayResult payment(PayInfo payInfo) {
        // A sale passes null as the reference number.
        return operation(InitParser.EnumOperationTag.SALE, payInfo, null);
    }

    public PayResult cancelPayment(PayInfo payInfo, String rrn) {
        return operation(InitParser.EnumOperationTag.VOID_SALE, payInfo, rrn);
    }

    public PayResult payback(PayInfo payInfo, String rrn) {
        return operation(InitParser.EnumOperationTag.RETURN, payInfo, rrn);
    }

    public PayResult cancelPayback(PayInfo payInfo, String rrn) {
        return operation(InitParser.EnumOperationTag.VOID_RETURN, payInfo, rrn);
    }

    public PayResult closeSession() {
        // With a null PayInfo, operation sets no amount, so AMOUNT keeps the value the ini section
        // gives it.
        return operation(InitParser.EnumOperationTag.SETTLEMENT, null, null);
    }

    public void openServiceMenu() {
        context.startActivity(new Intent(context, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public String getBankName() {
        // The first call may run a whole test connection to fill lastAnswer; see terminalInfo.
        return terminalInfo().get_Acquirer();
    }

    public int getTerminalNumber() {
        try {
            // A non-numeric terminal ID such as T1 gives 0 instead of an exception.
            return Integer.parseInt(terminalId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getTerminalID() {
        return terminalId;
    }

    public String getMerchCategoryCode() {
        return terminalInfo().get_CommodityCode();
    }

    public String getMerchEngName() {
        return terminalInfo().get_MerchantID();
    }

    public String getCashier() {
        return terminalInfo().get_CashierResponse();
    }

    public String getServerIP() {
        return ip;
    }

    /**
     * True when none of the void and return sections requires the RRN.
     */
    public boolean isNotNeedRRN() {
        for (InitParser.EnumOperationTag tag : new InitParser.EnumOperationTag[]{
                InitParser.EnumOperationTag.VOID_SALE, InitParser.EnumOperationTag.RETURN, InitParser.EnumOperationTag.VOID_RETURN}) {
            // A section without a reference number field counts as not needing it; a section
            // missing from the ini makes findSection throw instead.
            RequestItem rrn = findSection(tag.getDescription(), false).getRequestItemModel(EnumSAFields.REFERENCE_NUMBER);
            if (rrn != null && !rrn.isOptional()) {
                return false;
            }
        }
        return true;
    }

    /** The last answer of the terminal, asked with a test connection when there is none yet. */
    private SAPacket terminalInfo() {
        if (lastAnswer == null) {
            // If the test connection fails, operation throws, so the getters never go on with a
            // null lastAnswer.
            operation(InitParser.EnumOperationTag.TEST_CONNECTION, null, null);
        }
        return lastAnswer;
    }

    /**
     * Synchronized so only one operation per device runs at a time; getters that reach
     * terminalInfo wait for a running payment.
     */
    private synchronized PayResult operation(InitParser.EnumOperationTag tag, PayInfo payInfo, String rrn) {
        LoggingUtil.info(TAG, "Operation " + tag.getDescription() + " on " + ip + ":" + port);
        // The progress screen is shown before any work and closed by the broadcast in finally on
        // every outcome, unchecked errors included.
        ProgressActivity.Companion.setMessage("Следуйте указаниям на терминале");
        context.startActivity(new Intent(context, ProgressActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        try {
            PosConnectorItem section = findSection(tag.getDescription(), false);
            if (payInfo != null) {
                // Price in minor units, rounded half-up to two decimals: 12.345 becomes 12.35,
                // then 1235, sent as 000000001235. longValueExact throws ArithmeticException when
                // the value does not fit a long; that is not a DriverException, so no slip is
                // printed for it.
                long minorUnits = payInfo.getPrice().setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
                section.setRequestItemModel(EnumSAFields.AMOUNT, String.format("%012d", minorUnits));
            }
            section.setRequestItemModel(EnumSAFields.REFERENCE_NUMBER, rrn);
            section.setRequestItemModel(EnumSAFields.TERMINAL_ID, terminalId);
            // Without a proxy the terminal is reached over TCP at ip with discovery as fallback;
            // otherwise the exchange goes through the USB proxy.
            SAPacket answer = proxy == null ? exchangeWithDiscovery(section) : exchangeOverUsb(section);
            // Cached only on success, so a failed operation leaves the previous answer for the
            // getters.
            lastAnswer = answer;
            return toPayResult(section, answer);
        } catch (DriverException e) {
            printerManager.printErrorLog(e.getMessage());
            throw new RuntimeException(e.getMessage());
        } finally {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProgressActivity.ACTION_STOP_ACTIVITY));
        }
    }

    /**
     * byTag matches the section tag instead of its description: discovery looks up its section by
     * tag, operations by description. A new InitParser is built on each call, and the method
     * throws if parsing fails or nothing matches.
     */
    private PosConnectorItem findSection(String name, boolean byTag) {
        InitParser parser = new InitParser(context);
        if (parser.ParseWithRecovery()) {
            for (PosConnectorItem item : parser.getPosConnectorItems()) {
                if (name.equals(byTag ? item.getTag() : item.getDescription())) {
                    return item;
                }
            }
        }
        throw new IllegalStateException("posconnector.ini has no section " + name);
    }

    private PayResult toPayResult(PosConnectorItem section, SAPacket answer) {
        List<String> slip = new ArrayList<>();
        // Copies each response field the section declares from the answer. Non-empty fields whose
        // SA id lies in the debit-amount to credit-count range, or the void debit-amount to void
        // credit-count range, become "name: value" slip lines; the receipt text, split into lines,
        // is put before them.
        for (ResponseItem item : section.getResponseItems()) {
            section.setResponseItemModel(item.getFieldId(), answer.p_sa_m.Get(item.getFieldId().getId()));
            int id = item.getFieldId().getId();
            boolean total = (id >= EnumSAFields.DEBIT_AMOUNT.getId() && id <= EnumSAFields.CREDIT_COUNT.getId())
                    || (id >= EnumSAFields.VOID_DEBIT_AMOUNT.getId() && id <= EnumSAFields.VOID_CREDIT_COUNT.getId());
            if (total && item.getValue() != null && !item.getValue().isEmpty()) {
                slip.add(SAPacket.getTAG_TABLE(item.getFieldId()).trim() + ": " + item.getValue());
            }
        }
        String receipt = answer.get_ReceiptData();
        if (!receipt.isEmpty()) {
            slip.addAll(0, Arrays.asList(receipt.split("\n")));
        }
        // The host's response code when it is present, else the terminal's numeric status.
        String resultCode = answer.get_ResponseCodeHost().isEmpty() ? String.valueOf(answer.get_Status()) : answer.get_ResponseCodeHost();
        return new PayResult(resultCode, answer.get_ReferenceNumber(), slip.toArray(new String[0]));
    }

    private SAPacket buildRequest(PosConnectorItem section) {
        SAPacket request = new SAPacket();
        // Each request field the section declares is put under its SA id with the value currently
        // set on the item.
        for (RequestItem item : section.getRequestItems()) {
            request.p_sa_m.Put(item.getFieldId().getId(), item.getValue());
        }
        return request;
    }

    /**
     * Virtual mode: a terminal that cannot be reached at its IP is looked for on the network by
     * its TID and, once found, used from then on.
     */
    private SAPacket exchangeWithDiscovery(PosConnectorItem section) throws DriverException {
        // Built once, so the same request also goes to the discovered address.
        SAPacket request = buildRequest(section);
        SAPacket answer = exchange(ip, request);
        // null means no connection could be made; every other failure has already thrown, so
        // discovery runs only for an unreachable address.
        if (answer != null) {
            return answer;
        }
        String foundIp = discoverTerminal();
        // Kept for later operations and, through the shared preferences, across restarts of the
        // service.
        ip = foundIp;
        if (PBFAisinoService.sharedPreferences != null) {
            PBFAisinoService.sharedPreferences.edit().putString(PBFAisinoService.PREF_TERMINAL_IP, foundIp).apply();
        }
        answer = exchange(foundIp, request);
        if (answer == null) {
            throw new DriverException(EnumErrorsDriver.TERMINAL_WIFI_IP_CONNECTION_FAILED.logError(foundIp));
        }
        return answer;
    }

    private SAPacket exchangeOverUsb(PosConnectorItem section) throws DriverException {
        // Both the idle wake-up and the wait for proxy readiness must succeed before the proxy is
        // reset and anything is sent.
        if (!proxy.ensureComReadyAfterIdle() || !proxy.awaitReadyForOperation(Environment.PROXY_OPERATION_READY_WAIT_MS)) {
            throw new DriverException(EnumErrorsDriver.COMPORT_READ_TIMEOUT.logError());
        }
        proxy.resetBeforeNewOperation();
        // Kept true for the whole exchange and cleared in finally, where the proxy is also told
        // the exchange finished, whatever the outcome.
        exchangeActive = true;
        try {
            SAPacket answer = exchange(ip, buildRequest(section));
            if (answer == null) {
                throw new DriverException(EnumErrorsDriver.ERROR_CODE_CONNECTION_LOST_CONNECTION_ERROR.logError());
            }
            return answer;
        } finally {
            exchangeActive = false;
            proxy.onExchangeFinished();
        }
    }

    private String discoverTerminal() throws DriverException {
        LoggingUtil.warn(TAG, "Terminal not reachable at " + ip + ", looking for TID " + terminalId);
        // The probe request comes from the ini section tagged TestTidDiscovery.
        PosConnectorItem discovery = findSection(TID_DISCOVERY_TAG, true);
        NetworkScanner scanner = new NetworkScanner(context, port);
        AtomicReference<String> found = new AtomicReference<>();
        AtomicReference<String> scanError = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        scanner.scanNetwork(new NetworkScanner.ScanCallback() {
            @Override
            public void onDeviceFound(String foundIp, String hostname) {
                try {
                    // Runs on the scanner's callback thread: each found host gets a full SA
                    // exchange, and only an answer carrying this terminal's ID counts.
                    // compareAndSet lets just the first matching host win if several answer.
                    SAPacket answer = exchange(foundIp, buildRequest(discovery));
                    if (answer != null && terminalId.equals(answer.get_TerminalID()) && found.compareAndSet(null, foundIp)) {
                        scanner.stopScanning();
                        done.countDown();
                    }
                } catch (DriverException e) {
                    LoggingUtil.warn(TAG, "No TID from " + foundIp + ": " + e.getMessage());
                }
            }

            @Override
            public void onScanComplete(List<String> foundDevices) {
                // Ends the wait even when nothing matched, so the two-minute timeout only bounds a
                // scan that never reports.
                done.countDown();
            }

            @Override
            public void onError(String error) {
                scanError.set(error);
                done.countDown();
            }
        });
        try {
            // Returns on a match, the end of the scan, an error or the timeout; the outcome is
            // read from found and scanError below.
            done.await(SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DriverException(EnumErrorsDriver.INTERRUPTED_EXCEPTION.logError());
        } finally {
            scanner.stopScanning();
        }
        // A match wins even if the scan also reported an error.
        if (found.get() != null) {
            LoggingUtil.info(TAG, "Terminal " + terminalId + " found at " + found.get());
            return found.get();
        }
        if (scanError.get() != null) {
            LoggingUtil.error(TAG, "Scan failed: " + scanError.get());
            throw new DriverException(EnumErrorsDriver.TERMINAL_WIFI_IP_CONNECTION_FAILED.logError(ip));
        }
        // The scan ended or timed out without any host answering with this TID.
        throw new DriverException(EnumErrorsDriver.TERMINAL_WIFI_TID_CONNECTION_FAILED.logError(terminalId));
    }

    /**
     * One SA exchange: the request, the terminal's ACK, then its answer. Returns null when no
     * connection could be made.
     */
    private SAPacket exchange(String host, SAPacket request) throws DriverException {
        // The configured timeout bounds the connect, the write and the whole wait for the answer.
        int timeout = ConfigParser.getInstance(context).getTimeOut();
        SAClientSocketManager socketManager = new SAClientSocketManager(host, port, Environment.READ_BUFFER_SIZE, timeout, timeout, context, proxy);
        socketManager.setClientSocketHandler(this);
        Exchange exchange = new Exchange();
        // Registered before the reader thread starts, so no incoming byte arrives without an
        // Exchange to receive it.
        exchanges.put(socketManager, exchange);
        Thread reader = new Thread(socketManager, "SA exchange " + host + ":" + port);
        reader.start();
        try {
            // A failed write in the WriteError state is an error; any other failed write means no
            // connection and returns null, which lets the caller try discovery.
            if (!socketManager.writeSocket(POSConnectorInterface.getExchangeData(request), timeout)) {
                if (socketManager.getState() == PBFClientSocketManager.EState.WriteError) {
                    throw new DriverException(EnumErrorsDriver.WRITE_SOCKET_IOEXCEPTION.logError());
                }
                return null;
            }
            SAPacket answer = awaitAnswer(socketManager, exchange, reader, System.currentTimeMillis() + timeout);
            // After a decoded answer the finalizing message is written; its result is not checked.
            socketManager.writeSocket(POSConnectorInterface.msgFinalizing);
            return answer;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DriverException(EnumErrorsDriver.INTERRUPTED_EXCEPTION.logError());
        } finally {
            // The session is marked completed before the close, so any lost-connection callback
            // the close raises is ignored by onBankHostConnectionLost.
            socketManager.completeSession();
            socketManager.closeSocketForAisinoDevice();
            exchanges.remove(socketManager);
        }
    }

    private SAPacket awaitAnswer(SAClientSocketManager socketManager, Exchange exchange, Thread reader, long deadline)
            throws DriverException, InterruptedException {
        boolean acked = false;
        synchronized (exchange) {
            while (true) {
                // The whole buffer is rescanned on every wake-up, so a frame split across chunks
                // at any point is still found.
                byte[] data = exchange.received.toByteArray();
                int pos = 0;
                // Leading ACK bytes are skipped and recorded; the flag makes a later failure a 20x
                // code instead of 10x or 30x.
                while (pos < data.length && data[pos] == POSConnectorInterface.msgACK[0]) {
                    acked = true;
                    pos++;
                }
                // A frame starts with byte 2 followed by a two-byte little-endian length, and its
                // total size is that length plus 5: length bytes 10 00 mean 16 + 5 = 21 bytes.
                // Bytes after the frame are ignored.
                if (data.length - pos >= 3 && data[pos] == 2) {
                    int frameLength = (data[pos + 1] & 0xff) + ((data[pos + 2] & 0xff) << 8) + 5;
                    if (data.length - pos >= frameLength) {
                        SAPacket answer = POSConnectorInterface.deserialize(Arrays.copyOfRange(data, pos, pos + frameLength));
                        if (answer == null) {
                            throw new DriverException(EnumErrorsDriver.ERROR_CODE_NO_RESPONSE_AFTER_ACK_READ_ERROR.logError());
                        }
                        return answer;
                    }
                }
                long remaining = deadline - System.currentTimeMillis();
                // A dead reader thread counts as a lost link even if no callback arrived.
                boolean lost = exchange.connectionLost || !reader.isAlive();
                if (lost || remaining <= 0) {
                    // When the deadline passes, TimeOut replaces the socket's state so that
                    // failure picks a timeout code.
                    PBFClientSocketManager.EState state = lost ? socketManager.getState() : PBFClientSocketManager.EState.TimeOut;
                    throw new DriverException(failure(acked, state).logError());
                }
                // Woken early by notifyAll from the socket callbacks; the 100 ms cap makes the
                // loop recheck the reader thread and the deadline.
                exchange.wait(Math.min(remaining, 100));
            }
        }
    }

    /**
     * No ACK: 100 (101 for a terminal on the network); nothing after the ACK: 20x; the link lost
     * before the ACK: 30x, the last digit following the socket's state.
     */
    private EnumErrorsDriver failure(boolean acked, PBFClientSocketManager.EState state) {
        int suffix = state == PBFClientSocketManager.EState.TimeOut ? 1
                : state == PBFClientSocketManager.EState.ConnectionError ? 2
                : state == PBFClientSocketManager.EState.ReadError ? 3 : 0;
        // Examples: acked with ReadError gives 203; not acked with TimeOut gives 101 for a virtual
        // terminal; not acked with ConnectionError gives 302; not acked in any other state gives
        // 300. A code with no matching constant falls back to ERROR_CODE_CONNECTION_LOST.
        int code;
        if (acked) {
            code = 200 + suffix;
        } else if (suffix == 1) {
            code = isVirtual ? 101 : 100;
        } else {
            code = 300 + suffix;
        }
        for (EnumErrorsDriver error : EnumErrorsDriver.values()) {
            if (error.getCode() == code) {
                return error;
            }
        }
        return EnumErrorsDriver.ERROR_CODE_CONNECTION_LOST;
    }

    @Override
    public void OnDataFromClientSocket(byte[] data, PBFClientSocketManager clientSocketManager) {
        // Unknown sockets, such as one already removed in exchange's finally, are ignored.
        Exchange exchange = exchanges.get(clientSocketManager);
        if (exchange != null) {
            synchronized (exchange) {
                exchange.received.write(data, 0, data.length);
                exchange.notifyAll();
            }
        }
    }

    @Override
    public void onBankHostConnectionLost(PBFClientSocketManager clientSocketManager, boolean isConnectionLost) {
        Exchange exchange = exchanges.get(clientSocketManager);
        // Skipped once the session is completed, so the close at the end of a finished exchange is
        // not reported as a loss.
        if (exchange != null && !((SAClientSocketManager) clientSocketManager).isSessionCompleted()) {
            synchronized (exchange) {
                exchange.connectionLost = true;
                exchange.notifyAll();
            }
        }
    }

    @Override
    public boolean isExchangeActive() {
        return exchangeActive;
    }

    @Override
    public void onComPaymentPayloadSent() {
        LoggingUtil.debug(TAG, "Payment request sent to the terminal");
    }

    @Override
    public void onLegacyComAck() {
        LoggingUtil.debug(TAG, "Terminal acknowledged the request");
    }

    @Override
    public void onTerminalOperationAccepted() {
        LoggingUtil.debug(TAG, "Terminal answered the request");
    }
}
