/*
 * Polls the top task about every 150 ms while the service's running flag is set, and decides from
 * the lock entries whether to launch a lock screen. When another package is in front, it first
 * closes this app's own activities, except over a device admin screen. It then walks all entries
 * under the list lock. The entry of the front package chooses an action, and every other entry is
 * reset or, for the target with the delay enabled, moved to STATE_DELAYED with a relock alarm.
 * Nothing changes while this app itself is in front, so its lock screen does not reset states.
 */
package com.veltanor.facebooklock.service;

import android.app.ActivityManager;

import com.veltanor.facebooklock.MyApplication;
import com.veltanor.facebooklock.manager.EventReporter;
import com.veltanor.utils.LogUtil;

import java.util.List;

class MonitorRunnable implements Runnable {
    final LockWechatService service;

    MonitorRunnable(final LockWechatService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (this.service.running) {
            final List<ActivityManager.RunningTaskInfo> runningTasks = this.service.activityManager.getRunningTasks(1);
            int n = 0;
            if (runningTasks != null && runningTasks.size() > 0) {
                final String packageName = runningTasks.get(0).topActivity.getPackageName();
                final String className = runningTasks.get(0).topActivity.getClassName();
                if (!this.service.ownPackageName.equals(packageName)) {
                    if (!className.equals("com.android.settings.DeviceAdminAdd") && !className.equals("com.android.settings.MiuiDeviceAdminAdd")) {
                        MyApplication.getInstance().finishAllActivities();
                    }
                    // Find the entry of the top package and decide what to do with it
                    LockWechatService.LockEntry lockEntry2 = null;
                    // The loop has no break after a match, so it keeps visiting later entries.
                    // lockEntry2 keeps the match because every other branch hands back its
                    // previous value.
                    synchronized (this.service.lockEntries) {
                        for (LockWechatService.LockEntry lockEntry : this.service.lockEntries) {
                            final String packageName2 = lockEntry.packageName;
                            final int lockState = lockEntry.lockState;
                            if (packageName2.equals(packageName)) {
                                // On a device admin screen the walk stops with n at 0, so no lock
                                // screen is shown over it, and entries after this one are left
                                // untouched.
                                if (className.equals("com.android.settings.DeviceAdminAdd") || className.equals("com.android.settings.MiuiDeviceAdminAdd")) {
                                    break;
                                }
                                // Armed gives n = 1, and nothing happens. Delayed means the app
                                // came back before the alarm fired, so it is re-armed and n = 3
                                // cancels the alarm. Shown or reset gives n = 2, which launches
                                // the lock screen again on each pass.
                                if (lockState == LockWechatService.LockEntry.STATE_ARMED) {
                                    n = 1;
                                } else if (lockState == LockWechatService.LockEntry.STATE_DELAYED) {
                                    lockEntry.lockState = LockWechatService.LockEntry.STATE_ARMED;
                                    n = 3;
                                } else if (lockState == LockWechatService.LockEntry.STATE_SHOWN) {
                                    n = 2;
                                } else {
                                    n = 2;
                                }
                            } else if (packageName2.equals(this.service.targetPackage) && this.service.delayEnabled) {
                                if (lockState == LockWechatService.LockEntry.STATE_ARMED) {
                                    lockEntry.lockState = LockWechatService.LockEntry.STATE_DELAYED;
                                    this.service.createDelayAlarm(this.service.targetPackage);
                                    lockEntry = lockEntry2;
                                } else {
                                    lockEntry = lockEntry2;
                                }
                            } else {
                                // Any other entry that is not in front is reset, so a locked app
                                // that is left without the delay is locked again on return.
                                lockEntry.lockState = LockWechatService.LockEntry.STATE_RESET;
                                lockEntry = lockEntry2;
                            }
                            lockEntry2 = lockEntry;
                        }
                    }
                    // n = 0 and n = 1 do nothing, n = 2 shows a lock screen, and n = 3 cancels the
                    // pending alarm.
                    if (n != 3) {
                        if (n != 0) {
                            if (n != 1) {
                                if (n == 2) {
                                    if (lockEntry2 != null) {
                                        lockEntry2.lockState = LockWechatService.LockEntry.STATE_SHOWN;
                                    }
                                    LogUtil.info(this.service.tag, "topPckageName = " + packageName);
                                    // The shared foregroundExtras is refilled on each launch and
                                    // copied into the chosen intent by putExtras.
                                    this.service.foregroundExtras.putString("PackageName", packageName);
                                    this.service.foregroundExtras.putString("ClassName", className);
                                    MyApplication.lockShowing = true;
                                    try {
                                        if (packageName.equals(this.service.targetPackage) && this.service.lockMode == 1) {
                                            this.service.collapseIntent.putExtras(this.service.foregroundExtras);
                                            EventReporter.getInstance(this.service.appContext).report(65);
                                            this.service.startActivity(this.service.collapseIntent);
                                        } else if (packageName.equals(this.service.targetPackage) && this.service.lockMode == 3) {
                                            this.service.figPrintIntent.putExtras(this.service.foregroundExtras);
                                            EventReporter.getInstance(this.service.appContext).report(20);
                                            this.service.startActivity(this.service.figPrintIntent);
                                        } else {
                                            this.service.unlockIntent.putExtras(this.service.foregroundExtras);
                                            this.service.startActivity(this.service.unlockIntent);
                                        }
                                        // After a launch, this lengthens the gap before the next
                                        // check to about 450 ms.
                                        Thread.sleep(300L);
                                    } catch (Exception ex) {
                                        ex.getStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        this.service.cancelDelayAlarm();
                    }
                }
            }
            try {
                Thread.sleep(150L);
            } catch (Exception ex2) {
                ex2.getStackTrace();
            }
        }
    }
}
