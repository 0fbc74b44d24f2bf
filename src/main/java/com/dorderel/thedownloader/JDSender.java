/*
 * Takes shared text, splits it into URIs and sends the first one to a JDownloader server.
 * JDownloader.chooseServer is handed a Runnable that sends the link to JDownloader.chosen. That
 * Runnable either shows a success toast and finishes, or shows a failure toast and opens the
 * chooser again. The saved language preference is applied before the layout is set.
 */
package com.dorderel.thedownloader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.objects.Prefs;
import com.dorderel.thedownloader.utils.jdownloader.JDownloader;

import java.util.ArrayList;
import java.util.Locale;

public class JDSender extends Activity {
    public static final String TAG = "JDSender";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same locale override as the other activities: a saved "idioma" language becomes the
        // default before the layout or any string is loaded.
        String loc = Prefs.getString(getBaseContext(), "idioma", null);
        if (loc != null) {
            String dloc = Locale.getDefault().getLanguage();
            if (loc != null) {
                dloc = loc;
            }
            Locale locale = new Locale(dloc);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            this.onConfigurationChanged(config);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trans);
        try {
            Intent intent = this.getIntent();
            // With no extras the activity stays open showing only the layout; any exception while
            // parsing or starting the chooser is logged.
            Bundle b = intent.getExtras();

            ArrayList<Uri> uris;
            if (b != null) {
                String text = b.getString(Intent.EXTRA_TEXT);
                // Only the first token of the shared text is passed on.
                uris = parseUrls(text);
                final Uri uri = uris.get(0);
                setupChooseServer(uri);

            }
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
        }
    }

    private void setupChooseServer(final Uri uri) {
        try {
            JDownloader.chooseServer(this, new Runnable() {
                @Override
                public void run() {
                    // sendLink runs inside the callback with the server held in JDownloader.chosen
                    // and null as its third argument; its boolean result picks which branch
                    // follows.
                    boolean ok = new JDownloader().sendLink(getBaseContext(), uri.toString(), null, JDownloader.chosen);
                    if (ok) {
                        Toast.makeText(JDSender.this, getString(R.string.link_sent), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(JDSender.this, getString(R.string.link_not_sent), Toast.LENGTH_SHORT).show();
                        // On failure the chooser is opened again for the same URI, so the user can
                        // pick a server once more.
                        setupChooseServer(uri);
                    }

                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            // A chooser setup error is shown to the user with the exception message appended after
            // the localized error text.
            Toast.makeText(this, getString(R.string.error_handling_url) + " " + ex.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns both quote characters into spaces, trims the ends and splits on single spaces, so
     * quoted links come out without their quotes; each token becomes a Uri in text order, and a
     * token whose parse throws is logged and skipped.
     */
    private ArrayList<Uri> parseUrls(String source) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String[] tmp = source.replace("'", " ").replace("\"", " ").trim().split(" ");
        for (String s : tmp) {
            try {
                uris.add(Uri.parse(s));
            } catch (Exception ex) {
                Log.i(TAG, "Error: " + ex.getLocalizedMessage());
            }
        }
        return uris;
    }
}
