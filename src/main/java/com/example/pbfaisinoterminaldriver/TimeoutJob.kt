/*
 * Runs block under withTimeout and logs the elapsed time on success; on timeout it logs, calls
 * onTimeout and returns normally, while any other cancellation is logged and rethrown so the
 * caller stops too.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun CoroutineScope.timeoutJob(
    timeout: Long,
    name: EJobName,
    onTimeout: suspend () -> Unit,
    block: suspend CoroutineScope.() -> Unit
) {
    val startTime = System.currentTimeMillis()
    try {
        withTimeout(timeout) {
            block.invoke(this)
        }
        val endTime = System.currentTimeMillis()
        val elapsedTime = endTime - startTime
        LoggingUtil.debug(CoroutineManager.TAG,"$name completed in $elapsedTime ms")
    } catch (e: TimeoutCancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG,"$name timed out after $timeout ms")
        onTimeout()
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG,"$name was cancelled")
        throw e
    }
}
