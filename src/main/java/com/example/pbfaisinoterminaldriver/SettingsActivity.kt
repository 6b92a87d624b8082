/*
 * Shows the driver's settings screen. It loads the terminal ID from the POS connector
 * configuration in the background, then fills a five-row list and a log-level picker. Each load
 * tries InitParser.ParseWithRecovery up to three times. If that still fails, it runs forceRecovery
 * once, and a successful recovery starts one more load marked afterRecovery. initUI combines the
 * loaded ID with ConfigParser values and resource defaults, and tapping a row opens
 * SettingsParamActivity with that row's position and values. When the stored USB flag is set,
 * onDestroy parses the configuration again and saves the first item's terminal ID to shared
 * preferences.
 */
package com.example.pbfaisinoterminaldriver

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.pbfaisinoterminaldriver.logs.FileLoggingUtil
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil
import com.example.pbfaisinoterminaldriver.logs.LogsEvotor
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket
import com.example.pbfaisinoterminaldriver.printer.PrinterManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads and recoveries run in one scope that onDestroy cancels, so none of them calls initUI or
 * shows a toast after the screen is left.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * Set to the package name in onCreate and used as the log tag by loadTerminalID, which only
     * runs after that assignment.
     */
    private lateinit var TAG : String

    private var printerManager: PrinterManager? = null

    /**
     * loadTerminalID reads this field at call time. onCreate and onResume each put a fresh
     * InitParser here before starting a load.
     */
    private var parser: InitParser? = null

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Shown as both caption and detail of the first list row. It is overwritten with a loaded ID
     * or a placeholder before each initUI call in this class.
     */
    var terminalID = "terminalID"
    lateinit var listViewSettings: ListView
    lateinit var textViewVersion: TextView
    private lateinit var spinnerLogLevel: Spinner
    lateinit var checkBoxHexDump: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened from the launcher in a process where the service never started.
        FileLoggingUtil.initBootLoggingIfNeeded(this)
        // Creates the preference store when this process has not set it up yet, so the getBoolean
        // call in onDestroy has a store to read.
        if (PBFAisinoService.sharedPreferences == null) PBFAisinoService.sharedPreferences = getSharedPreferences(PBFAisinoService.PREF_NAME, MODE_PRIVATE)

        setContentView(R.layout.activity_settings)
        TAG = this.packageName

        printerManager = PrinterManager.getInstance(applicationContext)

        title = "PBF Driver v.0.1.2.44_build266"
        listViewSettings = findViewById<ListView>(R.id.listViewSettings)
        textViewVersion=findViewById<TextView>(R.id.textViewVersion)
        spinnerLogLevel = findViewById<Spinner>(R.id.spinnerLogLevel)
        checkBoxHexDump = findViewById<CheckBox>(R.id.checkBoxHexDump)

        textViewVersion.text = ""

        // Must be assigned before loadTerminalID. A null parser makes parseSuccess false, so every
        // attempt fails and the load ends in a placeholder and forceRecovery.
        parser = InitParser()

        loadTerminalID()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first stops pending retries and recoveries before the synchronous USB save
        // below runs on the main thread.
        scope.cancel()
        if (PBFAisinoService.sharedPreferences.getBoolean("usbDevices_isUSB_", false)) {
            // при USB-подключении перед выходом сохраняем ID терминала

            var parser = InitParser()
            // Uses Parse, not ParseWithRecovery. The parse runs synchronously on the main thread
            // while the activity is being destroyed.
            parser.Parse()
            val posConnectorItems = parser.getPosConnectorItems()

            if (!posConnectorItems.isNullOrEmpty()) {
                // Only the first connector item is used, matching the item loadTerminalID
                // displays. An empty or null list leaves the stored ID unchanged.
                val item = posConnectorItems.get(0)
                val editor = PBFAisinoService.sharedPreferences.edit()
                editor.putString(
                    "usbDevices_terminalId_",
                    item.getRequestItemModel(SAPacket.EnumSAFields.TERMINAL_ID).defaultValue
                )
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                editor.apply()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Replaces the parser that later loadTerminalID calls read; the load onCreate has already
        // started keeps its own, so the first showing runs two loads.
        parser = InitParser()
        loadTerminalID()
    }

    /**
     * Makes up to three attempts (retryCount 0, 1, 2) about one second apart. Each retry is posted
     * to the main thread and starts a new IO coroutine. After the third failure, or any exception,
     * it shows a placeholder ID and calls forceRecovery, unless a recovery started this load.
     */
    fun loadTerminalID(retryCount: Int = 0, afterRecovery: Boolean = false) {
        // The coroutine keeps the parser captured here, so replacing the field later does not
        // affect a running attempt. Each retry calls this method again and picks up whatever the
        // field holds then.
        val parser = parser
        scope.launch {
            try {
                val parseSuccess = parser?.ParseWithRecovery() ?: false

                if (parseSuccess) {
                    val posConnectorItems = parser?.getPosConnectorItems()
                    if (!posConnectorItems.isNullOrEmpty()) {
                        val item = posConnectorItems.get(0)
                        val requestItem = item.getRequestItemModel(SAPacket.EnumSAFields.TERMINAL_ID)
                        // Falls back to a fixed text when the first item has no terminal-ID
                        // request item or that item has no default value.
                        val id = requestItem?.defaultValue ?: "Неизвестный ID"

                        withContext(Dispatchers.Main) {
                            terminalID = id
                            initUI()
                        }
                        // Leaving here skips the retry and failure branches below.
                        return@launch
                    }
                }

                // Если дошли сюда - не удалось
                if (retryCount < 2) {
                    LoggingUtil.error(TAG, "Список posConnectorItems пуст, попытка ${retryCount + 1}, пробуем загрузить заново через секунду")
                    delay(1000)
                    withContext(Dispatchers.Main) {
                        // afterRecovery is passed along unchanged. For example, recovery → load(0,
                        // true) → load(1, true) → load(2, true) fails → no further recovery, which
                        // bounds the chain.
                        loadTerminalID(retryCount + 1, afterRecovery)
                    }
                } else {
                    LoggingUtil.error(TAG, "Не удалось восстановить конфигурацию после нескольких попыток")
                    withContext(Dispatchers.Main) {
                        terminalID = "Не удалось загрузить ID"
                        initUI()
                        if (!afterRecovery) forceRecovery()
                    }
                }

            } catch (e: Exception) {
                LoggingUtil.error(TAG, "Критическая ошибка при загрузке: ${e.message}")
                withContext(Dispatchers.Main) {
                    terminalID = "Критическая ошибка"
                    initUI()
                    if (!afterRecovery) forceRecovery()
                }
            }
        }
    }

    // Принудительное восстановление конфигурации
    fun forceRecovery() {
        scope.launch {
            try {
                // This parser uses the application context and only reports success. The follow-up
                // load parses again through the field parser.
                val parser = InitParser(this@SettingsActivity.applicationContext)
                val success = parser.ParseWithRecovery()

                withContext(Dispatchers.Main) {
                    if (success) {
                       // Starts a fresh load at retryCount 0, so a successful recovery allows
                       // three more attempts.
                       loadTerminalID(afterRecovery = true)
                    } else {
                        // On failure the placeholder ID set by the failed load stays on screen.
                        Toast.makeText(this@SettingsActivity, "Ошибка восстановления", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SettingsActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun initUI() {
        val configParser = ConfigParser.getInstance(this)
        // Each value is the ConfigParser setting or a resource default turned into text, so none
        // of these three strings is null despite the declared type.
        val configTransactionTimeout: String?  = (configParser.getTimeOut() ?: this.resources.getInteger(R.integer.proxy_client_socket_timeout_millsec)).toString()
        val configVirtualIp: String?           = (configParser.getIpVirtualDevice() ?: this.resources.getString(R.string.proxy_host_ip)).toString()
        val configVirtualPort: String?         = (configParser.getPortVirtualDevice() ?: this.resources.getInteger(R.integer.proxy_host_port)).toString()

        // Only ALL and PARTIAL are offered, in enum declaration order. Spinner positions index
        // this list.
        val availableLevels = FileLoggingUtil.LoggingLevel.entries.filter {
            it == FileLoggingUtil.LoggingLevel.ALL || it == FileLoggingUtil.LoggingLevel.PARTIAL
        }

        // Создаем адаптер
        val adapterSpinner = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,  // Стандартный layout
            availableLevels
        )
        spinnerLogLevel.adapter = adapterSpinner

        val savedLevel = FileLoggingUtil.getLoggingLevel()
        // indexOf returns -1 when the saved level is one of the filtered-out levels.
        val position = availableLevels.indexOf(savedLevel)
        if (position != -1) {
            spinnerLogLevel.setSelection(position)
        } else {
            // Если сохранённого уровня нет в списке, выбираем PARTIAL
            val partialPosition = availableLevels.indexOf(FileLoggingUtil.LoggingLevel.PARTIAL)
            spinnerLogLevel.setSelection(partialPosition)
        }

        // CheckBox видим только для ALL
        checkBoxHexDump.isChecked = LoggingUtil.isHexDumpEnabled()
        // Visibility follows the saved level, not the spinner position. A saved level outside the
        // list shows PARTIAL with the checkbox hidden.
        checkBoxHexDump.visibility = if (savedLevel == FileLoggingUtil.LoggingLevel.ALL) View.VISIBLE else View.GONE

        // Attached after isChecked is assigned, so restoring the saved state does not write it
        // back.
        checkBoxHexDump.setOnCheckedChangeListener { _, isChecked ->
            LoggingUtil.setHexDumpEnabled(isChecked)
        }

        spinnerLogLevel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position comes from adapterSpinner, which wraps availableLevels, so indexing it
                // directly matches the tapped entry.
                val selectedLevel = availableLevels[position]
                FileLoggingUtil.saveLoggingLevel(selectedLevel)

                // Показываем/скрываем CheckBox
                if (selectedLevel == FileLoggingUtil.LoggingLevel.ALL) {
                    checkBoxHexDump.visibility = View.VISIBLE
                } else {
                    checkBoxHexDump.visibility = View.GONE
                    // Unchecking also fires the checkbox listener, which stores false. The next
                    // line stores false as well, so the flag is cleared even if the box was
                    // already unchecked.
                    checkBoxHexDump.isChecked = false
                    LoggingUtil.setHexDumpEnabled(false)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Row order is the position sent as PARAM_ID: 0 terminal ID, 1 timeout, 2 IP, 3 port, 4
        // support. Only the support row is not editable.
        val settingsMap = arrayOf(
            mapOf(
                "item" to getString(R.string.terminal_id) ,
                "caption" to terminalID ,
                "detail" to  terminalID ,
                "edit" to true,
            )  ,
             mapOf(
                "item" to getString(R.string.transaction_timeout) ,
                "caption" to configTransactionTimeout ,
                "detail" to configTransactionTimeout ,
                "edit" to true,
            )  ,
            mapOf("item" to getString(R.string.ip_address) ,
                "caption" to (configVirtualIp) ,
                "detail" to (configVirtualIp) ,
                "edit" to true,
            )  ,
            mapOf("item" to getString(R.string.port) ,
                "caption" to (configVirtualPort) ,
                "detail" to (configVirtualPort) ,
                "edit" to true,
            )  ,
            mapOf("item" to "Поддержка" ,
                "caption" to getLineFromText(getAbout()) ,
                "detail" to getAbout() ,
                "edit" to false,
            )
        )
        // SimpleAdapter takes a List of maps, and the click handler reads the same list by
        // position.
        val settingsMapS = settingsMap.toList()

        // Only "item" and "caption" are displayed. "detail" and "edit" travel only in the intent
        // on click.
        val adapter = SimpleAdapter(
            this,
            settingsMapS,
            android.R.layout.simple_list_item_2,
            arrayOf("item", "caption"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )

        listViewSettings.adapter = adapter

        listViewSettings.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(this, SettingsParamActivity::class.java)
            intent.putExtra("PARAM_ID", position)
            // Every row value is a String or Boolean, both Serializable, so these casts hold for
            // the current rows.
            intent.putExtra("PARAM_DETAIL", settingsMapS[position]["detail"] as java.io.Serializable)
            intent.putExtra("PARAM_EDIT", settingsMapS[position]["edit"] as java.io.Serializable)
            intent.putExtra("PARAM_ITEM", settingsMapS[position]["item"] as java.io.Serializable)
            startActivity(intent)
        }
    }

    /**
     * A fixed support text. Its first line is the support row's caption and the whole text is the
     * detail.
     */
    private fun getAbout(): String{
        return  "+7 (000) 000-00-00"
    }

    private fun getLogs(): String{
        return  LogsEvotor.read()
    }


    /**
     * Splits on '\n' and returns the requested line, or "" when there are too few lines. For
     * example, "a\nb" with lineNumber 1 gives "b", and with 2 gives "". lineNumber must not be
     * negative, since get would then throw.
     */
    private fun getLineFromText(text:String, lineNumber : Int = 0): String{
        val textList = text.split('\n')
        if (textList.count() <= lineNumber) return ""
        return  textList.get(lineNumber)
    }


}
