package com.veltanor.facebooklock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veltanor.facebooklock.common.LockConfig;
import com.veltanor.facebooklock.service.LockWechatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the phone around the app, on Robolectric's shadows: the settings that a settings
 * screen would write, the app in front, and waits on the service's monitor thread.
 */
public final class Phone {
    public static final String WATCHED = "com.facebook.katana";
    public static final String OTHER = "com.example.other";
    public static final LockConfig CONFIG = LockConfig.getInstance();

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The settings with the lock on; the caller adds more and commits. */
    public static SharedPreferences.Editor lockOn() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(CONFIG.getLockEnabledKey(), true);
    }

    public static void front(final String packageName, final String className) {
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, className);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    public static void front(final String packageName) {
        front(packageName, packageName + ".MainActivity");
    }

    public static ServiceController<LockWechatService> startService(final Intent intent) {
        return Robolectric.buildService(LockWechatService.class, intent).create().startCommand(0, 1);
    }

    /** The next activity that the app starts within the given time, or null. */
    public static Intent awaitStarted(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            pause(20);
        }
        return intent;
    }

    /** Waits out the monitor's pass in flight and drops the screens that it opened. */
    public static void settle() {
        pause(500);
        while (awaitStarted(0) != null) {
        }
    }

    public static String awaitLockScreen() {
        final Intent intent = awaitStarted(3000);
        assertTrue("no lock screen opened", intent != null);
        return intent.getComponent().getClassName();
    }

    public static void await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
