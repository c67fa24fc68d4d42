/*
 * Runs a background service that keeps a list of watched packages, each with a lock state, and
 * shows a lock screen when one of them comes to the foreground. onCreate loads settings and the
 * watched package, then starts a polling thread (MonitorRunnable) and a timer (PeriodicCheckTask).
 * onStartCommand rereads preferences and rebuilds the three lock-screen intents. The lockEntries
 * list is shared by the polling thread, the screen listener and Binder calls, and most access to
 * it synchronizes on the list itself. Clients reach the entry and delay methods through
 * LockBinder. onChange resets the entry named by an intent that carries the same package extra
 * createDelayAlarm puts into the alarm.
 */
package com.veltanor.facebooklock.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.veltanor.facebooklock.CollapseActivity;
import com.veltanor.facebooklock.FigPrintActivity;
import com.veltanor.facebooklock.UnLockPwdActivity;
import com.veltanor.facebooklock.broad.AlarmeDelayReceiver;
import com.veltanor.facebooklock.common.LockConfig;
import com.veltanor.facebooklock.common.LockHelper;
import com.veltanor.facebooklock.common.ScreenMonitor;
import com.veltanor.facebooklock.manager.EventReporter;
import com.veltanor.facebooklock.manager.NotifyCenter;
import com.veltanor.utils.LogUtil;
import com.veltanor.utils.PrefsUtil;
import com.veltanor.utils.observer.ChangeObserver;
import com.veltanor.utils.observer.ChangeSubject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LockWechatService extends Service implements ChangeObserver {
    final String tag;
    /**
     * Package locked by default. init replaces it with the configured package when that is
     * non-empty.
     */
    String targetPackage;
    private final IBinder binder;
    /**
     * Loop condition of MonitorRunnable. Setting it false ends the polling thread after its
     * current pass, and LockStateListener sets it back to true and starts a new thread when the
     * screen turns on.
     */
    boolean running;
    Context appContext;
    ActivityManager activityManager;
    List<LockEntry> lockEntries;
    Intent unlockIntent;
    Intent collapseIntent;
    Intent figPrintIntent;
    /**
     * Reused for every lock-screen launch. It carries the package and class name of the app being
     * locked.
     */
    Bundle foregroundExtras;
    String ownPackageName;
    /**
     * When true, the target package leaving the foreground while its entry is armed starts a
     * relock alarm instead of resetting the entry.
     */
    boolean delayEnabled;
    /**
     * For the target package, 1 selects the collapse screen and 3 the fingerprint screen. Any
     * other value, and every other package, uses the password screen.
     */
    int lockMode;
    /**
     * Delay before the relock alarm fires, in milliseconds as passed to AlarmManager.
     */
    private int delayMillis;
    private boolean settingsLocked;
    /**
     * True only until the first onStartCommand with an intent reports how the service was started.
     */
    private boolean serviceStartPending;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    private ChangeSubject subject;
    private ScreenMonitor screenMonitor;
    private LockConfig settings;
    private PrefsUtil prefs;
    private final int codeZero;
    private final int codeOne;
    private final int codeTwo;
    private final int codeThree;
    private final String alarmPackageKey;
    private TimerTask checkTask;
    private Timer checkTimer;

    public LockWechatService() {
        super();
        this.tag = LockWechatService.class.getSimpleName();
        this.targetPackage = "com.facebook.katana";
        this.binder = new LockBinder();
        this.running = true;
        this.codeZero = 0;
        this.codeOne = 1;
        this.codeTwo = 2;
        this.codeThree = 3;
        this.alarmPackageKey = "alram_package";
        this.checkTask = null;
        this.checkTimer = null;
    }

    @Override
    public void onCreate() {
        // init must run first, because the later steps use activityManager, lockEntries and
        // appContext.
        this.init();
        this.initMonitors();
        // A target app that is already in front when the service starts is armed at once, so it is
        // not locked just because the service started.
        this.checkTopTask();
        this.startMonitorThread();
        EventReporter.getInstance(appContext).report(7);
        // Stopping first discards any earlier timer and task, because a TimerTask cannot be
        // scheduled twice.
        this.stopCheckTimer();
        this.startCheckTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onStart(Intent intent, int n) {
    }

    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        // Stops when either the service or the lock is disabled. The service defaults to enabled
        // and the lock to disabled, so a missing lock preference also stops it. The rest of this
        // call still runs.
        Boolean b = this.prefs.getBoolean(this.settings.getServiceEnabledKey(), true);
        if (!this.prefs.getBoolean(this.settings.getLockEnabledKey(), false) || !b)
            this.stopSelf();
        if (this.serviceStartPending && intent != null) {
            int n3 = intent.getIntExtra("SERVICE_START", 0);
            if (n3 == 29) {
                EventReporter.getInstance(appContext).report(29);
            } else if (n3 == 28) {
                EventReporter.getInstance(appContext).report(28);
            }
            this.serviceStartPending = false;
        }
        this.settingsLocked = this.prefs.getBoolean(this.settings.getLockSettingsAppKey(), false);
        // Adds or removes the system settings package so that its locking follows the preference
        // on each start. Duplicates are ignored by addLockEntry.
        if (this.settingsLocked)
            this.addLockEntry("com.android.settings");
        else
            this.removeLockEntry("com.android.settings");
        this.delayEnabled = this.prefs.getBoolean(this.settings.getDelayLockKey(), false);
        // n is reused as an index into delayValues. An index at or past the end of the table
        // leaves delayMillis at its previous value, which starts at 0.
        n = this.prefs.getInt(this.settings.getDelayTimeKey(), 0);
        if (n < this.settings.delayValues.length)
            this.delayMillis = this.settings.delayValues[n];
        this.lockMode = this.prefs.getInt(this.settings.getLockModeKey(), 0);
        // The three intents are rebuilt on each start command. FLAG_ACTIVITY_NEW_TASK is required
        // because they are started from a service, not from an activity.
        this.unlockIntent = new Intent();
        this.unlockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LockHelper.prepareIntent(this.unlockIntent);
        this.unlockIntent.setClassName(getPackageName(), UnLockPwdActivity.class.getName());
        this.collapseIntent = new Intent();
        this.collapseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LockHelper.prepareIntent(this.collapseIntent);
        this.collapseIntent.setClassName(getPackageName(), CollapseActivity.class.getName());
        this.figPrintIntent = new Intent();
        this.figPrintIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LockHelper.prepareIntent(this.figPrintIntent);
        this.figPrintIntent.setClassName(getPackageName(), FigPrintActivity.class.getName());
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // may then get a null intent, which the start-report check above allows for.
        return START_STICKY;
    }

    public void init() {
        this.appContext = this;
        this.activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        this.settings = LockConfig.getInstance();
        this.prefs = PrefsUtil.getInstance(this);
        this.running = true;
        this.serviceStartPending = true;
        this.foregroundExtras = new Bundle();
        this.ownPackageName = this.appContext.getPackageName();
        this.subject = NotifyCenter.getSubject();
        this.subject.register(this);
        this.lockEntries = new ArrayList<LockEntry>();
        String string = this.settings.getLockedPackage(this);
        if (!TextUtils.isEmpty(string)) {
            this.targetPackage = string;
        }
        // The target package is registered first, in STATE_RESET, so it is locked on its first
        // appearance.
        this.addLockEntry(this.targetPackage);
        // On API 17 and lower the service runs in the foreground with a blank notification and id
        // 273, which makes the system less likely to kill it.
        if (Build.VERSION.SDK_INT <= 17) {
            this.startForeground(273, new Notification());
        }
    }

    private void initMonitors() {
        LockHelper.initialize(this.getApplicationContext());
        this.initScreenListener();
    }

    private void initScreenListener() {
        (this.screenMonitor = new ScreenMonitor(this.appContext)).setListener(new LockStateListener(this));
    }

    private void checkTopTask() {
        // getRunningTasks(1) returns at most the single top task. On Android 5.0 and later the
        // system mostly limits it to the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> runningTasks = this.activityManager.getRunningTasks(1);
        if (runningTasks != null && runningTasks.size() > 0) {
            String packageName = runningTasks.get(0).topActivity.getPackageName();
            if (packageName.equals(this.targetPackage)) {
                this.activateEntry(packageName);
            }
        }
    }

    final void startMonitorThread() {
        new Thread(new MonitorRunnable(this)).start();
    }

    /**
     * Schedules a one-shot broadcast to AlarmeDelayReceiver delayMillis from now on the
     * elapsed-realtime clock, which does not wake the device. Request code 1 and flags 0 make
     * repeated calls reuse the same PendingIntent, so a new set replaces the earlier alarm.
     */
    final void createDelayAlarm(final String packageName) {
        LogUtil.debug(this.tag, "createAlarm");
        final Intent intent = new Intent(appContext, AlarmeDelayReceiver.class);
        intent.putExtra(this.alarmPackageKey, packageName);
        this.alarmIntent = PendingIntent.getBroadcast(appContext, 1, intent, 0);
        this.alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + this.delayMillis, this.alarmIntent);
    }

    /**
     * Ignores a package that is already in the list, so the list holds at most one entry per name
     * when every addition goes through here. The scan does not stop at the first match.
     */
    public void addLockEntry(final String packageName) {
        synchronized (this.lockEntries) {
            boolean b = false;
            for (final LockEntry lockEntry : this.lockEntries) {
                if (packageName.equals(lockEntry.packageName)) {
                    b = true;
                }
            }
            if (!b) {
                final LockEntry lockEntry2 = new LockEntry();
                lockEntry2.packageName = packageName;
                lockEntry2.lockState = LockEntry.STATE_RESET;
                this.lockEntries.add(lockEntry2);
            }
        }
    }

    /**
     * Removes only the first match. Breaking right after remove is what keeps the for-each
     * iterator from failing on the changed list.
     */
    public void removeLockEntry(final String packageName) {
        synchronized (this.lockEntries) {
            for (final LockEntry lockEntry : this.lockEntries) {
                if (packageName.equals(lockEntry.packageName)) {
                    this.lockEntries.remove(lockEntry);
                    break;
                }
            }
        }
    }

    /**
     * The first entry with this package name becomes STATE_ARMED.
     */
    public void activateEntry(final String packageName) {
        synchronized (this.lockEntries) {
            for (final LockEntry lockEntry : this.lockEntries) {
                if (packageName.equals(lockEntry.packageName)) {
                    lockEntry.lockState = LockEntry.STATE_ARMED;
                    break;
                }
            }
        }
    }

    /**
     * Moves only the first armed entry in list order to STATE_SHOWN, whatever its package. With no
     * armed entry, nothing changes.
     */
    public void markEntryShown() {
        synchronized (this.lockEntries) {
            for (final LockEntry lockEntry : this.lockEntries) {
                if (lockEntry.lockState == LockEntry.STATE_ARMED) {
                    lockEntry.lockState = LockEntry.STATE_SHOWN;
                    break;
                }
            }
        }
    }

    @Override
    public void onChange(Object object) {
        LogUtil.info(this.tag, "onObserChange");
        if (object != null && object instanceof Intent) {
            object = ((Intent) object).getStringExtra(this.alarmPackageKey);
            Iterator<LockEntry> iterator = this.lockEntries.iterator();
            while (iterator.hasNext()) {
                LockEntry lockEntry = iterator.next();
                if (object.equals(lockEntry.packageName)) {
                    lockEntry.lockState = LockEntry.STATE_RESET;
                    break;
                }
            }
        }
        this.cancelDelayAlarm();
    }

    /**
     * Clears both fields after cancelling, so a second call does nothing and changeLockDelayAlarm
     * can tell whether an alarm is pending.
     */
    final void cancelDelayAlarm() {
        if (this.alarmManager != null && this.alarmIntent != null) {
            LogUtil.debug(this.tag, "cancleDelayAlarm");
            this.alarmManager.cancel(this.alarmIntent);
            this.alarmManager = null;
            this.alarmIntent = null;
        }
    }

    /**
     * Unlike cancelDelayAlarm, this also turns the delay feature off and resets the target
     * package's entry, so the target is locked again on its next appearance.
     */
    private void destroyDelayAlarm() {
        LogUtil.debug(this.tag, "DestroyDelayAlarm");
        if (this.alarmManager != null && this.alarmIntent != null) {
            this.alarmManager.cancel(this.alarmIntent);
            this.alarmManager = null;
            this.alarmIntent = null;
        }
        this.delayEnabled = false;
        synchronized (this.lockEntries) {
            for (final LockEntry lockEntry : this.lockEntries) {
                if (lockEntry.packageName.equals(this.targetPackage)) {
                    lockEntry.lockState = LockEntry.STATE_RESET;
                    break;
                }
            }
        }
    }

    /**
     * Only stores the setting. No alarm is scheduled until the polling thread sees the target
     * leave the foreground while it is armed.
     */
    private void openDelayAlarm(final int delayMillis) {
        LogUtil.debug(this.tag, "openDelayAlarm = " + delayMillis);
        this.delayEnabled = true;
        this.delayMillis = delayMillis;
    }

    private void changeLockDelayAlarm(final int delayMillis) {
        LogUtil.debug(this.tag, "changeLockDelayAlarm = " + delayMillis);
        this.delayMillis = delayMillis;
        // A pending alarm is rescheduled to fire the new delay from now, not from when it was
        // first set. For example, for an alarm set 10000 ms ago with a new delay of 30000, it
        // fires 30000 ms after this call.
        if (this.alarmManager != null && this.alarmIntent != null) {
            this.createDelayAlarm(this.targetPackage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT <= 17) {
            this.stopForeground(true);
        }
        // Clearing running ends MonitorRunnable's loop after its current pass.
        this.running = false;
        if (this.subject != null) {
            this.subject.unregister(this);
        }
        if (this.screenMonitor != null) {
            this.screenMonitor.stop();
        }
        this.cancelDelayAlarm();
        this.stopCheckTimer();
    }

    /**
     * Runs PeriodicCheckTask every 60 seconds, first after 60 seconds, when debug logging is on,
     * and every 5 minutes otherwise.
     */
    private void startCheckTimer() {
        if (this.checkTimer == null) {
            this.checkTimer = new Timer();
        }
        if (this.checkTask == null) {
            this.checkTask = new PeriodicCheckTask(this);
        }
        if (this.checkTimer != null && this.checkTask != null) {
            if (LogUtil.isDebug()) {
                this.checkTimer.schedule(this.checkTask, 60000L, 60000L);
            } else {
                this.checkTimer.schedule(this.checkTask, 300000L, 300000L);
            }
        }
    }

    /**
     * Both the timer and the task are cancelled and dropped, so the next startCheckTimer builds
     * new ones.
     */
    private void stopCheckTimer() {
        if (this.checkTimer != null) {
            this.checkTimer.cancel();
            this.checkTimer = null;
        }
        if (this.checkTask != null) {
            this.checkTask.cancel();
            this.checkTask = null;
        }
    }

    /**
     * Each call arrives on a Binder thread and is forwarded to the service method of the same
     * name, so these methods can run at the same time as the polling thread.
     */
    private class LockBinder extends LockService.Stub {
        @Override
        public void addLockEntry(final String s) throws RemoteException {
            LockWechatService.this.addLockEntry(s);
        }

        @Override
        public void removeLockEntry(final String s) throws RemoteException {
            LockWechatService.this.removeLockEntry(s);
        }

        @Override
        public void activateEntry(final String s) throws RemoteException {
            LockWechatService.this.activateEntry(s);
        }

        @Override
        public void markEntryShown() throws RemoteException {
            LockWechatService.this.markEntryShown();
        }

        @Override
        public void destroyDelayAlarm() throws RemoteException {
            LockWechatService.this.destroyDelayAlarm();
        }

        @Override
        public void openDelayAlarm(final int n) throws RemoteException {
            LockWechatService.this.openDelayAlarm(n);
        }

        @Override
        public void changeLockDelayAlarm(final int n) throws RemoteException {
            LockWechatService.this.changeLockDelayAlarm(n);
        }
    }

    // Lock state of one watched package; lockState holds one of the STATE_ values.
    class LockEntry {
        /**
         * An entry starts in STATE_RESET, which the polling thread treats as locked. STATE_ARMED
         * lets the app stay in front. STATE_SHOWN means the lock screen was launched, and it is
         * launched again while the app stays in front. STATE_DELAYED is set when the target leaves
         * the foreground with the delay enabled.
         */
        public static final int STATE_RESET = 256;
        public static final int STATE_ARMED = 512;
        public static final int STATE_SHOWN = 768;
        public static final int STATE_DELAYED = 1024;
        public int lockState;
        public String packageName;

        private LockEntry() {
        }
    }
}
