package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.timedJob(
    name: EJobName,
    block: suspend CoroutineScope.() -> Unit
) {
    val startTime = System.currentTimeMillis()
    // A CancellationException from block is logged and rethrown, so the caller stops too, and no
    // completion time is logged.
    try {
        block.invoke(this)
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
        throw e
    }
    val endTime = System.currentTimeMillis()
    val elapsedTime = endTime - startTime
    LoggingUtil.debug(CoroutineManager.TAG, "$name completed successfully in $elapsedTime ms")
}
