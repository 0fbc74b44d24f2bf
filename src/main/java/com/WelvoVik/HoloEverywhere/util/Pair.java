/*
 * Holds two values as one tuple whose equality and hash code both come from the two members, so
 * equal pairs always produce equal hashes and can serve as map keys or set elements.
 */
package com.WelvoVik.HoloEverywhere.util;

/**
 * Container to ease passing around a tuple of two objects. This object provides a sensible
 * implementation of hashCode() and equals() based on the objects contained.
 */
public class Pair<F, S> {
    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<A, B>(a, b);
    }

    public final F first;

    public final S second;

    /**
     * Constructor for a Pair.
     *
     * @param first  the first object in the Pair
     * @param second the second object in the pair
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Pair)) {
            return false;
        }

        // The cast is unchecked because generic types are erased at run time, so any Pair gets
        // past it and the two member comparisons (null equal only to null) decide the result.
        try {
            Pair<F, S> other = (Pair<F, S>) o;
            return (first == null ? other.first == null : first.equals(other.first)) &&
                    (second == null ? other.second == null : second.equals(other.second));
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the member hashes as 31*(31*17 + h1) + h2; for member hashes 1 and 2 that gives
        // 31*528 + 2 = 16370. A null member counts as hash 0.
        int seed = 17;

        seed = (seed * 31) + (first == null ? 0 : first.hashCode());
        seed = (seed * 31) + (second == null ? 0 : second.hashCode());
        return seed;
    }
}
