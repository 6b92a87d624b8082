/*
 * Keeps one PrinterManager per process, which connects to the device services through
 * DeviceServiceConnector and prints error notices on the receipt printer. The constructor starts
 * the service connections and registers a callback. That callback's printer events set
 * printerConnected, while scales events are only logged. printErrorLog logs the message and the
 * connection state, then prints only if the flag is set and the connector returns a printer
 * service at that moment.
 */
package com.example.pbfaisinoterminaldriver.printer

import android.content.Context

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil

import kotlin.jvm.JvmStatic

import ru.evotor.devices.commons.ConnectionWrapper
import ru.evotor.devices.commons.DeviceServiceConnector
import ru.evotor.devices.commons.exception.DeviceServiceException
import ru.evotor.devices.commons.printer.PrinterDocument
import ru.evotor.devices.commons.printer.printable.PrintableText
import ru.evotor.devices.commons.services.IPrinterServiceWrapper
import ru.evotor.devices.commons.services.IScalesServiceWrapper

class PrinterManager private constructor(context: Context) {
    /**
     * Starts false, so nothing prints until the callback reports a printer service connection.
     */
    private var printerConnected = false

    companion object {
        private const val TAG = "PrinterManager"

        /**
         * Volatile so a thread taking the unlocked fast path in getInstance sees a fully built
         * instance.
         */
        @Volatile
        private var instance: PrinterManager? = null

        @JvmStatic
        fun getInstance(context: Context): PrinterManager {
            // Double-checked locking: the second null check inside the lock stops two racing
            // callers from each building an instance. Only the first caller's context is used, and
            // later contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: PrinterManager(context).also { instance = it }
            }
        }
    }

    /**
     * Passes the application context so the long-lived singleton does not keep an Activity alive.
     */
    init {
        // Инициализируем соединение
        DeviceServiceConnector.startInitConnections(context.applicationContext)

        // Регистрируем обработчик подключения
        DeviceServiceConnector.addConnectionWrapper(object : ConnectionWrapper {
            override fun onPrinterServiceConnected(printerService: IPrinterServiceWrapper) {
                LoggingUtil.info(TAG, "onPrinterServiceConnected")
                // Enables printing from printErrorLog; the disconnect handler below turns it off
                // again.
                printerConnected = true
            }
            override fun onPrinterServiceDisconnected() {
                LoggingUtil.error(TAG, "onPrinterServiceDisconnected")
                printerConnected = false
            }

            override fun onScalesServiceConnected(scalesService: IScalesServiceWrapper) {
                LoggingUtil.info(TAG, "onScalesServiceConnected")
            }

            override fun onScalesServiceDisconnected() {
                LoggingUtil.error(TAG, "onScalesServiceDisconnected")
            }

        })
    }

    fun printErrorLog(errorMessage: String) {
        LoggingUtil.error(TAG, errorMessage)
        LoggingUtil.warn(TAG, "printerConnected = ${printerConnected.toString()}")
        LoggingUtil.warn(TAG, "DeviceServiceConnector.getPrinterService() != null = ${DeviceServiceConnector.getPrinterService() != null}")
        // Both the callback flag and a live service object from the connector must be present; if
        // either is missing, the message is only logged.
        if (printerConnected && DeviceServiceConnector.getPrinterService() != null) {
            // Runs on a new thread so the caller is not blocked. The caller never learns whether
            // printing succeeded.
            Thread { // печать выполняется в отдельном потоке
                try {
                    DeviceServiceConnector.getPrinterService()
                        ?.printDocument(
                            -1,
                            PrinterDocument(
                                PrintableText(
                    "________________________________\n" +
                    "        !!! ВНИМАНИЕ !!!\n" +
                    "________________________________\n" +
                            errorMessage + "\n" +
                    "________________________________\n" +
                    "!! ОБРАТИТЕСЬ В ТЕХ.ПОДДЕРЖКУ !!\n" +
                    "________________________________"))
                        )
                } catch (e: DeviceServiceException) {
                    // Only DeviceServiceException is caught; it is logged and the notice is
                    // dropped.
                    e.printStackTrace()
                    LoggingUtil.error(TAG,"Error printing error log: ${e.message}")
                }
            }.start()
        } else {
            // This branch prints nothing; the error message itself has already been logged above.
            LoggingUtil.warn(TAG, "Printer service not connected. Cannot print error log")
        }
    }
}
