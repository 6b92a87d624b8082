package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.runTimedJob(delayTime: Long, name: EJobName, block: suspend CoroutineScope.() -> Unit) {
    // Cancellation during this delay falls outside the try, so it propagates without being logged.
    delay(delayTime)
    try {
        val startTime = System.currentTimeMillis()
        block()
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        // Logged only when block returns; other exceptions propagate unlogged.
        LoggingUtil.debug(CoroutineManager.TAG, "$name completed in $duration ms")

    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
    }
}
