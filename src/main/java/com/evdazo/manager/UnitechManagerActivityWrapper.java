/*
 * Lets a caller thread block on work done by an activity in the com.ute.eu.unitechapi package.
 * startExternalActivityAndWait launches this wrapper activity with the caller's extras and a
 * target name, then waits on a shared monitor for up to ten seconds. onCreate forwards those
 * extras to the target activity, and onActivityResult stores the returned "Result" flag in static
 * state and wakes the waiter.
 */
package com.evdazo.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evdazo.android.MclAndroidApplication;

/**
 * Forwards a request to the Unitech API app and hands its result back to the waiting caller.
 */
public class UnitechManagerActivityWrapper extends Activity {

    private static int requestCode = 42;
    private static boolean intentResult;
    private static final Object[] UNITECH_MONITOR = {};

    public static void sendExternalBroadcast(Intent intent) {
        MclAndroidApplication.getAppContext().sendBroadcast(intent);
    }

    public static boolean startExternalActivityAndWait(Context context, String reason, Bundle data) {
        synchronized (UNITECH_MONITOR) {
            // Cleared before launch so that a result left over from an earlier request is never
            // returned.
            intentResult = false;
            Intent launchIntent = new Intent();
            launchIntent.putExtras(data);
            launchIntent.putExtra("activityName", reason);
            // The activity is started from the application context, which has no task of its own,
            // so a new task is needed.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setClass(context, UnitechManagerActivityWrapper.class);

            MclAndroidApplication.getAppContext().startActivity(launchIntent);
            try {
                // Waits at most 10 seconds. On timeout or interrupt, intentResult is still false.
                UNITECH_MONITOR.wait(10000);
            } catch (InterruptedException ignored) {}

            return intentResult;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        String reason = intent.getStringExtra("activityName");

        // For example, a reason of "App" targets com.ute.eu.unitechapi.App.
        String complete = "com.ute.eu.unitechapi." + reason;
        Intent i = new Intent();
        i.setClassName("com.ute.eu.unitechapi", complete);
        i.putExtras(data);
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Missing data or extras count as failure, and so does a missing "Result" key.
        intentResult = data != null && data.getExtras() != null && data.getExtras().getBoolean("Result");
        // The monitor must be held to call notifyAll, which wakes the caller blocked in
        // startExternalActivityAndWait.
        synchronized (UNITECH_MONITOR) {
            UNITECH_MONITOR.notifyAll();
        }

        Log.e("MCL", "ON RESULT end");
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
