/*
 * Runs coroutines under EJobName names, keeps at most one tracked Job per name in coroutineMap and
 * sends their uncaught failures to one shared handler. Every launch overload starts the coroutine,
 * registers it through appendToMap, then attaches a completion handler that drops the entry only
 * while it still points at that same job. Overloads differ in the scope used (the shared
 * supervisor scope, a LifecycleCoroutineScope or any CoroutineScope) and in an optional start
 * delay or timeout. The cancel functions, isActive and getJob look jobs up by name, and cancelAll
 * cancels children of the shared supervisor and empties the map.
 */
package com.example.pbfaisinoterminaldriver

import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object CoroutineManager {

    internal val TAG = this.javaClass.simpleName
    /**
     * Parent of every coroutine started through scope; as a SupervisorJob, a failing child cancels
     * neither its siblings nor this job.
     */
    private val supervisorJob = SupervisorJob()
    val scope: CoroutineScope
        get(){
            // Built fresh on each read, but every instance shares supervisorJob and the main
            // dispatcher, so jobs launched from any of them are siblings under one parent.
            return CoroutineScope(Dispatchers.Main + supervisorJob)
        }
    /**
     * Maps a name to the first still-tracked job of that name; a later launch under a name already
     * present runs but is not stored, so cancel(name) and getJob reach only the earlier job.
     */
    internal val coroutineMap = mutableMapOf<EJobName, Job>()

    // Logs uncaught coroutine failures and notifies the registered error callbacks
    private val coroutineExceptionHandler = CoroutineExceptionHandler { context, exception ->
        try {
            // Every launch below adds this handler last in the context, so it replaces any handler
            // the caller passes in context.
            when (exception) {
                is OutOfMemoryError -> {
                    LoggingUtil.isOomDetected = true
                    Log.e(TAG, "OOM in coroutine")
                }
                else -> {
                    // Once an out-of-memory error has been flagged, later failures are neither
                    // logged nor passed to callbacks.
                    if (LoggingUtil.isOomDetected) return@CoroutineExceptionHandler

                val jobName = context[CoroutineName]?.name ?: "Unnamed"

                val activeJobsSnapshot = try {
                    // At most ten names go into the log line; taking them can itself run out of
                    // memory, which sets the flag and ends reporting.
                    coroutineMap.keys.take(10)
                } catch (e: OutOfMemoryError) {
                    LoggingUtil.isOomDetected = true
                    return@CoroutineExceptionHandler
                }

                LoggingUtil.error(
                    TAG,
                    "Exception in $jobName:\nCurrent list of jobs: $activeJobsSnapshot\nMessage: ${exception.message}",
                    exception
                )

                try {
                    // Each callback gets the name parsed back with EJobName.valueOf; an exception
                    // from one callback, including valueOf rejecting a name that is no constant,
                    // is dropped so the remaining callbacks still run.
                    errorCallbacks.forEach { callback ->
                        try { callback(EJobName.valueOf(jobName), exception) }
                        catch (e: Exception) { }
                    }
                } catch (e: OutOfMemoryError) {
                    LoggingUtil.isOomDetected = true
                }
            }
            }
        } catch (e: OutOfMemoryError) {
        // An out-of-memory error anywhere in the handler only sets the flag; nothing further is
        // attempted.
        LoggingUtil.isOomDetected = true
    }
    }

    /**
     * Writes its start message from inside the coroutine, when it actually begins running on the
     * dispatcher, not right after launching; CoroutineName comes last here, so it overrides any
     * name in context.
     */
    fun launchLog(
        name: EJobName = EJobName.UNKNOWN_JOB,
        context: CoroutineContext = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val job = scope.launch(context + coroutineExceptionHandler + CoroutineName(name.name)) {
            LoggingUtil.debug(TAG, "$name started")
            block()
        }
        appendToMap(name, job)
        // The identity check keeps a finished job from removing an entry that now belongs to
        // another job of the same name; invokeOnCompletion on an already finished job runs at
        // once, so even a very quick job clears its own entry.
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        return job
    }

    fun launch(
        name: EJobName = EJobName.UNKNOWN_JOB,
        context: CoroutineContext = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // Here context follows CoroutineName, so a CoroutineName inside context wins over name,
        // while the handler, added last, still wins over any handler in context.
        val job = scope.launch (CoroutineName(name.name) + context + coroutineExceptionHandler) {
            block()
        }
        LoggingUtil.debug(TAG, "$name launched")
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        return job
    }

    fun launch(
        name: EJobName = EJobName.UNKNOWN_JOB,
        context: CoroutineContext = Dispatchers.Main,
        timeout: Long,
        onTimeout: suspend () -> Unit = {},
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val job = scope.launch (CoroutineName(name.name) + context + coroutineExceptionHandler){
            // withTimeoutOrNull yields Unit when block finishes and null only on timeout, e.g.
            // timeout 500 with a two-second block cancels it at 500 ms and then calls onTimeout; a
            // timeout of zero or less returns null at once, so block never runs and onTimeout
            // fires.
            if (withTimeoutOrNull(timeout) { block() } == null) {
                LoggingUtil.debug(TAG, "$name timed out")
                onTimeout()
            }
        }
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        LoggingUtil.debug(TAG, "$name launched with timeout of $timeout ms")
        return job
    }

    fun launch(
        name: EJobName = EJobName.UNKNOWN_JOB,
        delayTime: Long,
        context: CoroutineContext = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val job =  scope.launch(CoroutineName(name.name) + context + coroutineExceptionHandler) {
            // The delay is cancellable, so cancelling the job during the wait skips block
            // entirely; a delayTime of zero or less does not wait.
            delay(delayTime)
            block()
        }
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        return job
    }

    /**
     * The job is a child of the lifecycle scope, not of supervisorJob, so it ends with that scope
     * and cancelAll does not cancel it, though it does drop its entry.
     */
    fun LifecycleCoroutineScope.launch(
        name: EJobName,
        context: CoroutineContext = Dispatchers.Main,
        block: suspend LifecycleCoroutineScope.() -> Unit
    ): Job {
        // Captured because inside the launch lambda this is the new coroutine; block receives the
        // lifecycle scope itself, so coroutines it starts on its receiver are children of that
        // scope rather than of this job.
        val ownerScope = this
        val job = launch (context + coroutineExceptionHandler + CoroutineName(name.name)) {
            block(ownerScope)
        }
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        LoggingUtil.debug(TAG, "$name launched with lifecycle scope")
        return job
    }

    fun LifecycleCoroutineScope.launch(
        name: EJobName,
        context: CoroutineContext = Dispatchers.Main,
        timeout: Long,
        onTimeout: () -> Unit = {},
        block: suspend LifecycleCoroutineScope.() -> Unit
    ): Job {
        val ownerScope = this
        val job = launch (context + coroutineExceptionHandler + CoroutineName(name.name)) {
            if (withTimeoutOrNull(timeout) { block(ownerScope) } == null) {
                LoggingUtil.debug(TAG, "$name timed out")
                // Unlike the other timeout overloads, onTimeout here is a plain, non-suspending
                // function.
                onTimeout()
            }
        }
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        LoggingUtil.debug(TAG, "$name launched with lifecycle scope and timeout of $timeout ms.")
        return job
    }

    fun LifecycleCoroutineScope.launch(
        name: EJobName,
        context: CoroutineContext = Dispatchers.Main,
        delayTime: Long,
        block: suspend LifecycleCoroutineScope.() -> Unit
    ): Job {
        val ownerScope = this
        val job = launch(context + coroutineExceptionHandler + CoroutineName(name.name)){
            delay(delayTime)
            block(ownerScope)
        }
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        return job
    }

    /**
     * Whether the handler sees a failure depends on the caller scope's job: under a plain Job
     * parent the failure propagates to the parent instead.
     */
    fun CoroutineScope.launch(
        name: EJobName,
        context: CoroutineContext = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val job = launch(context + coroutineExceptionHandler + CoroutineName(name.name)){
            block()
        }
        if(name != EJobName.MAIN_VIEW_MODEL_CHECK_EVENT_JOB) LoggingUtil.debug(TAG, "ViewModelCoroutine $name launched")
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        return job
    }

    fun CoroutineScope.launch(
        name: EJobName,
        context: CoroutineContext = Dispatchers.Main,
        timeout: Long,
        onTimeout: suspend () -> Unit = {},
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val job = launch(context + coroutineExceptionHandler + CoroutineName(name.name)) {
            if (withTimeoutOrNull(timeout) { block() } == null) {
                LoggingUtil.debug(TAG, "$name timed out")
                onTimeout()
            }
        }
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        LoggingUtil.debug(TAG, "$name launched with timeout of $timeout ms")
        return job
    }

    fun CoroutineScope.launch(
        name: EJobName,
        context: CoroutineContext = Dispatchers.Main,
        delayTime: Long,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val job = launch(context + coroutineExceptionHandler + CoroutineName(name.name)) {
            delay(delayTime)
            block()
        }
        appendToMap(name, job)
        job.invokeOnCompletion { if (coroutineMap[name] === job) coroutineMap.remove(name) }
        return job
    }

    fun cancel(name: EJobName) {
        // Does nothing when no job is tracked under name; the log line waits until the job has
        // actually finished, and the launch completion handler removes the entry.
        coroutineMap[name]?.apply {
            cancel()
            invokeOnCompletion { LoggingUtil.debug(TAG, "$name cancelled") }
        }
    }

    fun cancel(job: Job?) {
        // Compares job with every stored value through equals, so only a tracked instance takes
        // the logged-on-completion path.
        val managedEntry = coroutineMap.entries.find { it.value == job }
        if (managedEntry != null) {
            val (name, managedJob) = managedEntry
            managedJob.cancel()
            managedJob.invokeOnCompletion { LoggingUtil.debug(TAG, "$name cancelled") }
            return
        }

        // An untracked job is cancelled only while active and logged at once; a null or already
        // finished job is ignored.
        if (job?.isActive == true) {
            job.cancel()
            LoggingUtil.debug(TAG, "External job cancelled")
            return
        }
    }

    suspend fun cancelAndJoinCoroutine(name: EJobName) {
        val job = coroutineMap[name]
        if (job != null) {
            // The job is cancelled first, then this suspends until it has fully finished, finally
            // blocks included.
            job.cancelAndJoin()
            // The completion handler has usually removed the entry already; the identity check
            // avoids removing a same-named job launched after this one ended.
            if (coroutineMap[name] === job) coroutineMap.remove(name)
            LoggingUtil.debug(TAG, "$name cancelled and joined")
        }
    }

    fun cancelAll(){
        // Only children of supervisorJob are cancelled, and supervisorJob itself stays active, so
        // scope keeps launching; jobs on lifecycle or other scopes keep running.
        supervisorJob.cancelChildren()
        // Cleared before the cancelled jobs finish, so their completion handlers find no matching
        // entry to remove.
        coroutineMap.clear()
        LoggingUtil.debug(TAG, "All coroutines cancelled")
    }

    fun EJobName.isActive(): Boolean {
        // False when no job is tracked under the name, including after it finished and was
        // removed.
        return coroutineMap[this]?.isActive == true
    }

    private fun appendToMap(name: EJobName, job: Job){
        // First registration wins; a new job is not stored while another job holds the name.
        if(!coroutineMap.keys.contains(name)) coroutineMap[name] = job
    }

    fun EJobName.getJob(): Job? {
        return coroutineMap[this]
    }

    /**
     * Declared after the handler but read only when the handler runs, which is after the object is
     * initialized.
     */
    private val errorCallbacks = mutableListOf<(EJobName, Throwable) -> Unit>()
}
