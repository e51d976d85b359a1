/*
 * Tests AppManager under Robolectric. Each device request is forwarded through a wrapper activity
 * to an activity of an external package, and the call blocks until that activity's result comes
 * back. answered runs the blocking call on a worker thread, waits for the wrapper launch, builds
 * the wrapper from the launched intent and feeds it a result. unanswered interrupts the worker
 * instead. Kiosk tests rely on the HOME activity registered in setUp and check the preferred HOME
 * activity and the number of window overlays.
 */
package com.evdazo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Robolectric plays the device here, and these tests play the Unitech API app's answers. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setUp gives this activity a HOME filter, and kiosk mode is only expected to take effect for
     * such an activity.
     */
    private final ComponentName home = new ComponentName(app, "com.evdazo.android.HomeActivity");
    private AppManager manager;
    /** The request that the wrapper forwarded to the Unitech API app. */
    private Intent forwarded;

    @Before
    public void setUp() {
        // The app's own HOME activity, which kiosk mode is enabled for.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        // A MAIN action with HOME and DEFAULT categories is what makes the activity a home screen
        // candidate.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);

        // No "kioskActivity" preference: initialize disables kiosk mode, whatever a test before set.
        manager = new AppManager();
        manager.initialize(app);
    }

    /** Runs the call on a background thread, as it blocks, and answers for the Unitech API app. */
    private <T> T answered(Callable<T> call, int resultCode, Intent reply) throws Exception {
        // The call blocks until the wrapper reports back, so it cannot run on this thread, which
        // is the one driving the wrapper.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        Intent started = startedWrapper();

        // The wrapper is created from the very intent that was started, so it sees the call's
        // extras. On create it is expected to start the external activity for a result.
        Activity wrapper = Robolectric.buildActivity(UnitechManagerActivityWrapper.class, started).create().get();
        IntentForResult request = shadowOf(wrapper).getNextStartedActivityForResult();
        forwarded = request.intent;
        // Feeding the result back is what unblocks the worker. The launch queue is then cleared,
        // so the next call's wrapper is the first launch found.
        shadowOf(wrapper).receiveResult(request.intent, resultCode, reply);
        shadowOf(app).clearNextStartedActivities();
        // The 5 s bound makes a call that never returns fail the test instead of stalling it.
        return task.get(5, TimeUnit.SECONDS);
    }

    /** Runs the call, and the Unitech API app gives no answer: an interrupt ends the wait as the timeout does. */
    private <T> T unanswered(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.start();
        startedWrapper();
        // The interrupt ends the worker's wait for a result, and the test expects that to count as
        // failure.
        thread.interrupt();
        return task.get(5, TimeUnit.SECONDS);
    }

    private Intent startedWrapper() throws InterruptedException {
        Intent started = null;
        // Polls up to 500 times at 10 ms intervals, about 5 s in all, for the worker to launch the
        // wrapper. If no launch appears, the check below fails.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(UnitechManagerActivityWrapper.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private <T> T answered(Callable<T> call, boolean result) throws Exception {
        // This is the shape of a normal answer: RESULT_OK with the boolean stored under "Result".
        return answered(call, Activity.RESULT_OK, new Intent().putExtra("Result", result));
    }

    private void assertForwarded(String activity, String command) {
        // The target is the external package's activity with the given name suffix, and the
        // command travels in the "001" extra.
        assertEquals(new ComponentName("com.ute.eu.unitechapi", "com.ute.eu.unitechapi." + activity), forwarded.getComponent());
        assertEquals(command, forwarded.getStringExtra("001"));
    }

    private List<android.view.View> overlays() {
        // The shadow tracks each view added through WindowManager. Kiosk mode is expected to add
        // exactly one, over the status bar.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    @Test
    public void initializeAppendsTheMarkerAndSetsKioskModeFromPreferences() throws Exception {
        // commit writes synchronously, so the initialize call below reads the preference at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("kioskActivity", home.flattenToString()).commit();

        manager.initialize(app);

        File text = new File(Environment.getExternalStorageDirectory(), "12Monitor.txt");
        // initialize ran twice, once in setUp and once here, so the appended text appears twice
        // with no separator between the copies.
        assertEquals("Desktop\nClientDesktop\nClient", new String(Files.readAllBytes(text.toPath())));
        assertTrue(manager.isKioskMode(app));
    }

    @Test
    public void appRequestsGoToTheUnitechAppActivity() throws Exception {
        // A true answer gives 0. The command is "install", "uninstall" or "install -r" followed by
        // the call's argument.
        assertEquals(0, (int) answered(() -> manager.installApp("/sdcard/a.apk"), true));
        assertForwarded("App", "install /sdcard/a.apk");
        assertEquals(0, (int) answered(() -> manager.uninstallApp("com.example.a"), true));
        assertForwarded("App", "uninstall com.example.a");
        assertEquals(0, (int) answered(() -> manager.upgradeApp("/sdcard/a.apk"), true));
        assertForwarded("App", "install -r /sdcard/a.apk");
    }

    @Test
    public void setDeviceTimeSendsUtcDigits() throws Exception {
        // 2024-01-02 03:04:05 UTC
        assertTrue(answered(() -> manager.setDeviceTime(new Date(1704164645000L)), true));
        assertForwarded("Util", "setTime");
        // The Date is sent as year-to-second digits in UTC under "datetimestring", while the
        // command extra itself is just "setTime".
        assertEquals("20240102030405", forwarded.getStringExtra("datetimestring"));
    }

    @Test
    public void rebootFailureIsLogged() throws Exception {
        // reboot returns nothing, so the callable returns null. A false answer is expected to log
        // "REBOOT FAILED" under the MCL tag.
        answered(() -> {
            manager.reboot();
            return null;
        }, false);

        assertForwarded("Util", "reboot");
        assertTrue(ShadowLog.getLogsForTag("MCL").stream().anyMatch(log -> log.msg.equals("REBOOT FAILED")));
    }

    @Test
    public void onlyAnExplicitTrueResultIsSuccess() throws Exception {
        // A false answer, a cancelled result with no data, and an OK result without "Result" each
        // give 2. Only OK with Result true gives 0.
        assertEquals(2, (int) answered(() -> manager.installApp("/sdcard/a.apk"), false));
        assertEquals(2, (int) answered(() -> manager.installApp("/sdcard/a.apk"), Activity.RESULT_CANCELED, null));
        assertEquals(2, (int) answered(() -> manager.installApp("/sdcard/a.apk"), Activity.RESULT_OK, new Intent()));
        assertFalse(answered(() -> manager.setDeviceTime(new Date()), false));

        // No answer after an earlier success is still a failure.
        assertEquals(0, (int) answered(() -> manager.installApp("/sdcard/a.apk"), true));
        // Checks that an earlier success does not carry over: the interrupted wait must still give
        // 2.
        assertEquals(2, (int) unanswered(() -> manager.installApp("/sdcard/a.apk")));
    }

    @Test
    public void kioskModeTakesHomeAndCoversTheStatusBar() {
        assertTrue(manager.isKioskModeAvailable());

        // Enabling is expected to make home the only preferred activity and to add one overlay.
        manager.enableKioskMode(app, home);

        assertTrue(manager.isKioskMode(app));
        List<ComponentName> preferred = new ArrayList<>();
        app.getPackageManager().getPreferredActivities(new ArrayList<>(), preferred, null);
        assertEquals(List.of(home), preferred);
        assertEquals(1, overlays().size());

        manager.disableKioskMode(app);

        assertFalse(manager.isKioskMode(app));
        assertTrue(overlays().isEmpty());

        // Enabled twice, it still leaves one overlay, which disable removes.
        manager.enableKioskMode(app, home);
        manager.enableKioskMode(app, home);
        assertEquals(1, overlays().size());
        manager.disableKioskMode(app);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void kioskModeIgnoresAnActivityThatIsNotHome() {
        // OtherActivity was never registered with a HOME filter, so no preference or overlay is
        // expected.
        manager.enableKioskMode(app, new ComponentName(app, "com.evdazo.android.OtherActivity"));

        assertFalse(manager.isKioskMode(app));
        List<ComponentName> preferred = new ArrayList<>();
        app.getPackageManager().getPreferredActivities(new ArrayList<>(), preferred, null);
        assertTrue(preferred.isEmpty());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void sendExternalBroadcastSendsFromTheApplication() {
        Intent intent = new Intent("com.example.ACTION");

        // Called statically, with no Context. The same intent is expected among the application's
        // sent broadcasts.
        UnitechManagerActivityWrapper.sendExternalBroadcast(intent);

        assertEquals(List.of(intent), shadowOf(app).getBroadcastIntents());
    }
}
