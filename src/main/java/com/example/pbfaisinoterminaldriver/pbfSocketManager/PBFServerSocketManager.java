package com.example.pbfaisinoterminaldriver.pbfSocketManager;

import android.content.Context;
import android.util.Log;

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class PBFServerSocketManager implements Runnable {
    private static final int BIND_RETRY_COUNT = 5;
    /**
     * Delay before each bind retry, indexed by the retry number. The guard bindAttempt <
     * BIND_RETRY_COUNT keeps the index within 0..4, so there are at most six bind attempts and
     * about 5.8 seconds of waiting in all.
     */
    private static final long[] BIND_RETRY_DELAY_MS = {300L, 500L, 1000L, 2000L, 2000L};

    private final String TAG;

    /**
     * One-element arrays let final fields hold a replaceable reference; the socket array also
     * serves as the lock for swapping the accepted connection.
     */
    private final IServerSocketHandler[] serverSocketHandler = new IServerSocketHandler[1];
    private final ServerSocket[] serverSocket = new ServerSocket[1];
    private final Socket[] socket = new Socket[1];
    private final int hostPort;
    private final int buffSize;
    /**
     * Both timeouts are in milliseconds: the log divides them by 1000, and they go to
     * setSoTimeout, where 0 means wait forever. serverTimeOut bounds the wait for a client, and
     * socketTimeOut bounds each read.
     */
    private final int serverTimeOut;
    private final int socketTimeOut;
    private final Context context;

    private String socketName;
    private byte[] connectionId;

    public void setConnectionId(byte[] connectionId) {
        this.connectionId = connectionId;
    }

    public byte[] getConnectionId() {
        return this.connectionId;
    }

    public PBFServerSocketManager(int hostPort, int buffSize, int serverTimeOut, int socketTimeOut, Context context) {
        this.hostPort = hostPort;
        this.buffSize = buffSize;
        this.serverTimeOut = serverTimeOut;
        this.socketTimeOut = socketTimeOut;
        this.context = context;
        this.TAG = context.getPackageName();
    }

    // Проверяет, что ошибка вызвана занятым портом
    private static boolean isAddressInUse(IOException e) {
        // Matches on the exception text because bind failures arrive as plain IOExceptions. A null
        // message counts as not in use, so that failure is not retried.
        String msg = e.getMessage();
        return msg != null && (msg.contains("EADDRINUSE") || msg.contains("Address already in use"));
    }

    public void setServerSocketHandler(IServerSocketHandler serverSocketHandler) {
        this.serverSocketHandler[0] = serverSocketHandler;
    }

    /**
     * Пишет данные в сокет
     *
     * @param data Массив байт
     */
    public void writeSocket(byte[] data) {
        // Reads the field once, so a concurrent closeSocket, which nulls it, cannot make the check
        // and the write see different sockets.
        Socket current = socket[0];
        if (current == null || current.isClosed()) {
            LoggingUtil.warn(TAG, "Server Socket " + socketName + " is closed or null. Cannot write data");
            return;
        }

        try {
            LoggingUtil.info(TAG, "Server Socket " + socketName + " try to write...");
            OutputStream oStream = current.getOutputStream();
            oStream.write(data);
            oStream.flush();
            LoggingUtil.info(TAG, "Server Socket " + socketName + " wrote data");
        } catch (IOException e) {
            LoggingUtil.error(TAG, "Ошибка при записи в сокет " + socketName + ": " + e.getMessage());
            // A failed write drops the client connection; the reader in run() then fails on its
            // next read and goes back to accepting.
            closeSocket();
        }
    }

    @Override
    public void run() {
        socketName = "127.0.0.1:" + this.hostPort;
        int bindAttempt = 0;
        for (; ; ) {
            try {
                serverSocket[0] = new ServerSocket();
                // Reuse address lets the port be bound again while an earlier connection on it is
                // still in TIME_WAIT.
                serverSocket[0].setReuseAddress(true);
                serverSocket[0].bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), hostPort));
                LoggingUtil.info(TAG, "Server Socket " + socketName + " started successed " + serverTimeOut / 1000 + " sec " + socketTimeOut / 1000 + " sec" + (bindAttempt > 0 ? " (after " + bindAttempt + " retries)" : ""));
                break;
            } catch (IOException e) {
                // A ServerSocket whose bind failed is closed and cleared, so each retry starts
                // from a fresh, unbound socket.
                if (serverSocket[0] != null) {
                    try {
                        serverSocket[0].close();
                    } catch (IOException ignored) {
                    }
                    serverSocket[0] = null;
                }
                // Only the address-in-use case is retried. Any other bind error, or a sixth
                // failure, ends run() without serving.
                if (bindAttempt < BIND_RETRY_COUNT && isAddressInUse(e)) {
                    try {
                        long delay = BIND_RETRY_DELAY_MS[bindAttempt];
                        LoggingUtil.warn(TAG, "Server Socket " + socketName + " bind failed (port in use), retry in " + delay + " ms (attempt " + (bindAttempt + 1) + "/" + BIND_RETRY_COUNT + ")");
                        TimeUnit.MILLISECONDS.sleep(delay);
                        bindAttempt++;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        LoggingUtil.error(TAG, "Interrupted while waiting to retry bind");
                        return;
                    }
                    continue;
                }
                LoggingUtil.error(TAG, "Ошибка при создании ServerSocket: " + e.getMessage());
                return;
            }
        }

        if (serverSocket[0] == null || serverSocket[0].isClosed()) {
            return;
        }
        int countBytes;
        byte[] buf = new byte[this.buffSize];
        byte[] sendData;

        while (serverSocket[0] != null && !serverSocket[0].isClosed()) {
            Socket newSocket;
            try {
                LoggingUtil.info(TAG, "Server Socket " + socketName + " try to accept...");
                // If no client arrives within serverTimeOut, the server shuts itself down instead
                // of waiting again.
                serverSocket[0].setSoTimeout(serverTimeOut);
                newSocket = serverSocket[0].accept();
            } catch (SocketTimeoutException e) {
                LoggingUtil.info(TAG, "Server Socket " + socketName + " Server timeout");
                break;
            } catch (IOException e) {
                // This also happens when stopServer closes the server socket from another thread,
                // which ends the accept loop.
                LoggingUtil.error(TAG, "Ошибка при принятии соединения: " + e.getMessage());
                closeSocket();
                break;
            }

            // Publishing under the lock that closeSocket uses keeps a concurrent close from
            // swapping the field while the read timeout is being set.
            synchronized (socket) {
                socket[0] = newSocket;
                if (socket[0] != null) {
                    try {
                        socket[0].setSoTimeout(socketTimeOut);
                    } catch (IOException e) {
                        LoggingUtil.error(TAG, "setSoTimeout on accepted socket: " + e.getMessage());
                        closeSocket();
                        break;
                    }
                }
            }

            // The socket may already be gone if another thread called closeSocket or stopServer
            // right after it was published. The outer loop then re-checks whether the server is
            // still open.
            if (socket[0] == null || socket[0].isClosed()) {
                Log.w(TAG, "Server Socket " + socketName + " Сокет не существует или закрыт.  Пропускаем обработку");
                continue;
            }
            Log.i(TAG, "Server Socket " + socketName + " receive data. Start while(!socket[0].isClosed())");

            try {
                readLoop:
                while (socket[0] != null && !socket[0].isClosed()) {
                    try {
                        InputStream iStream = socket[0].getInputStream();
                        // Chunks already buffered are delivered one after another; once
                        // available() reports 0, the outer loop starts a fresh blocking read.
                        do {
                            countBytes = iStream.read(buf, 0, buf.length);
                            LoggingUtil.info(TAG, "Server Socket " + socketName + " read " + countBytes + " bytes");
                            if (countBytes < 0) {
                                LoggingUtil.info(TAG, "Server Socket " + socketName + " countBytes < 0");
                                try {
                                    // Closing a socket's input stream closes the socket, so after
                                    // the peer's EOF the readLoop condition fails and the client
                                    // is dropped.
                                    iStream.close();
                                } catch (IOException e) {
                                    LoggingUtil.error(TAG, "Ошибка при закрытии inputStream: " + e.getMessage());
                                }
                                continue readLoop;
                            }
                            // read never returns more than buf.length, so exactly countBytes bytes
                            // are copied. For example, with a 1024-byte buffer and 300 bytes read,
                            // the handler gets a new 300-byte array that the next read into buf
                            // cannot overwrite.
                            sendData = buf.length > countBytes ? Arrays.copyOf(buf, countBytes) : Arrays.copyOf(buf, buf.length);
                            LoggingUtil.logHexDump(TAG, sendData, "Server Socket " + socketName + " read dump (" + sendData.length + " bytes):\n", "Server Socket " + socketName + " read (" + sendData.length + " bytes), first 256 bytes:\n");
                            if (serverSocketHandler[0] != null) {
                                serverSocketHandler[0].OnDataFromServerSocket(sendData, this);
                            }
                        } while (iStream.available() != 0);
                        LoggingUtil.info(TAG, "Server Socket " + socketName + " inputStream.available() == 0");
                    } catch (SocketTimeoutException e) {
                        LoggingUtil.info(TAG, "Server Socket " + socketName + " Socket timeout");
                        break;
                    } catch (IOException e) {
                        LoggingUtil.error(TAG, "Ошибка при чтении из сокета " + socketName + ": " + e.getMessage());
                        break;
                    }
                }
            } finally {
                // However the read loop ended, the client socket is released before the next
                // accept.
                closeSocket();
            }

            LoggingUtil.info(TAG, "Server Socket " + socketName + ". Socket closed");
        }
        // However the loop ended, the bound port is released so a restart can bind it again.
        stopServer();
        LoggingUtil.info(TAG, "Server Socket " + socketName + ". Server stoped");
    }

    /**
     * Swaps the field to null under the lock and closes the socket outside it. When several
     * threads close at once, only one of them gets the socket; the others log that it is already
     * null.
     */
    public void closeSocket() {
        Socket toClose;
        synchronized (socket) {
            toClose = socket[0];
            socket[0] = null;
        }
        if (toClose != null) {
            try {
                LoggingUtil.info(TAG, "Server Socket " + socketName + " try to close Socket...");
                toClose.close();
                LoggingUtil.info(TAG, "Server Socket " + socketName + " Socket closed");
            } catch (IOException e) {
                LoggingUtil.error(TAG, "Ошибка при закрытии сокета: " + e.getMessage());
            }
        } else {
            LoggingUtil.info(TAG, "Server Socket " + socketName + " Socket already null");
        }
    }

    /**
     * Закрывает сокет сервера
     */
    public void stopServer() {
        // Closing the ServerSocket makes a blocked accept in run() throw, which leads run() to
        // call stopServer again; closing an already closed ServerSocket does nothing further.
        LoggingUtil.info(TAG, "Server Socket " + socketName + " try to stop Server...");
        try {
            if (serverSocket[0] != null) {
                serverSocket[0].close();
                LoggingUtil.info(TAG, "Server Socket " + socketName + ". ServerSocket closed");
            }
        } catch (IOException e) {
            LoggingUtil.error(TAG, "Ошибка при закрытии ServerSocket: " + e.getMessage());
        }
        closeSocket();
        synchronized (socket) {
            socket.notifyAll();
        }
    }

}
