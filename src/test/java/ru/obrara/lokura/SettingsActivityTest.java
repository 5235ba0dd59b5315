/*
 * Tests the settings screen, opened from the main screen's settings button. It covers the language
 * cycle and how both screens follow it, the history list, the server check choosing between
 * sending now and sending by phone, NFC beaming of unsent entries, deleting sent entries, the SOS
 * mode with a four-character PIN, and the SOS phone list. Persisted values are checked after
 * Values.readSettings reloads them.
 */
package ru.obrara.lokura;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.obrara.lokura.db.DBadapter;
import ru.obrara.lokura.models.Values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends RunningApp {

    /**
     * Each test starts the app and opens settings by its button, as a user would.
     */
    private SettingsActivity settings() {
        startMain();
        tap(main, R.id.llSettings);
        return next(SettingsActivity.class);
    }

    @Test
    public void languageCyclesAndBothScreensFollow() throws Exception {
        SettingsActivity settings = settings();
        // The old DBadapter is kept so the test can check that it stops answering log queries once
        // the language changes.
        DBadapter firstDb = MainActivity.db;
        // The number of live "Timer-" threads before the change; at the end the test waits until
        // there are no more than this.
        long sendTimers = sendTimers();
        // Each step holds the stored code, the name the settings row shows, the History label and
        // the main screen's Start label. From "en", taps go to "TO", "es", "ru" and back to "en";
        // "TO" shows its code as its name and keeps the English labels.
        String[][] cycle = {{"TO", "TO", "History", "Start round"}, {"es", "Español", "Historial", "Empezar la ronda"},
                {"ru", "Русский", "История", "Начать обход"}, {"en", "English", "History", "Start round"}};
        for (String[] step : cycle) {
            tap(settings, R.id.rlLanguage);
            assertEquals(step[0], Values.language);
            assertEquals(step[1], ((TextView) settings.findViewById(R.id.tvLanguage)).getText().toString());
            assertEquals(step[2], ((TextView) ((ViewGroup) settings.findViewById(R.id.rlHistory)).getChildAt(0)).getText().toString());
            assertEquals(step[3], ((TextView) ((ViewGroup) main.findViewById(R.id.llStart)).getChildAt(1)).getText().toString());
        }
        // One more tap leaves "TO", and reloading the settings still gives "TO", so the choice was
        // saved.
        tap(settings, R.id.rlLanguage);
        Values.readSettings();
        assertEquals("TO", Values.language);
        assertNull(firstDb.getLogQuery(""));
        waitFor(() -> sendTimers() <= sendTimers);
    }

    private static long sendTimers() {
        // Counts live threads named "Timer-", the default names that java.util.Timer gives its
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void historyListsEveryEntry() {
        SettingsActivity settings = settings();
        // One old sent entry and one unsent entry from today; history lists both, unlike the today
        // panel on the main screen.
        MainActivity.db.addToLog(IMEI, "r1", "0", "", "last year", "", 1, 1700000000);
        MainActivity.db.addToLog(IMEI, "r2", "0", "", "today", "", 0, (int) (System.currentTimeMillis() / 1000));
        tap(settings, R.id.rlHistory);
        GridView gvlog = next(HistoryActivity.class).findViewById(R.id.gvlog);
        assertEquals(2, gvlog.getAdapter().getCount());
    }

    @Test
    public void serverCheckShowsSendNowThatSendsTheLog() throws Exception {
        // With the server off, the start entry cannot be sent and stays in the unsent log.
        serverDown();
        startMain();
        tap(main, R.id.llStart);
        waitFor(() -> !Values.isSending);
        // The server is up before settings opens, so the screen's server check succeeds and shows
        // the send-now row.
        serverUp();
        tap(main, R.id.llSettings);
        final SettingsActivity settings = next(SettingsActivity.class);
        waitFor(() -> settings.findViewById(R.id.rlSyncServ).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, settings.findViewById(R.id.rlSyncPhone).getVisibility());
        assertEquals(1, UtilsData.getNoSendedLog().length());
        tap(settings, R.id.rlSyncServ);
        waitFor(() -> !Values.isSending);
        assertEquals(0, UtilsData.getNoSendedLog().length());
    }

    @Test
    public void serverDownShowsSendByPhone() throws Exception {
        serverDown();
        startMain();
        // isServerAlive is set to true first, so the send-by-phone row can only come from this
        // screen's check failing.
        Values.isServerAlive = true;
        tap(main, R.id.llSettings);
        final SettingsActivity settings = next(SettingsActivity.class);
        waitFor(() -> settings.findViewById(R.id.rlSyncPhone).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, settings.findViewById(R.id.rlSyncServ).getVisibility());
    }

    @Test
    public void sendByNfcWithoutAdapterSaysSo() {
        SettingsActivity settings = settings();
        // With no NFC feature, only the no-NFC toast appears and the info panel stays hidden.
        tap(settings, R.id.rlSyncPhone);
        assertEquals(settings.getString(R.string.noNFC), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, settings.findViewById(R.id.rlNfcInfo).getVisibility());
    }

    @Test
    public void sendByNfcBeamsTheUnsentEntries() throws Exception {
        // The phone now has NFC, but the adapter is turned off, so the screen asks the user to
        // enable it and shows the info panel.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SettingsActivity settings = settings();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(settings);
        shadowOf(adapter).setEnabled(false);
        MainActivity.db.addToLog(IMEI, "r1", "0", "04:A1", "sent", "", 1, 1700000000);
        MainActivity.db.addToLog(IMEI, "r1", "1", "04:B2", "unsent", "", 0, 1700000060);
        tap(settings, R.id.rlSyncPhone);
        assertEquals(settings.getString(R.string.enableNFC), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlNfcInfo).getVisibility());
        // Calls the push callback the screen registered. The beamed JSON holds only the unsent
        // entry, in a text/plain record.
        NdefMessage beam = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null);
        JSONArray entries = new JSONArray(new String(beam.getRecords()[0].getPayload()));
        assertEquals(1, entries.length());
        assertEquals("unsent", entries.getJSONObject(0).getString("comment"));
        assertEquals("text/plain", beam.getRecords()[0].toMimeType());
        tap(settings, R.id.btClose);
        assertEquals(View.GONE, settings.findViewById(R.id.rlNfcInfo).getVisibility());
    }

    @Test
    public void deleteRemovesOnlySentEntries() {
        SettingsActivity settings = settings();
        MainActivity.db.addToLog(IMEI, "r1", "0", "", "sent", "", 1, 1700000000);
        MainActivity.db.addToLog(IMEI, "r1", "0", "", "unsent", "", 0, 1700000060);
        // Only the entry with sent flag 1 is removed; the unsent one stays.
        tap(settings, R.id.rlSyncDel);
        assertEquals(1, log().length());
        assertEquals(1, UtilsData.getNoSendedLog().length());
    }

    @Test
    public void sosModeTakesOnlyAFourCharacterPin() {
        SettingsActivity settings = settings();
        // Choosing "none" stores mode 104 and checks that radio image.
        tap(settings, R.id.rlSosNone);
        assertEquals(104, Values.sosMode);
        assertEquals(R.drawable.rb_checked, image(settings, R.id.ivNone));
        tap(settings, R.id.rlSosPin);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.etPin)).setText("123");
        pin.findViewById(R.id.btYes).performClick();
        assertTrue(pin.isShowing());
        assertEquals(104, Values.sosMode);
        ((EditText) pin.findViewById(R.id.etPin)).setText("4321");
        pin.findViewById(R.id.btYes).performClick();
        assertFalse(pin.isShowing());
        assertEquals(R.drawable.rb_checked, image(settings, R.id.ivPin));
        assertEquals(R.drawable.rb_normal, image(settings, R.id.ivNone));
        Values.readSettings();
        assertEquals(103, Values.sosMode);
        assertEquals("4321", Values.sosPin);
    }

    private static int image(SettingsActivity settings, int id) {
        // The drawable resource id that the image was created from, used to tell the checked radio
        // image from the normal one.
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sosPhoneOfTwelveCharactersIsAddedListedAndKept() {
        SettingsActivity settings = settings();
        // The phones panel is hidden while no number is stored.
        assertEquals(View.GONE, settings.findViewById(R.id.rlPhones).getVisibility());
        tap(settings, R.id.rlAddPhone);
        Dialog phone = ShadowDialog.getLatestDialog();
        ((EditText) phone.findViewById(R.id.etPhone)).setText("+79161234567");
        phone.findViewById(R.id.btYes).performClick();
        assertFalse(phone.isShowing());
        tap(settings, R.id.rlAddPhone);
        phone = ShadowDialog.getLatestDialog();
        ((EditText) phone.findViewById(R.id.etPhone)).setText("+791612345678");
        phone.findViewById(R.id.btYes).performClick();
        assertTrue(phone.isShowing());

        // The list update posted to the main looper runs before the grid is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView phones = settings.findViewById(R.id.gvPhones);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlPhones).getVisibility());
        assertEquals(1, phones.getAdapter().getCount());
        assertEquals("+79161234567", phones.getAdapter().getItem(0));
        Values.readSettings();
        // The reloaded settings hold only the accepted number.
        assertEquals("[+79161234567]", Values.sosNumbers.toString());
    }
}
