/*
 * Drops a named job's entry from the shared CoroutineManager coroutine map whenever invoked; the
 * cause is ignored, so null and non-null act alike.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.enums.EJobName

private class CoroutineManagerLaunchLog1 (private val name: EJobName) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        CoroutineManager.coroutineMap.remove(name)
    }

}
