package com.veltanor.facebooklock.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.veltanor.facebooklock.MyApplication;
import com.veltanor.facebooklock.service.LockService;
import com.veltanor.facebooklock.service.LockWechatService;
import com.veltanor.utils.LogUtil;

/**
 * Shared by the service and the lock screens: the application context, the flags of every
 * lock-screen intent, and the unlock call into the service.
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

    // Arms the package's entry through the service's binder, so the monitor leaves that app open.
    public static void unlock(final String packageName) {
        context.bindService(new Intent(context, LockWechatService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                try {
                    LockService.Stub.asInterface(service).activateEntry(packageName);
                } catch (RemoteException e) {
                    LogUtil.info("LockHelper", "unlock failed: " + e);
                }
                context.unbindService(this);
                MyApplication.lockShowing = false;
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
