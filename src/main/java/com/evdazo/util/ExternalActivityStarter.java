/*
 * Declares a way to start an activity from an intent and block until its result arrives.
 */
package com.evdazo.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public interface ExternalActivityStarter {
    ActivityResult startActivityAndWaitForResult(final Intent data) throws ActivityNotFoundException;
}
