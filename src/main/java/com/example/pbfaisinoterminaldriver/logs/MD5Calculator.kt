/*
 * Computes a file's MD5 digest as lowercase hex by streaming the file in 1024-byte chunks, so the
 * file is never held in memory whole. A missing algorithm or a read error is logged and returned
 * as null.
 */
package com.example.pbfaisinoterminaldriver.logs

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class MD5Calculator {
    fun calculateMD5Hash(file: File): String? {
        try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { fis ->
                DigestInputStream(fis, digest).use { dis ->
                    val buffer = ByteArray(1024)
                    // The loop body is empty because the DigestInputStream updates the digest on
                    // each read.
                    while (dis.read(buffer) != -1) {
                    }
                }
            }
            val hashBytes: ByteArray = digest.digest()
            val hexString = StringBuilder()
            for (b in hashBytes) {
                // %02x turns each signed byte into two hex digits, so -1 becomes ff and the
                // 16-byte digest gives 32 characters.
                hexString.append(String.format("%02x", b))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            LoggingUtil.error("MD5Calculator", "Ошибка при вычислении MD5 хеша: ${e.message}")
            return null
        } catch (e: IOException) {
            LoggingUtil.error("MD5Calculator", "Ошибка при вычислении MD5 хеша: ${e.message}")
            return null
        }
    }
}
