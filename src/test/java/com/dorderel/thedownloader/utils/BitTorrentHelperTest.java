/*
 * Checks that a torrent file handed to BitTorrentHelper.addTorrent reopens Main, and that the
 * alarm it schedules leads back to Main. It then checks that the file becomes a download entry
 * keyed by its absolute path, with size 5000, config flag 1 and no dialog, that it settles in
 * state 3, and that it shows as the first row of Main's list.
 */
package com.dorderel.thedownloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.AppTest;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.DescargaContainer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BitTorrentHelperTest extends AppTest {

    /**
     * Scans DescargaContainer.getDescargas(app) afresh on each call, so it sees entries added
     * while the test waits, and returns null when no URL matches, which is why the wait condition
     * tests for null before reading the state.
     */
    private Descarga entry(String url) {
        for (Descarga d : DescargaContainer.getDescargas(app))
            if (url.equals(d.getUrl()))
                return d;
        return null;
    }

    @Test
    public void torrentFileIsScheduledAndJoinsTheListWithoutDialog() throws Exception {
        ActivityController<Main> c = startMain();
        final File f = new File(app.getFilesDir(), "movie.torrent");
        Files.write(f.toPath(), com.dorderel.thedownloader.TestServer.data(5000));
        BitTorrentHelper.addTorrent(c.get(), f);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Robolectric only records scheduled alarms, so the test sends the alarm's PendingIntent
        // itself, and idle() then runs the broadcast it delivers.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        idle();
        Intent fromReceiver = shadowOf(app).getNextStartedActivity();
        assertNotNull("Constants opens Main", fromReceiver);
        // Hands the receiver's intent to the Main that is already running, rather than building a
        // new activity.
        c.newIntent(fromReceiver);

        // Autostart: the service takes it at once; a file path is no URL, so it ends in error.
        waitFor("entry settled", 15000, () -> entry(f.getAbsolutePath()) != null
                && entry(f.getAbsolutePath()).getEstado() == 3 && !service.isDownloading(entry(f.getAbsolutePath())));
        // The download ran on a minimum-priority thread (the notifications it posts inherit that).
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getPriority() == Thread.MIN_PRIORITY)
                t.join(10000);
        // Read again after the worker threads have ended, so the asserted fields hold their final
        // values.
        Descarga d = entry(f.getAbsolutePath());
        assertEquals(f.getAbsolutePath(), d.getDestino());
        assertEquals(5000, d.getSize());
        assertEquals(1, d.getIsConfig());
        assertEquals(false, d.getShow_dialog());
        assertNull(ShadowDialog.getLatestDialog());
        // update(null) followed by idle() lets the ListView lay out its rows, so that
        // getChildAt(0) returns the new entry's row.
        c.get().update(null);
        idle();
        ListView list = (ListView) c.get().findViewById(R.id.list);
        assertEquals(f.getAbsolutePath(), ((TextView) list.getChildAt(0).findViewById(R.id.nombre)).getText().toString());
    }
}
