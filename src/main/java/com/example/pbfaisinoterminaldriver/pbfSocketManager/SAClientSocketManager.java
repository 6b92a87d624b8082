/*
 * Connects to a bank host over TCP on its own thread and forwards what it reads to the client
 * socket handler inherited from PBFClientSocketManager. run() connects with a connect timeout and
 * records any failure in state. It then reads until EOF, a read timeout or an I/O error, or until
 * the session is marked complete between reads. A read starting with byte 0x02 is extended until
 * the length given in its header has arrived. Timeouts and read errors are reported to the handler
 * as a lost host connection, and writes are refused once the session is completed.
 */
package com.example.pbfaisinoterminaldriver.pbfSocketManager;

import android.content.Context;
import android.util.Log;

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.pbfProxyProtocol.PBFProxyProtocol;
import com.example.pbfaisinoterminaldriver.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Специализированная версия PBFClientSocketManager для SA
 */
public class SAClientSocketManager extends PBFClientSocketManager implements Runnable {

    private static final String TAG = "ru.evotor.com.example.pbfaisinoterminaldriver2";

    private final String hostIp;
    private final int hostPort;
    private final int buffSize;
    private final int socketConnectTimeOut;
    private final int socketTimeOut;
    private boolean isConnectedToHost = false;
    /**
     * volatile because completeSession, markSessionCompleted and closeSessionDueToConnectionLoss
     * may run on other threads while run() checks the flag between reads.
     */
    private volatile boolean sessionCompleted = false; // Флаг завершения сессии

    public SAClientSocketManager(String host, int port, int buffSize, int timeOutConnect, int timeOut, Context context, PBFProxyProtocol proxyProtocol) {
        super(host, port, buffSize, timeOutConnect, timeOut, context, proxyProtocol);
        this.hostIp = host;
        this.hostPort = port;
        this.buffSize = buffSize;
        this.socketConnectTimeOut = timeOutConnect;
        this.socketTimeOut = timeOut;
        // state starts as Ok; run() later sets it to TimeOut, ConnectionError or ReadError.
        state = EState.Ok;
    }

    @Override
    public void run() {
        byte[] buf = new byte[buffSize];
        Socket localSocket;
        InputStream localInputStream = null;

        try {
            localSocket = new Socket();
            // A connect slower than socketConnectTimeOut ms throws SocketTimeoutException and is
            // recorded as TimeOut; any other failure is recorded as ConnectionError.
            localSocket.connect(new InetSocketAddress(hostIp, hostPort), socketConnectTimeOut);
            // Reads wait up to socketTimeOut, as in PBFClientSocketManager.
            localSocket.setSoTimeout(socketTimeOut);
            String localSocketName = hostIp + ":" + hostPort;

            // The socket and its name are published together under the inherited socket lock.
            synchronized (socket) {
                socket[0] = localSocket;
                socketName = localSocketName;
            }

            LoggingUtil.info(TAG, "Client Socket " + socketName + " created successfully " + socketConnectTimeOut / 1000 + " sec " + socketTimeOut / 1000 + " sec");
            LoggingUtil.info(TAG, "Client Socket " + socketName + " receive data. Start while(!socket[0].isClosed())");
            callOnConnectionResult();
            isConnectedToHost = true;

            // Помечаем сокет как инициализированный
            markSocketAsInitialized();

        } catch (SocketTimeoutException ste) {
            LoggingUtil.info(TAG, "Client Socket " + socketName + " Socket timeout");
            state = EState.TimeOut;
            closeSocket();
            return;
        } catch (IOException e) {
            LoggingUtil.error(TAG, Objects.requireNonNull(e.getMessage()));
            state = EState.ConnectionError;
            closeSocket();
            return;
        }

        try {
            readLoop:
            while (socket[0] != null && !socket[0].isClosed() && !sessionCompleted) {
                try {
                    localInputStream = socket[0].getInputStream();
                    do {
                        int countBytes = localInputStream.read(buf, 0, buf.length);
                        LoggingUtil.info(TAG, "Client Socket " + socketName + " read " + countBytes + " bytes");

                        if (countBytes < 0) {
                            LoggingUtil.info(TAG, "Client Socket " + socketName + " bytesRead < 0");
                            LoggingUtil.info(TAG, "Client Socket " + socketName + " bytesRead < 0");
                            // EOF from the host leaves the loop without changing state or calling
                            // onBankHostConnectionLost; only the cleanup in finally runs.
                            break readLoop;
                        }

                        if (Arrays.toString(buf).length() > 2000) {
                            LoggingUtil.partial(TAG, "Buffer read is: size > 2000 = " + Arrays.toString(buf).length());
                        } else {
                            LoggingUtil.debug(TAG, "Buffer read is: " + Arrays.toString(buf));
                        }
                        LoggingUtil.partial(TAG, "SAClientSocketManager bytesRead > 0");

                        // A growable list is used because a 0x02 frame may need more bytes than
                        // one read returned.
                        ArrayList<Byte> byteList = new ArrayList<>();
                        for (int i = 0; i < countBytes; i++) {
                            byteList.add(buf[i]);
                        }
                        // Пакет с 0x02 в начале: длина в байтах 1-2 (little-endian) плюс 5 служебных байт
                        if (buf[0] == 2) {
                            // Example: header bytes 0x10 and 0x01 give 16 + 256 + 5 = 277 expected
                            // bytes. If the first read returned 100, the loop reads until 277
                            // bytes are collected or EOF. A first read already at or past the
                            // expected length is passed on whole.
                            int expectedLength = (buf[1] & 0xFF) + ((buf[2] & 0xFF) << 8) + 5;
                            while (countBytes < expectedLength) {
                                byte[] additionalBuf = new byte[expectedLength - countBytes];
                                // Each extra read asks only for the bytes still missing from the
                                // frame.
                                int newReadBytes = localInputStream.read(additionalBuf, 0, expectedLength - countBytes);
                                // EOF in the middle of a frame stops collecting, and the partial
                                // frame is still delivered.
                                if (newReadBytes < 0) {
                                    break;
                                }
                                countBytes += newReadBytes;
                                for (int i = 0; i < newReadBytes; i++) {
                                    byteList.add(additionalBuf[i]);
                                }
                            }
                        }

                        Byte[] bByteArray = new Byte[byteList.size()];
                        bByteArray = byteList.toArray(bByteArray);
                        // Unboxes into a new byte[] sized to exactly the bytes collected.
                        byte[] sendData = toPrimitive(bByteArray);

                        LoggingUtil.info(TAG, "SA Client Socket \"" + socketName + "\" read dump:");
                        if (Utility.dumpHexString(sendData).length() > 2000) {
                            LoggingUtil.partial(TAG, Utility.dumpHexString(sendData));
                        } else {
                            LoggingUtil.debug(TAG, Utility.dumpHexString(sendData));
                        }

                        if (clientSocketHandler[0] != null) {
                            clientSocketHandler[0].OnDataFromClientSocket(sendData, this);
                        }

                        // With nothing more buffered, control returns to the outer loop, which
                        // re-checks the session flag before blocking again.
                        if (localInputStream.available() == 0) {
                            LoggingUtil.info(TAG, "Client Socket " + socketName + " inputStream.available() == 0");
                            break;
                        }
                    } while (true);
                } catch (SocketTimeoutException ste) {
                    LoggingUtil.info(TAG, "Client Socket " + socketName + " Socket timeout");
                    // A read left idle for socketTimeOut ms ends the session as TimeOut.
                    state = EState.TimeOut;
                    isConnectedToHost = false;
                    if (clientSocketHandler[0] != null) {
                        // This is reported with isConnectionLost true; the finally block still closes
                        // the stream and the socket after the return.
                        clientSocketHandler[0].onBankHostConnectionLost(this, true);
                    }
                    return;
                } catch (IOException e) {
                    LoggingUtil.error(TAG, Objects.requireNonNull(e.getMessage()));
                    // A read I/O error, including one caused by another thread closing the socket,
                    // is recorded as ReadError and reported just like a timeout.
                    state = EState.ReadError;
                    isConnectedToHost = false;
                    if (clientSocketHandler[0] != null) {
                        clientSocketHandler[0].onBankHostConnectionLost(this, true);
                    }
                    return;
                }
            }
            LoggingUtil.info(TAG, "Client Socket " + this.socketName + ". Socket closed");
        } finally {
            if (localInputStream != null) {
                try {
                    // Closing the input stream also closes the socket; closeSocket is still called
                    // afterwards.
                    localInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Ошибка при закрытии inputStream: " + e.getMessage());
                }
            }
            closeSocket();
        }
    }

    /**
     * Завершает сессию и останавливает чтение из сокета
     */
    public void completeSession() {
        // Repeated calls have no further effect. The flag only stops the read loop at its next
        // check and does not close the socket, so a blocked read keeps waiting.
        if (sessionCompleted) {
            return;
        }

        sessionCompleted = true;
    }

    /**
     * null gives null and an empty array gives an empty one; otherwise each element is unboxed
     * into a new array of the same length.
     */
    private static byte[] toPrimitive(Byte[] array) {
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            return new byte[array.length];
        }
        final byte[] result = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }

    /**
     * Проверяет, завершена ли сессия (по команде или по потере связи)
     *
     * @return true если сессия завершена
     */
    public boolean isSessionCompleted() {
        return sessionCompleted;
    }

    /**
     * Принудительно помечает сессию как завершенную
     */
    public void markSessionCompleted() {
        // Same effect as completeSession, without the early return.
        sessionCompleted = true;
    }

    /**
     * Помечает сокет как полностью инициализированный
     */
    private void markSocketAsInitialized() {
        try {
            // Any exception from setSocketInitialized is logged and swallowed, so it cannot escape
            // run() after a successful connect.
            setSocketInitialized(true);
            LoggingUtil.info(TAG, "Socket marked as initialized: " + socketName);
        } catch (Exception e) {
            LoggingUtil.error(TAG, "Failed to mark socket as initialized: " + e.getMessage());
        }
    }

    /**
     * Переопределяем writeSocket для проверки готовности сокета
     */
    @Override
    public boolean writeSocket(byte[] data) {
        // Проверяем только sessionCompleted, не isConnectedToHost
        if (sessionCompleted) {
            // Returns false without writing once the session is completed, whatever the connection
            // state.
            LoggingUtil.warn(TAG, "Attempt to write to completed session, ignoring");
            return false;
        }

        // Только логируем, если сокет ещё не инициализирован
        if (!isSocketInitialized()) {
            // An uninitialized socket is only logged; the write still goes to the base class.
            LoggingUtil.info(TAG, "Waiting for socket initialization before writing to " + socketName);
        }

        return super.writeSocket(data);
    }

    /**
     * Закрывает сессию и сокет при потере связи
     */
    public void closeSessionDueToConnectionLoss() {
        LoggingUtil.warn(TAG, "Closing session due to connection loss: " + socketName);
        // Unlike completeSession, this also clears isConnectedToHost and calls closeSocket. The
        // flag is set first, so run() will not start another batch of reads.
        sessionCompleted = true;
        isConnectedToHost = false;
        closeSocket();
    }
}
