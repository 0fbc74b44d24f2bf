/*
 * Gets and stores single values by key; a missing key yields the given default.
 */
package com.dorderel.thedownloader.objects;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences.
 */
public class Prefs {

    public static String getString(Context c, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(key, defValue);
    }

    public static int getInt(Context c, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(key, defValue);
    }

    public static void put(Context c, String key, String value) {
        // commit writes synchronously; its success result is dropped.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key, value).commit();
    }
}
