/*
 * Finds hosts on the local IPv4 networks that accept TCP connections on the port given to the
 * constructor, and reports them through ScanCallback. scanNetwork checks the active network and
 * then, on its own thread, lists the addresses of every interface that is up and not loopback,
 * with names that look wired put first. For each address it probes the 256 addresses of a /24
 * subnet through a shared thread pool, one subnet after another. Each scan owns one AtomicBoolean,
 * which is set when the scan starts and cleared when it completes, fails or is stopped. Callbacks
 * run on background threads, and onDeviceFound can run on several pool threads at once.
 */
package com.example.pbfaisinoterminaldriver

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SA_PORT is the TCP port that each probe connects to on every candidate address.
 */
class NetworkScanner(private val context: Context, private val SA_PORT: Int) {

    // stopScanning puts a fresh flag here, so a stopped scan's thread keeps its own cleared flag
    // and cannot go on with, clear or report into a scan started after it.
    @Volatile
    private var isScanning = AtomicBoolean(false)
    /**
     * All scans share this pool, but stopScanning replaces it. scanIpRange reads the field on each
     * submit, so tasks go to whatever pool is current at that moment.
     */
    private var executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE)

    companion object {
        // Connect timeout in milliseconds. With 20 threads, 256 silent addresses take about 13
        // rounds, so roughly 13 seconds per subnet.
        private const val TIMEOUT = 1000

        private const val THREAD_POOL_SIZE = 20
        private const val TAG = "NetworkScanner"
    }

    /**
     * onDeviceFound is called from pool threads, possibly several at once. onScanComplete and
     * onError are called from the scan thread, except the "already running" error, which reaches
     * the caller's thread.
     */
    interface ScanCallback {
        fun onDeviceFound(ip: String, hostname: String)
        fun onScanComplete(foundDevices: List<String>)
        fun onError(error: String)
    }

    /**
     * Запускает сканирование сети
     * @param callback колбэк для получения результатов
     */
    fun scanNetwork(callback: ScanCallback) {
        // The thread below uses only this local reference. That is what lets stopScanning swap the
        // field without touching a scan that has already started.
        val isScanning = this.isScanning
        // getAndSet checks and claims the flag in one atomic step. A second call while a scan is
        // running gets onError and starts no thread.
        if (isScanning.getAndSet(true)) {
            callback.onError("Сканирование уже выполняется")
            return
        }

        // Every exit path of this thread must clear the flag, or any later scanNetwork call would
        // be refused.
        Thread {
            try {
                // Проверяем сетевое подключение
                val connectivityManager = context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager

                val activeNetwork = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)


                // activeNetwork is null when there is no default network, and the capabilities can
                // also be null for a network that has just gone away.
                if (networkCapabilities == null || activeNetwork == null) {
                    callback.onError("Сетевое подключение отсутствует")
                    isScanning.set(false)
                    return@Thread
                }

                val hasInternet = networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )

                if (!hasInternet) {
                    callback.onError("Сетевое подключение отсутствует")
                    isScanning.set(false)
                    return@Thread
                }

                val isEthernet = networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_ETHERNET
                )

                val isWifi = networkCapabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                )

                // All three branches make the same call and differ only in the log line, because
                // wired interfaces are picked out by name later.
                if (isEthernet) {
                    LoggingUtil.info(TAG, "Обнаружено Ethernet подключение")
                    scanEthernetNetworksWithFallback(callback, isScanning)
                } else if (isWifi) {
                    LoggingUtil.info(TAG, "Обнаружено Wi-Fi подключение")
                    scanEthernetNetworksWithFallback(callback, isScanning)
                } else {
                    LoggingUtil.info(TAG, "Тип транспорта не определен, проверяем интерфейсы")
                    scanEthernetNetworksWithFallback(callback, isScanning)
                }

            } catch (e: Exception) {
                // This catch clears the flag so that a new scan can be started after a failure.
                LoggingUtil.error(TAG, "Ошибка сканирования: ${e.message}", e)
                callback.onError("Ошибка сканирования: ${e.message}")
                isScanning.set(false)
            }
        }.start()
    }

    /**
     * Останавливает текущее сканирование
     */
    fun stopScanning() {
        // If no scan is running, nothing happens.
        if (isScanning.get()) {
            LoggingUtil.info(TAG, "Остановка сканирования сети")

            // Queued tasks are cancelled, so a scan thread waiting on one of them is not left
            // waiting forever.
            executor.shutdownNow().forEach { (it as Future<*>).cancel(false) }
            // A new pool is needed so the next scan has somewhere to submit tasks. Tasks still
            // running in the old pool see their cleared flag and report nothing.
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE)

            // The old flag is cleared first so that the stopped scan's thread and tasks read
            // false. The fresh flag keeps a later scan from sharing it.
            isScanning.set(false)
            isScanning = AtomicBoolean(false)
            LoggingUtil.info(TAG, "Сканирование остановлено")
        }
    }

    /**
     * Сканирует проводную сеть с поддержкой различных интерфейсов
     */
    private fun scanEthernetNetworksWithFallback(callback: ScanCallback, isScanning: AtomicBoolean) {
        /**
         * Вспомогательный класс для хранения информации о сетевом интерфейсе
         */
        data class NetworkInfo(
            val name: String,
            val ip: String,
            val prefix: String,
            val isEthernet: Boolean
        )

        // This also catches the SocketException that interface listing can throw and the
        // IllegalArgumentException from getNetworkPrefixFromIp.
        try {
            val allInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())

            val ethernetNetworks = mutableListOf<NetworkInfo>()
            val otherNetworks = mutableListOf<NetworkInfo>()

            allInterfaces.forEach { networkInterface ->
                if (networkInterface.isUp && !networkInterface.isLoopback) {
                    // The check works by name only. For example, "eth0" and "enp3s0" count as
                    // wired, and so does any other name that starts with "en".
                    val isEthernet = networkInterface.name.startsWith("eth") ||
                            networkInterface.name.startsWith("en") ||
                            networkInterface.name.contains("ethernet", true)

                    // One entry is created per IPv4 address, and no step removes duplicates. Two
                    // addresses in the same /24 therefore get that prefix scanned twice.
                    Collections.list(networkInterface.inetAddresses).forEach { inetAddress ->
                        if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress) {
                            val ip = inetAddress.hostAddress ?: return@forEach
                            val prefix = getNetworkPrefixFromIp(ip)

                            val networkInfo = NetworkInfo(
                                name = networkInterface.name,
                                ip = ip,
                                prefix = prefix,
                                isEthernet = isEthernet
                            )

                            LoggingUtil.info(TAG, "Найден сетевой интерфейс: ${networkInterface.name}, IP: $ip, isEthernet: $isEthernet")

                            if (isEthernet) {
                                ethernetNetworks.add(networkInfo)
                            } else {
                                otherNetworks.add(networkInfo)
                            }
                        }
                    }
                }
            }

            // Сначала сканируем проводные сети, потом остальные
            val networksToScan = ethernetNetworks + otherNetworks
            /**
             * The list is synchronized because pool threads add to it at the same time.
             */
            val foundDevices = Collections.synchronizedList(mutableListOf<String>())

            /**
             * This happens when no interface is up with a non-loopback IPv4 address.
             */
            if (networksToScan.isEmpty()) {
                LoggingUtil.warn(TAG, "Не удалось определить сеть для сканирования")
                callback.onError("Не удалось определить сеть для сканирования")
                isScanning.set(false)
                return
            }

            LoggingUtil.info(TAG, "Порядок сканирования сетей: ${networksToScan.map { "${it.name}(${it.prefix})" }}")

            // Сканируем каждую сеть
            networksToScan.forEach { networkInfo ->
                if (isScanning.get()) {
                    LoggingUtil.info(TAG, "Сканирование сети: ${networkInfo.prefix} (интерфейс: ${networkInfo.name})")

                    // Передаем информацию о том, последняя ли это сеть
                    val isLastNetwork = networkInfo == networksToScan.last()
                    // scanIpRange blocks until its probes finish, so subnets are scanned one after
                    // another, never in parallel.
                    scanIpRange(networkInfo.prefix, callback, isScanning, foundDevices, isLastNetwork)

                    // Если сканирование было остановлено (терминал найден), выходим
                    if (!isScanning.get()) {
                        LoggingUtil.info(TAG, "Терминал найден, прекращаем сканирование других сетей")
                        return
                    }
                } else {
                    LoggingUtil.info(TAG, "Сканирование было остановлено")
                    return
                }
            }

        } catch (e: Exception) {
            LoggingUtil.error(TAG, "Ошибка определения Ethernet сети: ${e.message}", e)
            callback.onError("Ошибка определения Ethernet сети: ${e.message}")
            isScanning.set(false)
        }
    }

    /**
     * Определяет префикс сети по IP адресу
     * Например: "192.168.1.105" -> "192.168.1."
     * @param ip IP адрес устройства
     * @return префикс сети
     */
    private fun getNetworkPrefixFromIp(ip: String): String {
        val parts = ip.split(".")
        if (parts.size != 4) {
            throw IllegalArgumentException("Invalid IP address: $ip")
        }
        return "${parts[0]}.${parts[1]}.${parts[2]}."
    }

    /**
     * Сканирует диапазон IP адресов в указанной сети
     */
    private fun scanIpRange(networkPrefix: String, callback: ScanCallback, isScanning: AtomicBoolean, foundDevices: MutableList<String>, isLastNetwork: Boolean = true) {
        val futures = mutableListOf<Future<*>>()
        val currentIsScanning = isScanning

        for (i in 0..255) {
            // Once the flag is cleared, no more tasks are submitted for this subnet.
            if (!currentIsScanning.get()) {
                LoggingUtil.info(TAG, "Сканирование было остановлено, прерываем")
                break
            }

            val ip = "$networkPrefix$i"
            val future = executor.submit {
                try {
                    // A task queued before a stop may still run, so it checks the flag before it
                    // connects.
                    if (!currentIsScanning.get()) return@submit

                    if (isDeviceReachable(ip)) {
                        // This second check comes after a connect that can take up to TIMEOUT, so
                        // a scan stopped in the meantime reports nothing.
                        if (currentIsScanning.get()) {
                            foundDevices.add(ip)
                            callback.onDeviceFound(ip, getHostname(ip))
                        }
                    }
                } catch (e: Exception) {
                    LoggingUtil.error(TAG, "Error scanning IP $ip", e)
                }
            }
            futures.add(future)
        }

        // The futures are awaited in submission order. After the flag is cleared, the remaining
        // futures are skipped rather than awaited.
        futures.forEach { future ->
            try {
                if (currentIsScanning.get()) {
                    future.get()
                }
            } catch (e: Exception) {
                LoggingUtil.error(TAG, "Error in scan thread", e)
            }
        }

        if (!currentIsScanning.get()) {
            LoggingUtil.info(TAG, "Сканирование было остановлено (терминал найден)")
        } else if (isLastNetwork) {
            LoggingUtil.info(TAG, "Последняя сеть просканирована, вызываем onScanComplete")
            // foundDevices is shared by all networks of this scan, so the list holds the devices
            // found on every one of them.
            callback.onScanComplete(foundDevices)
            isScanning.set(false)
        } else {
            LoggingUtil.info(TAG, "Сеть $networkPrefix просканирована, продолжаем со следующей")
        }
    }

    /**
     * Проверяет доступность устройства по IP
     * @param ip IP адрес для проверки
     * @return true если устройство доступно
     */
    private fun isDeviceReachable(ip: String): Boolean {
        return try {
            // use closes the socket after a successful connect. A refusal, a timeout or an
            // unreachable host raises IOException and gives false.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, SA_PORT), TIMEOUT)
                true
            }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Получает имя хоста по IP адресу
     * @param ip IP адрес
     * @return имя хоста или "Unknown"
     */
    private fun getHostname(ip: String): String {
        return try {
            // Given a literal IP, getByName does no lookup. hostName then does a reverse lookup
            // and returns the IP text itself when no name is found.
            val address = InetAddress.getByName(ip)
            address.hostName
        } catch (e: UnknownHostException) {
            "Unknown"
        }
    }
}
