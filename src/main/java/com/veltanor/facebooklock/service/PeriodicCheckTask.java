/*
 * On each tick of the service's check timer, calls flush on the EventReporter instance for the
 * service's context.
 */
package com.veltanor.facebooklock.service;

import com.veltanor.facebooklock.manager.EventReporter;

import java.util.TimerTask;

class PeriodicCheckTask extends TimerTask {
    final LockWechatService service;

    PeriodicCheckTask(final LockWechatService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        EventReporter.getInstance(this.service.appContext).flush();
    }
}
