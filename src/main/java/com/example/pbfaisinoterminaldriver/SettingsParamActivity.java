/*
 * Shows one settings parameter described by the launching Intent, either read-only in a scrolling
 * text view or editable with a save button. On save, paramId selects what to apply. Id 0 writes
 * the terminal id into every connector's request template through InitParser and may create a
 * backup. Ids 1 to 3 store the timeout, IP and port through ConfigParser after validation. Changes
 * that affect the server connection are announced with a local SETTINGS_UPDATED broadcast. The
 * screen closes after a save or empty input, but stays open when a value is rejected.
 */
package com.example.pbfaisinoterminaldriver;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.PosConnectorItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.RequestItem;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Экран настроек
public class SettingsParamActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate and used only for paramId 0, where Parse runs first so that the edit
     * applies to the current file contents.
     */
    private InitParser parser;
    /**
     * Selects the branch in onClick. It is -1 when the extra is absent, which matches no case, so
     * saving then only closes the screen.
     */
    int paramId;
    EditText editTextDetail;
    Button buttonSave;
    TextView textViewDetail;

    public static final String ITEM = "item";
    public static final String DETAIL = "detail";
    public static final String CAPTION = "caption";
    public static final String EDIT = "edit";

    /**
     * Intent extra keys read in onCreate. PARAM_ITEM is lowercased for the hint, so the launcher
     * must supply it.
     */
    public static final String PARAM_ITEM = "PARAM_ITEM";
    public static final String PARAM_DETAIL = "PARAM_DETAIL";
    public static final String PARAM_ID = "PARAM_ID";
    public static final String PARAM_EDIT = "PARAM_EDIT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_param);

        parser = new InitParser(this);
        boolean isEdit;
        Intent i = getIntent();

        String item = i.getStringExtra(PARAM_ITEM);
        String detail = i.getStringExtra(PARAM_DETAIL);
        paramId = i.getIntExtra(PARAM_ID, -1);
        isEdit = i.getBooleanExtra(PARAM_EDIT, false);

        setTitle(item);

        this.buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(this);

        this.editTextDetail = findViewById(R.id.editTextDetail);
        this.editTextDetail.setText(detail);
        this.editTextDetail.setHint(getString(R.string.text_param_input_hint, item.toLowerCase(Locale.getDefault())));
        // isEdit picks which widgets show: the editable field with the save button, or the
        // read-only text view. Both get the same detail text.
        this.editTextDetail.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        this.editTextDetail.setEnabled(isEdit);

        buttonSave.setVisibility(isEdit ? View.VISIBLE : View.GONE);

        this.textViewDetail = findViewById(R.id.textViewDetail2);
        this.textViewDetail.setText(detail);
        // ScrollingMovementMethod lets long read-only values scroll inside the text view.
        this.textViewDetail.setMovementMethod(new ScrollingMovementMethod());
        this.textViewDetail.setVisibility(isEdit ? View.GONE : View.VISIBLE);
    }

    //Проверка валидности IP адреса
    private boolean isValidIPAddress(String ip) {
        Pattern pattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    //Проверка валидности TCP порта
    private boolean isValidPort(int port) {
        // 0 parses as a number but falls outside this range, so it is rejected.
        return port >= 1 && port <= 65535;
    }

    public void onClick (View v){
        // Empty input skips every change but still reaches finish below, so the stored value stays
        // as it was.
        if (!this.editTextDetail.getText().toString().isEmpty()) {
            ConfigParser configParser = ConfigParser.getInstance(this);
            boolean settingsChanged = false;

            switch (paramId) {
                case 0: { // Terminal ID
                    parser.Parse();
                    // The old id is read before the loop overwrites it. It comes from the first
                    // connector's TERMINAL_ID default, or "PBFTEST1" when none is found.
                    String oldTerminalId = getCurrentTerminalId();
                    for (PosConnectorItem posconnector : parser.getPosConnectorItems()) {
                        // Every connector receives the same new id; the file is written only once,
                        // after the loop.
                        parser.setRequestItemDefaultValue(posconnector.getTag(), SAPacket.EnumSAFields.TERMINAL_ID,
                                this.editTextDetail.getText().toString());
                    }
                    parser.saveInitFile();
                    String newTerminalId = editTextDetail.getText().toString();
                    // Проверяем, нужно ли создавать бэкап
                    if (!newTerminalId.equals(oldTerminalId) && !newTerminalId.equals("PBFTEST1")) {
                        // Создаем рабочий бэкап ТОЛЬКО если Terminal ID изменился
                        if (parser.createWorkingBackup()) {
                            Toast.makeText(this, "Terminal ID сохранен и создан бэкап", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Terminal ID сохранен", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Terminal ID сохранен", Toast.LENGTH_SHORT).show();
                    }
                    // When the USB flag in shared preferences is set, the id is also stored under
                    // usbDevices_terminalId_ and no broadcast is sent. Otherwise the broadcast
                    // below announces the change.
                    if (PBFAisinoService.sharedPreferences.getBoolean("usbDevices_isUSB_", false)) {
                        PBFAisinoService.sharedPreferences.edit().putString("usbDevices_terminalId_", this.editTextDetail.getText().toString()).apply();
                    } else {
                        settingsChanged = true; // Если USB не используется, сообщаем об изменении настроек
                    }
                    break;
                }
                case 1: { // Таймаут
                    try {
                        // Any int that parses is stored, including zero or negative values, and
                        // this branch sends no broadcast.
                        int res = Integer.parseInt(this.editTextDetail.getText().toString());
                        configParser.setTimeOutMillSec(res);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        Toast.makeText(this, getResources().getString(R.string.error_number), Toast.LENGTH_LONG).show();
                        // Returning here skips finish, so the screen stays open for the user to
                        // correct the input.
                        return;
                    }
                    break;
                }
                case 2: { // IP
                    String ipAddress = this.editTextDetail.getText().toString();
                    if (isValidIPAddress(ipAddress)) {
                        configParser.setIpVirtualDevice(ipAddress);
                        settingsChanged = true; // Сообщаем об изменении настроек
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.invalid_ip_address), Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case 3: { // Порт
                    try {
                        // "0" and "70000" parse but fail isValidPort; "abc" throws and goes to the
                        // catch.
                        int port = Integer.parseInt(this.editTextDetail.getText().toString());
                        if (isValidPort(port)) {
                            configParser.setPortVirtualDevice(port);
                            settingsChanged = true; // Сообщаем об изменении настроек
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.invalid_port), Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        Toast.makeText(this, "Error number", Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
            }
            // Если настройки сервера изменились, отправляем broadcast
            if (settingsChanged) {
                // LocalBroadcastManager delivers this only inside the app process, to receivers
                // registered for exactly this action string.
                Intent intent = new Intent("com.example.pbfaisinoterminaldriver.SETTINGS_UPDATED");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }

        // Reached after a successful save or after empty input; rejected values have already
        // returned above.
        finish();
    }

    private String getCurrentTerminalId() {
        // Each level (the item list, its first item, the TERMINAL_ID request item) is checked in
        // turn, and any missing level leads to the "PBFTEST1" fallback.
        if (parser.getPosConnectorItems() != null && !parser.getPosConnectorItems().isEmpty()) {
            PosConnectorItem firstItem = parser.getPosConnectorItems().get(0);
            if (firstItem != null) {
                RequestItem terminalIdItem = firstItem.getRequestItemModel(SAPacket.EnumSAFields.TERMINAL_ID);
                if (terminalIdItem != null) {
                    return terminalIdItem.getDefaultValue();
                }
            }
        }
        return "PBFTEST1"; // значение по умолчанию
    }
}
