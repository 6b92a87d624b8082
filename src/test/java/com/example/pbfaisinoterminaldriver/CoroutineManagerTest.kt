/*
 * Checks CoroutineManager's name-to-job registry. A job that overruns its timeout must run
 * onTimeout and drop out of the registry. cancelAll must cancel a running job and still let later
 * launches run. A short second job with the same name must not remove the longer first one when it
 * ends. Every wait is bounded by withTimeout, so a broken manager fails the test rather than
 * hanging it.
 */
package com.example.pbfaisinoterminaldriver

import com.example.pbfaisinoterminaldriver.CoroutineManager.getJob
import com.example.pbfaisinoterminaldriver.enums.EJobName
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoroutineManagerTest {
    @Test
    fun jobWithATimeoutRunsItsOnTimeoutAndLeavesTheMap() = runBlocking {
        val timedOut = CompletableDeferred<Unit>()
        // The 100 ms timeout fires long before the 10 s delay ends, so only the timeout path can
        // complete timedOut.
        val job = CoroutineManager.launch(name = EJobName.UNKNOWN_JOB, context = Dispatchers.IO, timeout = 100L,
            onTimeout = { timedOut.complete(Unit) }) { delay(10_000) }
        withTimeout(5_000) {
            timedOut.await()
            job.join()
        }
        // getJob is an extension declared inside CoroutineManager, so the object has to be brought
        // in as receiver with with.
        assertNull(with(CoroutineManager) { EJobName.UNKNOWN_JOB.getJob() })
    }

    @Test
    fun cancelAllStopsRunningJobsAndLaterLaunchesStillRun() = runBlocking {
        val running = CoroutineManager.launch(EJobName.MAIN_VIEW_MODEL_CHECK_EVENT_JOB, Dispatchers.IO) { delay(10_000) }
        CoroutineManager.cancelAll()
        // join returns once the cancellation has finished, so isCancelled below is already
        // settled.
        withTimeout(5_000) { running.join() }
        assertTrue(running.isCancelled)
        val ran = CompletableDeferred<Unit>()
        // cancelAll must not leave the manager unusable: a launch after it has to run its body.
        CoroutineManager.launch(EJobName.UNKNOWN_JOB, Dispatchers.IO) { ran.complete(Unit) }
        withTimeout(5_000) { ran.await() }
    }

    @Test
    fun aSecondJobOfTheSameNameEndingFirstLeavesTheFirstInTheMap() = runBlocking {
        val release = CompletableDeferred<Unit>()
        val first = CoroutineManager.launch(EJobName.MAIN_VIEW_MODEL_CHECK_EVENT_JOB, Dispatchers.IO) { release.await() }
        // join waits until the empty second job has ended and any cleanup tied to its ending has
        // run.
        CoroutineManager.launch(EJobName.MAIN_VIEW_MODEL_CHECK_EVENT_JOB, Dispatchers.IO) { }.join()
        // If ending jobs were removed by name alone, this entry would be gone; the first job,
        // still waiting, must stay registered.
        assertSame(first, with(CoroutineManager) { EJobName.MAIN_VIEW_MODEL_CHECK_EVENT_JOB.getJob() })
        // Releasing and joining keeps the first job from outliving this test in the shared
        // manager.
        release.complete(Unit)
        first.join()
    }
}
