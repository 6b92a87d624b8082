/*
 * Runs a suspending block in the receiver scope and logs a debug line naming the job if it is
 * cancelled.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runLogJob(name: EJobName, block: suspend CoroutineScope.() -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
        // Rethrowing keeps cancellation propagating to the caller; other exceptions pass through
        // without being logged.
        throw e
    }
}
