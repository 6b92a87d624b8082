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
    // A CancellationException from block is logged and swallowed. The caller then returns
    // normally, and no completion time is logged.
    try {
        block.invoke(this)
    } catch (e: CancellationException) {
        LoggingUtil.debug(CoroutineManager.TAG, "$name was cancelled")
        return
    }
    val endTime = System.currentTimeMillis()
    val elapsedTime = endTime - startTime
    LoggingUtil.debug(CoroutineManager.TAG, "$name completed successfully in $elapsedTime ms")
}
