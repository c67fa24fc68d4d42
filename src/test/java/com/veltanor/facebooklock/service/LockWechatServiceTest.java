package com.veltanor.facebooklock.service;

import static com.veltanor.facebooklock.Phone.CONFIG;
import static com.veltanor.facebooklock.Phone.OTHER;
import static com.veltanor.facebooklock.Phone.WATCHED;
import static com.veltanor.facebooklock.Phone.app;
import static com.veltanor.facebooklock.Phone.await;
import static com.veltanor.facebooklock.Phone.awaitLockScreen;
import static com.veltanor.facebooklock.Phone.awaitStarted;
import static com.veltanor.facebooklock.Phone.front;
import static com.veltanor.facebooklock.Phone.lockOn;
import static com.veltanor.facebooklock.Phone.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.veltanor.facebooklock.CollapseActivity;
import com.veltanor.facebooklock.FigPrintActivity;
import com.veltanor.facebooklock.Phone;
import com.veltanor.facebooklock.UnLockPwdActivity;
import com.veltanor.facebooklock.activity.PlaceholderActivity;
import com.veltanor.facebooklock.manager.EventReporter;
import com.veltanor.facebooklock.manager.NotifyCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class LockWechatServiceTest {
    private ServiceController<LockWechatService> controller;
    private LockWechatService service;

    @After
    public void destroy() {
        if (this.controller != null) {
            this.controller.destroy();
        }
    }

    private LockWechatService start(final Intent intent) {
        this.controller = Phone.startService(intent);
        return this.service = this.controller.get();
    }

    private LockWechatService start() {
        return this.start(new Intent());
    }

    /** Destroys the running service and waits out its monitor's last pass. */
    private void restart() {
        this.controller.destroy();
        this.controller = null;
        Phone.settle();
    }

    private LockWechatService.LockEntry entry(final String packageName) {
        for (final LockWechatService.LockEntry lockEntry : this.service.lockEntries) {
            if (lockEntry.packageName.equals(packageName)) {
                return lockEntry;
            }
        }
        return null;
    }

    /** The events written out so far, flushed as the periodic task does. */
    private List<String> flushedEvents() throws Exception {
        new PeriodicCheckTask(this.service).run();
        final File file = new File(app().getFilesDir(), EventReporter.FILE_NAME);
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The watched app, unlocked since it was in front at the start, leaves: the delay alarm is set. */
    private void leaveUnlockedAppWithDelayOn(final int delayChoice) {
        lockOn().putBoolean(CONFIG.getDelayLockKey(), true).putInt(CONFIG.getDelayTimeKey(), delayChoice).commit();
        front(WATCHED);
        this.start();
        front(OTHER);
        await(() -> alarms().peekNextScheduledAlarm() != null);
    }

    @Test
    public void serviceStopsItselfUnlessLockAndServiceAreOn() {
        assertTrue(shadowOf(this.start()).isStoppedBySelf());
        this.restart();
        lockOn().putBoolean(CONFIG.getServiceEnabledKey(), false).commit();
        assertTrue(shadowOf(this.start()).isStoppedBySelf());
        this.restart();
        lockOn().putBoolean(CONFIG.getServiceEnabledKey(), true).commit();
        assertFalse(shadowOf(this.start()).isStoppedBySelf());
    }

    @Test
    public void startUpSettingsChooseTheWatchedPackagesAndReportTheStartOnce() throws Exception {
        lockOn().putString("locked_package", "com.example.mail").putBoolean(CONFIG.getLockSettingsAppKey(), true).commit();
        this.start(new Intent().putExtra("SERVICE_START", 28));
        assertNotNull(this.entry("com.example.mail"));
        assertNull(this.entry(WATCHED));
        assertNotNull(this.entry("com.android.settings"));

        lockOn().putBoolean(CONFIG.getLockSettingsAppKey(), false).commit();
        this.controller.startCommand(0, 2);
        assertNull(this.entry("com.android.settings"));
        assertEquals(1, Collections.frequency(this.flushedEvents(), "28"));
    }

    @Test
    public void lockModeChoosesTheLockScreenOfTheWatchedPackage() throws Exception {
        this.assertLockScreen(1, WATCHED, CollapseActivity.class, "65");
        this.restart();
        this.assertLockScreen(3, WATCHED, FigPrintActivity.class, "20");
        this.restart();
        this.assertLockScreen(0, WATCHED, UnLockPwdActivity.class, null);
        this.restart();
        this.assertLockScreen(1, "com.android.settings", UnLockPwdActivity.class, null);
    }

    private void assertLockScreen(final int mode, final String packageName, final Class<?> screen, final String event) throws Exception {
        front(OTHER);
        lockOn().putInt(CONFIG.getLockModeKey(), mode).putBoolean(CONFIG.getLockSettingsAppKey(), true).commit();
        this.start();
        front(packageName, packageName + ".Home");
        final Intent intent = awaitStarted(3000);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(packageName, intent.getStringExtra("PackageName"));
        assertEquals(packageName + ".Home", intent.getStringExtra("ClassName"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
        if (event != null) {
            assertTrue(this.flushedEvents().contains(event));
        }
    }

    @Test
    public void watchedAppAlreadyInFrontIsNotLockedUntilItLeaves() {
        lockOn().commit();
        front(WATCHED);
        this.start();
        assertNull(awaitStarted(600));
        front(OTHER);
        await(() -> this.entry(WATCHED).lockState == LockWechatService.LockEntry.STATE_RESET);
        front(WATCHED);
        assertEquals(UnLockPwdActivity.class.getName(), awaitLockScreen());
    }

    @Test
    public void delayRelocksOnlyOnceTheAlarmFires() {
        this.leaveUnlockedAppWithDelayOn(2);
        assertEquals(SystemClock.elapsedRealtime() + CONFIG.delayValues[2], alarms().peekNextScheduledAlarm().getTriggerAtMs());

        front(WATCHED);
        await(() -> alarms().peekNextScheduledAlarm() == null);
        assertNull(awaitStarted(300));

        front(OTHER);
        await(() -> alarms().peekNextScheduledAlarm() != null);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockWechatService.LockEntry.STATE_RESET, this.entry(WATCHED).lockState);
        assertNull(alarms().peekNextScheduledAlarm());
        front(WATCHED);
        assertEquals(UnLockPwdActivity.class.getName(), awaitLockScreen());
    }

    @Test
    public void eachBinderCallReachesTheServiceLocallyAndThroughTheProxy() throws RemoteException {
        lockOn().commit();
        this.start();
        final IBinder binder = this.service.onBind(new Intent());
        final LockService local = LockService.Stub.asInterface(binder);
        // Another process's view: no local interface, every call is parceled and transacted.
        final LockService proxy = LockService.Stub.asInterface(new Binder() {
            @Override
            public IInterface queryLocalInterface(final String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
        assertTrue(local == binder);
        assertFalse(proxy == binder);
        for (final LockService lockService : new LockService[] {local, proxy}) {
            lockService.addLockEntry("com.example.mail");
            assertNotNull(this.entry("com.example.mail"));
            lockService.activateEntry("com.example.mail");
            assertEquals(LockWechatService.LockEntry.STATE_ARMED, this.entry("com.example.mail").lockState);
            lockService.markEntryShown();
            assertEquals(LockWechatService.LockEntry.STATE_SHOWN, this.entry("com.example.mail").lockState);
            lockService.removeLockEntry("com.example.mail");
            assertNull(this.entry("com.example.mail"));

            lockService.openDelayAlarm(7000);
            assertTrue(this.service.delayEnabled);
            this.service.createDelayAlarm(WATCHED);
            assertEquals(SystemClock.elapsedRealtime() + 7000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
            lockService.changeLockDelayAlarm(9000);
            assertEquals(SystemClock.elapsedRealtime() + 9000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
            this.entry(WATCHED).lockState = LockWechatService.LockEntry.STATE_DELAYED;
            lockService.destroyDelayAlarm();
            assertNull(alarms().peekNextScheduledAlarm());
            assertFalse(this.service.delayEnabled);
            assertEquals(LockWechatService.LockEntry.STATE_RESET, this.entry(WATCHED).lockState);
        }
    }

    @Test
    public void screenOffRelocksAndStopsPollingUntilScreenOn() {
        this.leaveUnlockedAppWithDelayOn(0);

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(this.service.running);
        assertEquals(LockWechatService.LockEntry.STATE_RESET, this.entry(WATCHED).lockState);
        assertNull(alarms().peekNextScheduledAlarm());
        front(WATCHED);
        assertNull(awaitStarted(600));

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnLockPwdActivity.class.getName(), awaitLockScreen());
    }

    @Test
    public void periodicTaskWritesOutTheReportedEvents() throws Exception {
        lockOn().commit();
        this.start();
        assertEquals(Collections.singletonList("7"), this.flushedEvents());
        assertEquals(Collections.singletonList("7"), this.flushedEvents());
    }

    @Test
    public void anotherAppInFrontFinishesOwnScreensExceptForDeviceAdmin() {
        lockOn().commit();
        final Activity screen = Robolectric.buildActivity(PlaceholderActivity.class).setup().get();
        front("com.android.settings", "com.android.settings.DeviceAdminAdd");
        this.start();
        pause(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        front(OTHER);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return screen.isFinishing();
        });
    }

    @Test
    public void destroyStopsPollingAndUnregistersObserverReceiverAlarmAndFlushTimer() throws Exception {
        this.leaveUnlockedAppWithDelayOn(0);
        final Intent alarmIntent = new Intent().putExtra("alram_package", WATCHED);
        final Field field = LockWechatService.class.getDeclaredField("checkTimer");
        field.setAccessible(true);
        final Timer checkTimer = (Timer) field.get(this.service);

        this.controller.destroy();
        this.controller = null;
        // A cancelled Timer refuses new tasks.
        assertThrows(IllegalStateException.class, () -> checkTimer.schedule(new PeriodicCheckTask(this.service), 60000L));
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        NotifyCenter.getSubject().notifyChange(alarmIntent);
        front(WATCHED);
        pause(600);
        // Neither onChange (reset) nor a monitor pass (back within the delay) touched the entry.
        assertEquals(LockWechatService.LockEntry.STATE_DELAYED, this.entry(WATCHED).lockState);
    }
}
