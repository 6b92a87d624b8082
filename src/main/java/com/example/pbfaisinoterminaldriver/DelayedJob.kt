/*
 * Waits delayTime milliseconds, then runs block in the calling scope and logs the total time; a
 * cancellation inside block is logged and rethrown.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.delayedJob(
    name: EJobName,
    delayTime: Long,
    block: suspend CoroutineScope.() -> Unit
) {
    val startTime = System.currentTimeMillis()  // Log preparation with start delay
    LoggingUtil.debug(CoroutineManager.TAG,"$name prepared, start delay = $delayTime ms")

    // A cancellation during this wait propagates without the "after delay" log, which covers only
    // block.
    delay(delayTime)

    try {
        block.invoke(this)
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG,"$name was cancelled after delay")
        throw e
    }

    // startTime was taken before the delay, so a delayTime of 500 and a 200 ms block log about 700
    // ms.
    val endTime = System.currentTimeMillis()
    val elapsedTime = endTime - startTime
    LoggingUtil.debug(CoroutineManager.TAG,"$name completed in $elapsedTime ms")
}
