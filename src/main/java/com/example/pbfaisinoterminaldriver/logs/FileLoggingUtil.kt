/*
 * Writes timestamped log lines into size-capped rotating files, keeps a separate stream and file
 * set for error output, and packs the log directory into a zip for export. Setup runs through init
 * or initBootLoggingIfNeeded. It stores the settings, loads both deques from disk oldest first,
 * deletes files of other versions, trims each set to filesCount, and opens an appending
 * PrintStream on the newest writable file. Each write goes through safeWrite, which re-checks the
 * directory and streams and rotates when the next line would pass filesSizeByte. On failure it
 * rebuilds the streams and retries the write once. The file in use carries ".temp." in its name,
 * which rotation removes before it creates the next temp file.
 */
package com.example.pbfaisinoterminaldriver.logs

import android.app.AlertDialog
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.pbfaisinoterminaldriver.BuildConfig
import com.example.pbfaisinoterminaldriver.utility.FileIO
import com.example.pbfaisinoterminaldriver.utility.addAllSyncForElements
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import timber.log.Timber

object FileLoggingUtil {

    /**
     * Volatile so settings stored on one thread are seen by others; null means not initialized,
     * which makes most methods return early and makes logSettings throw.
     */
    @Volatile
    private var _logSettings: LoggingSettings? = null

    /**
     * Any read before init or setLoggingSettings throws IllegalStateException, so code that
     * touches file names or limits must run after initialization.
     */
    val logSettings: LoggingSettings
        get() = _logSettings ?: throw IllegalStateException(
            "FileLoggingUtil not initialized. Call init() first"
        )

    /**
     * Replaces only the settings; unlike init it neither sets LoggingUtil.isRelease nor scans the
     * directory or opens streams.
     */
    fun setLoggingSettings(logSettings: LoggingSettings) {
        this._logSettings = logSettings
    }

    /**
     * Appends to the last file of arrayDequeLogs; stays null when no file could be opened, and
     * write then drops messages.
     */
    @Volatile internal var printStream: PrintStream? = null

    /**
     * Same role as printStream for error output, backed by arrayDequeErrLogs.
     */
    @Volatile internal var printStreamException: PrintStream? = null

    private lateinit var version: String
    /**
     * Clearing it makes the next checkInitLogDir rescan the directory and reattach both streams
     * instead of taking the fast path.
     */
    var wasLogDirInitialized: Boolean = false
    private val simpleDateFormatTime = SimpleDateFormat("[dd.MM.yy] [HH:mm:ss.SSS]", Locale.getDefault())

    /**
     * Cached level, PARTIAL until initLoggingLevel or saveLoggingLevel replaces it.
     */
    private var loggingLevel = LoggingLevel.PARTIAL
    /**
     * config.ini lives under LoggingSettings.dataDir and holds one key/value line split by
     * DELIMITER.
     */
    private const val FILE_NAME = "config.ini"
    private const val DELIMITER = " = "

    /**
     * Ранняя инициализация логирования, если настройки ещё не заданы.
     */
    @JvmStatic
    fun initBootLoggingIfNeeded(context: Context) {
        // Returns at once when settings exist, so a later call never overrides settings passed to
        // init.
        if (_logSettings != null) return
        val app = context.applicationContext
        val dataDir = app.filesDir
        val ext = app.getExternalFilesDir(null)
        // getExternalFilesDir returns null when shared storage is unavailable; the internal
        // filesDir then serves for both the logs folder and the upload target.
        val outputDir = ext?.absolutePath ?: dataDir.absolutePath
        val logDir = if (ext != null) File(ext, "logs") else File(dataDir, "logs")
        // The mkdirs result is not checked here; initLogDir tries again when the folder is still
        // missing and reports failure.
        if (!logDir.exists()) logDir.mkdirs()
        // Limits chosen here: at most 5 files per set, each capped at 10 * 1024 * 1024 = 10485760
        // bytes; regular files start with "logevo", error files with "errlogevo" because the two
        // prefixes are joined.
        init(
            LoggingSettings(
                filesCount = 5,
                filesSizeByte = 10 * 1024 * 1024,
                isRelease = false,
                logDir = logDir.absolutePath,
                prefixFileName = "logevo",
                prefixErrFileName = "err",
                extensionFileName = "log",
                versionName = "0.1.2.44_build266",
                versionCode = BuildConfig.VERSION_CODE,
                dataDir = dataDir,
                outputDir = outputDir,
            )
        )
        // Must follow init, because getLoggingLevel reads logSettings.dataDir.
        initLoggingLevel()
        LoggingUtil.initialize()
    }

    /**
     * Stores the settings, then clears wasLogDirInitialized so checkInitLogDir does a full scan; a
     * failed scan is only logged, and safeWrite tries again on the next write.
     */
    @JvmStatic
    fun init(logSettings: LoggingSettings) {
        this._logSettings = logSettings
        LoggingUtil.isRelease = logSettings.isRelease
        this.version = logSettings.versionCode.toString()

        LoggingUtil.debug("FileLoggingUtil", "Initializing with settings: $logSettings")
        wasLogDirInitialized = false
        val initialized = checkInitLogDir()
        LoggingUtil.debug("FileLoggingUtil", "checkInitLogDir result: $initialized")
        if (!initialized) {
            LoggingUtil.error("FileLoggingUtil", "Failed to initialize log directory")
        }
    }

    private fun isInitialized(): Boolean = _logSettings != null

    private fun getFormattedTime(): String = "${simpleDateFormatTime.format(Date())} "

    /**
     * Example: tag "Net", thread 12, level WARN gives "Net [12][WARN] "; without a level the
     * second bracket holds "*".
     */
    internal fun getFormattedTag(tag: String, threadId: Long, logLevel: LoggingLevel?): String =
        if (logLevel != null) {
            "$tag [$threadId][${logLevel}] "
        } else {
            "$tag [$threadId][*] "
        }

    /**
     * Level-free form used for the header line printed by getPrintStream and
     * getPrintStreamException.
     */
    private fun getFormattedTag(tag: String, threadId: Long): String =
        "$tag [$threadId] "

    @JvmStatic
    fun initLoggingLevel() {
        try {
            loggingLevel = getLoggingLevel()
            LoggingUtil.all("Evotor", "\n\n=============START=============\n")
            LoggingUtil.all(FileLoggingUtil::class.java.simpleName, "Setting logging level: ${loggingLevel}")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Fast path: when the folder was scanned and a current-version regular file under the size cap
     * still exists, only missing streams are reopened. Otherwise it rescans, deletes other
     * versions and reattaches both streams. Returns false without settings or when the folder
     * cannot be created.
     */
    private fun checkInitLogDir(): Boolean {
        if (!isInitialized()) return false

        if (!wasLogDirInitialized || !hasWritableLogFileOnDisk()) {
            wasLogDirInitialized = initLogDir()
            if (!wasLogDirInitialized) {
                Timber.tag("Init Log").e("Init log dir error!")
                return false
            }
            // Runs after initLogDir refilled the deques, so file entries of other versions are
            // removed before a file is picked for writing.
            cleanupOldVersionFiles()
            attachOrRotateLogFile(forceRotate = false)
            attachOrRotateLogFileException(forceRotate = false)
        } else {
            ensureLogStreamsOpen()
        }
        return wasLogDirInitialized
    }

    /** Открывает потоки записи, если они ещё не открыты. */
    private fun ensureLogStreamsOpen() {
        if (printStream == null) {
            attachOrRotateLogFile(forceRotate = false)
        }
        if (printStreamException == null) {
            attachOrRotateLogFileException(forceRotate = false)
        }
    }

    /*Относится ли файл к текущей версии*/
    private fun isCurrentVersionLogFile(fileName: String): Boolean {
        // Dots in the version become underscores, e.g. "1.2.3" becomes "1_2_3". A trailing "_null"
        // or "_undefined" is dropped to form a base that also matches, so for "1.2.null" any name
        // containing "1_2" counts. Matching is by substring.
        val safeCurrentVersion = logSettings.versionName.replace(".", "_")
        val safeBaseVersion = safeCurrentVersion.removeSuffix("_null").removeSuffix("_undefined").trim()
        return fileName.contains(safeCurrentVersion) ||
            (safeBaseVersion.isNotEmpty() && fileName.contains(safeBaseVersion))
    }

    /**
     * Keeps existing current-version files below filesSizeByte. The newest ".temp." file among
     * them wins, otherwise the newest of any name; null makes the caller create a new file.
     */
    private fun selectWritableLogFile(deque: ConcurrentLinkedDeque<File>): File? {
        val maxSize = logSettings.filesSizeByte
        val candidates = deque.filter { file ->
            file.exists() &&
                isCurrentVersionLogFile(file.name) &&
                file.length() < maxSize
        }
        if (candidates.isEmpty()) return null

        return candidates.filter { it.name.contains(".temp.") }.maxByOrNull { it.lastModified() }
            ?: candidates.maxByOrNull { it.lastModified() }
    }

    /**
     * Есть ли на диске пригодный для записи лог текущей версии.
     */
    private fun hasWritableLogFileOnDisk(): Boolean {
        // Checks the deque first and then the folder itself, accepting only regular files; error
        // files are not looked at, so the fast path in checkInitLogDir depends on the regular set
        // alone.
        if (!isInitialized()) return false
        if (selectWritableLogFile(arrayDequeLogs) != null) return true

        val logDir = File(logSettings.logDir)
        if (!logDir.isDirectory) return false
        val maxSize = logSettings.filesSizeByte
        return logDir.listFiles()?.any { file ->
            file.isFile &&
                file.name.startsWith(logSettings.prefixFileName) &&
                !file.name.contains(logSettings.prefixErrFileName) &&
                isCurrentVersionLogFile(file.name) &&
                file.length() < maxSize
        } == true
    }

    /** Заполняет пустую deque файлами логов текущей версии с диска. */
    private fun syncDequeWithDiskIfNeeded(deque: ConcurrentLinkedDeque<File>, errorLog: Boolean) {
        // Refills only an empty deque; the sort by lastModified puts the newest file last, which
        // is where the attach and size-check code look for the active file.
        if (deque.isNotEmpty()) return
        val logDir = File(logSettings.logDir)
        if (!logDir.isDirectory) return
        val files = logDir.listFiles()
            ?.filter { file ->
                file.isFile &&
                    isCurrentVersionLogFile(file.name) &&
                    if (errorLog) {
                        // Error files must contain both prefixes; regular files must start with
                        // the prefix and lack the error prefix anywhere in the name.
                        file.name.contains(logSettings.prefixErrFileName) &&
                            file.name.contains(logSettings.prefixFileName)
                    } else {
                        file.name.startsWith(logSettings.prefixFileName) &&
                            !file.name.contains(logSettings.prefixErrFileName)
                    }
            }
            ?.sortedBy { it.lastModified() }
            ?: return
        deque.addAll(files)
    }

    /*Старые версии логов надо удалять*/
    @Synchronized
    private fun cleanupOldVersionFiles() {
        // Uses the same rule as isCurrentVersionLogFile on both deques and then on every regular
        // file in logDir, so any file whose name lacks the version string is deleted, whoever
        // created it.
        val currentVersionName = logSettings.versionName
        val safeCurrentVersion = currentVersionName.replace(".", "_")
        val safeBaseVersion = safeCurrentVersion.removeSuffix("_null").removeSuffix("_undefined").trim()
        
        LoggingUtil.debug("FileLoggingUtil", "Cleaning up old version files. Current version: $currentVersionName (safe: $safeCurrentVersion, base: $safeBaseVersion)")

        val isCurrentVersionFile: (String) -> Boolean = { fileName ->
            fileName.contains(safeCurrentVersion) || (safeBaseVersion.isNotEmpty() && fileName.contains(safeBaseVersion))
        }

        // Удаляем старые файлы из arrayDequeLogs
        arrayDequeLogs.removeAll { file ->
            val name = file.name
            if (!isCurrentVersionFile(name)) {
                LoggingUtil.debug("FileLoggingUtil", "Removing old version log: ${file.name}")
                // The entry leaves the deque whatever delete returns.
                file.delete()
                true
            } else {
                false
            }
        }

        // Удаляем старые файлы из arrayDequeErrLogs
        arrayDequeErrLogs.removeAll { file ->
            val name = file.name
            if (!isCurrentVersionFile(name)) {
                LoggingUtil.debug("FileLoggingUtil", "Removing old version error log: ${file.name}")
                file.delete()
                true
            } else {
                false
            }
        }

        // Дополнительно удаляем все файлы из logDir, которые не относятся к текущей версии
        val logDir = File(logSettings.logDir)
        logDir.listFiles()?.forEach { file ->
            if (file.isFile) {
                val name = file.name
                if (!isCurrentVersionFile(name)) {
                    LoggingUtil.debug("FileLoggingUtil", "Removing old file from dir: ${file.name}")
                    file.delete()
                }
            }
        }
    }

    @Synchronized
    private fun checkFilesExist(): Boolean {
        val dequeLogs = ArrayDeque<File>()
        dequeLogs.addAllSyncForElements(arrayDequeLogs)
        val isNormalLogExist = dequeLogs.any { it.name.contains("temp") && File(it.path).exists() }
        val dequeErrorLogs = ArrayDeque<File>()
        dequeErrorLogs.addAllSyncForElements(arrayDequeErrLogs)
        val isErrorLogExist = dequeErrorLogs.any { it.name.contains("temp") && File(it.path).exists() }
        return isNormalLogExist && isErrorLogExist
    }

    /** Только один `*.temp.*` в reload; остальные — rollover (допустимы несколько файлов). */
    private fun ensureSingleTempFile(fileList: MutableList<File>) {
        // Keeps only the most recently modified ".temp." file as temp and renames older ones
        // without the marker, e.g. "a.temp.log" becomes "a.log". A file whose rename fails stays
        // in the list under its temp name.
        val tempFiles = fileList.filter { it.name.contains(".temp.") }
        if (tempFiles.size <= 1) return

        val toRename = tempFiles.sortedBy { it.lastModified() }.dropLast(1)
        for (oldTempFile in toRename) {
            val newPath = oldTempFile.absolutePath.replace(".temp.", ".")
            val newFile = File(newPath)
            if (oldTempFile.renameTo(newFile)) {
                fileList.remove(oldTempFile)
                fileList.add(newFile)
            }
        }
    }

    /**
     * Creates the folder when absent and leaves the deques as they are in that case. Otherwise it
     * rebuilds both deques from the directory listing, oldest first, and deletes the oldest files
     * beyond filesCount. Files are sorted into sets by substring tests on the absolute path.
     */
    private fun initLogDir(): Boolean {
        if (!isInitialized()) return false

        var result = true
        val logDir = File(logSettings.logDir)

        if (!logDir.exists()) {
            result = logDir.mkdirs()
        } else {
            val files = logDir.listFiles()
            if (files != null) {
                // Обычные логи: не err файлы с префиксом logevo
                val tcFiles = ArrayList<File>()
                files.forEach {
                    if(it.absolutePath.contains(logSettings.prefixFileName) &&
                        !it.absolutePath.contains(logSettings.prefixErrFileName)) {
                        tcFiles.add(it)
                    }
                }

                ensureSingleTempFile(tcFiles)
                if (tcFiles.size > 1) {
                    tcFiles.sortBy { it.lastModified() }
                }

                arrayDequeLogs.clear()
                arrayDequeLogs.addAll(tcFiles)

                // Error логи
                val errTcFiles = ArrayList<File>()
                files.forEach {
                    if(it.absolutePath.contains(logSettings.prefixFileName) &&
                        it.absolutePath.contains(logSettings.prefixErrFileName)) {
                        errTcFiles.add(it)
                    }
                }
                ensureSingleTempFile(errTcFiles)
                if (errTcFiles.size > 1) {
                    errTcFiles.sortBy { it.lastModified() }
                }

                arrayDequeErrLogs.clear()
                arrayDequeErrLogs.addAll(errTcFiles)

                // Удаляем лишние файлы если их больше чем filesCount
                while (arrayDequeLogs.size > logSettings.filesCount) {
                    arrayDequeLogs.pollFirst()?.delete()
                }
                while (arrayDequeErrLogs.size > logSettings.filesCount) {
                    arrayDequeErrLogs.pollFirst()?.delete()
                }
            }
        }

        return result
    }

    /**
     * Closes the current stream, refills an empty deque from disk, then either reopens the best
     * writable file in append mode or asks createNewLogFile for a new temp file. forceRotate skips
     * reuse, so a new file is always created.
     */
    private fun attachOrRotateLogFile(forceRotate: Boolean) {
        printStream?.close()

        syncDequeWithDiskIfNeeded(arrayDequeLogs, errorLog = false)
        val writable = if (forceRotate) null else selectWritableLogFile(arrayDequeLogs)
        if (writable != null) {
            // Moving the reused file to the end keeps the rule that last() is the file being
            // written, which getPrintStream and write measure.
            arrayDequeLogs.remove(writable)
            arrayDequeLogs.addLast(writable)
            try {
                printStream = PrintStream(FileOutputStream(writable, true))
                LoggingUtil.debug(
                    "FileLoggingUtil",
                    "Продолжаем запись в ${writable.name}, размер=${writable.length()}"
                )
            } catch (e: IOException) {
                e.printStackTrace()
                printStream = null
            }
            return
        }

        val last = arrayDequeLogs.lastOrNull()
        val maxSize = logSettings.filesSizeByte
        // With a 10485760-byte cap, a last temp file of 10485760 bytes gives true and is renamed
        // without ".temp."; when false, createNewLogFile still renames older temp files but leaves
        // the last one's name.
        val finalizePrevious = forceRotate ||
            (last != null &&
                last.exists() &&
                last.name.contains(".temp.") &&
                last.length() >= maxSize)

        val createNewLogFile = createNewLogFile(
            arrayDequeLogs,
            logSettings.prefixFileName,
            logSettings.versionName,
            logSettings.extensionFileName,
            finalizePrevious
        )
        if (createNewLogFile) {
            try {
                // createNewLogFile appends the new file last, so last() is the file just created.
                printStream = PrintStream(FileOutputStream(arrayDequeLogs.last(), true))
                LoggingUtil.debug(
                    "FileLoggingUtil",
                    "Новый temp-лог: ${arrayDequeLogs.lastOrNull()?.name}"
                )
            } catch (e: IOException) {
                e.printStackTrace()
                printStream = null
            }
        } else {
            Timber.tag("Init Log").e("Init log error!")
            printStream = null
        }
    }

    /**
     * Mirrors attachOrRotateLogFile for the error set, using printStreamException and
     * arrayDequeErrLogs.
     */
    private fun attachOrRotateLogFileException(forceRotate: Boolean) {
        printStreamException?.close()

        syncDequeWithDiskIfNeeded(arrayDequeErrLogs, errorLog = true)
        val writable = if (forceRotate) null else selectWritableLogFile(arrayDequeErrLogs)
        if (writable != null) {
            arrayDequeErrLogs.remove(writable)
            arrayDequeErrLogs.addLast(writable)
            try {
                printStreamException = PrintStream(FileOutputStream(writable, true))
            } catch (e: IOException) {
                e.printStackTrace()
                printStreamException = null
            }
            return
        }

        val last = arrayDequeErrLogs.lastOrNull()
        val maxSize = logSettings.filesSizeByte
        val finalizePrevious = forceRotate ||
            (last != null &&
                last.exists() &&
                last.name.contains(".temp.") &&
                last.length() >= maxSize)

        val createNewLogFile = createNewLogFile(
            arrayDequeErrLogs,
            logSettings.prefixErrFileName + logSettings.prefixFileName,
            logSettings.versionName,
            logSettings.extensionFileName,
            finalizePrevious
        )
        if (createNewLogFile) {
            try {
                printStreamException = PrintStream(FileOutputStream(arrayDequeErrLogs.last(), true))
            } catch (e: IOException) {
                e.printStackTrace()
                printStreamException = null
            }
        } else {
            Timber.tag("Init Log").e("Init logException error!")
            printStreamException = null
        }
    }

    private fun rotateLogFile() = attachOrRotateLogFile(forceRotate = true)

    private fun rotateLogFileException() = attachOrRotateLogFileException(forceRotate = true)

    /**
     * Produces the bracketed date and time, a space, then the version name in parentheses followed
     * by "> ".
     */
    private fun getLogPrefix(): String {
        if (!isInitialized()) {
            return "[UNINITIALIZED] "
        }
        return "${getFormattedTime()}(${logSettings.versionName})> "
    }

    @Synchronized
    fun getPrintStream(threadId: Long, tag: String, lengthLog: Int): PrintStream? {
        printStream?.also {
            val messageWithoutLog = getLogPrefix() + getFormattedTag(tag, threadId)
            if (arrayDequeLogs.last().length() + messageWithoutLog.length + lengthLog > logSettings.filesSizeByte) {
                rotateLogFile()
            }
            printStream?.println(messageWithoutLog)
            printStream?.flush()
        }
        return printStream
    }

    @Synchronized
    fun getPrintStreamException(threadId: Long, tag: String, lengthLog: Int): PrintStream? {
        printStreamException?.also {
            val messageWithoutLog = getLogPrefix() + getFormattedTag(tag, threadId)
            if (arrayDequeErrLogs.last().length() + messageWithoutLog.length + lengthLog > logSettings.filesSizeByte) {
                rotateLogFileException()
            }
            printStreamException?.println(messageWithoutLog)
            printStreamException?.flush()
        }
        return printStreamException
    }

    @Synchronized
    fun write(threadId: Long, tag: String, log: String, logLevel: LoggingLevel? = null) {
        if (!isInitialized()) {
            Timber.tag("FileLogging").w("FileLoggingUtil not initialized, skipping write")
            return
        }
        safeWrite {
            val message = "${getLogPrefix()}${getFormattedTag(tag, threadId, logLevel)} $log"
            if (printStream != null) {
                val currentFile = arrayDequeLogs.lastOrNull()
                val willExceedLimit = currentFile?.let {
                    it.length() + message.length > logSettings.filesSizeByte
                } ?: false

                if (arrayDequeLogs.isEmpty() || willExceedLimit) {
                    if (willExceedLimit) {
                        rotateLogFile()
                    } else {
                        attachOrRotateLogFile(forceRotate = false)
                    }
                }
                printStream?.println(message)
                printStream?.flush()
            }
        }
    }

    /**
     * Makes sure the folder and streams exist, forcing one full rescan if the first check fails.
     * An exception from block triggers recoverLogging and one more run of block, whose failure is
     * only logged. Because it is inline, the early returns leave safeWrite, while callers exit
     * their block with return@safeWrite.
     */
    private inline fun safeWrite(block: () -> Unit) {
        try {
            if (!isInitialized()) {
                Timber.tag("FileLogging").w("FileLoggingUtil not initialized")
                return
            }
            if (!checkInitLogDir()) {
                wasLogDirInitialized = false
                if (!checkInitLogDir()) {
                    Timber.tag("FileLogging").e("Cannot initialize log directory")
                    return
                }
            }
            block()
        } catch (e: Exception) {
            Timber.tag("FileLogging").e(e, "Write failed, attempting recovery")
            recoverLogging()
            try {
                if (isInitialized()) block()
            } catch (e2: Exception) {
                Timber.tag("FileLogging").wtf(e2, "Critical logging failure")
            }
        }
    }

    /**
     * Closes both streams, clears the scan flag, waits 100 ms and rebuilds. Callers hold the
     * object lock, so other writers wait through the pause.
     */
    private fun recoverLogging() {
        closeStreams()
        wasLogDirInitialized = false
        Thread.sleep(100)
        checkInitLogDir()
    }

    /********
     *
     * Writes exception to log err file
     */
    @Synchronized
    fun writeException(threadId: Long, tag: String, exception: String, logLevel: LoggingLevel?) {
        // Checks the folder here and again inside safeWrite. It attaches an error stream when
        // missing and gives up with a Timber error if none can be opened. It rotates by the same
        // length rule as write.
        if (isInitialized() && checkInitLogDir()) {
            safeWrite {
                val message = "${getLogPrefix()}${getFormattedTag(tag, threadId, logLevel)} $exception"
                if (printStreamException == null) {
                    attachOrRotateLogFileException(forceRotate = false)
                }
                if (printStreamException == null) {
                    Timber.tag("FileLogging").e("Crash/err log stream is null, cannot write exception")
                    return@safeWrite
                }
                val currentFile = arrayDequeErrLogs.lastOrNull()
                val willExceedLimit = currentFile?.let {
                    it.length() + message.length > logSettings.filesSizeByte
                } ?: false

                if (arrayDequeErrLogs.isEmpty() || willExceedLimit) {
                    if (willExceedLimit) {
                        rotateLogFileException()
                    } else {
                        attachOrRotateLogFileException(forceRotate = false)
                    }
                }
                val stream = printStreamException
                if (stream != null) {
                    stream.println(message)
                    stream.flush()
                } else {
                    Timber.tag("FileLogging").e("Crash/err log stream is null after attach")
                }
            }
        }
    }

////////Upload

    private fun getFilesSize(files: Array<String>): Long {
        // Sums file lengths; File.length returns 0 for a missing path, so missing files add
        // nothing.
        var s = 0L
        files.forEach {
            val file = File(it)
            s += file.length()
        }
        return s
    }

    @Throws(IOException::class)
    fun zip(srcFiles: Array<String>, fos: OutputStream, alertDialogProgressBar: AlertDialog) {

        val zipOut = ZipOutputStream(fos)
        var length: Int
        val bufferSize = 1024
        val bufPerProc: Long = getFilesSize(srcFiles) / bufferSize / 100
        var sumBuf: Long = 0
        var progressCount = 1

        for (srcFile in srcFiles) {
            val fileToZip = File(srcFile)
            val fis = FileInputStream(fileToZip)
            val zipEntry = ZipEntry(fileToZip.name)
            zipOut.putNextEntry(zipEntry)
            val bytes = ByteArray(bufferSize)

            // read returns -1 at end of file; also stores the count in length before the
            // comparison.
            while (fis.read(bytes).also { length = it } >= 0) {
                zipOut.write(bytes, 0, length)

                sumBuf += length.toLong()
                if (sumBuf / bufferSize > bufPerProc) {
                    alertDialogProgressBar.setMessage("Выгрузка логов: $progressCount %")
                    progressCount++
                    sumBuf = 0
                }
            }
            fis.close()
        }

        zipOut.close()
        fos.close()
        alertDialogProgressBar.setMessage("Выгрузка логов: $progressCount %")
    }

    private fun writeToFile(data: String?, context: Context) {
        if (isInitialized() && checkInitLogDir()) {
            try {
                val outputStreamWriter = OutputStreamWriter(context.openFileOutput("config.txt", Context.MODE_PRIVATE))
                outputStreamWriter.write(data)
                outputStreamWriter.close()
            } catch (e: IOException) {
                Timber.tag(Exception::class.java.simpleName).e("File write failed: $e")
            }
        }
    }

    /**
     * Builds "logs_" + day_month_year + "_" + hour_minute_second + ".zip", using underscores only.
     */
    private fun getUploadFileName(): String {
        val formatTime = SimpleDateFormat("HH_mm_ss", Locale.getDefault())
        val formatDate = SimpleDateFormat("dd_MM_yyyy", Locale.getDefault())
        val date = Date()
        val fileNameSuffix = "_" + formatDate.format(date) + "_" + formatTime.format(date) + ".zip"
        return "logs" + fileNameSuffix
    }

    /**
     * Posts to the main looper because Toast and dialog dismissal must run on the UI thread, so
     * callers may be on any thread.
     */
    private fun toastMainThread(msg: String, context: Context, alertDialogProgressBar: AlertDialog?) {
        Handler(context.mainLooper).post {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            if (alertDialogProgressBar != null) {
                alertDialogProgressBar?.dismiss()
            }
        }
    }

    /**
     * Zips every entry listed in logDir and always ends by posting a toast chosen by the outcome
     * and dismissing the dialog; an IOException from zip turns into the error message.
     */
    private fun upload(destOutputStream: OutputStream, context: Context, alertDialogProgressBar: AlertDialog) {
        var toastMsg = ""
        val srcDir = File(logSettings.logDir)
        if (srcDir.exists() && srcDir.listFiles() != null) {
            val filePaths = srcDir.listFiles()!!.map { it.absolutePath }.toTypedArray()
            try {
                zip(filePaths, destOutputStream, alertDialogProgressBar)
                toastMsg = "Выгрузка успешна!"
            } catch (e: IOException) {
                toastMsg = "ОШИБКА выгрузки zip файла!"
                e.printStackTrace()
            }
        } else {
            toastMsg = "Нет логов для выгрузки!"
        }

        toastMainThread(toastMsg, context, alertDialogProgressBar)
    }

    fun uploadToDevice(context: Context, alertDialogProgressBar: AlertDialog) {
        // The zip goes into outputDir, which the boot settings set to the external files folder or
        // filesDir; failing to open the target is reported as a toast.
        val destZipFileFullPath = logSettings.outputDir + File.separator + getUploadFileName()
        try {
            upload(
                FileOutputStream(destZipFileFullPath),
                context,
                alertDialogProgressBar
            )
        } catch (e: FileNotFoundException) {
            toastMainThread(e.toString(), context, alertDialogProgressBar)
            e.printStackTrace()
        }
    }

    /**
     * Treats the first app-specific external folder whose path is not under the primary external
     * storage path as the removable card. A null entry met before it, or no such entry at all,
     * shows the no-card toast. The zip goes into a new serialNumber_date_time folder on that card.
     */
    fun uploadToSD(context: Context, alertDialogProgressBar: AlertDialog, serialNumber: String) {
        var i = 0

        val extSdCard: File = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            Environment.getExternalStorageDirectory()
        } else {
            toastMainThread("SD не найдена!", context, alertDialogProgressBar)
            return
        }
        val files = ContextCompat.getExternalFilesDirs(context, null)
        while (i < files.size) {
            if (files[i] == null) {
                toastMainThread("SD не найдена!", context, alertDialogProgressBar)
                return
            }
            // Съёмная карта — каталог вне основного внешнего хранилища
            if (!files[i].path.contains(extSdCard.path)) {
                break
            }
            i++
        }
        if (i == files.size) {
            toastMainThread("SD не найдена!", context, alertDialogProgressBar)
            return
        }

        val date = Date()
        val dirName = serialNumber + "_" + SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(date) + "_" +
            SimpleDateFormat("HH.mm.ss", Locale.getDefault()).format(date)
        val sdPath = File(files[i].absolutePath + File.separator + dirName)
        sdPath.mkdirs()
        val destZipFileFullPath = files[i].absolutePath + File.separator + dirName + File.separator + getUploadFileName()
        try {
            upload(
                FileOutputStream(destZipFileFullPath),
                context,
                alertDialogProgressBar
            )
        } catch (e: FileNotFoundException) {
            // A failure to open the target only dismisses the dialog, without a toast.
            alertDialogProgressBar.dismiss()
            e.printStackTrace()
        }
    }

    fun uploadToFlashCard(outputStream: OutputStream, context: Context, alertDialogProgressBar: AlertDialog) {
        // The caller supplies the stream; zip closes it when done.
        upload(outputStream, context, alertDialogProgressBar)
    }


// Файл для нового лога
    private fun getFileByName(prefixFileName: String,
                              versionName: String,
                              extensionFileName: String): File {
        // Name is prefix_version_yyyyMMdd_HHmmss.extension with dots in the version replaced;
        // createNewLogFile passes "temp.log" as the extension, giving names ending ".temp.log".
        val formatTime = SimpleDateFormat("HHmmss", Locale.getDefault())
        val formatDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val safeVersionName = versionName.replace(".", "_")
        return File(
            logSettings.logDir,
            "${prefixFileName}_${safeVersionName}_${formatDate.format(Date())}_${formatTime.format(Date())}.$extensionFileName"
        )
    }

    @Synchronized
    private fun createNewLogFile(
    arrayDeque: ConcurrentLinkedDeque<File>,
    prefixFileName: String,
    versionName: String,
    extensionFileName: String,
    finalizePrevious: Boolean
    ): Boolean {
        // Переименовываем временные файлы
        val lastFile = arrayDeque.lastOrNull()
        // Renames every temp file except the last one by removing ".temp.", keeping the old entry
        // when the rename fails, then rebuilds the deque in the same order.
        val updatedList = arrayDeque.toList().map { f ->
            if (f != lastFile && f.name.contains("temp.")) {
                val newPath = f.absolutePath.replace(".temp.", ".")
                val renamed = File(newPath)
                if (f.renameTo(renamed)) renamed else f
            } else {
                f
            }
        }

        arrayDeque.clear()
        arrayDeque.addAll(updatedList)

        var result = true

        if (finalizePrevious && arrayDeque.isNotEmpty()) {
            val currentLast = arrayDeque.last
            if (currentLast.name.contains("temp.")) {
                // Removing "temp." from "x.temp.log" gives "x.log", the same result as the replace
                // above.
                val newFile = File(currentLast.absolutePath.replace("temp.", ""))
                result = currentLast.renameTo(newFile)
                // The deque takes the new name whether or not the rename succeeded; a failed
                // rename is only reflected in the return value.
                arrayDeque.removeLast()
                arrayDeque.addLast(newFile)
                LoggingUtil.debug("FileLoggingUtil", "Ротация: ${currentLast.name} -> ${newFile.name}")
            }
        }

        // Удаляем лишние файлы
        if (arrayDeque.size >= logSettings.filesCount) {
            // Deleting one file at size >= filesCount leaves room for the new one, e.g. 5 files
            // with filesCount 5 become 4 plus the new file.
            arrayDeque.pollFirst()?.delete()
        }

        // Создаем новый файл
        val newFile = getFileByName(prefixFileName, versionName, "temp.$extensionFileName")
        // createNewFile returns false for an existing name and then leaves that file as it is; the
        // result is not checked.
        newFile.createNewFile()
        arrayDeque.addLast(newFile)

        return result
    }

//Настраиваем уровень логирования

    // Synchronized with saveLoggingLevel: a read during a write would see a blank file and reset
    // the level to PARTIAL.
    @Synchronized
    @Throws(IOException::class)
    fun getLoggingLevel(): LoggingLevel {
        // Expects the line "LoggingLevel = NAME" and takes the part after the first delimiter;
        // getByStr maps unknown names to PARTIAL. A missing, empty or unreadable file makes it
        // save and return PARTIAL. A level read from the file does not update the cached
        // loggingLevel here.
        val fileIO = FileIO(logSettings.dataDir, FILE_NAME)
        if (fileIO.isCreate()) {
            try {
                val content = fileIO.read()
                
                if (!content.isNullOrEmpty() && content.isNotBlank()) {
                    // Example: "LoggingLevel = DEBUG" splits into ["LoggingLevel", "DEBUG"], so
                    // subStr[1] is "DEBUG".
                    val subStr = content.split(DELIMITER)

                    if (subStr.size > 1) {
                        val savedLevel = LoggingLevel.getByStr(subStr[1])
                        return savedLevel
                    }
                }
            } catch (e: Exception) {
                LoggingUtil.error(FileLoggingUtil::class.java.simpleName,
                    "Error reading log level config: ${e.message}")
            }
        }

        val defaultLevel = LoggingLevel.PARTIAL
        saveLoggingLevel(defaultLevel)

        return defaultLevel
    }


    /**
     * Overwrites config.ini with one line in the format getLoggingLevel parses, then updates the
     * cached level.
     */
    @Synchronized
    @Throws(IOException::class)
    fun saveLoggingLevel(level: LoggingLevel) {
        Timber.tag(FileLoggingUtil::class.java.simpleName).d(level.toString())
        val fileIO = FileIO(logSettings.dataDir, FILE_NAME)
        fileIO.write("LoggingLevel$DELIMITER$level")
        loggingLevel = level
    }

    /**
     * Закрывает стримы логгера.
     */
    fun closeStreams() {
        // Not synchronized, and the fields keep pointing at the closed streams; recoverLogging
        // follows it with a forced rescan that replaces them.
        printStream?.close()
        printStreamException?.close()
    }

    @Synchronized
    fun flushLogs() {
        // Errors during flush are logged and not thrown.
        try {
            printStream?.flush()
            printStreamException?.flush()
        } catch (e: Exception) {
            Timber.tag(FileLoggingUtil::class.java.simpleName).e(e, "Error flushing logs")
        }
    }

    /**
     * Both deques hold files oldest first, and the last element is the file the matching stream
     * writes to. Most changes to them happen inside synchronized methods.
     */
    @JvmField
    internal val arrayDequeLogs = ConcurrentLinkedDeque<File>()
    @JvmField
    internal val arrayDequeErrLogs = ConcurrentLinkedDeque<File>()

    /**
     * filesCount caps the files per set and filesSizeByte caps each file. versionName is built
     * into file names to tell current files from old ones. dataDir holds config.ini, and outputDir
     * is the target of uploadToDevice.
     */
    data class LoggingSettings(
        val filesCount: Int,
        val filesSizeByte: Int,
        val isRelease: Boolean?,
        val logDir: String,
        val prefixFileName: String,
        val prefixErrFileName: String,
        val extensionFileName: String,
        val versionName: String,
        val versionCode: Int,
        val dataDir: File,
        val outputDir: String
    )

    //Уровень логирования

    enum class LoggingLevel(var num: Int) {
        // num runs from 0 for ALL to 6 for ERROR_CRITICAL.
        ALL(0),
        PARTIAL(1),
        DEBUG(2),
        INFO(3),
        WARN(4),
        ERROR(5),
        ERROR_CRITICAL(6);

        companion object {
            /**
             * getByStr needs an exact, case-sensitive name match, and getByNum matches num; both
             * fall back to PARTIAL.
             */
            fun getByStr(str: String): LoggingLevel = values().firstOrNull { it.toString() == str } ?: PARTIAL
            fun getByNum(num: Int): LoggingLevel = values().firstOrNull { it.num == num } ?: PARTIAL
        }
    }
}
