/*
 * Drives the settings screens under Robolectric. SettingsActivity lists the terminal ID, timeout,
 * IP and port read from the configuration. SettingsParamActivity edits one setting chosen by its
 * id and saves it, and the tests read the result back through ConfigParser, the ini file or the
 * pay service. Other tests cover the hex-dump box tied to the log level, the progress overlay
 * closing on its local broadcast, recovery of a truncated ini at service start, and opening the
 * screens when the service never started. The rows and the saves go through queued main-looper
 * work, so the helpers idle the looper before checking.
 */
package com.example.pbfaisinoterminaldriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.pbfaisinoterminaldriver.logs.FileLoggingUtil;
import com.example.pbfaisinoterminaldriver.logs.LoggingUtil;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.InitParser.InitParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Map;

import ru.evotor.devices.drivers.IPaySystemDriverService;
import ru.evotor.devices.drivers.IVirtualDriverManagerService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static File pbfDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "pbf");
    }

    /** The settings screen once its rows are loaded. */
    private static SettingsActivity openSettings() throws InterruptedException {
        // setup takes the activity through create, start and resume before the rows are awaited.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewSettings);
        // Polls up to 100 times at 20 ms, about two seconds, running queued main-thread work each
        // time until the adapter is set. It returns the activity even if the rows never arrive,
        // which leaves the failure to the caller's assertions.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static String caption(SettingsActivity activity, int row) {
        ListView list = activity.findViewById(R.id.listViewSettings);
        // Each adapter item is a map, and the row's shown text sits under the caption key.
        return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("caption");
    }

    /** Types the value into the editor of one setting and taps Save. */
    private static SettingsParamActivity edit(int paramId, String value) {
        // PARAM_ID picks the setting the editor changes. Going by the list order asserted below, 0
        // is the terminal ID, 2 the IP and 3 the port.
        Intent intent = new Intent().putExtra(SettingsParamActivity.PARAM_ID, paramId)
                .putExtra(SettingsParamActivity.PARAM_ITEM, "Setting")
                .putExtra(SettingsParamActivity.PARAM_DETAIL, "")
                .putExtra(SettingsParamActivity.PARAM_EDIT, true);
        SettingsParamActivity activity = Robolectric.buildActivity(SettingsParamActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editTextDetail)).setText(value);
        ((Button) activity.findViewById(R.id.buttonSave)).performClick();
        // Idling runs the save's queued work, its toast and its finish, so the caller can check
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void settingsListShowsTheValuesOfTheFiles() throws Exception {
        TestHost host = new TestHost();
        host.configure("192.0.2.10", 9100, 45000);
        SettingsActivity activity = openSettings();
        assertEquals("PBFTEST1", caption(activity, 0));
        // Rows come in a fixed order: terminal ID, timeout, IP, port.
        assertEquals("45000", caption(activity, 1));
        assertEquals("192.0.2.10", caption(activity, 2));
        assertEquals("9100", caption(activity, 3));
    }

    @Test
    public void validIpIsSavedAndTheVirtualDeviceIsRebuiltOnIt() throws Exception {
        TestHost host = new TestHost();
        int id = host.<IVirtualDriverManagerService>bind(TestHost.VIRTUAL).addNewVirtualDevice();
        SettingsParamActivity activity = edit(2, "192.0.2.20");
        // A finishing editor is how an accepted save shows; a refused value leaves it open.
        assertTrue(activity.isFinishing());
        assertEquals("192.0.2.20", ConfigParser.getInstance(host.service).getIpVirtualDevice());
        // The device was added before the edit, and the pay service must already report the new IP
        // for it.
        assertEquals("192.0.2.20", host.<IPaySystemDriverService>bind(TestHost.PAY).getServerIP(id));
    }

    @Test
    public void invalidIpAndPortAreRefusedAndNothingIsSaved() throws Exception {
        TestHost host = new TestHost();
        host.configure("192.0.2.10", 9100, 45000);
        // 300 is outside an octet's 0..255 range. Each refusal must keep the editor open and show
        // its own toast.
        SettingsParamActivity ip = edit(2, "192.0.2.300");
        assertFalse(ip.isFinishing());
        assertEquals(host.service.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
        // 70000 is above the highest port, 65535.
        SettingsParamActivity port = edit(3, "70000");
        assertFalse(port.isFinishing());
        assertEquals(host.service.getString(R.string.invalid_port), ShadowToast.getTextOfLatestToast());
        ConfigParser config = ConfigParser.getInstance(host.service);
        // Rereading from disk shows that nothing was written, not only that the cached values were
        // left alone.
        config.reloadConfigFromFile();
        assertEquals("192.0.2.10", config.getIpVirtualDevice());
        assertEquals(9100, (int) config.getPortVirtualDevice());
    }

    @Test
    public void terminalIdEditRewritesTheIniAndMakesABackup() throws Exception {
        new TestHost();
        edit(0, "TID00042");
        String ini = new String(Files.readAllBytes(new File(pbfDir(), "posconnector.ini").toPath()), "UTF-8");
        assertFalse(ini.contains("PBFTEST1"));
        // The edit must reach the ini text itself: no PBFTEST1 may remain, and the Settlement
        // request must carry the new TID.
        assertTrue(ini.contains("[Settlement]\ndescription=Settlement operation\nrequest=25M:11,27M:TID00042"));
        String[] backups = pbfDir().list((dir, name) -> name.startsWith("posconnector_backup_"));
        // A single edit is expected to leave exactly one backup file.
        assertEquals(1, backups.length);
    }

    @Test
    public void hexDumpBoxFollowsTheLogLevel() throws Exception {
        new TestHost();
        FileLoggingUtil.INSTANCE.saveLoggingLevel(FileLoggingUtil.LoggingLevel.ALL);
        // Starting at level ALL with the dump on makes sure that switching the level both hides
        // the box and turns the dump off.
        LoggingUtil.setHexDumpEnabled(true);
        SettingsActivity activity = openSettings();
        CheckBox hexDump = activity.findViewById(R.id.checkBoxHexDump);
        assertEquals(View.VISIBLE, hexDump.getVisibility());
        ((Spinner) activity.findViewById(R.id.spinnerLogLevel)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hexDump.getVisibility());
        assertFalse(LoggingUtil.isHexDumpEnabled());
        assertEquals(FileLoggingUtil.LoggingLevel.PARTIAL, FileLoggingUtil.INSTANCE.getLoggingLevel());
    }

    @Test
    public void overlayShowsItsMessageAndClosesOnItsBroadcast() {
        // The message is set on the companion before the activity is built; the text view must
        // show it once setup has run.
        ProgressActivity.Companion.setMessage("Insert the card");
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class).setup();
        ProgressActivity activity = controller.get();
        assertEquals("Insert the card", ((TextView) activity.findViewById(R.id.messageTextView)).getText().toString());
        // The stop action goes through LocalBroadcastManager, so only a receiver registered there
        // gets it, and idling delivers it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ProgressActivity.ACTION_STOP_ACTIVITY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void truncatedIniIsRecoveredOnTheServiceStart() throws Exception {
        File dir = pbfDir();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        try (FileWriter truncated = new FileWriter(new File(dir, "posconnector.ini"))) {
            // The file breaks off mid-value inside its first section.
            truncated.write("[Sale]\ndescription=Sale\nrequest=0M:000000000000,4M:643,25M:01,27M:PBF");
        }
        TestHost host = new TestHost();
        InitParser parser = new InitParser(host.service);
        assertTrue(parser.ParseWithRecovery());
        assertEquals(16, parser.getPosConnectorItems().size());
        // Service start must leave exactly one file whose name contains CORRUPTED, and the
        // recovered ini must parse to the full 16 items.
        assertEquals(1, dir.list((d, name) -> name.contains("CORRUPTED")).length);
    }

    @Test
    public void settingsOpenSaveAndCloseWhenTheServiceNeverStarted() throws Exception {
        // Clearing both static fields makes a state where the service has never been created, so
        // the settings screen and the editor must cope without its logging settings and
        // preferences.
        TestHost.resetSingleton(FileLoggingUtil.class, "_logSettings");
        TestHost.resetSingleton(PBFAisinoService.class, "sharedPreferences");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit(0, "TID00077").isFinishing());
        // Running the rest of the lifecycle checks that teardown copes with that state too.
        controller.pause().stop().destroy();
    }
}
