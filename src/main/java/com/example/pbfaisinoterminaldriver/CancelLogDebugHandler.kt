/*
 * Callback taking an optional Throwable that drops the named job from
 * CoroutineManager.coroutineMap, then logs its cancellation at debug level, ignoring cause.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil

internal class CancelLogDebugHandler(private val name: EJobName) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        CoroutineManager.coroutineMap.remove(name)
        LoggingUtil.debug(CoroutineManager.TAG, "$name cancelled")
    }
}
