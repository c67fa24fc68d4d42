/*
 * Reacts to screen events for the lock service. Turning the screen on restarts the foreground-app
 * polling thread if it had stopped. Turning it off resets every lock entry, cancels any pending
 * delay alarm and clears running, so the polling loop ends.
 */
package com.veltanor.facebooklock.service;

import com.veltanor.facebooklock.common.ScreenMonitor;

import java.util.Iterator;

class LockStateListener implements ScreenMonitor.ScreenListener {
    final LockWechatService service;

    LockStateListener(final LockWechatService service) {
        this.service = service;
    }

    @Override
    public void onUserPresent() {
    }

    @Override
    public void onScreenOn() {
        // The running check keeps a second polling thread from starting while one is still
        // looping.
        if (!this.service.running) {
            this.service.running = true;
            this.service.startMonitorThread();
        }
    }

    @Override
    public void onScreenOff() {
        final Iterator<LockWechatService.LockEntry> iterator = this.service.lockEntries.iterator();
        while (iterator.hasNext()) {
            iterator.next().lockState = LockWechatService.LockEntry.STATE_RESET;
        }
        this.service.cancelDelayAlarm();
        this.service.running = false;
    }
}
