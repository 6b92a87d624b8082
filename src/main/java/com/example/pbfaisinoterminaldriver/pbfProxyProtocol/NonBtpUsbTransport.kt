/*
 * Frames outgoing payloads as numbered, CRC-checked command frames over a byte port, and parses
 * incoming bytes back into command payloads and acknowledgements. Incoming chunks go through
 * ingest. Each valid command frame is acknowledged with its own id and has its payload returned.
 * Each ack frame records its id and wakes any sender blocked in writeWithRetry, which resends
 * under a fresh id until that id is acknowledged or the retries run out. Any valid ack or command
 * sets isActive and runs the onLinkReady callback.
 */
package com.example.pbfaisinoterminaldriver.pbfProxyProtocol

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import com.example.pbfaisinoterminaldriver.utility.Utility
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Command frame: FE FD, uint16 length (big endian, id + payload + 2), 8-byte id (little endian), payload, CRC16.
 * Ack frame: FE FC, 8-byte id.
 */
class NonBtpUsbTransport(
    private val logTag: String,
    private val port: (ByteArray) -> Boolean,
    private val crc16: (ByteArray) -> ByteArray?,
    private val onLinkReady: Runnable = Runnable { }
) {
    // Set only by activate and cleared by reset, so it turns true after the first valid ack or
    // command frame.
    @Volatile
    var isActive = false
        private set

    @Volatile
    private var receiveBuffer: ByteArray = ByteArray(0)
    private val packetIdSeq = AtomicLong(1L)
    // Ids acknowledged by the peer but not yet claimed by waitForAck, guarded by ackLock.
    private val pendingAckIds = HashSet<Long>()
    private val ackLock = ReentrantLock()
    private val ackAvailable = ackLock.newCondition()
    // Serializes writeWithRetry so that only one command waits for its ack at a time.
    private val writeLock = ReentrantLock()

    fun activate() {
        if (isActive) return
        isActive = true
        LoggingUtil.info(logTag, "Активирован USB NonBtp (0xFEFD/0xFEFC)")
    }

    // signalAll wakes blocked writers. With the set emptied they find no id, so they wait again
    // until their own deadline.
    fun reset() {
        isActive = false
        receiveBuffer = ByteArray(0)
        ackLock.withLock {
            pendingAckIds.clear()
            ackAvailable.signalAll()
        }
    }

    fun hasReceiveBuffer(): Boolean = receiveBuffer.isNotEmpty()

    @Synchronized
    fun ingest(chunk: ByteArray?): List<ByteArray> {
        if (chunk == null || chunk.isEmpty()) return emptyList()
        val buffer = Utility.arraysConcatenate(receiveBuffer, chunk)!!
        var pos = 0
        val payloads = mutableListOf<ByteArray>()
        // NeedMore stops the scan at pos, so the bytes from pos onward are kept as the new tail.
        while (pos < buffer.size) {
            when (val step = parseAt(buffer, pos)) {
                is ParseStep.NeedMore -> break
                is ParseStep.Skip -> pos++
                is ParseStep.Advance -> pos = step.nextOffset
                is ParseStep.Payload -> {
                    payloads.add(step.inner)
                    pos = step.nextOffset
                }
            }
        }
        receiveBuffer = if (pos < buffer.size) buffer.copyOfRange(pos, buffer.size) else ByteArray(0)
        return payloads
    }

    fun writeWithRetry(innerPayload: ByteArray?): Boolean =
        writeWithRetry(innerPayload, ACK_TIMEOUT_MS, MAX_RETRIES)

    // Each attempt draws a new id, so a late ack for an earlier attempt never satisfies a later
    // one. A failed build or write skips the wait and goes straight to the next attempt. With the
    // defaults the worst case is about 5 × 3500 ms of ack waiting.
    fun writeWithRetry(
        innerPayload: ByteArray?,
        ackTimeoutMs: Int,
        maxRetries: Int
    ): Boolean {
        if (innerPayload == null) return false
        return writeLock.withLock {
            repeat(maxRetries) { attempt ->
                val id = packetIdSeq.getAndIncrement()
                val frame = buildCommandFrame(innerPayload, id) ?: run {
                    LoggingUtil.warn(logTag, "NonBtp: не удалось собрать кадр id=$id")
                    return@repeat
                }
                if (!port(frame)) {
                    LoggingUtil.warn(logTag, "NonBtp: ошибка записи id=$id, попытка ${attempt + 1}")
                    return@repeat
                }
                // Returns true only for the id sent on this attempt.
                if (waitForAck(id, ackTimeoutMs)) {
                    signalLinkReady()
                    return true
                }
                LoggingUtil.warn(logTag, "NonBtp: таймаут ack id=$id, попытка ${attempt + 1}")
            }
            false
        }
    }

    // Needs at least the two marker bytes. Any other lead byte is skipped one at a time until a
    // 0xFE appears.
    private fun parseAt(buffer: ByteArray, offset: Int): ParseStep {
        if (buffer.size - offset < CONTROL_SIZE) return ParseStep.NeedMore
        if (buffer[offset] != FRAME_PREFIX) return ParseStep.Skip
        return when {
            buffer[offset + 1] == ACK -> parseAck(buffer, offset)
            buffer[offset + 1] == CMD -> parseCommand(buffer, offset)
            else -> ParseStep.Skip
        }
    }

    private fun parseAck(buffer: ByteArray, offset: Int): ParseStep {
        // An ack frame is always 10 bytes: two marker bytes and the 8-byte id.
        val frameSize = CONTROL_SIZE + ID_SIZE
        if (buffer.size - offset < frameSize) return ParseStep.NeedMore
        val id = readId(buffer, offset + CONTROL_SIZE)
        activate()
        signalLinkReady()
        registerAck(id)
        return ParseStep.Advance(offset + frameSize)
    }

    private fun parseCommand(buffer: ByteArray, offset: Int): ParseStep {
        if (buffer.size - offset < CONTROL_SIZE + LEN_SIZE) return ParseStep.NeedMore
        val lengthField = readUint16(buffer, offset + CONTROL_SIZE)
        // The length field counts itself, the id and the payload, so anything under 10 is
        // malformed and only the two marker bytes are dropped.
        if (lengthField < LEN_SIZE + ID_SIZE) return ParseStep.Advance(offset + CONTROL_SIZE)
        // For example, a 3-byte payload gives a length field of 13 and a frame of 2 + 13 + 2 = 17
        // bytes.
        val frameSize = CONTROL_SIZE + lengthField + CRC_SIZE
        // A length corrupted on the line would hold back every later frame until frameSize bytes
        // came. A whole frame with a good CRC further on shows it, so only the prefix is dropped.
        if (buffer.size - offset < frameSize) {
            return if (hasValidCommandFrom(buffer, offset + CONTROL_SIZE)) ParseStep.Advance(offset + CONTROL_SIZE)
            else ParseStep.NeedMore
        }
        val frame = buffer.copyOfRange(offset, offset + frameSize)
        // A frame of full size that fails the CRC check or has an empty payload is consumed whole
        // and yields nothing.
        return handleCommandFrame(frame)?.let { inner ->
            ParseStep.Payload(inner, offset + frameSize)
        } ?: ParseStep.Advance(offset + frameSize)
    }

    // Looks past the current marker for a later command frame that is complete, has a plausible
    // length and matches its CRC.
    private fun hasValidCommandFrom(buffer: ByteArray, from: Int): Boolean {
        for (i in from..buffer.size - CONTROL_SIZE - LEN_SIZE) {
            if (buffer[i] != FRAME_PREFIX || buffer[i + 1] != CMD) continue
            val end = i + CONTROL_SIZE + readUint16(buffer, i + CONTROL_SIZE) + CRC_SIZE
            if (end - i < CONTROL_SIZE + LEN_SIZE + ID_SIZE + CRC_SIZE || end > buffer.size) continue
            val calcCrc = crc16(buffer.copyOfRange(i, end - CRC_SIZE)) ?: continue
            if (crcMatches(calcCrc, buffer.copyOfRange(end - CRC_SIZE, end))) return true
        }
        return false
    }

    private fun handleCommandFrame(frame: ByteArray): ByteArray? {
        val crcOffset = frame.size - CRC_SIZE
        if (crcOffset < CONTROL_SIZE + LEN_SIZE + ID_SIZE) return null
        // The CRC covers every byte before the two CRC bytes, markers and length included, the
        // same span buildCommandFrame hashes.
        val calcCrc = crc16(frame.copyOf(crcOffset)) ?: return null
        val receivedCrc = frame.copyOfRange(crcOffset, frame.size)
        if (!crcMatches(calcCrc, receivedCrc)) {
            LoggingUtil.warn(logTag, "NonBtp: CRC не совпала, ответ не отправляем")
            return null
        }
        val id = readId(frame, CONTROL_SIZE + LEN_SIZE)
        val innerOffset = CONTROL_SIZE + LEN_SIZE + ID_SIZE
        val innerLen = crcOffset - innerOffset
        // A frame with no payload is dropped without sending an ack.
        if (innerLen <= 0) return null
        activate()
        // The ack echoes the received id, and the write result is ignored.
        port(buildAckFrame(id))
        signalLinkReady()
        return frame.copyOfRange(innerOffset, innerOffset + innerLen)
    }

    private fun buildCommandFrame(payload: ByteArray, id: Long): ByteArray? {
        // The 8-byte little-endian id comes first in the body, so id 1 is sent as 01 followed by
        // seven zero bytes.
        val body = toIdBytes(id) + payload
        val head = ByteArray(CONTROL_SIZE + LEN_SIZE + body.size)
        head[0] = FRAME_PREFIX
        head[1] = CMD
        writeUint16(head, CONTROL_SIZE, LEN_SIZE + body.size)
        body.copyInto(head, CONTROL_SIZE + LEN_SIZE)
        val crc = crc16(head)
        // Appends the whole crc16 result after the head. The receiver compares only its first two
        // bytes.
        if (crc != null && crc.size >= CRC_SIZE) return head + crc
        LoggingUtil.warn(logTag, "NonBtp: CRC16 не вычислена")
        return null
    }

    private fun registerAck(id: Long) {
        ackLock.withLock {
            // When 64 ids are already pending, all of them are discarded before the new one is
            // added, so very old unclaimed acks cannot grow the set without bound.
            if (pendingAckIds.size >= MAX_PENDING_ACK_IDS) {
                pendingAckIds.clear()
                LoggingUtil.warn(logTag, "NonBtp: pending ack overflow, cleared stale ids")
            }
            pendingAckIds.add(id)
            ackAvailable.signalAll()
        }
        LoggingUtil.info(logTag, "NonBtp: получен ack id=$id")
    }

    private fun waitForAck(id: Long, timeoutMs: Int): Boolean {
        // The deadline is fixed once, so spurious or unrelated wake-ups only shorten the remaining
        // wait and never extend it.
        val deadlineNs = System.nanoTime() + timeoutMs.toLong() * 1_000_000L
        ackLock.withLock {
            while (System.nanoTime() < deadlineNs) {
                if (pendingAckIds.remove(id)) return true
                val wait = deadlineNs - System.nanoTime()
                if (wait <= 0L) return false
                try {
                    ackAvailable.awaitNanos(wait)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag for the caller and counts the attempt as not
                    // acknowledged.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return false
        }
    }

    private fun signalLinkReady() {
        onLinkReady.run()
    }

    private sealed interface ParseStep {
        /**
         * NeedMore keeps bytes for later, Skip drops one byte, Advance drops up to an offset, and
         * Payload also hands back a command body.
         */
        data object NeedMore : ParseStep
        data object Skip : ParseStep
        data class Advance(val nextOffset: Int) : ParseStep
        data class Payload(val inner: ByteArray, val nextOffset: Int) : ParseStep
    }

    companion object {
        private const val FRAME_PREFIX: Byte = 0xFE.toByte()
        private const val CMD: Byte = 0xFD.toByte()
        private const val ACK: Byte = 0xFC.toByte()

        private const val LEN_SIZE = 2
        private const val ID_SIZE = 8
        private const val CRC_SIZE = 2
        private const val CONTROL_SIZE = 2
        private const val MAX_PENDING_ACK_IDS = 64

        const val ACK_TIMEOUT_MS = 3500
        const val ACK_TIMEOUT_EXCHANGE_MS = 6000
        const val MAX_RETRIES = 5
        const val MAX_RETRIES_EXCHANGE = 4

        @JvmStatic
        fun looksLikeFrame(data: ByteArray?): Boolean {
            if (data == null || data.size < CONTROL_SIZE) return false
            return data[0] == FRAME_PREFIX && (data[1] == CMD || data[1] == ACK)
        }

        @JvmStatic
        fun isNonBtpControlByte(b: Byte): Boolean = b == CMD || b == ACK

        private fun buildAckFrame(id: Long): ByteArray {
            return byteArrayOf(FRAME_PREFIX, ACK, *toIdBytes(id))
        }

        private fun toIdBytes(v: Long): ByteArray = ByteArray(ID_SIZE) { i ->
            ((v ushr (i * 8)) and 0xFF).toByte()
        }

        private fun readId(bytes: ByteArray, offset: Int): Long {
            var id = 0L
            for (i in 0 until ID_SIZE) {
                // Assembles the id little-endian, the inverse of toIdBytes.
                id = id or ((bytes[offset + i].toUByte().toLong() and 0xFFL) shl (i * 8))
            }
            return id
        }

        private fun readUint16(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 0xFF shl 8) or (bytes[offset + 1].toInt() and 0xFF)

        private fun writeUint16(bytes: ByteArray, offset: Int, value: Int) {
            bytes[offset] = ((value shr 8) and 0xFF).toByte()
            bytes[offset + 1] = (value and 0xFF).toByte()
        }

        /**
         * Compares only the first two bytes of each array, and returns false if either array is
         * shorter than two bytes.
         */
        private fun crcMatches(bytes: ByteArray, other: ByteArray): Boolean {
            return bytes.size >= CRC_SIZE && other.size >= CRC_SIZE &&
                bytes[0] == other[0] && bytes[1] == other[1]
        }
    }
}
