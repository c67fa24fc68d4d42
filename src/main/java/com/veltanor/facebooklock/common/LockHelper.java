package com.veltanor.facebooklock.common;

import android.content.Context;
import android.content.Intent;

/**
 * Shared by the service and the lock screens: the application context, and the flags of every
 * lock-screen intent.
 */
public class LockHelper {
    private static Context context;

    public static void initialize(final Context context) {
        LockHelper.context = context;
    }

    // Lock screens stay out of the recent apps; flags already set are kept.
    public static void prepareIntent(final Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }
}
