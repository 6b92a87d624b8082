/*
 * Installed as an uncaught-exception handler, it writes the crash to the file log and then hands
 * the same thread and throwable to the wrapped handler, if one was given, from the finally block.
 * An OutOfMemoryError gets only a short fixed message and sets the shared
 * LoggingUtil.isOomDetected flag. Once that flag is set, any later crash skips file logging. Any
 * other throwable has its full stack trace written at critical level, and then the logs are
 * flushed and the thread sleeps 200 ms.
 */
package com.example.pbfaisinoterminaldriver.logs

/**
 * OOM-safe глобальный обработчик краша:
 * - если OOM → не вызываем heavy операции, помечаем oomDetected
 * - пишем лог минимально и максимально аккуратно
 * - даём время flush
 * - в финале ВСЕГДА передаём управление originalHandler
 */
class CrashHandler(
    private val originalHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            when {
                // This check comes before the flag check, so the first OOM still gets one minimal
                // log line. An OOM raised while writing that line is swallowed.
                throwable is OutOfMemoryError -> {
                    LoggingUtil.isOomDetected = true
                    android.util.Log.e("CRASH_HANDLER", "OOM in thread: ${thread.name}")
                    // только минимальный лог
                    try {
                        FileLoggingUtil.writeException(
                            thread.id,
                            "CRASH_HANDLER",
                            "OutOfMemoryError in thread: ${thread.name}",
                            FileLoggingUtil.LoggingLevel.ERROR_CRITICAL
                        )
                        FileLoggingUtil.flushLogs()
                    } catch (_: OutOfMemoryError) {}
                }

                // This branch is reached only by a non-OOM throwable after an earlier OOM. Nothing
                // is allocated or written here.
                LoggingUtil.isOomDetected -> {
                    // уже был OOM → не трогаем память
                }

                else -> {
                    // Building the trace string can itself run out of memory. In that case the
                    // flag is set and a fixed text is logged in place of the trace.
                    val stack = try {
                        android.util.Log.getStackTraceString(throwable)
                    } catch (oom: OutOfMemoryError) {
                        LoggingUtil.isOomDetected = true
                        "Stack trace unavailable (OOM)"
                    }

                    FileLoggingUtil.writeException(
                        thread.id,
                        "CRASH_HANDLER",
                        "Uncaught exception in thread: ${thread.name}\nMessage: ${throwable.message}\nStack trace:\n$stack",
                        FileLoggingUtil.LoggingLevel.ERROR_CRITICAL
                    )
                    FileLoggingUtil.flushLogs()
                }
            }

            // даём время на flush / финальные мягкие операции
            Thread.sleep(200)

        } catch (_: OutOfMemoryError) {
            LoggingUtil.isOomDetected = true
            android.util.Log.e("CRASH_HANDLER", "OOM while handling crash")
        } catch (e: Exception) {
            android.util.Log.e("CRASH_HANDLER", "Error while handling crash", e)
        } finally {
            // гарантированно передаём крэш системе
            originalHandler?.uncaughtException(thread, throwable)
        }
    }
}
