package com.veltanor.facebooklock;

import static com.veltanor.facebooklock.Phone.CONFIG;
import static com.veltanor.facebooklock.Phone.WATCHED;
import static com.veltanor.facebooklock.Phone.app;
import static com.veltanor.facebooklock.Phone.awaitStarted;
import static com.veltanor.facebooklock.Phone.front;
import static com.veltanor.facebooklock.Phone.lockOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.veltanor.facebooklock.service.LockWechatService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    private ServiceController<LockWechatService> controller;

    @After
    public void destroy() {
        this.controller.destroy();
    }

    /** Runs the service in the given lock mode until it locks the watched app; returns the lock screen's intent. */
    private Intent lockScreen(final int mode) {
        lockOn().putInt(CONFIG.getLockModeKey(), mode).putString(CONFIG.getPasswordKey(), "1234").commit();
        this.controller = Phone.startService(new Intent());
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LockWechatService.class), this.controller.get().onBind(null));
        front(WATCHED);
        final Intent intent = awaitStarted(3000);
        this.inFront(intent);
        return intent;
    }

    /** The screen the intent opens is now in front: the monitor stops locking, and its queued work is done. */
    private void inFront(final Intent intent) {
        front(app().getPackageName(), intent.getComponent().getClassName());
        Phone.settle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(final Class<T> screen, final Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(WATCHED, intent.getStringExtra("PackageName"));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void click(final Activity screen, final int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void unlockWithPassword(final Intent intent) {
        this.inFront(intent);
        final UnLockPwdActivity screen = this.open(UnLockPwdActivity.class, intent);
        ((EditText) screen.findViewById(android.R.id.edit)).setText("1234");
        this.click(screen, android.R.id.button1);
        assertTrue(screen.isFinishing());
    }

    /** The watched app comes back to the front and the running service leaves it open. */
    private void assertWatchedAppStaysOpen() {
        assertFalse(MyApplication.lockShowing);
        front(WATCHED);
        assertEquals(null, awaitStarted(700));
    }

    @Test
    public void storedPasswordUnlocksAndAWrongOrEmptyOneDoesNot() {
        final UnLockPwdActivity screen = this.open(UnLockPwdActivity.class, this.lockScreen(0));
        final EditText password = screen.findViewById(android.R.id.edit);
        for (final String wrong : new String[] {"4321", ""}) {
            password.setText(wrong);
            this.click(screen, android.R.id.button1);
            assertFalse(screen.isFinishing());
            assertTrue(MyApplication.lockShowing);
            assertEquals("", password.getText().toString());
            assertEquals("Wrong password", ((TextView) screen.findViewById(android.R.id.message)).getText().toString());
        }
        password.setText("1234");
        this.click(screen, android.R.id.button1);
        assertTrue(screen.isFinishing());
        this.assertWatchedAppStaysOpen();
    }

    @Test
    public void disguiseGoesHomeOnOkAndToThePasswordScreenOnALongPress() {
        final Intent intent = this.lockScreen(1);
        CollapseActivity screen = this.open(CollapseActivity.class, intent);
        assertTrue(((TextView) screen.findViewById(android.R.id.message)).getText().toString().endsWith("has stopped."));
        this.click(screen, android.R.id.button1);
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());

        screen = this.open(CollapseActivity.class, intent);
        screen.findViewById(android.R.id.message).performLongClick();
        assertTrue(screen.isFinishing());
        this.unlockWithPassword(shadowOf(app()).getNextStartedActivity());
        this.assertWatchedAppStaysOpen();
    }

    @Test
    public void enrolledFingerUnlocksAndWithoutOneThePasswordScreenTakesOver() {
        final ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        final Intent intent = this.lockScreen(3);
        for (final boolean hardware : new boolean[] {false, true}) {
            sensor.setIsHardwareDetected(hardware);
            assertTrue(this.open(FigPrintActivity.class, intent).isFinishing());
            assertEquals(UnLockPwdActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }

        sensor.setDefaultFingerprints(1);
        final FigPrintActivity screen = this.open(FigPrintActivity.class, intent);
        sensor.authenticationFails();
        assertFalse(screen.isFinishing());
        assertTrue(MyApplication.lockShowing);
        assertTrue(((TextView) screen.findViewById(android.R.id.message)).getText().toString().startsWith("Fingerprint not recognised"));
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        this.assertWatchedAppStaysOpen();
    }
}
