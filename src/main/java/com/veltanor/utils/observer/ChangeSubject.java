package com.veltanor.utils.observer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each change to every registered observer. Observers may register and unregister from any
 * thread, also while a change is being handed on.
 */
public class ChangeSubject {
    private final CopyOnWriteArrayList<ChangeObserver> observers = new CopyOnWriteArrayList<ChangeObserver>();

    public void register(final ChangeObserver observer) {
        this.observers.addIfAbsent(observer);
    }

    public void unregister(final ChangeObserver observer) {
        this.observers.remove(observer);
    }

    public void notifyChange(final Object object) {
        for (final ChangeObserver observer : this.observers) {
            observer.onChange(object);
        }
    }
}
