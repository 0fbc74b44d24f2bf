package com.dorderel.thedownloader.objects;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Sets up the Sherlock action bar of an activity once its content view is set.
 */
public class ABConfig {

    public static void config(SherlockActivity a) {
        ActionBar ab = a.getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
    }
}
