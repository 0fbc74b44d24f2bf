/*
 * Contract for handing out elements with acquire and taking them back for later reuse with
 * release.
 */
package com.WelvoVik.HoloEverywhere.util;

public interface Pool<T extends Poolable<T>> {
    T acquire();

    void release(T item);
}
