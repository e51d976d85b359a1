package com.evdazo.android.common.util.device.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Runs code only where the app holds the permission it needs.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();
    private static final PermissionManager INSTANCE = new PermissionManager();

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the block when the permission is granted. Otherwise it is only logged.
     */
    public void checkPermissionAndRun(Context context, String permission, Runnable block) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            block.run();
        } else {
            Log.d(TAG, "Permission " + permission + " is not granted.");
        }
    }
}
