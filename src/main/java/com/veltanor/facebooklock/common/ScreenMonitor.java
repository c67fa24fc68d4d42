package com.veltanor.facebooklock.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen turns on or off and when the user unlocks the device, from
 * construction until stop().
 */
public class ScreenMonitor {
    private final Context context;
    private ScreenListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ScreenMonitor.this.listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ScreenMonitor.this.listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                ScreenMonitor.this.listener.onUserPresent();
            }
        }
    };

    public ScreenMonitor(final Context context) {
        this.context = context;
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this.receiver, filter);
    }

    public void setListener(final ScreenListener listener) {
        this.listener = listener;
    }

    public void stop() {
        this.context.unregisterReceiver(this.receiver);
    }

    public interface ScreenListener {
        void onUserPresent();

        void onScreenOn();

        void onScreenOff();
    }
}
