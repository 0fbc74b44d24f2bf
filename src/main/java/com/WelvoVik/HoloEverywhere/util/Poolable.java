/*
 * Lets an element link to the next element and record whether it currently sits in a pool.
 */
package com.WelvoVik.HoloEverywhere.util;

public interface Poolable<T> {
    T getNextPoolable();

    boolean isPooled();

    void setNextPoolable(T item);

    void setPooled(boolean isPooled);
}
