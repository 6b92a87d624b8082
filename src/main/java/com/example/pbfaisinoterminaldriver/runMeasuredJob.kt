/*
 * Runs a block under a time limit and logs how long it took. A timeout is absorbed: it is logged,
 * onTimeout runs and the function returns normally, while other cancellation is logged and
 * rethrown.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun CoroutineScope.runMeasuredJob(
    timeout: Long,
    name: EJobName,
    onTimeout: suspend () -> Unit,
    block: suspend CoroutineScope.() -> Unit
) {
    val startTime = System.currentTimeMillis()
    try {
        withTimeout(timeout) {
            block(this)
        }
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        LoggingUtil.debug(CoroutineManager.TAG, "$name completed in $duration ms")
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a subclass of CancellationException, so this clause must
        // stay before the general one or timeouts would be rethrown instead of handled.
        LoggingUtil.debug(CoroutineManager.TAG, "$name timed out after $timeout ms")
        onTimeout()
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
        throw e
    }
}
