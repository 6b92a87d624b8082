/*
 * Stores the time of the last COM/terminal activity as an atomic millisecond timestamp. Until the
 * first markComActivity call, idleMs counts from when the object was initialized.
 */
package com.example.pbfaisinoterminaldriver.misc

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

/**
 * Трекер последней активности с COM/терминалом.
 */
object ComActivityTracker {
    private val lastActivityMs = AtomicLong(System.currentTimeMillis())

    @JvmStatic
    fun markComActivity() {
        lastActivityMs.set(System.currentTimeMillis())
    }

    @JvmStatic
    fun idleMs(): Long = System.currentTimeMillis() - lastActivityMs.get()
}
