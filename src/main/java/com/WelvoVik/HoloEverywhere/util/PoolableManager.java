/*
 * Callbacks a pool uses to create new elements and to react when one is acquired or released.
 */
package com.WelvoVik.HoloEverywhere.util;

public interface PoolableManager<T extends Poolable<T>> {
    T newInstance();

    void onAcquired(T element);

    void onReleased(T element);
}
