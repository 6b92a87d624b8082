/*
 * A singleton TCP relay on a fixed port turns length-prefixed frames into UDP exchanges and writes
 * each reply back in the same frame format. start or ensureListening binds the server socket under
 * the lock and starts one accept thread. That thread closes connections whose source fails
 * isOwnAddress and passes the rest to handleClient on a cached worker pool. handleClient keeps
 * reading frames until end of stream, a malformed frame or shutdown. The volatile isRunning flag
 * is read by every loop, and the pool is replaced whenever it is found shut down.
 */
package com.example.pbfaisinoterminaldriver.pbfProxyProtocol

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import com.example.pbfaisinoterminaldriver.utility.isOwnAddress
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class VPNProxyManager private constructor() {

    /**
     * Read without the lock by the accept thread and every worker thread, so volatile makes a
     * change visible to all of them.
     */
    @Volatile
    private var isRunning = false
    private var serverSocket: ServerSocket? = null
    private var workerPool: ExecutorService = Executors.newCachedThreadPool()
    private val lock = Any()
    private var acceptThread: Thread? = null

   /**
    * Replaces a pool that has been shut down, so later execute calls have a live executor;
    * otherwise the rejected clients would be closed unanswered.
    */
   private fun ensureWorkerPool() {
        if (workerPool.isShutdown || workerPool.isTerminated) {
            workerPool = Executors.newCachedThreadPool()
            LoggingUtil.info(TAG, "VPN worker pool recreated")
        }
    }

    /**
     * Can be called repeatedly: while the socket is bound and open it returns after checking the
     * pool, and otherwise it binds anew.
     */
    fun ensureListening() {
        synchronized(lock) {
            ensureWorkerPool()
            if (isRunning && serverSocket != null && !serverSocket!!.isClosed) return
            startLocked()
        }
    }


    companion object {
        private const val TAG = "VPNProxyManager"
        private const val PORT = 12556
        private const val READ_TIMEOUT_MS = 5000
        private const val HEADER_SIZE = 12
        /**
         * One command byte plus at most 8192 payload bytes, the same payload limit
         * doUdpTransaction enforces.
         */
        private const val VPN_MAX_BODY_LEN = 8193
        // Frame length is an unsigned short covering header, command byte and payload
        private val VPN_MAX_RESPONSE_PAYLOAD = minOf(65536, 0xFFFF - HEADER_SIZE - 1)

        @Volatile
        private var instance: VPNProxyManager? = null

        @JvmStatic
        fun getInstance(): VPNProxyManager {
            // Double-checked locking: the volatile read skips the monitor once the instance
            // exists, and the second check inside stops two racing callers from each creating one.
            return instance ?: synchronized(this) {
            instance ?: VPNProxyManager().also { instance = it }
        }
        }
    }


    fun start() {
        synchronized(lock) {
            startLocked()
        }
    }
    /**
     * The caller must hold lock. If bind fails, the unbound socket is closed, isRunning stays
     * false and no accept thread starts.
     */
    private fun startLocked() {
        if (isRunning && serverSocket != null && !serverSocket!!.isClosed) {
            LoggingUtil.info(TAG, "VPN proxy manager already listening on port $PORT")
            return
        }

        ensureWorkerPool()

        try {
            val socket = ServerSocket()
            try {
                // Set before bind so the port can be bound again while connections from an earlier
                // socket are still closing.
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(PORT))
            } catch (e: IOException) {
                socket.close()
                throw e
            }
            serverSocket = socket
            isRunning = true

            LoggingUtil.info(TAG, "VPN proxy manager listening on port $PORT")
            // Started only after isRunning is true, since runServerLoop exits at once while the
            // flag is false.
            acceptThread = Thread({ runServerLoop() }, "VPN-Accept").also { it.start() }
        } catch (e: IOException) {
            LoggingUtil.error(TAG, "Failed to start VPN proxy manager: ", e)
            isRunning = false
        }
    }

    /**
     * Closing serverSocket from another thread makes accept throw SocketException, which is logged
     * only if isRunning is still true, so a deliberate shutdown ends the loop quietly.
     */
    private fun runServerLoop() {
        while (isRunning) {
            val ss = serverSocket ?: break
            if (ss.isClosed) break
            try {
                val clientSocket = ss.accept()
                // Only this register itself relays for the terminal: its USB tunnel connects from
                // here, whichever own address the terminal names. Other hosts are closed unanswered.
                if (!isRunning || !clientSocket.inetAddress.isOwnAddress()) {
                    try {
                        clientSocket.close()
                    } catch (ignore: IOException) {
                    }
                    continue
                }
                ensureWorkerPool()
                try {
                    workerPool.execute { handleClient(clientSocket) }
                } catch (e: RejectedExecutionException) {
                    LoggingUtil.error(TAG, "Task rejected (pool shutting down): ", e)
                    try {
                        clientSocket.close()
                    } catch (ignore: IOException) {
                    }
                }
            } catch (e: SocketException) {
                if (isRunning) {
                    LoggingUtil.error(TAG, "Socket error in server loop: ", e)
                }
            } catch (e: IOException) {
                if (isRunning) {
                    LoggingUtil.error(TAG, "IO error in server loop: ", e)
                }
            }
        }
    }

    /**
     * Frame layout: an unsigned big-endian 2-byte length counting the 12-byte header and the body,
     * then the header, then a command byte and its payload. The reply echoes the request header
     * unchanged.
     */
    private fun handleClient(socket: Socket) {
        var inputStream: DataInputStream? = null
        var outputStream: DataOutputStream? = null

        try {
            inputStream = DataInputStream(socket.getInputStream())
            outputStream = DataOutputStream(socket.getOutputStream())

            // A timeout while waiting for the length prefix only re-checks isRunning, so an idle
            // connection stays open. A timeout inside readFully reaches the outer catch and closes
            // the connection.
            socket.setSoTimeout(READ_TIMEOUT_MS)

            while (isRunning && !socket.isClosed) {
                val totalLen: Int
                try {
                    totalLen = inputStream.readUnsignedShort()
                } catch (e: EOFException) {
                    break
                } catch (e: SocketTimeoutException) {
                    continue
                }

                // At least 13 bytes are needed: the header plus the command byte. A length of 12
                // ends the connection.
                if (totalLen < HEADER_SIZE + 1) {
                    LoggingUtil.warn(TAG, "Invalid packet length: $totalLen")
                    break
                }

                // Header: int, short, destination address (int), destination port (short)
                val headerBytes = ByteArray(HEADER_SIZE)
                inputStream.readFully(headerBytes)
                val header = ByteBuffer.wrap(headerBytes).order(ByteOrder.BIG_ENDIAN)
                // The first int and short are read only to move the buffer to the destination
                // fields.
                header.int
                header.short.toInt()
                // Bytes C0 A8 01 0A give the address that intToIp renders as 192.168.1.10.
                val daddr = header.int
                val dport = header.short.toInt() and 0xFFFF

                // For example, a totalLen of 100 gives a body of 88 bytes and a UDP payload of 87.
                val bodyLen = totalLen - HEADER_SIZE
                if (bodyLen > VPN_MAX_BODY_LEN) {
                    LoggingUtil.warn(TAG, "Packet body too large: $bodyLen (max $VPN_MAX_BODY_LEN)")
                    break
                }
                val body = ByteArray(bodyLen)
                inputStream.readFully(body)

                if (body.isEmpty()) break

                val cmd = body[0].toInt() and 0xFF
                val payload = body.copyOfRange(1, body.size)

                var responsePayload: ByteArray
                // Command 1 relays UDP and command 2 answers with fixed text. Any other command
                // ends the connection without a reply.
                if (cmd == 1) {
                    LoggingUtil.debug(TAG, "UDP request to ${intToIp(daddr)}:$dport")
                    responsePayload = doUdpTransaction(intToIp(daddr), dport, payload)
                } else if (cmd == 2) {
                    LoggingUtil.debug(TAG, "ICMP request received (not supported)")
                    responsePayload = "ICMP_NOT_SUPPORTED_ON_ANDROID".toByteArray(Charsets.UTF_8)
                } else {
                    LoggingUtil.warn(TAG, "Unknown command: $cmd")
                    break
                }

                // 0xFFFF − 12 − 1 = 65522, which keeps respLen within the unsigned 16-bit prefix
                // that the reader decodes.
                if (responsePayload.size > VPN_MAX_RESPONSE_PAYLOAD) {
                    LoggingUtil.warn(TAG, "Truncating VPN response from ${responsePayload.size} to $VPN_MAX_RESPONSE_PAYLOAD bytes")
                    responsePayload = responsePayload.copyOfRange(0, VPN_MAX_RESPONSE_PAYLOAD)
                }
                val respBody = ByteArray(1 + responsePayload.size)
                respBody[0] = cmd.toByte()
                System.arraycopy(responsePayload, 0, respBody, 1, responsePayload.size)
                // A 100-byte UDP reply gives 12 + 1 + 100 = 113.
                val respLen = HEADER_SIZE + respBody.size

                outputStream.writeShort(respLen)
                outputStream.write(headerBytes)
                outputStream.write(respBody)
                outputStream.flush()

                LoggingUtil.debug(TAG, "Response sent: ${responsePayload.size} bytes")
            }

        } catch (e: Exception) {
            if (isRunning) {
                LoggingUtil.error(TAG, "Error handling client: ", e)
            }
        } finally {
            try {
                inputStream?.close()
                outputStream?.close()
                socket.close()
            } catch (e: IOException) {
                LoggingUtil.error(TAG, "Error closing client socket: ", e)
            }
        }
    }

    /**
     * Each call opens its own unbound datagram socket, sends one packet and waits up to
     * READ_TIMEOUT_MS for one reply. Failures come back as short UTF-8 marker strings, which the
     * caller frames exactly like real reply data.
     */
    private fun doUdpTransaction(host: String, port: Int, payload: ByteArray): ByteArray {
        if (payload.size > 8192) {
            LoggingUtil.warn(TAG, "UDP payload too large: ${payload.size} (max 8192)")
            return "UDP_PAYLOAD_TOO_LARGE".toByteArray(Charsets.UTF_8)
        }
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            socket.setSoTimeout(READ_TIMEOUT_MS)

            val address = InetAddress.getByName(host)
            val packet = DatagramPacket(payload, payload.size, address, port)

            socket.send(packet)

            // 65536 bytes hold any UDP datagram, so the received data is never cut short here. The
            // copy keeps only respPacket.length bytes.
            val buffer = ByteArray(65536)
            val respPacket = DatagramPacket(buffer, buffer.size)
            socket.receive(respPacket)

            return respPacket.data.copyOfRange(0, respPacket.length)

        } catch (e: SocketTimeoutException) {
            LoggingUtil.error(TAG, "UDP transaction timeout for $host:$port")
            return "UDP_TIMEOUT_ERROR".toByteArray(Charsets.UTF_8)
        } catch (e: UnknownHostException) {
            LoggingUtil.error(TAG, "Unknown host: $host")
            return "UNKNOWN_HOST_ERROR".toByteArray(Charsets.UTF_8)
        } catch (e: IOException) {
            LoggingUtil.error(TAG, "UDP IO error: ", e)
            return "UDP_IO_ERROR".toByteArray(Charsets.UTF_8)
        } finally {
            socket?.close()
        }
    }

    /**
     * Emits the most significant byte first, matching the big-endian header read; 0xC0A8010A
     * becomes 192.168.1.10.
     */
    private fun intToIp(ip: Int): String {
        return String.format(
            "%d.%d.%d.%d",
            ip ushr 24 and 0xFF,
            ip ushr 16 and 0xFF,
            ip ushr 8 and 0xFF,
            ip and 0xFF
        )
    }
}
