package com.example.pbfaisinoterminaldriver

import androidx.lifecycle.LifecycleCoroutineScope
import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * delayTime is in milliseconds, and zero or negative values do not wait. The block starts only
 * after the delay.
 */
suspend fun LifecycleCoroutineScope.runDelayedJob(
    scope: LifecycleCoroutineScope,
    delayTime: Long,
    name: EJobName,
    block: suspend LifecycleCoroutineScope.() -> Unit
) {
    // Cancellation during the delay itself is not caught here
    delay(delayTime)
    try {
        block(scope)
        LoggingUtil.debug(CoroutineManager.TAG, "LifecycleCoroutine $name completed after delay = $delayTime.")
    } catch (e: CancellationException) {
        // Logged and rethrown, so the caller stops too; other exceptions propagate.
        LoggingUtil.debug(CoroutineManager.TAG, "LifecycleCoroutine $name was cancelled after delay")
        throw e
    }
}
