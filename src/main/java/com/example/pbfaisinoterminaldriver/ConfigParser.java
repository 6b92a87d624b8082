/*
 * Keeps three proxy settings (socket timeout, IP and port) in an in-memory map backed by a
 * key=value file, config.properties, in the directory that InitParser reports. A single
 * process-wide instance is built lazily. Construction first creates the directory and then loads
 * the file, writing defaults from Android resources when the file is absent, unreadable or missing
 * a key. The getters read only the map and fall back to resource defaults for absent or
 * non-numeric values. Each setter updates the map and rewrites the whole file, and
 * reloadConfigFromFile rereads the disk copy into the same map.
 */
package com.example.pbfaisinoterminaldriver;

import android.content.Context;

import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    private static final String TAG = "ConfigParser";
    private static final String FILENAME_PREFIX = "config";
    private static final String FILENAME_EXTENSION = "properties";

    // Ключи конфигурации
    private static final String KEY_TIMEOUT = "timeoutMillSec";
    /**
     * These key strings are the names written to the file. Renaming one makes existing files lose
     * that value, and ensureAllKeysPresent then adds the default under the new name.
     */
    private static final String KEY_IP = "ipVirtualDevice";
    private static final String KEY_PORT = "portVirtualDevice";

    /**
     * Set once by getInstance and never reset, so the Context from the first caller is used for
     * every later resource lookup.
     */
    private static ConfigParser instance;
    private final Context context;
    private final File dirPBF;
    /**
     * Holds every key read from the file, including unknown ones, and these are written back on
     * the next save. Because it is a HashMap, the line order in the saved file is unspecified.
     */
    private final Map<String, String> configValues = new HashMap<>();

    private ConfigParser(Context context) {
        // The application context is kept instead of the caller's context, so the singleton does
        // not hold on to the activity that created it.
        this.context = context.getApplicationContext();
        this.dirPBF = new InitParser().getDirPBF();

        // Создаем директорию если ее нет
        ensureDirExists();

        // Загружаем конфигурационные значения или создаем файл по умолчанию
        loadConfigFromFile();
    }

    /**
     * The method is synchronized, so two threads calling it first cannot build two instances.
     * Context arguments from later calls are ignored.
     */
    public static synchronized ConfigParser getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigParser(context);
        }
        return instance;
    }

    private void ensureDirExists() {
        if (dirPBF != null && !dirPBF.exists()) {
            // mkdirs also creates any missing parent directories. A false result is only logged:
            // loading still runs, and a later write failure shows up as a logged IOException.
            boolean dirsCreated = dirPBF.mkdirs();

            if (!dirsCreated) {
                LoggingUtil.error(TAG, "Failed to create config directory: " + dirPBF.getAbsolutePath());
            } else {
                LoggingUtil.info(TAG, "Config directory created: " + dirPBF.getAbsolutePath());
            }
        } else if (dirPBF == null) {
            LoggingUtil.error(TAG, "Config directory is null, cannot proceed");
        }
    }

    private void loadConfigFromFile() {
        // When dirPBF is null, File(null, name) resolves the name against the process working
        // directory.
        File configFile = new File(dirPBF, FILENAME_PREFIX + "." + FILENAME_EXTENSION);

        if (!configFile.exists()) {
            // Файл не найден - создаем с настройками по умолчанию
            configValues.put(KEY_TIMEOUT, String.valueOf(context.getResources().getInteger(R.integer.proxy_client_socket_timeout_millsec)));
            configValues.put(KEY_IP, context.getResources().getString(R.string.proxy_host_ip));
            configValues.put(KEY_PORT, String.valueOf(context.getResources().getInteger(R.integer.proxy_host_port)));
            saveConfigToFile();
        } else {
            // Читаем существующий файл
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Парсим строку формата key=value
                    if (line.contains("=")) {
                        String[] parts = line.split("=", 2);
                        if (parts.length == 2) {
                            String key = parts[0].trim();
                            String value = parts[1].trim();
                            configValues.put(key, value);
                        }
                    }
                }

                // Проверяем, что все необходимые ключи присутствуют
                ensureAllKeysPresent();

            } catch (IOException e) {
                // Lines read before the failure stay in the map. The three keys are then
                // overwritten with defaults and the file is rewritten from the map.
                LoggingUtil.error(TAG, "Error reading config file: " + e.getMessage());

                // В случае ошибки используем настройки по умолчанию
                configValues.put(KEY_TIMEOUT, String.valueOf(context.getResources().getInteger(R.integer.proxy_client_socket_timeout_millsec)));
                configValues.put(KEY_IP, context.getResources().getString(R.string.proxy_host_ip));
                configValues.put(KEY_PORT, String.valueOf(context.getResources().getInteger(R.integer.proxy_host_port)));
                saveConfigToFile();
            }
        }
    }

    private void ensureAllKeysPresent() {
        boolean needSave = false;

        if (!configValues.containsKey(KEY_TIMEOUT)) {
            configValues.put(KEY_TIMEOUT, String.valueOf(context.getResources().getInteger(R.integer.proxy_client_socket_timeout_millsec)));
            needSave = true;
        }

        if (!configValues.containsKey(KEY_IP)) {
            configValues.put(KEY_IP, context.getResources().getString(R.string.proxy_host_ip));
            needSave = true;
        }

        if (!configValues.containsKey(KEY_PORT)) {
            configValues.put(KEY_PORT, String.valueOf(context.getResources().getInteger(R.integer.proxy_host_port)));
            needSave = true;
        }

        if (needSave) {
            saveConfigToFile();
        }
    }

    private void saveConfigToFile() {
        File configFile = new File(dirPBF, FILENAME_PREFIX + "." + FILENAME_EXTENSION);

        // FileOutputStream truncates the file, so afterwards it holds exactly the map's entries.
        // PrintWriter records write errors instead of throwing them, so only a failure to open the
        // file reaches the catch.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(configFile))) {
            for (Map.Entry<String, String> entry : configValues.entrySet()) {
                writer.println(entry.getKey() + "=" + entry.getValue());
            }
        } catch (IOException e) {
            LoggingUtil.error(TAG, "Error saving config file: " + e.getMessage());
        }
    }

    public Integer getTimeOut() {
        String timeout = configValues.get(KEY_TIMEOUT);
        try {
            // For example, a stored "8000" returns 8000, while "abc" logs an error and returns the
            // resource default. A value that parses is returned without any range check.
            return timeout != null ? Integer.parseInt(timeout) : context.getResources().getInteger(R.integer.proxy_client_socket_timeout_millsec);
        } catch (NumberFormatException e) {
            LoggingUtil.error(TAG, "Invalid timeout value in config file, using default: " +
                    context.getResources().getInteger(R.integer.proxy_client_socket_timeout_millsec));
            return context.getResources().getInteger(R.integer.proxy_client_socket_timeout_millsec);
        }
    }

    /**
     * Принудительно перечитывает файл конфигурации с диска
     */
    public void reloadConfigFromFile() {
        // The map is not cleared first, so a key removed from the file keeps its old in-memory
        // value until the process restarts.
        loadConfigFromFile();
    }

    public String getIpVirtualDevice() {
        String ip = configValues.get(KEY_IP);
        // Дополнительная проверка на null и пустую строку
        return (ip != null && !ip.isEmpty()) ? ip.trim() : context.getResources().getString(R.string.proxy_host_ip);
    }

    public Integer getPortVirtualDevice() {
        String port = configValues.get(KEY_PORT);
        try {
            // The same rules apply as for the timeout: a stored port that parses is returned as
            // is, so 0 or 70000 would come back unchanged.
            return port != null ? Integer.parseInt(port) : context.getResources().getInteger(R.integer.proxy_host_port);
        } catch (NumberFormatException e) {
            LoggingUtil.error(TAG, "Invalid port value in config file, using default: " +
                    context.getResources().getInteger(R.integer.proxy_host_port));
            return context.getResources().getInteger(R.integer.proxy_host_port);
        }
    }

    public void setTimeOutMillSec(int timeOutMillSec) {
        // Setters do no validation, and each one rewrites the file at once, so a failed write is
        // only logged.
        configValues.put(KEY_TIMEOUT, String.valueOf(timeOutMillSec));
        saveConfigToFile();
    }

    public void setIpVirtualDevice(String ipVirtualDevice) {
        configValues.put(KEY_IP, ipVirtualDevice);
        saveConfigToFile();
    }

    public void setPortVirtualDevice(int portVirtualDevice) {
        configValues.put(KEY_PORT, String.valueOf(portVirtualDevice));
        saveConfigToFile();
    }
}
