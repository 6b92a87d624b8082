/*
 * Holds two shared flags, ready and connectionLost, which transport code updates through setReady
 * and markConnectionLost. Other threads can block in awaitReady until either flag is set. Each
 * update calls notifyAll on a shared monitor, so waiting threads wake and recheck the flags.
 */
package com.example.pbfaisinoterminaldriver.misc

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

/**
 * Готовность USB-устройства: флаги готовности и потери связи, ожидание готовности.
 */
object UsbDeviceReadiness {

    private val ready = AtomicBoolean(false)
    private val connectionLost = AtomicBoolean(false)
    private val waitLock = Object()

    enum class WaitResult {
        READY,
        CONNECTION_LOST,
        TIMEOUT
    }

    @JvmStatic
    fun isReady(): Boolean = ready.get()

    @JvmStatic
    fun isConnectionLost(): Boolean = connectionLost.get()

    /**
     * @param value true — transport открыт и готов; false — отключение / потеря связи.
     */
    @JvmStatic
    fun setReady(value: Boolean) {
        // Setting true clears an earlier loss. Setting false leaves connectionLost as it was.
        if (value) {
            connectionLost.set(false)
        }
        ready.set(value)
        notifyWaiters()
    }

    @JvmStatic
    fun markConnectionLost() {
        connectionLost.set(true)
        ready.set(false)
        notifyWaiters()
    }

    @JvmStatic
    fun awaitReady(timeoutMs: Long): WaitResult {
        if (ready.get()) {
            return WaitResult.READY
        }
        // Waits in slices of at most 200 ms and rechecks the flags and the deadline on each pass.
        // A notify that came before this thread took the monitor therefore delays the answer by at
        // most 200 ms. For example, timeoutMs 500 gives waits of 200, 200 and about 100 ms.
        val deadlineMs = System.currentTimeMillis() + timeoutMs
        synchronized(waitLock) {
            while (!ready.get() && !connectionLost.get()) {
                val remainingMs = deadlineMs - System.currentTimeMillis()
                if (remainingMs <= 0L) {
                    return when {
                        ready.get() -> WaitResult.READY
                        connectionLost.get() -> WaitResult.CONNECTION_LOST
                        else -> WaitResult.TIMEOUT
                    }
                }
                try {
                    waitLock.wait(minOf(remainingMs, 200L))
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return WaitResult.TIMEOUT
                }
            }
        }
        return when {
            ready.get() -> WaitResult.READY
            connectionLost.get() -> WaitResult.CONNECTION_LOST
            else -> WaitResult.TIMEOUT
        }
    }

    private fun notifyWaiters() {
        synchronized(waitLock) {
            waitLock.notifyAll()
        }
    }
}
