package com.example.pbfaisinoterminaldriver

import androidx.lifecycle.LifecycleCoroutineScope
import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException

/**
 * Runs block with scope as receiver. Cancellation is logged and rethrown, so the caller stops
 * too. Other exceptions propagate.
 */
suspend fun LifecycleCoroutineScope.runLifecycleJob(
    scope: LifecycleCoroutineScope,
    name: EJobName,
    block: suspend LifecycleCoroutineScope.() -> Unit
) {
    try {
        block(scope)
        LoggingUtil.debug(CoroutineManager.TAG, "LifecycleCoroutine $name completed successfully")
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "LifecycleCoroutine $name was cancelled")
        throw e
    }
}
