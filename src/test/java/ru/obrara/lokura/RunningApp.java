/*
 * Base class for the app tests. Before each test it resets the static Values flags that outlive a
 * test, grants phone state and sets the device id. After each test it waits for sending to stop
 * and destroys every activity it opened. Its helpers open screens through Robolectric, follow the
 * screen the app started, click views and run the main looper, and poll conditions in real time.
 * serverUp starts a local server process once per JVM and gathers its output lines into received,
 * where tests look for what the app posted.
 */
package ru.obrara.lokura;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.obrara.lokura.models.Values;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone as Robolectric gives it, the app started as Android starts it, and the server stand-in of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * The device id that the telephony service reports; tests expect it in Values.imei and in the
     * title.
     */
    static final String IMEI = "356938035643809";
    /**
     * Synchronized, because the reader thread adds lines while the test thread searches them.
     */
    static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Static, so one server process serves every test and test class until serverDown clears it.
     */
    private static Process server;

    Application app;
    MainActivity main;
    /**
     * Every controller from open, so close can destroy each activity a test created.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void phone() {
        // the app's statics outlive a test
        Values.isSending = false;
        Values.noNfcShown = false;
        Values.isServerAlive = false;
        // Cleared so a test can tell whether start-up read the device id.
        Values.imei = null;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @After
    public void close() throws Exception {
        // Waiting here keeps a send still running from spilling into the next test.
        waitFor(() -> !Values.isSending);
        for (ActivityController<?> controller : opened) controller.destroy();
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible, as a normal launch
        // would.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The launcher's start, past the splash screen. */
    ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main = controller.get();
        // Clears the splash start and any others from launch, so next() sees only screens started
        // afterwards.
        shadowOf(app).clearNextStartedActivities();
        return controller;
    }

    /** Opens the screen that the app started last. */
    <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if the app started a different screen from the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent).get();
    }

    static void tap(Activity screen, int id) {
        // checkedPerformClick fails on a view that is not enabled or not clickable, so a tap on a
        // disabled button breaks the test. Idling then runs what the click posted.
        assertTrue(shadowOf((View) screen.findViewById(id)).checkedPerformClick());
        shadowOf(getMainLooper()).idle();
    }

    /** Waits up to 15 s of real time, running what reaches the main thread. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of 50 ms, about 15 s. Idling each round runs the messages that worker
        // threads posted to the main thread.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // A final check, so a condition that never turns true fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    static JSONArray log() {
        return UtilsData.getLog("");
    }

    static JSONObject lastEntry() {
        JSONArray log = log();
        // On an empty log the index is -1, and optJSONObject returns null.
        return log.optJSONObject(log.length() - 1);
    }

    /** Starts the README's server command, once. */
    static void serverUp() throws Exception {
        if (server != null) return;
        // The java launcher runs the single source file directly. Its error output is merged into
        // standard output, so one reader sees both.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Server.java").redirectErrorStream(true).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) received.add(line);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so the reader does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        final Process started = server;
        // The process is killed when the JVM exits, even if serverDown is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // The tests proceed only after the server prints its ready line.
        waitFor(() -> received.contains("listening on port 8765"));
    }

    static void serverDown() throws Exception {
        if (server == null) return;
        server.destroy();
        // Waiting for the process to exit frees the port before a later serverUp.
        server.waitFor();
        server = null;
        // Old output is dropped, so later checks see only the new server's lines.
        received.clear();
    }
}
