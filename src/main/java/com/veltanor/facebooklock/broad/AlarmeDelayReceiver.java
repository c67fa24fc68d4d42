package com.veltanor.facebooklock.broad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veltanor.facebooklock.manager.NotifyCenter;

/**
 * Receives the delay alarm and hands its intent, with the package it names, to NotifyCenter, so the
 * service locks that package again.
 */
public class AlarmeDelayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        NotifyCenter.getSubject().notifyChange(intent);
    }
}
