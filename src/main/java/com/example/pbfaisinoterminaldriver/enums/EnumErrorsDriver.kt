/*
 * Lists driver errors with numeric codes grouped by hundreds: ACK timeouts, no reply after ACK,
 * lost connection, transport I/O failures, interruption and device initialisation. Each entry
 * carries a user-facing description, and logError turns it into a prefixed message string.
 */
package com.example.pbfaisinoterminaldriver.enums

enum class EnumErrorsDriver(val code: Int, val description: String) {
    TIMEOUT_ACK(100, "таймаут АСК "),
    TERMINAL_WIFI_IP_TIMEOUT_ACK(101, "таймаут АСК. \nПроверьте настройки транспортного протокола "),

    ERROR_CODE_NO_RESPONSE_AFTER_ACK(200, "Нет ответа от терминала после получения АСК"),
    ERROR_CODE_NO_RESPONSE_AFTER_ACK_TIMEOUT(201, "Нет ответа от терминала. Таймаут после ACK"),
    ERROR_CODE_NO_RESPONSE_AFTER_ACK_CONNECTION_ERROR(202, "Нет ответа от терминала. Ошибка соединения при ожидании ответа после получения ACK"),
    ERROR_CODE_NO_RESPONSE_AFTER_ACK_READ_ERROR(203, "Нет ответа от терминала. Ошибка чтения ответа от терминала после АСК"),

    ERROR_CODE_CONNECTION_LOST(300, "Ошибка связи с терминалом, Cоединение разорвано"),
    ERROR_CODE_CONNECTION_LOST_TIMEOUT(301, "Ошибка связи с терминалом. Таймаут соединения"),
    ERROR_CODE_CONNECTION_LOST_CONNECTION_ERROR(302, "Ошибка связи с терминалом. Ошибка соединения"),
    ERROR_CODE_CONNECTION_LOST_READ_ERROR(303, "Ошибка связи с терминалом. Ошибка чтения"),

    WRITE_SOCKET_IOEXCEPTION(400, "writeSocket IOException"),
    COMPORT_EXCEPTION_IN_SERIAL_INPUT_OUTPUT_MANAGER(401, "Потеря связи usb: COM PORT Exception in SerialInputOutputManager: "),
    COMPORT_READ_TIMEOUT(402, "Оборудование не готово\nПожалуйста попробуйте еще раз или проверьте режим траспортного протокола"),
    TERMINAL_WIFI_IP_CONNECTION_FAILED(403, "Терминал с адресом \n%s не найден. \nПроверьте настройки режима транспортного протокола и убедитесь что терминал и касса подключены к одной сети"),
    TERMINAL_WIFI_TID_CONNECTION_FAILED(404, "терминал не найден или не совпадает по TID %s"),

    INTERRUPTED_EXCEPTION(500, "InterruptedException. Поток был прерван вызовом interrupt() или ожиданиеи завершения"),
    DEVICE_INIT_ERROR(600, "Ошибка инициализации банковского терминала.\nПожалуйста, переподключите\nустройство и попробуйте еще раз");

    /**
     * Only returns the text and writes nothing itself. With arguments, they fill the %s
     * placeholders, so TERMINAL_WIFI_TID_CONNECTION_FAILED.logError("42") yields "Ошибка 404.
     * терминал не найден или не совпадает по TID 42". String.format ignores extra arguments when
     * the description has no placeholder. Without arguments, the description is used unformatted,
     * and any %s in it stays as written.
     */
    fun logError(vararg args: Any): String {
        val formattedDescription = if (args.isNotEmpty()) {
            String.format(description, *args)
        } else {
            description
        }
        return "Ошибка $code. $formattedDescription"
    }
}
