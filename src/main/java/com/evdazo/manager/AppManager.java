package com.evdazo.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.evdazo.android.common.util.AbstractAppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Device manager that sends install, time and reboot requests through
 * UnitechManagerActivityWrapper. It implements kiosk mode with a preferred home activity plus a
 * status bar overlay.
 */
public class AppManager extends AbstractAppManager
{
    private Context context;
    /**
     * Static, so every instance shares it. It is not persisted and is false again after the
     * process restarts.
     */
    private static boolean isKioskMode;

    public AppManager()
    {
        super();
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        this.context = context;

        //append the marker text to 12Monitor.txt on external storage
        File sdCard = Environment.getExternalStorageDirectory();
        String line = "Desktop\nClient";

        // Every initialize call appends the marker again, with no separator before it. A write
        // failure is only logged, and kiosk setup still runs.
        File text = new File(sdCard, "12Monitor.txt");
        try (FileOutputStream out = new FileOutputStream(text, true)) {//overloaded constructor, true is "append"
            out.write(line.getBytes());
        }catch (IOException e)
        {
            Log.e("Exception", "12Monitor.txt has not been saved : " + e.toString());
        }

        setupKioskFromDPF(context);
    }

    /**
     * Install an app directly to the device.
     * @param apkPath String
     * @return int
     */
    @Override
    public int installApp(String apkPath)
    {
        String command = "install " + apkPath;

        Log.d("MCL", command);
        Bundle bundle = new Bundle();
        bundle.putString("001", command);
        // Blocks the calling thread for up to 10 seconds while the Unitech app handles the
        // request.
        boolean result = UnitechManagerActivityWrapper.startExternalActivityAndWait(context, "App", bundle);
        if (!result) {
            Log.e("MCL", "INSTALL APP FAILED");
        }

        // 0 means the Unitech app reported success. 2 covers a reported failure, a timeout and a
        // missing reply alike.
        return result ? 0 : 2;
    }

    /**
     * Uninstall an app from the device.
     * @param apkPath String
     * @return int
     */
    @Override
    public int uninstallApp(String apkPath)
    {
        String command = "uninstall " + apkPath;

        Log.d("MCL", command);
        Bundle bundle = new Bundle();
        bundle.putString("001", command);
        boolean result = UnitechManagerActivityWrapper.startExternalActivityAndWait(context, "App", bundle);
        if (!result) {
            Log.e("MCL", "UNINSTALL APP FAILED");
        }

        return result ? 0 : 2;
    }

    /**
     * Upgrade an existing application on the device.
     * @param apkPath String
     * @return int
     */
    @Override
    public int upgradeApp(String apkPath)
    {
        String command = "install -r " + apkPath;
        Log.e("MCL", command);
        Bundle bundle = new Bundle();
        bundle.putString("001", command);

        boolean result = UnitechManagerActivityWrapper.startExternalActivityAndWait(context, "App", bundle);
        if (!result) {
            Log.e("MCL", "UPGRADE APP FAILED");
        }

        return result ? 0 : 2;
    }

    /**
     * Sets the device's time. Returns true if it was successful.
     * @param date Date
     * @return boolean
     */
    @Override
    public boolean setDeviceTime(Date date)
    {
        String dateTimeString;

        // UTC time as 14 digits with no separators: year, month, day, hour, minute, second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateTimeString = sdf.format(date);

        Bundle bundle = new Bundle();
        bundle.putString("001", "setTime");
        bundle.putString("datetimestring", dateTimeString);
        boolean res = UnitechManagerActivityWrapper.startExternalActivityAndWait(context, "Util", bundle);
        if (!res) {
            Log.e("MCL", "SET DATE FAILED");
        }

        return res;
    }

    /**
     * Reboots the device.
     */
    @Override
    public void reboot()
    {
        Log.e("MCL", "reboot");
        Bundle bundle = new Bundle();
        bundle.putString("001", "reboot");
        // A failure is only logged, so the caller cannot tell whether the reboot was accepted.
        boolean res = UnitechManagerActivityWrapper.startExternalActivityAndWait(context, "Util", bundle);
        if (!res) {
            Log.e("MCL", "REBOOT FAILED");
        }
    }

    /**
     * Disables kiosk mode.
     */
    @Override
    public void disableKioskMode(Context context)
    {
        // Only the flag and the overlay are reset here. Nothing in this class clears the preferred
        // home activity set by enableKioskMode.
        isKioskMode = false;
        enableAndroidStatusBar(context);
    }

    /**
     * Enables kiosk mode for the specified activity.
     */
    @Override
    public void enableKioskMode(Context context, ComponentName componentNameOfActivity)
    {
        PackageManager packageManager = context.getPackageManager();

        // addPreferredActivity is not part of the public API, so it is looked up by reflection.
        Method m;
        try {
            m = packageManager.getClass().getMethod("addPreferredActivity", new Class[] { IntentFilter.class, int.class, ComponentName[].class, ComponentName.class });
        } catch (NoSuchMethodException e) {
            Log.e("MCL", e.toString());
            // Without the method, kiosk mode stays off and the user sees no message.
            return;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);
        // Holds every HOME activity found, not only ours. All of them are passed as the set the
        // preferred one is chosen from.
        ComponentName[] components = new ComponentName[list.size()];

        int cpt = 0;
        boolean intentSet = false;
        for (ResolveInfo ri : list) {
            final ActivityInfo ai = ri.activityInfo;
            final String currPackageName = ai.applicationInfo.packageName;
            final String currClassName = ai.name;

            components[cpt++] = new ComponentName(currPackageName, currClassName);

            // The target must already be one of this package's HOME activities, compared ignoring
            // case. Otherwise nothing is changed.
            if (currPackageName.equalsIgnoreCase(context.getPackageName()) && currClassName.equalsIgnoreCase(componentNameOfActivity.getClassName())) {
                intentSet = true;
            }
        }

        if (!intentSet) {
            Log.e("MCL", "Preferred not found!");
            return;
        }

        try
        {
             // The preferred activity is registered before the overlay is added. A
             // BadTokenException from the overlay therefore leaves it registered while isKioskMode
             // stays false.
             m.invoke(packageManager, new Object[] { filter, IntentFilter.MATCH_CATEGORY_EMPTY, components, componentNameOfActivity });
             disableAndroidStatusBar(context);
             //Kiosk mode enabled!
             isKioskMode = true;

             Log.d("MCL", context.getPackageName() + " is now default.");

        } catch (InvocationTargetException | WindowManager.BadTokenException e2) {
            Log.e("MCL", "This app needs to be system signed to enable kiosk mode!");
            Toast.makeText(context, "Kiosk mode not available, Unitech signature required", Toast.LENGTH_LONG).show();
        } catch (IllegalAccessException ex) {
            Log.e("MCL", ex.toString());
        }
    }

    /**
     * If we are running in kiosk mode, this will return TRUE, otherwise FALSE. If kiosk mode is not
     * available, there is no way for this method to know that this is the case (or if this is the case, direct the user to
     * {@link #isKioskModeAvailable()}.
     * @return true if is kiosk mode, false otherwise
     */
    @Override
    public boolean isKioskMode(Context context) {
        // Ignores the context and reports only the static flag set in this process.
        return isKioskMode;
    }

    @Override
    public boolean isKioskModeAvailable()
    {
        // Always true, even though enableKioskMode can still fail at run time.
        return true;
    }

    /**
     * Not implemented for this manager: will print an error.
     * @param packageName String
     */
    @Override
    public void setDefaultLauncher(String packageName)
    {
        Log.e("AppManager", "Not implemented");
    }

    /**
     * Transparent view group laid over the status bar. It never has children, so onLayout has
     * nothing to place.
     */
    private class AndroidStatusBarOverlay extends ViewGroup
    {

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        public AndroidStatusBarOverlay(Context context)
        {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e)
        {
            Log.v("customViewGroup", "**********Intercepted");
            // Claims every touch that lands on the overlay.
            return true;
        }
    }

    private void disableAndroidStatusBar(Context context)
    {
        WindowManager systemService = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();

        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP ;
        //noinspection WrongConstant
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                                        // touches outside the overlay still reach the windows behind it
                                                         |WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                                        //Draws over status bar
                                                        |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        localLayoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT;
        //50 scaled pixels high, to cover the status bar.
        localLayoutParams.height = (int) (50 * context.getResources().getDisplayMetrics().scaledDensity);
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        AndroidStatusBarOverlay customViewGroup = new AndroidStatusBarOverlay(context);

        // An overlay from an earlier enable is removed first, so no window is left behind.
        enableAndroidStatusBar(context);

        systemService.addView(customViewGroup, localLayoutParams);

        // Kept so enableAndroidStatusBar can remove this same view.
        overlay = customViewGroup;
    }

    /**
     * Removes the status bar overlay, if one was added.
     * @param context Context
     */
    private void enableAndroidStatusBar(Context context) {
        // Makes repeat calls do nothing, including when kiosk mode was never enabled.
        if (overlay == null) { return; }
        ((WindowManager) context.getApplicationContext().getSystemService( Context.WINDOW_SERVICE) ).removeView(overlay);
        overlay = null;
    }
    private AndroidStatusBarOverlay overlay;
}
