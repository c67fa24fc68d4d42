package com.veltanor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings: the default SharedPreferences file, the one a settings screen writes.
 */
public class PrefsUtil {
    private final SharedPreferences prefs;

    private PrefsUtil(final Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Android caches the SharedPreferences object itself, so the wrapper is cheap to make.
    public static PrefsUtil getInstance(final Context context) {
        return new PrefsUtil(context);
    }

    public boolean getBoolean(final String key, final boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    public int getInt(final String key, final int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    public String getString(final String key, final String defValue) {
        return this.prefs.getString(key, defValue);
    }
}
