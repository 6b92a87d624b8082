/*
 * Keeps one text log at Documents/pbflogs/logs.txt in shared external storage and creates the
 * folder and the file when they are missing. write appends a fixed line in UTF-8, and read returns
 * the whole file.
 */
package com.example.pbfaisinoterminaldriver.logs

import android.os.Environment
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.text.Charsets

object LogsEvotor {
    /**
     * Returns null only when the folder was missing and mkdir failed. mkdir does not create
     * missing parent folders.
     */
    fun getPathLogs(): File? {
        val pathEnvironment = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        val resPath = File(pathEnvironment, "pbflogs")
        if (!resPath.exists()) {
            if (resPath.mkdir())
                return resPath
        }else
            return resPath

        return null
    }

    fun getFileLogs(): File? {
        val resFile = File(getPathLogs(), "logs.txt")

        if (!resFile.exists()) {
            if (resFile.createNewFile())
                return resFile
        } else
            return resFile

        return null
    }

    @Throws(IOException::class)
    fun write() {
        getFileLogs()?.let { file ->
            BufferedWriter(OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8)).use {
                it.write("line\n")
            }
        }
    }

    @Throws(IOException::class)
    fun read(): String {
        return BufferedReader(InputStreamReader(FileInputStream(getFileLogs()), Charsets.UTF_8)).use {
            it.readText()
        }
    }

    /**
     * On first use of the object, this gets or creates the file and then deletes it, so each
     * process starts with no log. The next getFileLogs call recreates the file.
     */
    init {
        getFileLogs()?.delete()
    }
}
