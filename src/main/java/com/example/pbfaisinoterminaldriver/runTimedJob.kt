/*
 * Two overloads: one runs a block under a time limit with the given scope as receiver, calling
 * onTimeout and returning normally when the limit is hit; the other waits delayTime, then runs and
 * times the block.
 */
package com.example.pbfaisinoterminaldriver

import androidx.lifecycle.LifecycleCoroutineScope
import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

suspend fun LifecycleCoroutineScope.runTimedJob(
    scope: LifecycleCoroutineScope,
    timeout: Long,
    name: EJobName,
    onTimeout: () -> Unit,
    block: suspend LifecycleCoroutineScope.() -> Unit
) {
    try {
        withTimeout(timeout) {
            block(scope)
        }
        LoggingUtil.debug(CoroutineManager.TAG, "$name completed successfully within timeout of $timeout ms.")
    } catch (e: TimeoutCancellationException) {
        // This clause has to come before the CancellationException one, since a timeout is a
        // subclass of it.
        LoggingUtil.debug(CoroutineManager.TAG, "$name timed out after $timeout ms")
        onTimeout()
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
        throw e
    }
}

suspend fun CoroutineScope.runTimedJob(delayTime: Long, name: EJobName, block: suspend CoroutineScope.() -> Unit) {
    // The wait is outside the try, so cancellation during it is not logged.
    delay(delayTime)
    try {
        // Start time is taken after the delay, so a 1500 ms delay followed by 200 ms of work logs
        // 200 ms.
        val startTime = System.currentTimeMillis()
        block()
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        LoggingUtil.debug(CoroutineManager.TAG, "$name completed in $duration ms")

    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
        throw e
    }
}
