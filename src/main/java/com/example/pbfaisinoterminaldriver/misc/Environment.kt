package com.example.pbfaisinoterminaldriver.misc

import com.example.pbfaisinoterminaldriver.enums.ESupportedDevices

/**
 * Общие константы драйвера (размер буферов, сокеты, переменные на время сессии).
 */
object Environment {

    /** Тег журналов Evotor. */
    const val EVOTOR_LOG_TAG = "ru.evotor.com.example.pbfaisinoterminaldriver2"

    // Размер буфера для обмена с клиентом через сокет (ECR / прокси).
    const val READ_BUFFER_SIZE = 65_536

    // Таймаут ожидания байт на сокете до закрытия подключения.
    const val SO_TIMEOUT = 600_000

    // Максимум байт из одного read() в reader прокси.
    const val PROXY_MAX_READ_PAYLOAD_BYTES = 65_536

    // Максимальный размер полезной нагрузки одного write в терминал для обычного обмена.
    const val PROXY_MAX_WRITE_PAYLOAD_BYTES = 8_192

    /** Глубина полудуплекс очереди writer<->reader для прокси. */
    const val PROXY_TUNNEL_QUEUE_DEPTH = 4

    /** Пауза после закрытия клиентского соединения. */
    const val PROXY_PENDING_CLOSE_FLUSH_DELAY_MS = 3_000L

    /** Минимальная пауза между двумя POST_SETTLEMENT через ECR-прокси. */
    const val POST_SETTLEMENT_PROXY_THROTTLE_MS = 25_000L

    // Максимум клиентов в очереди на закрытие.
    const val PROXY_PENDING_CLOSE_MAX = 32

    /**
     * 3 000 ms is 3 seconds; the COM variant below is zero.
     */
    const val PROXY_SOCKET_INIT_WAIT_MS = 3_000L

    const val PROXY_SOCKET_INIT_WAIT_COM_MS = 0L

    const val PROXY_READY_STABLE_MS = 1000L
    const val PROXY_READY_MIN_KEEPALIVES = 1

    /**
     * Минимальное время стабильности после переоткрытия USB, прежде чем ECR может использовать порт.
     */
    const val PROXY_USB_REOPEN_STABLE_MS = 2_000L

    /**
     * Paired with PROXY_USB_REOPEN_STABLE_MS (2 s). The reopen case asks for two keepalives where
     * the ordinary case asks for one.
     */
    const val PROXY_USB_REOPEN_MIN_KEEPALIVES = 2

    // Стабильность после успешного NTT01_OPEN_COM.
    const val PROXY_READY_STABLE_MS_RECONNECT = 500L
    /**
     * This is half the ordinary stability time (500 against 1 000 ms), with the same keepalive
     * count.
     */
    const val PROXY_READY_MIN_KEEPALIVES_RECONNECT = 1

    /**
     * 5 000 ms is 5 seconds.
     */
    const val PROXY_READY_RECOVERY_FALLBACK_MS = 5_000L
    const val PROXY_READY_RECOVERY_FALLBACK_MIN_KEEPALIVES = 1

    /**
     * 30 000 ms is 30 seconds.
     */
    const val PROXY_OPERATION_READY_WAIT_MS = 30_000L

    /**
     * Порог простоя USB, после которого выполняется мягкое пробуждение.
     */
    const val USB_IDLE_WAKE_THRESHOLD_MS = 600_000L

    /** Максимум ожидания готовности после мягкого пробуждения простаивающего USB. */
    const val USB_IDLE_WAKE_WAIT_MS = 15_000L

    /**
     * 15 000 ms is 15 seconds, the same as USB_IDLE_WAKE_WAIT_MS.
     */
    const val PROXY_ECR_SERVER_RESTART_WATCHDOG_MS = 15_000L

    // Текущее устройство.
    @JvmField
    var currentDevice: ESupportedDevices = ESupportedDevices.UNKNOWN
}
