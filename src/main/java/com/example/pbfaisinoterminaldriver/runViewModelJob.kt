/*
 * Runs a block with the given scope as receiver and logs whether it completed or was cancelled.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Cancellation is rethrown so the caller stops too; other exceptions propagate.
 */
suspend fun CoroutineScope.runViewModelJob(
    scope: CoroutineScope,
    name: EJobName,
    block: suspend CoroutineScope.() -> Unit
) {
    try {
        block(scope)
        // Logging is skipped for the check-event job in both outcomes, but its cancellation is
        // still rethrown below.
        if (name != EJobName.MAIN_VIEW_MODEL_CHECK_EVENT_JOB)
        {
            LoggingUtil.debug(CoroutineManager.TAG, "ViewModelCoroutine $name completed successfully")
        }
    } catch (e: CancellationException) {
        if (name != EJobName.MAIN_VIEW_MODEL_CHECK_EVENT_JOB)
        {
            LoggingUtil.debug(CoroutineManager.TAG, "ViewModelCoroutine $name was cancelled")
        }
        throw e
    }
}
