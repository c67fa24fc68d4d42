package com.veltanor.facebooklock.common;

import android.content.Context;

import com.veltanor.utils.PrefsUtil;

/**
 * The preference keys of the app's settings, and the delay choices that the delay setting indexes.
 */
public class LockConfig {
    private static final LockConfig instance = new LockConfig();
    // Relock delays in milliseconds; the stored delay setting is an index into this array.
    public final int[] delayValues = {5000, 15000, 30000, 60000, 300000};

    public static LockConfig getInstance() {
        return instance;
    }

    public String getServiceEnabledKey() {
        return "service_enabled";
    }

    public String getLockEnabledKey() {
        return "lock_enabled";
    }

    public String getLockSettingsAppKey() {
        return "lock_settings_app";
    }

    public String getDelayLockKey() {
        return "delay_lock";
    }

    public String getDelayTimeKey() {
        return "delay_time";
    }

    public String getLockModeKey() {
        return "lock_mode";
    }

    // The lock password, as the app's settings store it.
    public String getPasswordKey() {
        return "password";
    }

    // The package to watch instead of the default one, or "" when none is stored.
    public String getLockedPackage(final Context context) {
        return PrefsUtil.getInstance(context).getString("locked_package", "");
    }
}
