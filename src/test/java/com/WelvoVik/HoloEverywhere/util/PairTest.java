/*
 * Checks that Pair compares and hashes by its members' values.
 */
package com.WelvoVik.HoloEverywhere.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class PairTest {

    @Test
    public void equalMembersMakeEqualPairsAndOneDifferentMemberDiffers() {
        // new String, and 1000 outside the Integer cache, give distinct objects, so equality must
        // come from equals, not identity.
        Pair<String, Integer> a = Pair.create(new String("x"), 1000);
        Pair<String, Integer> b = new Pair<String, Integer>(new String("x"), 1000);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, Pair.create("y", 1000));
        assertNotEquals(a, Pair.create("x", 1001));
        assertNotEquals(a.hashCode(), Pair.create("y", 1000).hashCode());
        assertNotEquals(a, "x");
    }
}
