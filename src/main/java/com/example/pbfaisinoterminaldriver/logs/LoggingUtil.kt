/*
 * Sends each log call straight to Android Log or Timber and also hands it to a background
 * coroutine that writes it through FileLoggingUtil. Before initialize() runs, messages go into a
 * bounded list; afterwards they go into a bounded channel, and the job launched by initialize()
 * drains the list first and then the channel. A shared volatile OOM flag is set on low heap
 * headroom or on OutOfMemoryError, and from then on both the sending side and the consuming side
 * drop everything except ERROR and ERROR_CRITICAL. close() closes the channel and blocks until
 * that job ends, and a nested Printer writes crash lines straight to the file.
 */
package com.example.pbfaisinoterminaldriver.logs

import android.os.SystemClock
import android.util.Log
import android.util.Printer
import com.example.pbfaisinoterminaldriver.CoroutineManager
import com.example.pbfaisinoterminaldriver.enums.EJobName
import com.example.pbfaisinoterminaldriver.utility.Utility
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import timber.log.Timber

object LoggingUtil {

    /**
     * The thread id is captured on the calling thread, so file entries name the caller and not the
     * IO worker that writes them.
     */
    private data class LogMessage(
        val threadId: Long,
        val tag: String,
        val message: String?,
        val logLevel: FileLoggingUtil.LoggingLevel,
        val stackTrace: Array<StackTraceElement>? = null
    )

    /**
     * Capacity is 1000, and trySend in sendLog never suspends, so callers never wait; once the
     * buffer is full, non-critical messages are lost.
     */
    private val logChannel = Channel<LogMessage>(1000)
    /**
     * Set by initialize() and joined by close(); it stays null until initialize() has run.
     */
    private var loggingJob: Job? = null
    /**
     * Chooses, in sendLog, between the pending list and the channel, and keeps initialize() from
     * launching a second job.
     */
    @Volatile
    private var isInitialized = false
    /**
     * Null counts as not debug for confidential(), so those messages are suppressed until this is
     * explicitly set to false.
     */
    var isRelease : Boolean? = null

    /**
     * Nothing in this object clears the flag once it is set; it can also be set from
     * checkMemoryAvailable, processLogMessage and sendLog.
     */
    @Volatile
    @JvmStatic
    var isOomDetected = false
    /**
     * Caps only non-critical buffered messages; ERROR and ERROR_CRITICAL are added beyond this
     * count.
     */
    private const val MAX_PENDING_MESSAGES = 100
    /**
     * Every access synchronizes on the list itself, because sendLog callers and the logging job
     * touch it from different threads.
     */
    private val pendingMessages = mutableListOf<LogMessage>()
    
    // Whether full hex dumps are logged
    @Volatile
    private var isHexDumpEnabled = false
    
    /**
     * Getter for isHexDumpEnabled property
     */
    @JvmStatic
    @JvmName("isHexDumpEnabled")
    fun isHexDumpEnabled(): Boolean {
        return isHexDumpEnabled
    }
    
    /**
     * Setter for isHexDumpEnabled property
     */
    @JvmStatic
    @JvmName("setHexDumpEnabled")
    fun setHexDumpEnabled(enabled: Boolean) {
        isHexDumpEnabled = enabled
        // This goes through the normal INFO pipeline, so it is dropped once the OOM flag is set.
        info("LoggingUtil", "HexDump logging ${if (isHexDumpEnabled) "enabled" else "disabled"}")
    }
    
    @JvmStatic
    fun shouldLogFullHexDump(): Boolean {
        return isHexDumpEnabled
    }
    
    @JvmStatic
    fun shouldLogPartialHexDump(): Boolean {
        // Full and partial dumps exclude each other: partial applies only when full dumps are off
        // and the file level is ALL.
        return !isHexDumpEnabled && FileLoggingUtil.getLoggingLevel() == FileLoggingUtil.LoggingLevel.ALL
    }
    
    @JvmStatic
    fun logHexDump(tag: String, data: ByteArray?, fullPrefix: String, partialPrefix: String) {
        if (shouldLogFullHexDump() && data != null) {
            val hexDump = Utility.dumpHexString(data)
            val logMessage = "$fullPrefix$hexDump"
            // Long full dumps are sent at PARTIAL instead of DEBUG, which changes how
            // processLogMessage decides whether they reach the file.
            if (logMessage.length > 2000) {
                partial(tag, logMessage)
            } else {
                debug(tag, logMessage)
            }
        } else if (shouldLogPartialHexDump()) {
            // At most the first 256 bytes are dumped: a 100-byte array copies indices 0 to 100,
            // and null data prints "null". When full dumps are enabled but data is null, neither
            // branch runs and nothing is logged.
            partial(tag, "$partialPrefix${data?.let { Utility.dumpHexString(it.copyOfRange(0, 256.coerceAtMost(it.size))) } ?: "null"}")
        }
    }

    /**
     * Headroom is free memory plus the heap the VM may still grow into. With 2 MB free, a 256 MB
     * max and 254 MB total, that is 4 MB, which is under 5,242,880 bytes, so the flag is set and
     * false is returned.
     */
    private fun checkMemoryAvailable(): Boolean {
        val runtime = Runtime.getRuntime()
        val freeMemory = runtime.freeMemory()
        val totalMemory = runtime.totalMemory()
        val maxMemory = runtime.maxMemory()
        
        // Vérifier si on a au moins 5MB de mémoire utilisable
        val availableMemory = freeMemory + (maxMemory - totalMemory)
        if (availableMemory < 5 * 1024 * 1024) {
            isOomDetected = true
            return false
        }
        return true
    }

    @JvmStatic
    fun initialize() {
        // Returns early on repeat calls, so a second call neither relaunches the job nor replays
        // the list.
        if (isInitialized) return
        
        // Messages buffered before initialization are replayed before any channel message, keeping
        // their order. The flag is set first, so later messages go to the channel.
        isInitialized = true
        // The job runs on Dispatchers.IO, and its loop ends only after close() closes the channel
        // and the remaining items are drained.
        loggingJob = CoroutineManager.launchLog(name = EJobName.LOGGING_UTIL_CHANNEL_JOB, context = Dispatchers.IO) {
            // Process any pending messages first
            synchronized(pendingMessages) {
                // The list is copied and cleared inside the lock and processed outside it, so slow
                // file writes never hold up sendLog callers waiting on the lock.
                pendingMessages.toList().also { pendingMessages.clear() }
            }.forEach { message ->
                processLogMessage(message)
            }

            // Then process channel messages
            for (logMessage in logChannel) {
                processLogMessage(logMessage)
            }
        }
    }
    
    /**
     * The OOM flag is checked again here because it may have been set after the message was
     * queued.
     */
    private suspend fun processLogMessage(logMessage: LogMessage) {
        val isCritical = logMessage.logLevel == FileLoggingUtil.LoggingLevel.ERROR || 
                        logMessage.logLevel == FileLoggingUtil.LoggingLevel.ERROR_CRITICAL
                        
        // Skip non-critical messages if OOM detected
        if (isOomDetected && !isCritical) return
        
        try {
            withContext(Dispatchers.IO) {
                val message = try {
                    // A null message is appended as "null". The stack gets at most 20 frames,
                    // which sendLog has already trimmed to 20.
                    buildString {
                        append(logMessage.message)
                        logMessage.stackTrace?.let { stack ->
                            append("\nStackTrace:")
                            stack.take(20).forEach { element ->  // at most 20 lines
                                append("\n\tat $element")
                            }
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    // If building the text runs out of memory, only critical messages are written,
                    // as their first 512 characters with no stack; any exception from that write
                    // is swallowed.
                    isOomDetected = true
                    // Fallback simple message for critical errors only
                    if (isCritical) {
                        try {
                            val shortMessage = logMessage.message?.take(512) ?: "OOM"
                            FileLoggingUtil.write(
                                logMessage.threadId,
                                logMessage.tag, 
                                shortMessage,
                                logMessage.logLevel
                            )
                        } catch (ignored: Exception) {}
                    }
                    return@withContext
                }

                // The level is read at processing time, so messages queued before setLoggingLevel
                // are filtered by the new level. ALL writes everything and PARTIAL writes
                // everything except PARTIAL messages. Any other level writes only messages at that
                // exact level or at ALL: with WARN set, an ERROR reaches Timber only, while an ALL
                // message is still written.
                val shouldLogToFile = when (FileLoggingUtil.getLoggingLevel()) {
                    FileLoggingUtil.LoggingLevel.ALL -> true
                    FileLoggingUtil.LoggingLevel.PARTIAL -> logMessage.logLevel != FileLoggingUtil.LoggingLevel.PARTIAL
                    else -> logMessage.logLevel == FileLoggingUtil.getLoggingLevel() || 
                           logMessage.logLevel == FileLoggingUtil.LoggingLevel.ALL
                }
                
                if (!shouldLogToFile) {
                    // Just log to Timber without file logging
                    when (logMessage.logLevel) {
                        FileLoggingUtil.LoggingLevel.ALL -> Timber.tag(logMessage.tag).v(message)
                        FileLoggingUtil.LoggingLevel.PARTIAL -> Timber.tag(logMessage.tag).d(message)
                        FileLoggingUtil.LoggingLevel.INFO -> Timber.tag(logMessage.tag).i(message)
                        FileLoggingUtil.LoggingLevel.DEBUG -> Timber.tag(logMessage.tag).d(message)
                        FileLoggingUtil.LoggingLevel.WARN -> Timber.tag(logMessage.tag).w(message)
                        FileLoggingUtil.LoggingLevel.ERROR -> Timber.tag(logMessage.tag).e(message)
                        FileLoggingUtil.LoggingLevel.ERROR_CRITICAL -> Timber.tag(logMessage.tag).wtf(message)
                    }
                    return@withContext
                }

                // Any message carrying a stack trace goes through writeException and Timber's e
                // priority whatever its level, so an ERROR_CRITICAL with an exception is not
                // logged with wtf.
                if (logMessage.stackTrace != null) {
                    FileLoggingUtil.writeException(logMessage.threadId, logMessage.tag, message, logMessage.logLevel)
                    Timber.tag(logMessage.tag).e(message)
                } else {
                    FileLoggingUtil.write(logMessage.threadId, logMessage.tag, message, logMessage.logLevel)
                    when (logMessage.logLevel) {
                        FileLoggingUtil.LoggingLevel.ALL -> Timber.tag(logMessage.tag).v(message)
                        FileLoggingUtil.LoggingLevel.PARTIAL -> Timber.tag(logMessage.tag).d(message)
                        FileLoggingUtil.LoggingLevel.INFO -> Timber.tag(logMessage.tag).i(message)
                        FileLoggingUtil.LoggingLevel.DEBUG -> Timber.tag(logMessage.tag).d(message)
                        FileLoggingUtil.LoggingLevel.WARN -> Timber.tag(logMessage.tag).w(message)
                        FileLoggingUtil.LoggingLevel.ERROR -> Timber.tag(logMessage.tag).e(message)
                        FileLoggingUtil.LoggingLevel.ERROR_CRITICAL -> Timber.tag(logMessage.tag).wtf(message)
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            isOomDetected = true
        }
    }

    @JvmStatic
    fun all(tag: String? = null, message: String?) {
        // Android Log gets ALL messages at info priority (see log).
        log(FileLoggingUtil.LoggingLevel.ALL, tag, message)
    }

    @JvmStatic
    fun partial(tag: String? = null, message: String?) {
        log(FileLoggingUtil.LoggingLevel.PARTIAL, tag, message)
    }

    @JvmStatic
    fun info(tag: String? = null, message: String?) {
        log(FileLoggingUtil.LoggingLevel.INFO, tag, message)
    }

    /**
     * Logs confidential information only if we are not in release mode
     */
    @JvmStatic
    fun confidential(tag: String? = null, message: String?) {
        // Only log in debug mode
        if (isRelease == false) {
            // Logged at DEBUG, so it still follows the file-level rules in processLogMessage.
            debug(tag, message)
        }
    }

    /**
     * Logs error messages with optional throwable information
     * @param tag The log tag
     * @param message The error message (optional)
     * @param throwable The throwable to log (optional)
     */
    @JvmStatic
    fun error(tag: String? = null, message: String?, throwable: Throwable? = null) {
        // "App" is used only for Android Log; sendLog receives the original tag, so a null tag
        // becomes "ERROR" in the message it builds.
        val effectiveTag = tag ?: "App"
        // The stack trace is also passed on to sendLog, so the file entry shows up to 8 frames
        // from formatThrowable and then up to 20 more appended in processLogMessage.
        val effectiveMessage = buildLogMessage(message, throwable)
        
        // The text is blank only when the message is blank and there is no throwable; it is still
        // sent on to sendLog as an empty string.
        if (effectiveMessage.isNotBlank()) {
            // Log through Android's logging system
            Log.e(effectiveTag, effectiveMessage)
        }
            
        // Send to our logging system
        sendLog(FileLoggingUtil.LoggingLevel.ERROR, tag, effectiveMessage, throwable?.stackTrace)
    }
    
    /**
     * A newline is added only when both parts are present; with a null message and an IOException,
     * the text starts with "IOException: ".
     */
    private fun buildLogMessage(message: String?, throwable: Throwable?): String {
        val builder = StringBuilder()
        
        // Add message if present
        if (!message.isNullOrBlank()) {
            builder.append(message)
        }
        
        // Add throwable if present
        if (throwable != null) {
            if (!message.isNullOrBlank()) {
                builder.append("\n")
            }
            builder.append(formatThrowable(throwable))
        }
        
        return builder.toString()
    }
    
    private fun formatThrowable(throwable: Throwable): String {
        val builder = StringBuilder()
        
        // Add exception type and message
        builder.append("${throwable.javaClass.simpleName}: ${throwable.message}")
        
        // Add stack trace (limited to 8 lines)
        builder.append("\nStack trace (most recent call first):")
        // Only the top 8 frames are kept; a null exception message prints as "null".
        throwable.stackTrace.take(8).forEach { element ->
            builder.append("\n    at $element")
        }
        
        // Add cause if present (limited to 2 levels)
        var cause = throwable.cause
        var depth = 0
        // At most two causes are listed, by name and message only: for a chain A→B→C→D, B and C
        // are printed and D is left out.
        while (cause != null && depth < 2) {
            builder.append("\nCaused by: ${cause.javaClass.simpleName}: ${cause.message}")
            cause = cause.cause
            depth++
        }
        
        return builder.toString()
    }

    @JvmStatic
    fun debug(tag: String? = null, message: String?) {
        log(FileLoggingUtil.LoggingLevel.DEBUG, tag, message)
    }

    @JvmStatic
    fun warn(tag: String? = null, message: String?) {
        log(FileLoggingUtil.LoggingLevel.WARN, tag, message)
    }

    @JvmStatic
    fun error(tag: String? = null, message: String?) {
        // Kotlin prefers the candidate that needs no default arguments, so two-argument calls such
        // as the one in setLoggingLevel land here and skip buildLogMessage.
        log(FileLoggingUtil.LoggingLevel.ERROR, tag, message)
    }

    @JvmStatic
    fun wtf(tag: String? = null, message: String?) {
        log(FileLoggingUtil.LoggingLevel.ERROR_CRITICAL, tag, message)
    }
    
    /**
     * Log critical errors with exception
     */
    @JvmStatic
    fun wtf(tag: String? = null, message: String?, exception: Exception? = null) {
        // Log the message first
        if (message != null) {
            // Android Log gets e priority here, not wtf, and nothing at all when the message is
            // null, yet sendLog still runs.
            if (exception != null) {
                Log.e(tag, message, exception)
            } else {
                Log.e(tag, message)
            }
        }
        
        // Then send to our logging system
        sendLog(FileLoggingUtil.LoggingLevel.ERROR_CRITICAL, tag, message, exception?.stackTrace)
    }

    /**
     * ALL maps to Log.i. A null message skips Android Log but is still queued for the file.
     */
    private fun log(level: FileLoggingUtil.LoggingLevel, tag: String?, message: String?) {
        // Log through Android's logging system 
        message?.let {
            when (level) {
                FileLoggingUtil.LoggingLevel.ALL -> Log.i(tag, it)
                FileLoggingUtil.LoggingLevel.PARTIAL -> Log.d(tag, it)
                FileLoggingUtil.LoggingLevel.INFO -> Log.i(tag, it)
                FileLoggingUtil.LoggingLevel.DEBUG -> Log.d(tag, it)
                FileLoggingUtil.LoggingLevel.WARN -> Log.w(tag, it)
                FileLoggingUtil.LoggingLevel.ERROR -> Log.e(tag, it)
                FileLoggingUtil.LoggingLevel.ERROR_CRITICAL -> Log.wtf(tag, it)
            }
        }
        
        // Send to our internal logging system
        sendLog(level, tag, message, null)
    }

    /**
     * Critical levels skip both memory checks. The OOM flag is checked first, so once it is set
     * the heap is not measured again.
     */
    private fun sendLog(level: FileLoggingUtil.LoggingLevel, tag: String?, message: String?, stackTrace: Array<StackTraceElement>?) {
        val isCritical = level == FileLoggingUtil.LoggingLevel.ERROR || level == FileLoggingUtil.LoggingLevel.ERROR_CRITICAL
        
        // Skip non-critical logs if OOM detected
        if (!isCritical && isOomDetected) {
            return
        }
        
        // Check memory for non-critical logs
        if (!isCritical && !checkMemoryAvailable()) {
            return
        }

        try {
            val threadId = Thread.currentThread().id
            // This fallback differs from the "Unknown" tag used in the Timber and direct-write
            // paths below.
            val effectiveTag = tag ?: level.name
            
            // Limit stack trace size
            val limitedStackTrace = stackTrace?.take(20)?.toTypedArray()
            
            val logMessage = LogMessage(
                threadId = threadId,
                tag = effectiveTag,
                message = message,
                logLevel = level,
                stackTrace = limitedStackTrace
            )

            // Until initialization, a message goes to Timber now and is queued; initialize()
            // replays it through processLogMessage, which sends it to Timber again.
            if (!isInitialized) {
                // Stocker les messages critiques même si non initialisé
                synchronized(pendingMessages) {
                    // With 100 messages queued, a further INFO message is dropped while an ERROR
                    // is still added.
                    if (isCritical || pendingMessages.size < MAX_PENDING_MESSAGES) {
                        pendingMessages.add(logMessage)
                    }
                }
                
                // Log immédiatement via Timber
                try {
                    val safeTag = tag ?: "Unknown"
                    when (level) {
                        FileLoggingUtil.LoggingLevel.ALL -> Timber.tag(safeTag).v(message)
                        FileLoggingUtil.LoggingLevel.PARTIAL -> Timber.tag(safeTag).d(message)
                        FileLoggingUtil.LoggingLevel.INFO -> Timber.tag(safeTag).i(message)
                        FileLoggingUtil.LoggingLevel.DEBUG -> Timber.tag(safeTag).d(message)
                        FileLoggingUtil.LoggingLevel.WARN -> Timber.tag(safeTag).w(message)
                        FileLoggingUtil.LoggingLevel.ERROR -> Timber.tag(safeTag).e(message)
                        FileLoggingUtil.LoggingLevel.ERROR_CRITICAL -> Timber.tag(safeTag).wtf(message)
                    }
                } catch (e: OutOfMemoryError) {
                    isOomDetected = true
                }
                return
            }

            // Tenter d'envoyer dans le canal
            val result = logChannel.trySend(logMessage)
            // trySend fails when the buffer is full or the channel is closed. In either case a
            // critical message is written directly, as its first 1024 characters with no stack
            // trace; a non-critical one is dropped.
            if (result.isFailure) {
                // Si échec d'envoi, logger directement pour les messages critiques
                if (isCritical) {
                    try {
                        val shortMessage = message?.take(1024) ?: ""
                        FileLoggingUtil.write(threadId, tag ?: "Unknown", shortMessage, level)
                    } catch (e: Exception) {}
                }
            }
            
        } catch (e: OutOfMemoryError) {
            isOomDetected = true
        }
    }

    fun close() {
        // Closing lets the consumer finish what is already buffered. isInitialized stays true, so
        // initialize() cannot start a new job, and critical messages sent later take the
        // direct-write path.
        logChannel.close()
        // Blocks the calling thread until the job has drained and ended.
        runBlocking {
            loggingJob?.join()
        }
    }

    /**
     * Logs the boot time of the device
     */
    fun logBootTime() {
        // Boot time is the wall clock minus the time since boot: at 10:00:00, with elapsedRealtime
        // at 3,600,000 ms, it gives 09:00:00.
        val bootTime = Date(System.currentTimeMillis() - SystemClock.elapsedRealtime())
        val sdf = java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss", java.util.Locale.getDefault())
        // At the ALL level the file-level rules let this message through at every configured
        // level, unless the OOM flag is set.
        all("OS BOOT TIMESTAMP", "OS BOOT TIMESTAMP: ${sdf.format(bootTime)}")
    }

    /**
     * Receives Looper-style message-logging lines, where ">>> dispatching to" and "<<< finished
     * to" mark the start and end of each dispatched message.
     */
    class MainThreadExceptionHandler : Printer {

        private val tag: String = "MAIN_THREAD_CRASH"
        private var logging: Boolean = false

        override fun println(message: String) {
            if (message.startsWith(">>> dispatching to") && !logging) {
                logging = true
            } else if (message.startsWith("<<< finished to") && logging) {
                logging = false
            } else if (message.contains("UncaughtException") || message.contains("FATAL EXCEPTION") || message.contains("AndroidRuntime")) {
                val stackTrace = Thread.currentThread().stackTrace.joinToString("\n")
                val threadId = Thread.currentThread().id
                
                // Format a clear crash message
                val crashMessage = "Main thread crash detected: $message\nCurrent stack trace:\n$stackTrace"
                
                // Write directly to file for reliability in crash situations
                FileLoggingUtil.writeException(
                    threadId = threadId,
                    tag = tag,
                    exception = crashMessage,
                    logLevel = FileLoggingUtil.LoggingLevel.ERROR_CRITICAL
                )
                
                // Force flush of logs to ensure they're written before potential app termination
                FileLoggingUtil.flushLogs()
            }
        }
    }
    
    /**
     * Sets the logging level for the application.
     * @param level The desired logging level
     */
    @JvmStatic
    fun setLoggingLevel(level: FileLoggingUtil.LoggingLevel) {
        // The level is saved before the INFO message, so that message is filtered by the new
        // level.
        try {
            // Save the logging level
            FileLoggingUtil.saveLoggingLevel(level)
            info("LoggingUtil", "Logging level changed to: $level")
        } catch (e: Exception) {
            // Resolves to the two-argument error overload, so this goes through log() at ERROR
            // level.
            error("LoggingUtil", "Error changing logging level: ${e.message}")
        }
    }
}
