package com.evdazo.android;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for code that has none at hand.
 */
public class MclAndroidApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
