package com.example.pbfaisinoterminaldriver

import androidx.lifecycle.LifecycleCoroutineScope
import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun LifecycleCoroutineScope.runTimedJob(
    scope: LifecycleCoroutineScope,
    timeout: Long,
    name: EJobName,
    onTimeout: () -> Unit,
    block: suspend LifecycleCoroutineScope.() -> Unit
) {
    try {
        // TimeoutCancellationException subclasses CancellationException, so its catch must stay
        // first. Otherwise timeouts would be logged as plain cancellation and onTimeout skipped.
        withTimeout(timeout) {
            block(scope)
        }
        LoggingUtil.debug(CoroutineManager.TAG, "$name completed successfully within timeout of $timeout ms.")
    } catch (e: TimeoutCancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name timed out after $timeout ms")
        // Runs after the block has been cancelled; anything it throws propagates.
        onTimeout()
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
    }
}
