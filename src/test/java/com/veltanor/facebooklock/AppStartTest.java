package com.veltanor.facebooklock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.veltanor.facebooklock.activity.PlaceholderActivity;
import com.veltanor.facebooklock.service.LockWechatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensAndTheApplicationStartsTheService() {
        final Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        assertEquals(PlaceholderActivity.class.getName(), launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(PlaceholderActivity.class, launch).setup().get();
        assertFalse(activity.isFinishing());

        final Intent service = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(LockWechatService.class.getName(), service.getComponent().getClassName());
    }
}
