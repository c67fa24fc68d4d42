package com.veltanor.facebooklock.manager;

import com.veltanor.utils.observer.ChangeSubject;

/**
 * The app's one ChangeSubject: receivers hand their results to it, and LockWechatService observes it.
 */
public class NotifyCenter {
    private static final ChangeSubject subject = new ChangeSubject();

    public static ChangeSubject getSubject() {
        return subject;
    }
}
