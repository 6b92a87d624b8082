/*
 * Wraps one file, in a given directory or the app's files directory, with whole-content text and
 * byte reads and writes, an existence check and deletion. Each call opens and closes its own
 * stream through use. The top-level functions digest file contents, either as a hex MessageDigest
 * hash or as a CRC32 decimal checksum of one file or a whole directory tree.
 */
package com.example.pbfaisinoterminaldriver.utility

import android.content.Context

import kotlin.ByteArray
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.security.MessageDigest
import java.util.zip.CRC32

class FileIO(private val dir: File, fileName: String) {
    /**
     * Places the file in the app's private files directory taken from the Context.
     */
    constructor(fileName: String, context: Context) : this(context.filesDir, fileName)

    val file: File = File(dir, fileName)

    @Suppress("BlockingMethodInNonBlockingContext")
    fun write(msg: String) {
        // FileWriter without the append flag truncates, so afterwards the file holds only msg.
        FileWriter(file).use {
            it.write(msg)
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun write(bytes: ByteArray?) {
        // The stream opens before the null check, so a null bytes still creates the file or
        // truncates it to zero length.
        FileOutputStream(file).use {
            bytes?.let { it1 ->
                it.write(it1)
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun read(): String {
        // Loads the whole file into memory and throws FileNotFoundException if the file is absent.
        return FileReader(file).use {
            it.readText()
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun readBytes(): ByteArray {
        return FileInputStream(file).use {
            it.readBytes()
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    fun isCreate(): Boolean {
        return file.exists()
    }

    fun delete(): Boolean {
        return file.delete()
    }
}

/**
 * Рассчитывает хеш файла с использованием указанного алгоритма.
 *
 * @param algorithm Алгоритм хеширования (например, "MD5", "SHA-256")
 * @return Хеш-сумма в виде шестнадцатеричной строки
 */
fun File.calculateHash(algorithm: String = "SHA-256"): String {
    // getInstance throws NoSuchAlgorithmException for an unknown algorithm name.
    val digest = MessageDigest.getInstance(algorithm)
    inputStream().use { fis ->
        val buffer = ByteArray(8192)
        var bytesRead: Int
        // read returns -1 at end of stream. Only bytesRead bytes are fed, because the last chunk
        // may be shorter than the buffer.
        while (fis.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
    }
    // Each digest byte becomes two lowercase hex digits, so byte 0x0a gives "0a" and SHA-256's 32
    // bytes give 64 characters.
    return digest.digest().joinToString("") {
        "%02x".format(it)
    }
}

/**
 * Рассчитывает хеш файла с использованием указанного алгоритма.
 *
 * @param path Путь к файлу котрый нужно высчитывать
 * @param algorithm Алгоритм хеширования (например, "MD5", "SHA-256")
 * @return Хеш-сумма в виде шестнадцатеричной строки
 */
fun calculateFileHash(path: String, algorithm: String = "SHA-256"): String {
    val digest = MessageDigest.getInstance(algorithm)
    FileInputStream(File(path)).use { fis ->
        val buffer = ByteArray(8192)
        var bytesRead: Int
        while (fis.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

fun calculateDirectoryLightweightHash(directoryPath: String): String {
    val crc = CRC32()
    val directory = File(directoryPath)
    // A path that is not a directory, including a missing one, falls back to the single-file
    // checksum, which throws if the file cannot be opened.
    if (!directory.isDirectory) return calculateFileLightweightHash(directoryPath)
    // walk yields the root and its subdirectories too, and only regular files are read. Sorting by
    // path makes the order, and so the checksum, independent of the listing order.
    directory.walk().sorted().filter { it.isFile }.forEach { file ->

        // Цикл перебирающий все файлы и записывающий их в 1 CRC32 сумму

        val relativePath = file.relativeTo(directory).path
        // Feeding the relative path before the content means a moved or renamed file changes the
        // checksum even when its bytes stay the same.
        crc.update(relativePath.toByteArray())

        FileInputStream(file).use { fis ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                crc.update(buffer, 0, bytesRead)
            }
        }
    }
    // crc.value is an unsigned 32-bit value held in a Long, so the string is a decimal number from
    // 0 to 4294967295.
    return crc.value.toString()
}

/**
 * Returns the CRC32 of one file's bytes as a decimal string, using the same read loop as the
 * directory version.
 */
fun calculateFileLightweightHash(path: String): String {
    val crc = CRC32()
    FileInputStream(File(path)).use { fis ->
        val buffer = ByteArray(8192)
        var bytesRead: Int
        while (fis.read(buffer).also { bytesRead = it } != -1) {
            crc.update(buffer, 0, bytesRead)
        }
    }
    return crc.value.toString()
}
