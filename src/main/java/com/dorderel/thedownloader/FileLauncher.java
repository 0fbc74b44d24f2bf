/*
 * Opens an incoming URI after applying any saved language choice, then either queues it for
 * download, when its file type resolves to the image string resource, or forwards it, with an
 * optional filename extra, to Multipurpose. Queuing runs on a worker thread that requests the URL
 * through Downloader to learn the destination name and size. It then schedules a broadcast to
 * Constants carrying those values and opens Main. onCreate ends with finish whichever branch was
 * taken, while the worker started by addNewDownload keeps running on its own.
 */
package com.dorderel.thedownloader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.objects.Constants;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.Downloader;
import com.dorderel.thedownloader.objects.Prefs;
import com.dorderel.thedownloader.specific.Multipurpose;

import java.util.Locale;

import org.apache.http.HttpResponse;

public class FileLauncher extends Activity {

    public static final String TAG = "FileLauncher";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A saved "idioma" language becomes the default Locale and is pushed into the resources'
        // configuration before super.onCreate, so every getString call later in this activity
        // returns text in that language.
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
        Intent intent = this.getIntent();
        Uri uri = intent.getData();
        Log.i(TAG, "Opening: " + uri.toString());
        try {
            // The type check compares against R.string.image, so it depends on the locale applied
            // above; any exception from the check or from starting the next activity is only
            // logged.
            if (Descarga.getFileTypeUrl(FileLauncher.this, uri.toString()).equals(getString(R.string.image))) {
                addNewDownload(uri);
            } else {
                Intent in = new Intent(FileLauncher.this, Multipurpose.class);
                // The optional filename extra is copied across so Multipurpose receives the same
                // value the caller supplied.
                if (intent.hasExtra("filename")) {
                    in.putExtra("filename", intent.getExtras().getString("filename"));
                }
                in.setData(uri);
                startActivity(in);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // finish runs right after dispatch; the worker thread started by addNewDownload is not
        // stopped by it and calls finish again once its own work succeeds.
        finish();
    }

    /**
     * Shows a progress dialog, then on a separate thread fetches a response for the URI to derive
     * its file name and length, and hands those to Constants through a broadcast scheduled with
     * AlarmManager.
     */
    private void addNewDownload(final Uri uri) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle(R.string.espere);
        pd.setMessage(getString(R.string.connecting));
        pd.show();
        // Run on background
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final String e = uri.toString();
                Log.i(TAG, "AddNewDownload: " + e);
                // The same user-agent string is set both on the HTTP client and on the Descarga
                // record used for the request.
                AndroidHttpClient client = AndroidHttpClient.newInstance(Downloader.sUserAgentDesktop);
                try {
                    // The URI fills url, urlBuena and referer alike before the request is made.
                    Descarga d = new Descarga();
                    d.setUrl(uri.toString());
                    d.setUrlBuena(uri.toString());
                    d.setUserAgent(Downloader.sUserAgentDesktop);
                    d.setReferer(uri.toString());
                    // Downloader.getResponse performs the request with a trailing argument of 0,
                    // and both the destination name and the size are read from that single
                    // response.
                    HttpResponse response = Downloader.getResponse(client, d, getApplicationContext(), 0);
                    final String destino = Downloader.getFileName(response, uri);
                    final long filesize = Downloader.getFileSize(response);
                    // Create alarm:
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // The action code and the url, destino and contentlength keys form the
                    // hand-off to Constants, so these key strings must match what reads them
                    // there.
                    Intent i1 = new Intent(FileLauncher.this, Constants.class);
                    i1.putExtra(Constants.ACTION, Constants.ADD_DOWNLOAD);
                    i1.putExtra("com.dorderel.thedownloader.url", e);
                    i1.putExtra("com.dorderel.thedownloader.destino", destino);
                    i1.putExtra("com.dorderel.thedownloader.contentlength", filesize);
                    // A time-stamped action makes each Intent distinct, so getBroadcast with
                    // request code 0 and no flags creates a new PendingIntent instead of reusing
                    // an earlier one that still holds old extras.
                    i1.setAction("actionstring" + System.currentTimeMillis());
                    PendingIntent pi = PendingIntent.getBroadcast(FileLauncher.this, 0, i1, 0);
                    // ELAPSED_REALTIME_WAKEUP at 100 ms from now fires almost at once and wakes
                    // the device if it is asleep.
                    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, pi);
                    startActivity(new Intent(FileLauncher.this, Main.class));
                    // Only the UI thread may touch the dialog, so its dismissal is posted there; a
                    // failure to dismiss is printed and otherwise ignored.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd != null) {
                                try {
                                    pd.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // finish is reached only when every step above succeeded; on any failure only
                    // a log line is written.
                    finish();
                } catch (Exception ex) {
                    Log.e(TAG, "Error adding download: " + ex.getLocalizedMessage());
                }
                // The close sits after the try block, so the client is closed on both the success
                // and the failure path.
                if (client != null) {
                    client.close();
                }
            }
        });
        worker.start();
    }
}
