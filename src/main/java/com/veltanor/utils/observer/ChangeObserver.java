package com.veltanor.utils.observer;

/**
 * Told by a ChangeSubject when something it watches changes.
 */
public interface ChangeObserver {
    void onChange(Object object);
}
