/*
 * Runs one TCP client connection to a host and relays it: run() connects, publishes the socket,
 * then loops reading host bytes and passes each chunk to the registered IClientSocketHandler,
 * while writeSocket lets other threads send bytes to the same host. The socket and its name live
 * in a one-slot array that also serves as their lock, and atomic flags coordinate threads:
 * socketInitialized gates writes, socketClosed makes closing happen once, and hostToComPaused
 * holds the reader between reads. run() must be running, or have connected, before writeSocket can
 * succeed, because writeSocket only polls for initialization for a bounded time. When the handler
 * is a PBFProxyProtocol, closeSocket also reports the closed connection over the COM port, or
 * queues that report when the port is unavailable.
 */
package com.example.pbfaisinoterminaldriver.pbfSocketManager;

import android.content.Context;

import com.example.pbfaisinoterminaldriver.enums.EnumErrorsDriver;
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.misc.Environment;
import com.example.pbfaisinoterminaldriver.pbfProxyProtocol.PBFProxyProtocol;
import com.example.pbfaisinoterminaldriver.pbfUsbComportManager.IComPortHandler;
import com.example.pbfaisinoterminaldriver.utility.Utility;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance handles a single connection: socketClosed is only ever set to true, so once either
 * close method has run, the read loop exits and later closes do nothing.
 */
public class PBFClientSocketManager  implements Runnable{
    /**
     * The current value is kept in state. The constructor and successful writes set Ok, connect
     * and read failures set TimeOut or ConnectionError, failed writes set WriteError, and a failed
     * close() sets CloseError, which also makes sendCmdCloseSocket skip the proxy report.
     */
    public enum EState {
        TimeOut,
        WriteError,
        ReadError,
        ConnectionError,
        CloseError,
        Ok;
    }

    /**
     * Invoked from callOnConnectionResult, which in this class is reached only after a successful
     * connect in run, and receives the current state.
     */
    public interface IOnConnectionResult {
        void onConnectionResult(EState aState);
    }

    private static final String LOG_TAG = "ru.evotor.com.example.pbfaisinoterminaldriver2 PBFClientSocketManager";

    private final String TAG = "PBFClientSocketManager";
    private final String hostIp;
    private final int hostPort;
    private final int buffSize;
    private final int socketConnectTimeOut;
    private final int socketTimeOut;
    private final IComPortHandler comPortHandler;
    /**
     * Set by the first close call through getAndSet(true) and never cleared here. The read loops
     * check it after every pause wait so that closing ends reading.
     */
    private final AtomicBoolean socketClosed = new AtomicBoolean(false);
    // Флаг, чтобы избежать множественных вызовов sendCmdCloseSocket
    private volatile boolean closeCommandSent = false;
    // Флаг готовности сокета к записи
    private final AtomicBoolean socketInitialized = new AtomicBoolean(false);
    protected IOnConnectionResult connectionResult = null;
    protected byte[] connectionId;
    protected EState state;
    /**
     * One-slot arrays let the final field be shared. The socket array is also the monitor that
     * guards socket[0] and socketName together.
     */
    protected final IClientSocketHandler[] clientSocketHandler = new IClientSocketHandler[1];
    protected final Socket[] socket = new Socket[1];
    protected String socketName;
    /**
     * Running total of the positive byte counts returned by reads. It is never reset, so it counts
     * the whole life of the instance.
     */
    private final AtomicLong bytesFromHost = new AtomicLong(0);

    // Пауза чтения данных хоста (поток чтения ждёт на hostToComPauseLock)
    private final AtomicBoolean hostToComPaused = new AtomicBoolean(false);
    private final Object hostToComPauseLock = new Object();

    /**
     * Stored and read through accessors for code outside this class. closeSocket resets it, and
     * muteHostToComPostSettlement, through clearExchangeComPolicyFlags.
     */
    private final AtomicBoolean keepHostToComAfterExchange = new AtomicBoolean(false);

    private final AtomicBoolean muteHostToComPostSettlement = new AtomicBoolean(false);

    /**
     * Only stores configuration and starts with state Ok. No connection is attempted until run
     * executes.
     */
    public PBFClientSocketManager(String hostIp, int hostPort, int buffSize, int socketConnectTimeOut, int socketTimeOut, Context context, IComPortHandler comPortHandler) {
        this.hostIp = hostIp;
        this.hostPort = hostPort;
        this.buffSize = buffSize;
        this.socketConnectTimeOut = socketConnectTimeOut;
        this.socketTimeOut = socketTimeOut;
        this.state = EState.Ok;
        this.comPortHandler = comPortHandler;
    }

    public void setOnConnectionResult(IOnConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    /**
     * Treats a write failure as an ordinary peer or local close when its message contains one of
     * the listed substrings, for example "Broken pipe". A null message counts as a real error.
     */
    private boolean isBenignSocketClose(IOException e) {
        String msg = e.getMessage();
        if (msg == null) return false;
        return msg.contains("EPIPE") || msg.contains("Broken pipe") || msg.contains("Socket closed") || msg.contains("Socket is closed");
    }

    public byte[] getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(byte[] connectionId) {
        this.connectionId = connectionId;
    }

    public void setClientSocketHandler(IClientSocketHandler clientSocketHandler) {
        this.clientSocketHandler[0] = clientSocketHandler;
    }

    /**
     * Same as the two-argument form, waiting up to Environment.PROXY_SOCKET_INIT_WAIT_MS for run
     * to finish connecting.
     */
    public boolean writeSocket(byte[] data) {
        return writeSocket(data, Environment.PROXY_SOCKET_INIT_WAIT_MS);
    }
    /**
     * Polls socketInitialized every 50 ms until the deadline, so initWaitMs = 500 gives about ten
     * checks. A value of zero or less skips waiting and checks once. An interrupt restores the
     * interrupt flag and fails the write.
     */
    public boolean writeSocket(byte[] data, long initWaitMs) {
        long waitDeadline = initWaitMs <= 0 ? 0 : System.currentTimeMillis() + initWaitMs;
        while (!socketInitialized.get() && initWaitMs > 0 && System.currentTimeMillis() < waitDeadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LoggingUtil.warn(LOG_TAG, "Interrupted while waiting for socket initialization");
                return false;
            }
        }

        if (!socketInitialized.get()) {
            LoggingUtil.error(LOG_TAG, "Socket not initialized within timeout. Cannot write data");
            return false;
        }

        Socket _socket;
        String _socketName;
        // Snapshots the socket and its name under the lock, because a concurrent close can null
        // both at any time. All later checks use these local copies.
        synchronized (this.socket) {
            _socket = this.socket[0];
            _socketName = this.socketName;
        }

        if (_socket == null || _socketName == null) {
            LoggingUtil.warn(LOG_TAG, "Socket not fully initialized (socket: " + (_socket != null) + ", name: " + (_socketName != null) + "). Cannot write data");
            return false;
        }

        LoggingUtil.logHexDump(LOG_TAG, data,
                "Writing " + (data != null ? data.length : 0) + " bytes to " + _socketName + ":\n",
                "Writing " + (data != null ? data.length : 0) + " bytes to " + _socketName + ", first 256 bytes:\n");

        // The socket can be closed between the snapshot and this check. In that case the write is
        // refused without touching state.
        if (_socket != null && _socket.isConnected() && !_socket.isClosed()) {
            OutputStream os;
            try {
                os = _socket.getOutputStream();
            } catch (IOException e) {
                LoggingUtil.warn(LOG_TAG, "Cannot get output stream: " + e.getMessage());
                return false;
            }
            try {
                LoggingUtil.info(LOG_TAG, "Client Socket " + _socketName + " try to write...");
                os.write(data);
                os.flush();
                LoggingUtil.info(LOG_TAG, "Client Socket " + _socketName + " wrote data");
                this.state = EState.Ok;
                return true;
            }catch(IOException e){
                String errorDescription;
                if (isBenignSocketClose(e)) {
                    errorDescription = "Socket connection broken";
                    LoggingUtil.info(LOG_TAG, errorDescription + " (normal): " + e.getMessage());
                } else {
                    errorDescription = EnumErrorsDriver.WRITE_SOCKET_IOEXCEPTION.logError() + e.getMessage();
                    LoggingUtil.error(LOG_TAG, errorDescription + ": " + e);
                    if (comPortHandler != null) {
                        comPortHandler.onWriteError(errorDescription);
                    }
                }
                this.state = EState.WriteError;
                if (!isBenignSocketClose(e) && comPortHandler != null) {
                    comPortHandler.onWriteError("Socket connection broken");
                }
                closeSocket();
                return false;
            }
        } else {
            String socketState = _socket != null ? 
                (_socket.isConnected() ? "connected" : "not connected") + 
                (_socket.isClosed() ? ", closed" : "") : "null";
            LoggingUtil.warn(LOG_TAG, "Client Socket " + _socketName + " is " + socketState + ". Cannot write data");
            return false;
        }
    }


    /**
     * Reads connectionResult and state without synchronization, so the callback sees whatever
     * state was last written.
     */
    protected void callOnConnectionResult() {
        if (this.connectionResult != null) {
            this.connectionResult.onConnectionResult(this.state);
        }
    }


    /**
     * The first try block connects and publishes the socket. The second reads until end of stream,
     * a timeout, an I/O error or a close from another thread. The finally block always clears
     * initialization and tears the connection down.
     */
    public void run() {
        byte[] buf = new byte[buffSize];
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            Socket _socket = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(this.hostIp, this.hostPort);
            // Bounded by socketConnectTimeOut. A connect timeout raises SocketTimeoutException,
            // which is caught below as TimeOut rather than ConnectionError.
            _socket.connect(sockaddr, this.socketConnectTimeOut);
            // After this, a read that waits longer than socketTimeOut ms throws
            // SocketTimeoutException, which ends the loop with state TimeOut. Under
            // java.net.Socket rules, zero means reads block indefinitely.
            _socket.setSoTimeout(this.socketTimeOut);
            String _socketName = this.hostIp + ":" + this.hostPort;
            synchronized (this.socket) {
                this.socket[0] = _socket;
                this.socketName = _socketName;
            }
            LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " created successfully...");
            // Set only after socket[0] and socketName are published, so a writer that sees true
            // also finds both fields filled.
            socketInitialized.set(true);
            callOnConnectionResult();
        } catch (SocketTimeoutException e) {
            LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " Socket timeout");
            this.state = EState.TimeOut;
            socketInitialized.set(false);
            closeSocket();
            return;
        } catch (IOException e) {
            LoggingUtil.error(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            this.state = EState.ConnectionError;
            socketInitialized.set(false);
            closeSocket();
            return;
        }

        boolean socketAlreadyClosed = false;
        try {
            synchronized (this.socket) {
                // A close from another thread may already have nulled the slot between connecting
                // and this point. Streams are taken only from a live socket.
                if (this.socket[0] != null && !this.socket[0].isClosed()) {
                    inputStream = socket[0].getInputStream();
                    outputStream = socket[0].getOutputStream();
                } else {
                    LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " already closed before getting streams");
                    socketAlreadyClosed = true;
                }
            }

            if (!socketAlreadyClosed) {
                // The outer loop re-reads the socket slot before and after the pause wait, because
                // closeSocket can clear it while the reader is parked.
                readLoop:
                while(true) {
                    Socket _socket;
                    synchronized (this.socket) {
                        _socket = this.socket[0];
                    }
                    if (_socket == null || _socket.isClosed()) {
                        LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " is closed, breaking loop");
                        break;
                    }
                    waitWhileHostToComPaused();
                    if (this.socketClosed.get()) {
                        break;
                    }
                    synchronized (this.socket) {
                        _socket = this.socket[0];
                    }
                    if (_socket == null || _socket.isClosed()) {
                        break;
                    }
                    int bytesRead;
                    // The inner loop reads repeatedly while more data is already buffered.
                    // Otherwise it returns to the outer loop so the socket and pause checks run
                    // again.
                    while(true) {
                        waitWhileHostToComPaused();
                        if (this.socketClosed.get()) {
                            bytesRead = -1;
                        } else {
                            // Blocks until data arrives, end of stream (-1), the read timeout, or
                            // an IOException when another thread closes the socket.
                            bytesRead = inputStream.read(buf, 0, buf.length);
                            LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " read " + bytesRead + " bytes");
                            if (bytesRead > 0) {
                                bytesFromHost.addAndGet(bytesRead);
                            }
                            if (bytesRead < 0) {
                                LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " bytesRead < 0");
                            } else {
                                /* Длинный буфер (более 2000 символов) логируем через partial. */
                                if (Arrays.toString(buf).length() > 2000) {
                                    LoggingUtil.partial(LOG_TAG, "Buffer read is: " + Arrays.toString(buf));
                                } else {
                                    LoggingUtil.debug(LOG_TAG, "Buffer read is: " + Arrays.toString(buf));
                                }
                                LoggingUtil.partial(LOG_TAG,
                                        "PBFClientSocketManager bytesRead > 0");
                                // Copies just the bytes read, for example 100 bytes out of a
                                // 4096-byte buffer, so the handler gets its own array while buf is
                                // reused for the next read.
                                byte[] sentData = Arrays.copyOf(buf, Math.min(buf.length, bytesRead));
                                LoggingUtil.logHexDump(LOG_TAG, sentData,
                                        "Buffer read (" + bytesRead + " bytes): " + Arrays.toString(sentData)
                                        + "\nProxy Client Socket \"" + this.socketName + "\" read dump:\n",
                                        "Buffer read (" + bytesRead + " bytes) from socket \"" + this.socketName + "\", first 256 bytes:\n");
                                if (this.clientSocketHandler[0] != null) {
                                    this.clientSocketHandler[0].OnDataFromClientSocket(sentData, this);
                                }
                                // Any bytes already buffered are read at once through the inner
                                // loop. When none are buffered, control falls through to the
                                // bytesRead check and back to the outer loop.
                                if (inputStream.available() != 0) {
                                    continue;
                                }
                                LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " inputStream.available() == 0");
                            }
                        }
                        // Reached with -1 after end of stream or after socketClosed was seen. Any
                        // other count continues the outer loop.
                        if (bytesRead < 0) {
                            LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " bytesRead < 0");
                            break;
                        }
                        continue readLoop;
                    }
                    break;
                }
                LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + ". Socket closed");
            }
        } catch (SocketTimeoutException e) {
            LoggingUtil.error(LOG_TAG, "Client Socket " + this.socketName + " Socket timeout: " + e.getMessage());
            this.state = EState.TimeOut;
        } catch (IOException e) {
            LoggingUtil.error(LOG_TAG, "Client Socket " + this.socketName + " IOException: " + e.getMessage());
            // This also covers the exception a blocked read gets when closeSocket closes the
            // socket from another thread.
            this.state = EState.ConnectionError;
        } finally {
            // Гарантируем закрытие inputStream и outputStream
            try {
                // Cleared first so that concurrent writers stop before the streams are closed.
                socketInitialized.set(false);

                if (inputStream != null) {
                    inputStream.close();
                    LoggingUtil.info(LOG_TAG, "InputStream закрыт");
                }
                if (outputStream != null) {
                    outputStream.close();
                    LoggingUtil.info(LOG_TAG, "OutputStream закрыт");
                }
            } catch (IOException e) {
                LoggingUtil.error(LOG_TAG, "Ошибка при закрытии inputStream: " + e.getMessage());
            }
            java.net.Socket _socket;
            synchronized (this.socket) {
                _socket = this.socket[0];
            }
            // Closing the streams above closed the socket too; closeSocket still runs unless
            // another thread has already cleared it, so the proxy learns the host closed.
            if (_socket != null) {
                closeSocket();
            }
        }
    }

    /**
     * Marks the close report as already sent, so a following closeSocket skips it. closeSocket
     * resets the flag when it finishes, so this must be called before each close it should affect.
     */
    public void skipProxyCloseCommand() {
        this.closeCommandSent = true;
    }

    /**
     * Builds a PMT_SEND_CMD_RESULT message carrying a terminal-id TLV and a connection-result TLV
     * of -3, and sends it over the COM port or queues it. It returns early if already sent, if
     * state is CloseError, or if connectionId is null or all zero bytes.
     */
    public void sendCmdCloseSocket(){
        try {
            LoggingUtil.info(LOG_TAG, "Sending close command for connection: " + Arrays.toString(this.connectionId) + ", socket: " + this.socketName);
            
            // Защита от множественных вызовов
            if (this.closeCommandSent) {
                return;
            }
            // Set before the later checks, so the early returns below also leave it set until
            // closeSocket resets it or an exception clears it.
            this.closeCommandSent = true;
            
            // Проверяем состояние сокета
            if (this.state == EState.CloseError) {
                LoggingUtil.info(LOG_TAG, "Socket already in close state, skipping sendCmdCloseSocket");
                return;
            }
            
            // Проверяем, что connectionId установлен и не равен нулям
            if (this.connectionId == null) {
                LoggingUtil.warn("ru.evotor.com.example.pbfaisinoterminaldriver2", "Connection ID is null for socket: " + this.socketName);
                return;
            }
            
            boolean allZeros = true;
            for (byte b : this.connectionId) {
                if (b != 0) {
                    allZeros = false;
                    break;
                }
            }
            
            if (allZeros) {
                LoggingUtil.warn("ru.evotor.com.example.pbfaisinoterminaldriver2", "Connection ID is all zeros for socket: " + this.socketName + ", cannot send close command");
                return;
            }
            
            // Формируем ответ с кодом -3
            String errorCode = Utility.toHexString(-3);
            byte[] answerTLV = new BerTlvBuilder().
                    addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_IDTERMINAL.getTag()),
                            "556E6B6E6F776E").
                    addHex(new BerTag(PBFProxyProtocol.TLVTags.TAG_CONNECTION_RESULT.getTag()),
                            errorCode).
                    buildArray();

            // Если мы работаем с PBFProxyProtocol, отправляем сообщение через COM-порт
            if (this.comPortHandler instanceof PBFProxyProtocol) {
                PBFProxyProtocol proxyProtocol = (PBFProxyProtocol) this.comPortHandler;
                byte[] wdata = proxyProtocol.wrapData(PBFProxyProtocol.MsgType.PMT_SEND_CMD_RESULT, answerTLV, this.connectionId);
                // При state == Ok закрытие ставится в постоянную очередь, иначе во временную
                boolean persistClose = (this.state == EState.Ok);
                if (!proxyProtocol.isComPortAvailable()) {
                    if (persistClose) {
                        proxyProtocol.queueProxyClose(this.connectionId);
                    } else {
                        proxyProtocol.queueProxyCloseEphemeral(this.connectionId);
                    }
                    LoggingUtil.warn(LOG_TAG, "Close command queued, COM unavailable, ConnID=" + Arrays.toString(this.connectionId));
                } else {
                    proxyProtocol.writeComPortWithSynchronized(wdata);
                    LoggingUtil.info(LOG_TAG, "Close command sent, ConnID=" + Arrays.toString(this.connectionId));
                }
            } else {
                LoggingUtil.warn(LOG_TAG, "Cannot send close command - proxy protocol not available");
            }
        } catch (Exception e) {
            LoggingUtil.warn(LOG_TAG, "Error sending close command: " + e.getMessage());
            // Сбрасываем флаг в случае ошибки
            this.closeCommandSent = false;
        }
    }

    /**
     * Closes once. It clears initialization, unpauses the reader so it can see socketClosed,
     * clears exchange policy flags, empties the slot and socketName under the lock, sends the
     * proxy report, and then closes the socket, which wakes a blocked read.
     */
    public void closeSocket() {
        // Сбрасываем флаг готовности сокета
        socketInitialized.set(false);
        
        // Сначала проверяем состояние сокета, чтобы не отправлять команду для уже закрытого сокета
        if (this.socketClosed.getAndSet(true)) {
            // Сокет уже закрыт, не отправляем команду закрытия
            return;
        }
        setHostToComPaused(false);
        clearExchangeComPolicyFlags();
        
        // Проверяем, является ли это proxy режимом
        boolean isProxyMode = this.comPortHandler instanceof PBFProxyProtocol;
        
        Socket socketToClose = null;
        synchronized (this.socket) {
            if (this.socket[0] != null) {
                socketToClose = this.socket[0];
            }
            this.socket[0] = null;
            this.socketName = null;
            this.socket.notifyAll(); // Уведомляем все ожидающие потоки
        }
        
        // Отправляем команду закрытия через прокси-протокол
        // Делаем это для всех случаев в proxy режиме, независимо от state
        if (isProxyMode && PBFProxyProtocol.isValidProxyConnectionId(this.connectionId)) {
            sendCmdCloseSocket();
        }

        if (socketToClose != null) {
            try {
                LoggingUtil.info(LOG_TAG, "Client Socket try to close Socket...");
                socketToClose.close();
                LoggingUtil.info(LOG_TAG, ". Socket closed");
            } catch (IOException e) {
                this.state = EState.CloseError;
                LoggingUtil.error(LOG_TAG, "Error closing socket: " + e.getMessage());
            } finally {
                closeCommandSent = false;
            }
        } else {
            LoggingUtil.info(LOG_TAG, "Client Socket already closed or null");
            closeCommandSent = false;
        }
    }

    /**
     * Shares the once-only guard with closeSocket, but sends no proxy report, leaves the exchange
     * policy flags alone and keeps socketName, so the log lines below still show the host address.
     */
    public void closeSocketForAisinoDevice() {
        // Сбрасываем флаг готовности сокета
        socketInitialized.set(false);
        
        // Используем getAndSet для атомарной проверки и установки
        if (this.socketClosed.getAndSet(true)) {
            // Сокет уже закрыт, ничего не делаем
            return;
        }
        
        // Снимаем паузу, чтобы поток чтения не ждал
        setHostToComPaused(false);

        Socket socketToClose = null;
        synchronized (this.socket) {
            if (this.socket[0] != null) {
                socketToClose = this.socket[0];
                this.socket[0] = null;
            }
        }

        if (socketToClose != null) {
            try {
                LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " try to close Socket...");
                socketToClose.close();
                LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + ". Socket closed");
            } catch (IOException e) {
                this.state = EState.CloseError;
                LoggingUtil.error(LOG_TAG, "Error closing socket: " + e.getMessage());
            } finally {
                closeCommandSent = false;
            }
        } else {
            LoggingUtil.info(LOG_TAG, "Client Socket " + this.socketName + " already closed or null");
            closeCommandSent = false;
        }
    }

    public EState getState() {
        return state;
    }

    public int getHostPort() {
        return hostPort;
    }

    public String getHostIp() {
        return hostIp;
    }

    public long getBytesFromHost() {
        return bytesFromHost.get();
    }

    public boolean isHostToComPaused() {
        return hostToComPaused.get();
    }

    /**
     * Only unpausing notifies waiters. Pausing just sets the flag, which the reader checks before
     * each read, so a read already blocked is not interrupted.
     */
    public void setHostToComPaused(boolean paused) {
        synchronized (hostToComPauseLock) {
            hostToComPaused.set(paused);
            if (!paused) {
                hostToComPauseLock.notifyAll();
            }
        }
    }

    public boolean isKeepHostToComAfterExchange() {
        return keepHostToComAfterExchange.get();
    }

    public void setKeepHostToComAfterExchange(boolean keep) {
        this.keepHostToComAfterExchange.set(keep);
    }

    public boolean isMuteHostToComPostSettlement() {
        return muteHostToComPostSettlement.get();
    }

    public void setMuteHostToComPostSettlement(boolean mute) {
        this.muteHostToComPostSettlement.set(mute);
    }

    public void clearExchangeComPolicyFlags() {
        this.keepHostToComAfterExchange.set(false);
        this.muteHostToComPostSettlement.set(false);
    }

    /**
     * Parks the reader while paused and the socket is not closed, rechecking every 200 ms in case
     * a notification is missed. An interrupt restores the thread's interrupt flag and returns,
     * letting reading resume.
     */
    private void waitWhileHostToComPaused() {
        synchronized (hostToComPauseLock) {
            while (hostToComPaused.get() && !socketClosed.get()) {
                try {
                    hostToComPauseLock.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public boolean isSocketInitialized() {
        return socketInitialized.get();
    }

    /**
     * Lets subclasses change the write gate directly, bypassing the connect and close paths that
     * normally set it.
     */
    protected void setSocketInitialized(boolean initialized) {
        socketInitialized.set(initialized);
    }
}
