/*
 * Base activity that applies a saved language preference before the activity is created and
 * rebuilds the options menu whenever the configuration changes.
 */
package com.dorderel.thedownloader.objects;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Locale;

/**
 * 
 * Activity extendida para TheDownloader
 */

public class FDActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so strings and layouts loaded during creation already use the
        // chosen language; with no saved value the system locale stays.
        String IDIOMA =
                Prefs.getString(this.getBaseContext(),
                        "idioma", null);
        if (IDIOMA != null)
            FDActivity.setLocale(this, IDIOMA);
        super.onCreate(savedInstanceState);
    }

    /**
     * Cambia el locale de la activity
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(Activity a, String loca) {

        // Falls back to the current default language when loca is null.
        String idioma = Locale.getDefault().getLanguage();

        if (loca != null)
            idioma = loca;

        Locale locale = new Locale(idioma);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        a.getResources().updateConfiguration(config,
                a.getResources().getDisplayMetrics());

        // Calls the activity's handler directly so its options menu is rebuilt for the new
        // language.
        a.onConfigurationChanged(config);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.invalidateOptionsMenu();
    }
}
