/*
 * Runs a TCP server that zips the app's log directory and streams the archive to a client, which
 * must be either this device itself or the terminal IP stored in preferences. run binds the socket
 * and accepts clients in a loop, and each accepted client is served on its own thread by a
 * ClientHandler. The handler reads a one-byte request, builds a per-thread zip in the cache
 * directory and sends a 37-byte header with the archive size and hash. It waits for a two-byte ACK
 * or NAK, then streams the zip and reads a final reply. stopServer ends the loop by clearing the
 * shared running flag and closing the shared ServerSocket.
 */
package com.example.pbfaisinoterminaldriver.logs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.example.pbfaisinoterminaldriver.PBFAisinoService
import com.example.pbfaisinoterminaldriver.misc.Environment
import com.example.pbfaisinoterminaldriver.utility.Utility
import com.example.pbfaisinoterminaldriver.utility.isOwnAddress
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Implemented as a Runnable because startServer blocks in accept until stopServer is called, so it
 * must run on its own thread.
 */
class LogServerSocketManager(private val context: Context) : Runnable {
    private val TAG = "LogServerSocketManager"
    private val port = 10115
    /**
     * Volatile because stopServer writes this flag from another thread while the accept loop reads
     * it.
     */
    @Volatile
    private var running = true
    /**
     * Volatile so that the socket published by startServer is visible to stopServer, which closes
     * it to unblock accept.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    /**
     * The only request byte a client may send; anything else gets a NAK. It is also written as
     * byte 0 of the file-info header.
     */
    private val operationCode: Byte = 0x21 // 33 - запрос логов
    /**
     * Prefix byte of every two-byte status message in both directions, for example 0xFE 0x06 for
     * ACK.
     */
    private val cmd: Byte = 0xFE.toByte()  // 254
    /**
     * Second byte of a positive two-byte reply.
     */
    private val ack: Byte = 0x06.toByte()  // 6
    /**
     * Second byte of a negative two-byte reply.
     */
    private val nak: Byte = 0x15.toByte()  // 21
    /**
     * One instance is shared by every ClientHandler thread this server starts.
     */
    private val md5Calculator = MD5Calculator()

    /**
     * An IOException during socket setup, such as a failed bind, is logged and the thread ends
     * without retrying.
     */
    override fun run() {
        try {
            startServer()
        } catch (e: IOException) {
            LoggingUtil.error(TAG, "Ошибка при запуске сервера: ${e.message}")
        }
    }

    private fun startServer() {
        val socket = ServerSocket()
        // SO_REUSEADDR only takes effect if it is set before bind, so the order of these two lines
        // matters.
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(port))
        // Published only after a successful bind, so stopServer never closes a socket that is half
        // set up.
        serverSocket = socket
        LoggingUtil.info(TAG, "Сервер запущен и слушает порт $port")

        while (running) {
            try {
                // Blocks until a client connects; closing the socket from stopServer makes this
                // throw, which the catch below swallows once running is false.
                val clientSocket = socket.accept()
                LoggingUtil.info(TAG, "Подключился новый клиент: ${clientSocket.inetAddress.hostAddress}")
                // Rejected clients are closed without any reply bytes.
                if (!isTerminalOrLocal(clientSocket.inetAddress)) {
                    LoggingUtil.warn(TAG, "Подключение отклонено: клиент не терминал: ${clientSocket.inetAddress.hostAddress}")
                    clientSocket.close()
                    continue
                }
                val clientHandler = ClientHandler(clientSocket, md5Calculator)
                // Each client gets a new unpooled thread, so the loop returns to accept at once
                // and several clients can be served at the same time.
                Thread(clientHandler).start()
            } catch (e: IOException) {
                // An exception thrown after stopServer cleared the flag is the expected shutdown
                // path, so it is not logged as an error.
                if (running) {
                    LoggingUtil.error(TAG, "Ошибка при подключении клиента: ${e.message}")
                }
            }
        }
        try {
            socket.close()
            LoggingUtil.info(TAG, "Сервер остановлен")
        } catch (e: IOException) {
            LoggingUtil.error(TAG, "Ошибка при закрытии ServerSocket: ${e.message}")
        } finally {
            // Cleared in every case so that a later stopServer call finds nothing to close.
            serverSocket = null
        }
    }

    /** Logs go only to this register itself (the terminal's tunnel in USB mode) or to the terminal's IP. */
    private fun isTerminalOrLocal(address: InetAddress): Boolean =
        address.isOwnAddress() ||
            address.hostAddress == context.getSharedPreferences(PBFAisinoService.PREF_NAME, Context.MODE_PRIVATE)
                .getString(PBFAisinoService.PREF_TERMINAL_IP, null)

    /**
     * The flag is cleared before the socket is closed, so the exception this causes in accept is
     * treated as shutdown and the loop does not accept again.
     */
    fun stopServer() {
        running = false
        LoggingUtil.info(TAG, "Попытка остановить сервер...")
        try {
            serverSocket?.close()
        } catch (e: IOException) {
            LoggingUtil.error(TAG, "Ошибка при остановке ServerSocket: ${e.message}")
        } finally {
            serverSocket = null
        }
    }

    /**
     * Inner class, so it can use the outer context, TAG and protocol bytes; one instance serves
     * exactly one connection and closes it.
     */
    private inner class ClientHandler(private val clientSocket: Socket, private val md5Calculator: MD5Calculator) : Runnable {

        override fun run() {
            // Saved before any change so the finally block can restore it.
            var originalLoggingLevel: FileLoggingUtil.LoggingLevel? = null
            // Declared outside the try so the finally block can close the stream even when
            // archiving fails part way.
            var fos: FileOutputStream? = null
            // The thread id makes the name unique among handlers that are running at the same
            // time, for example logs_57.zip for thread 57.
            val zipFile = File(context.cacheDir, "logs_${Thread.currentThread().id}.zip")
            // Becomes true once the header has been flushed, after which neither a retry nor a NAK
            // is sent.
            var fileInfoSent = false
            try {
                originalLoggingLevel = FileLoggingUtil.getLoggingLevel()
                val inputStream = clientSocket.getInputStream()
                val outputStream = clientSocket.getOutputStream()

                // Returns -1 at end of stream, which also fails the check below and gets a NAK.
                val command = inputStream.read()
                if (command != operationCode.toInt()) {
                    LoggingUtil.warn(TAG, "Получена неверная команда: $command")
                    outputStream.write(byteArrayOf(cmd, nak))
                    outputStream.flush()
                    return
                }

                var attempt = 0
                val maxAttempts = 2
                // At most two passes; a second pass happens only after a Throwable that is thrown
                // before the header goes out.
                while (attempt < maxAttempts) {
                    try {
                        attempt++
                        LoggingUtil.info(TAG, "Получена команда на скачивание логов${if (attempt > 1) " (повторная попытка после сбоя)" else ""}")

                        // Hex dump is switched off for the archive and not switched back on by
                        // this handler.
                        if (LoggingUtil.isHexDumpEnabled()) {
                            LoggingUtil.setHexDumpEnabled(false)
                            LoggingUtil.info(TAG, "Автоматически отключен HexDump для архивации")
                        }

                        val currentLevel = FileLoggingUtil.getLoggingLevel()
                        // Only ALL is lowered to PARTIAL; the finally block restores the saved
                        // level unless that level was ALL.
                        if (currentLevel == FileLoggingUtil.LoggingLevel.ALL) {
                            LoggingUtil.setLoggingLevel(FileLoggingUtil.LoggingLevel.PARTIAL)
                            LoggingUtil.info(TAG, "Автоматически переключен уровень логирования на PARTIAL для архивации")
                        }

                        // Flushes buffered log lines to disk before the directory is listed, so
                        // the archive includes the latest entries.
                        FileLoggingUtil.flushLogs()

                        val externalDir = context.getExternalFilesDir(null)
                        // Uses the app's external files directory when it is available and falls
                        // back to internal storage otherwise.
                        val logsDir = if (externalDir != null) {
                            File("${externalDir.absolutePath}/logs")
                        } else {
                            File("${context.filesDir.absolutePath}/logs")
                        }

                        // A missing directory is created; it is then empty, so an empty archive is
                        // built and sent.
                        if (!logsDir.exists()) {
                            LoggingUtil.error(TAG, "Каталог логов не существует: ${logsDir.absolutePath}")
                            if (!logsDir.mkdirs()) {
                                LoggingUtil.error(TAG, "Не удалось создать каталог логов: ${logsDir.absolutePath}")
                                outputStream.write(byteArrayOf(cmd, nak))
                                outputStream.flush()
                                return
                            } else {
                                LoggingUtil.info(TAG, "Каталог логов успешно создан: ${logsDir.absolutePath}")
                            }
                        }

                        // listFiles returns null on an I/O error, which is treated here as no
                        // files.
                        val logFiles = logsDir.listFiles() ?: emptyArray()
                        LoggingUtil.debug(TAG, "Найдено ${logFiles.size} файлов для архивации (включая temp)")

                        LoggingUtil.debug(TAG, "Пытаемся получить каталог кэша: ${context.cacheDir.absolutePath}")
                        LoggingUtil.debug(TAG, "Создаем zipFile: ${zipFile.absolutePath}")

                        // Early returns on this path send a NAK; the finally block still deletes
                        // the zip, closes the socket and restores the level.
                        if (!context.cacheDir.exists()) {
                            LoggingUtil.error(TAG, "Каталог кэша не существует: ${context.cacheDir.absolutePath}")
                            outputStream.write(byteArrayOf(cmd, nak))
                            outputStream.flush()
                            return
                        }
                        if (!context.cacheDir.canWrite()) {
                            LoggingUtil.error(TAG, "Каталог кэша не доступен для записи: ${context.cacheDir.absolutePath}")
                            outputStream.write(byteArrayOf(cmd, nak))
                            outputStream.flush()
                            return
                        }

                        // Covers a file left behind by an earlier handler whose thread had the
                        // same id.
                        if (zipFile.exists()) {
                            LoggingUtil.warn(TAG, "Файл архива уже существует, пытаемся удалить: ${zipFile.absolutePath}")
                            if (!zipFile.delete()) {
                                LoggingUtil.error(TAG, "Не удалось удалить существующий файл архива: ${zipFile.absolutePath}")
                                outputStream.write(byteArrayOf(cmd, nak))
                                outputStream.flush()
                                return
                            } else {
                                LoggingUtil.debug(TAG, "Старый файл архива успешно удален")
                            }
                        }

                        LoggingUtil.debug(TAG, "Пытаемся создать архив: ${zipFile.absolutePath}")
                        try {
                            fos = FileOutputStream(zipFile)
                            // Closing zipOut through use also closes fos, which the finally block
                            // closes again.
                            ZipOutputStream(fos).use { zipOut ->
                                logFiles.forEach { logFile ->
                                    try {
                                        // Files with .temp. in the name are copied to a cache file
                                        // first, so the entry data and its declared size come from
                                        // a copy that no longer changes.
                                        if (logFile.name.contains(".temp.")) {
                                            LoggingUtil.debug(TAG, "Обрабатываем temp-файл: ${logFile.absolutePath}")
                                            // createTempFile picks a unique name, so concurrent
                                            // handlers do not overwrite each other's copies.
                                            val tempLogFile = File.createTempFile("temp_log_copy_", ".log", context.cacheDir)
                                            try {
                                                FileInputStream(logFile).use { fis ->
                                                    FileOutputStream(tempLogFile).use { tfos ->
                                                        val buffer = ByteArray(8192)
                                                        var bytesRead: Int
                                                        while (fis.read(buffer).also { bytesRead = it } != -1) {
                                                            tfos.write(buffer, 0, bytesRead)
                                                        }
                                                    }
                                                }
                                                // The entry keeps the original file name, not the
                                                // name of the temporary copy.
                                                val zipEntry = ZipEntry(logFile.name)
                                                zipEntry.method = ZipEntry.DEFLATED
                                                zipEntry.size = tempLogFile.length()
                                                zipOut.setLevel(Deflater.DEFAULT_COMPRESSION)
                                                zipOut.putNextEntry(zipEntry)
                                                FileInputStream(tempLogFile).use { fis ->
                                                    val buffer = ByteArray(Environment.currentDevice.maxBuffer)
                                                    var bytesRead: Int
                                                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                                                        zipOut.write(buffer, 0, bytesRead)
                                                    }
                                                }
                                                zipOut.closeEntry()
                                                LoggingUtil.debug(TAG, "Temp-файл успешно скопирован и архивирован: ${logFile.name}")
                                            } catch (e: IOException) {
                                                LoggingUtil.warn(TAG, "Ошибка при обработке temp-файла ${logFile.name}: ${e.message}")
                                                // при сбое копии пробуем добавить исходный файл напрямую
                                                try {
                                                    addFileToArchive(zipOut, logFile)
                                                } catch (addError: IOException) {
                                                    LoggingUtil.error(TAG, "Не удалось добавить temp-файл ${logFile.name} в архив")
                                                }
                                            } finally {
                                                // Runs on success and on failure, so no temporary
                                                // copy is left in the cache directory.
                                                tempLogFile.delete()
                                            }
                                        } else {
                                            addFileToArchive(zipOut, logFile)
                                        }
                                    } catch (e: FileNotFoundException) {
                                        LoggingUtil.warn(TAG, "Файл исчез: ${logFile.name}")
                                    } catch (e: IOException) {
                                        LoggingUtil.error(TAG, "Ошибка при архивации файла ${logFile.name}: ${e.message}")
                                    }
                                }
                            }
                            LoggingUtil.info(TAG, "Архив успешно создан: ${zipFile.absolutePath}")
                        } catch (e: IOException) {
                            LoggingUtil.error(TAG, "Ошибка при создании архива: ${e.message}")
                            outputStream.write(byteArrayOf(cmd, nak))
                            outputStream.flush()
                            return
                        }

                        val fileInfoData = getFileInfoData(zipFile)
                        outputStream.write(fileInfoData)
                        outputStream.flush()
                        // Set only after flush succeeds, so a failure inside the write still
                        // permits a retry or a NAK.
                        fileInfoSent = true

                        val terminalResponse = ByteArray(2)
                        // A single read can return fewer than two bytes, or -1 at end of stream;
                        // either case is logged as a malformed reply and is not retried.
                        val bytesRead = inputStream.read(terminalResponse)
                        if (bytesRead == 2 && terminalResponse[0] == cmd) {
                            if (terminalResponse[1] == ack) {
                                LoggingUtil.info(TAG, "Терминал подтвердил получение информации о файле")
                                // The raw zip bytes follow with no framing; the receiver knows
                                // where they end from the size in the header.
                                sendFile(zipFile, outputStream, inputStream)

                                val finalResponse = ByteArray(2)
                                val finalBytesRead = inputStream.read(finalResponse)
                                if (finalBytesRead == 2 && finalResponse[0] == cmd) {
                                    if (finalResponse[1] == ack) {
                                        LoggingUtil.info(TAG, "Файл успешно доставлен и проверен терминалом")
                                    } else if (finalResponse[1] == nak) {
                                        LoggingUtil.info(TAG, "Терминал не принял файл (ошибка при выкачке или несовпадение хеш-сумм)")
                                    } else {
                                        LoggingUtil.warn(TAG, "Неизвестный ответ от терминала: ${finalResponse[1]}")
                                    }
                                } else {
                                    LoggingUtil.warn(TAG, "Некорректный ответ от терминала: ${finalResponse.contentToString()}")
                                }
                            } else if (terminalResponse[1] == nak) {
                                LoggingUtil.info(TAG, "Терминал не принял информацию о файле")
                            } else {
                                LoggingUtil.warn(TAG, "Неизвестный ответ от терминала: ${terminalResponse[1]}")
                            }
                        } else {
                            LoggingUtil.warn(TAG, "Некорректный ответ от терминала: ${terminalResponse.contentToString()}")
                        }
                        // Ends the loop after one full exchange whatever the replies were;
                        // negative replies are only logged.
                        break
                    } catch (e: Throwable) {
                        LoggingUtil.error(TAG, "Сбой при выгрузке логов (попытка $attempt): ${e.message}", e)
                        // Once the file info is out, a retry or a NAK would break into the exchange.
                        if (attempt < maxAttempts && !fileInfoSent) {
                            LoggingUtil.warn(TAG, "EVOTOR-111: повторная попытка выгрузки логов после сбоя")
                            // continue for next attempt
                        } else {
                            // A Toast must be shown on the main thread, so it is posted through a
                            // Handler bound to the main looper.
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(context, "Выгрузка логов драйвера не удалась. Логи Эвотор не переданы.", Toast.LENGTH_LONG).show()
                            }
                            // A NAK is sent only before the header; after it, the client is simply
                            // disconnected.
                            if (!fileInfoSent) try {
                                outputStream.write(byteArrayOf(cmd, nak))
                                outputStream.flush()
                            } catch (ioex: IOException) {
                                LoggingUtil.error(TAG, "Ошибка отправки NAK: ${ioex.message}")
                            }
                            break
                        }
                    }
                }
            } catch (e: IOException) {
                // Catches IOExceptions raised before the retry loop, such as the NAK write for a
                // wrong command.
                LoggingUtil.error(TAG, "Ошибка при обработке клиента: ${e.message}")
            } finally {
                // Runs on every path, including the early returns: it closes the stream, deletes
                // the zip, closes the socket and restores the logging level.
                try {
                    fos?.close()
                    zipFile.delete()
                    LoggingUtil.info(TAG, "Клиент отключен: ${clientSocket.inetAddress.hostAddress}")
                    clientSocket.close()
                    // всегда возвращаем исходный уровень логирования (не ALL)
                    if (originalLoggingLevel != null && originalLoggingLevel != FileLoggingUtil.LoggingLevel.ALL) {
                        LoggingUtil.setLoggingLevel(originalLoggingLevel)
                        LoggingUtil.info(TAG, "Восстановлен исходный уровень логирования (исключая ALL): $originalLoggingLevel")
                    }
                } catch (e: IOException) {
                    LoggingUtil.error(TAG, "Ошибка при закрытии сокета клиента: ${e.message}")
                }
            }
        }

        /**
         * Lays out the header as byte 0 for the opcode, bytes 1 to 4 for the size in big-endian
         * order and bytes 5 to 36 for the hash text. For example, a 70000-byte archive gives size
         * bytes 00 01 11 70. run always passes a non-null file, so the NAK branch does not arise
         * from it.
         */
        private fun getFileInfoData(archiveFile: File?): ByteArray {
            if (archiveFile == null) {
                return byteArrayOf(cmd, nak)
            }

            val fileSize = archiveFile.length().toInt()
            val md5Hash = md5Calculator.calculateMD5Hash(archiveFile)

            val fileInfoData = ByteArray(1 + 4 + 32)

            fileInfoData[0] = operationCode

            val fileSizeBuffer = ByteBuffer.allocate(4)
            fileSizeBuffer.order(ByteOrder.BIG_ENDIAN)
            fileSizeBuffer.putInt(fileSize)
            val fileSizeInNetworkOrder = fileSizeBuffer.array()

            System.arraycopy(fileSizeInNetworkOrder, 0, fileInfoData, 1, 4)

            // The hash string is copied as UTF-8 bytes, and arraycopy copies exactly 32 of them. A
            // null hash leaves 32 zero bytes instead.
            val md5HashBytes = md5Hash?.toByteArray(Charsets.UTF_8) ?: ByteArray(32)
            System.arraycopy(md5HashBytes, 0, fileInfoData, 5, 32)

            // Writes straight to logcat rather than through LoggingUtil.
            Log.d(TAG, "fileInfoData (hex): ${Utility.dumpHexString(fileInfoData)}")

            Log.i(TAG, "File info data: ${fileInfoData.contentToString()}")

            return fileInfoData
        }

        /**
         * Streams the archive bytes and flushes once at the end; any IOException is logged and
         * rethrown, so run's catch handles it without a retry because the header has already been
         * sent.
         */
        private fun sendFile(file: File, outputStream: OutputStream, inputStream: InputStream) {
            try {
                FileInputStream(file).use { fis ->
                    val buffer = ByteArray(Environment.currentDevice.maxBuffer)
                    var bytesRead: Int
                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                    outputStream.flush()
                }
                LoggingUtil.info(TAG, "Файл отправлен")
            } catch (e: IOException) {
                LoggingUtil.error(TAG, "Ошибка при отправке файла: ${e.message}")
                throw e
            }
        }

        /**
         * Reads the original file directly. The stream is opened before putNextEntry, so a missing
         * file throws before any entry is started, and exceptions reach the caller's per-file
         * catch.
         */
        private fun addFileToArchive(zipOut: ZipOutputStream, file: File) {
            FileInputStream(file).use { fis ->
                val zipEntry = ZipEntry(file.name)
                zipEntry.method = ZipEntry.DEFLATED
                // The size is taken from the file length when the entry is started;
                // ZipOutputStream checks it against the bytes written when closeEntry is called.
                zipEntry.size = file.length()
                zipOut.setLevel(Deflater.DEFAULT_COMPRESSION)
                zipOut.putNextEntry(zipEntry)
                val buffer = ByteArray(Environment.currentDevice.maxBuffer)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    zipOut.write(buffer, 0, bytesRead)
                }
                zipOut.closeEntry()
            }
            LoggingUtil.debug(TAG, "Файл успешно архивирован: ${file.name}")
        }
    }
}
