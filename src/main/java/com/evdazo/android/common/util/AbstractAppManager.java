package com.evdazo.android.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Base of the device managers: app installs, device time, reboot and kiosk mode.
 */
public abstract class AbstractAppManager
{
    public AbstractAppManager()
    {
    }

    /**
     * Called once before the manager is used. Subclasses call it first through super.
     * @param context Context
     */
    public void initialize(Context context)
    {
    }

    public abstract int installApp(String apkPath);

    public abstract int uninstallApp(String apkPath);

    public abstract int upgradeApp(String apkPath);

    public abstract boolean setDeviceTime(Date date);

    public abstract void reboot();

    public abstract void disableKioskMode(Context context);

    public abstract void enableKioskMode(Context context, ComponentName componentNameOfActivity);

    public abstract boolean isKioskMode(Context context);

    public abstract boolean isKioskModeAvailable();

    public abstract void setDefaultLauncher(String packageName);

    /**
     * Sets kiosk mode up from the app's default preferences file: the flattened ComponentName in
     * "kioskActivity" enables it for that activity, and none disables it.
     * @param context Context
     */
    protected void setupKioskFromDPF(Context context)
    {
        String kioskActivity = PreferenceManager.getDefaultSharedPreferences(context).getString("kioskActivity", null);
        if (kioskActivity != null) {
            enableKioskMode(context, ComponentName.unflattenFromString(kioskActivity));
        } else {
            disableKioskMode(context);
        }
    }
}
