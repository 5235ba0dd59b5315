/*
 * Drives MainActivity through Robolectric the way a user would. It covers start-up permissions and
 * the device id, a round with NFC tag scans that is sent to the local server, the today log panel,
 * SOS with and without a PIN, and adding a photo. Each test starts from the state that RunningApp
 * resets. Tests that use the network call serverUp first and wait for Values.isSending to clear
 * before they check what the server printed. Real sleeps are used where the app measures time in
 * whole seconds or runs its own timers.
 */
package ru.obrara.lokura;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.obrara.lokura.models.Values;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RunningApp {

    @Test
    public void startClosesWhenDeniedAndOtherwiseRunsInitOnce() throws Exception {
        // With phone state denied, start-up has to ask for permissions; the test expects request
        // code 10.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity denied = open(MainActivity.class, launcher).get();
        assertEquals(10, shadowOf(denied).getLastRequestedPermission().requestCode);
        // A result in which SMS is denied makes the screen finish.
        denied.onRequestPermissionsResult(10, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        MainActivity phoneStateDenied = open(MainActivity.class, launcher).get();
        // A second start with SMS granted but phone state denied also finishes, and the device id
        // is never read, so Values.imei stays null.
        phoneStateDenied.onRequestPermissionsResult(10, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(phoneStateDenied.isFinishing());
        assertNull(Values.imei);

        MainActivity granted = open(MainActivity.class, launcher).get();
        // Phone state is granted before the result arrives, so start-up can read the device id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Earlier starts are cleared, so only the starts this result causes are checked below.
        shadowOf(app).clearNextStartedActivities();
        granted.onRequestPermissionsResult(10, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The same granting result is delivered twice. The checks below (one splash screen, one
        // toast, an empty log) show that the start-up work runs only once.
        granted.onRequestPermissionsResult(10, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("en", Values.language);
        assertEquals(IMEI, Values.imei);
        assertEquals(0, log().length());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The default Robolectric phone here has no NFC feature, so the no-NFC toast appears, and
        // only once.
        assertEquals(app.getString(R.string.noNFC), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        SplashActivity splash = open(SplashActivity.class, new Intent()).get();
        // Back is ignored while the splash screen shows. It closes by itself within the 2.5 s of
        // real time waited below.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        Thread.sleep(2500);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deviceIdFallsBackToAndroidId() {
        // With no device id from TelephonyManager, the app is expected to use
        // Settings.Secure.ANDROID_ID as Values.imei.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        startMain();
        assertEquals("a1b2c3", Values.imei);
    }

    @Test
    public void roundLoadsRouteLogsTagsOnlyWhileRunningAndSendsEachEntry() throws Exception {
        serverUp();
        ActivityController<MainActivity> controller = startMain();
        // Starting a round turns on isStarted, puts the device id in the title, disables Start,
        // enables Stop and Photo, and logs a start entry.
        tap(main, R.id.llStart);
        assertTrue(Values.isStarted);
        assertEquals("ЛОКУРА " + IMEI, main.getTitle());
        assertFalse(main.findViewById(R.id.llStart).isEnabled());
        assertTrue(main.findViewById(R.id.llStop).isEnabled() && main.findViewById(R.id.llPhoto).isEnabled());
        assertEquals(main.getString(R.string.startObhod), lastEntry().getString("comment"));
        // The route is downloaded off the main thread; the test waits until the marker table maps
        // the key "04:A1" before it scans.
        waitFor(() -> UtilsData.getMarkersId("04:A1").size() > 0);

        Thread.sleep(1000); // entries of one round share a row within a second
        // The tag bytes 0x04 and 0xA1 are expected to become the key "04:A1". The route knows this
        // key as marker 1, so its name "Main gate" becomes the comment.
        controller.newIntent(tag(0x04, 0xA1));
        JSONObject entry = lastEntry();
        assertEquals("04:A1", entry.getString("key"));
        assertEquals("1", entry.getString("markers_id"));
        assertEquals("Main gate", entry.getString("comment"));
        assertEquals(main.getString(R.string.nfcReaded), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        // The key "12:3F" is not in the route, so the entry gets the fixed comment shown below
        // instead of a marker name.
        controller.newIntent(tag(0x12, 0x3F));
        assertEquals("12:3F", lastEntry().getString("key"));
        assertEquals("Прочитана метка", lastEntry().getString("comment"));

        Thread.sleep(1000);
        tap(main, R.id.llStop);
        assertFalse(Values.isStarted);
        assertTrue(main.findViewById(R.id.llStart).isEnabled());
        assertFalse(main.findViewById(R.id.llStop).isEnabled() || main.findViewById(R.id.llPhoto).isEnabled());
        assertEquals(main.getString(R.string.stopObhod), lastEntry().getString("comment"));
        // After Stop, a scan adds nothing. The log holds exactly 4 entries: start, two tags and
        // stop.
        controller.newIntent(tag(0x04, 0xA1));
        assertEquals(4, log().length());

        // Once sending ends, no entry is left unsent.
        waitFor(() -> !Values.isSending);
        assertEquals(0, UtilsData.getNoSendedLog().length());
        // The server's output must show the key and datetime of row 1, which is the first tag
        // scan.
        waitFor(() -> received.toString().contains("key=04:A1 datetime=" + log().getJSONObject(1).getInt("datetime")));
    }

    /**
     * Builds the intent Android delivers for a discovered tag. Each int is narrowed to a byte, so
     * 0xA1 becomes the byte -95.
     */
    private static Intent tag(int... id) {
        byte[] bytes = new byte[id.length];
        for (int i = 0; i < id.length; i++) bytes[i] = (byte) id[i];
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, bytes);
    }

    @Test
    public void logPanelListsTodaysEntriesAndSlidesAway() throws Exception {
        startMain();
        int now = (int) (System.currentTimeMillis() / 1000);
        // An entry two days old is marked as sent (flag 1) but must not appear in today's panel.
        MainActivity.db.addToLog(IMEI, "r1", "0", "", "yesterday", "", 1, now - 2 * 24 * 3600);
        MainActivity.db.addToLog(IMEI, "r2", "0", "", "today", "", 1, now);
        // Tapping this layout opens the log panel, which lists only today's entries.
        tap(main, R.id.relativeLayout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlLogBg).getVisibility());
        GridView gvlog = main.findViewById(R.id.gvlog);
        assertEquals(1, gvlog.getAdapter().getCount());
        // A row ends with the comment plus "  ✓" because the entry's sent flag is 1.
        assertTrue(gvlog.getAdapter().getItem(0).toString().endsWith("today  ✓"));

        tap(main, R.id.rlLogHeader);
        // One second on the main looper lets the closing slide finish before the panel reports
        // GONE.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.rlLogBg).getVisibility());
        tap(main, R.id.relativeLayout);
        // Back while the panel is open closes the panel and keeps the activity running.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.rlLogBg).getVisibility());
    }

    @Test
    public void sosWithPinTextsEveryNumberOnlyAfterTheRightPin() {
        startMain();
        // Two SOS numbers are added directly to the shared static list.
        Values.sosNumbers.add("+79990000001");
        Values.sosNumbers.add("+79990000002");
        // Pressing SOS in the default mode opens the PIN dialog.
        touch(MotionEvent.ACTION_DOWN);
        Dialog pin = ShadowDialog.getLatestDialog();
        // A wrong PIN leaves the dialog open after Yes. No closes it, and no SMS is sent.
        typePin(pin, "1234");
        tap(pin, R.id.btYes);
        assertTrue(pin.isShowing());
        tap(pin, R.id.btNo);
        assertFalse(pin.isShowing());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        touch(MotionEvent.ACTION_DOWN);
        pin = ShadowDialog.getLatestDialog();
        // The right PIN sends as soon as the fourth digit is typed, without tapping Yes. The last
        // SMS goes to the second number, with the SOS text.
        typePin(pin, "5555");
        assertFalse(pin.isShowing());
        assertEquals("+79990000002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(main.getString(R.string.sosMsg), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(main.getString(R.string.sosSended), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());
    }

    @Test
    public void sosWithoutPinSendsAfterATwoSecondHold() throws Exception {
        startMain();
        // Mode 104 is the value that choosing "none" in settings stores, so no PIN is asked for.
        Values.sosMode = 104;
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(main.getString(R.string.sosSending), ((TextView) main.findViewById(R.id.tvSos)).getText().toString());
        // Releasing after one second is too short, so no dialog appears.
        Thread.sleep(1000);
        touch(MotionEvent.ACTION_UP);
        assertNull(ShadowDialog.getLatestDialog());

        touch(MotionEvent.ACTION_DOWN);
        // A two-second hold sends; with no numbers stored, the message says so and no SMS goes
        // out.
        Thread.sleep(2000);
        touch(MotionEvent.ACTION_UP);
        assertEquals(main.getString(R.string.noSosNumbers), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMsg)).getText().toString());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    private void touch(int action) {
        // A touch at (0, 0) with zero times; only the action matters to the SOS button.
        main.findViewById(R.id.btSos).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Types each digit into its own box as key presses. KEYCODE_0 plus the digit gives that
     * digit's key, so '5' gives KEYCODE_5.
     */
    private static void typePin(Dialog pin, String digits) {
        int[] boxes = {R.id.etNumber1, R.id.etNumber2, R.id.etNumber3, R.id.etNumber4};
        for (int i = 0; i < 4; i++) {
            EditText box = pin.findViewById(boxes[i]);
            int key = KeyEvent.KEYCODE_0 + digits.charAt(i) - '0';
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    /**
     * A plain click on a dialog view. Unlike RunningApp.tap, it neither checks that the view is
     * clickable nor runs the main looper.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void photoDuringRoundIsLoggedWithItsFileAndReachesTheServer() throws Exception {
        serverUp();
        startMain();
        tap(main, R.id.llStart);
        // The start entry is sent first, and a second passes, so the photo entry falls in a
        // different second.
        waitFor(() -> !Values.isSending);
        Thread.sleep(1000);
        tap(main, R.id.llPhoto);
        AddPhotoActivity screen = next(AddPhotoActivity.class);
        // The photo screen asked the camera app for a picture; Robolectric records that request,
        // and the result is delivered by hand below.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 64×48 red bitmap plays the camera's small picture in the "data" extra.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ((EditText) screen.findViewById(R.id.etComment)).setText("Broken window");
        tap(screen, R.id.btSave);
        assertTrue(screen.isFinishing());
        JSONObject entry = lastEntry();
        assertEquals("Broken window", entry.getString("comment"));
        // The logged path lies in the storage directory and points at a non-empty JPEG file.
        assertTrue(entry.getString("pics").startsWith(Values.storageDir.getPath()));
        assertTrue(new File(entry.getString("pics")).length() > 0);
        // The server is expected to print the comment with a photo size of at least 1 byte.
        waitFor(() -> received.toString().matches("(?s).*comment=Broken window photo=[1-9][0-9]*B.*"));

        tap(main, R.id.llPhoto);
        screen = next(AddPhotoActivity.class);
        // A cancelled camera result closes the screen and logs nothing, so the log keeps its 2
        // entries: the start and the photo.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertEquals(2, log().length());
    }
}
