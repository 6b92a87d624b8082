/*
 * Callback taking an optional Throwable that drops the named job from
 * CoroutineManager.coroutineMap, ignoring cause.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName

internal class RemoveJobHandler1(private val name: EJobName) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        CoroutineManager.coroutineMap.remove(name)
    }
}
