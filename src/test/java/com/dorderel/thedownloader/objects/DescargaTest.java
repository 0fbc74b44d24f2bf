/*
 * Exercises the Descarga model without a network. It covers the text that procesa derives from
 * byte counts and timing, the params string format, and how checkHilos settles counters from the
 * state when no thread is attached. It also covers the notification icon picked by state and
 * percent, the chunk-info save and rebuild cycle, and the download id carried by each notification
 * action.
 */
package com.dorderel.thedownloader.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.AppTest;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class DescargaTest extends AppTest {

    static Descarga descarga(int estado, long size, long downloaded) {
        Descarga d = new Descarga(0, "http://h/a.zip", "/sdcard/download/a.zip", estado, "", size, downloaded, 0, "UA", "", "", "", 1);
        d.setEstado(estado);
        return d;
    }

    /** One tick of procesa at a given KB/s; returns "downloaded/total current avg | status". */
    String tick(long size, long rSize, long fSize, int kbs) {
        Descarga d = descarga(1003, size, rSize);
        // The previous reading is set 2048 * kbs bytes below rSize over a 2000 ms window, so
        // current and average speed both come out as kbs KB/s; for kbs 10 that is 20480 bytes in
        // two seconds.
        d.procesa(new Stack<TimeSpeed>(), rSize, fSize, 2000, rSize - 2048L * kbs);
        return d.getDownloadedSize() + "/" + d.getTotalSize() + " " + d.getCurrentSpeed() + " " + d.getAverageSpeed()
                + " | " + d.getExtraData(app);
    }

    @Test
    public void procesaTextsPercentTimeLeftAndUnits() {
        long kb = 1024, mb = kb * kb, gb = mb * kb;
        // 500 KB left at 10 KB/s gives the 50s shown.
        assertEquals("500.0KB/1000.0KB 10 KB/s 10 KB/s | 50% | 50s", tick(1000 * kb, 500 * kb, 1000 * kb, 10));
        // 5120 KB left at 50 KB/s is 102.4 s, shown as 1m, 42s.
        assertEquals("5.0MB/10.0MB 50 KB/s 50 KB/s | 50% | 1m, 42s", tick(10 * mb, 5 * mb, 10 * mb, 50));
        // The percent is 2/3 cut down to 66; 1 GB left at 100 KB/s is 10485.76 s, shown as 2h,
        // 54m, 46s.
        assertEquals("2.0GB/3.0GB 100 KB/s 100 KB/s | 66% | 2h, 54m, 46s", tick(3 * gb, 2 * gb, 3 * gb, 100));
        // Unknown size: only the amount read, and no percent.
        assertEquals("1.27MB/Total file size unknown 5 KB/s 5 KB/s | ", tick(0, 1300 * kb, -1, 5));
        // 1300 KB is shown as 1.27 MB yet 1100 KB stays in KB, and a size of 0 and a size of -1
        // both count as unknown.
        assertEquals("1100.0KB/Total file size unknown 5 KB/s 5 KB/s | ", tick(-1, 1100 * kb, -1, 5));
    }

    @Test
    public void paramsRoundTripAndMalformedPairsAreSkipped() {
        Descarga d = new Descarga();
        assertEquals(false, d.hasParams());
        d.setParams(Arrays.<NameValuePair>asList(new BasicNameValuePair("id", "42"), new BasicNameValuePair("key", "a b")));
        // Pairs are joined as name:::value with ;;; between them, and the space in a value is kept
        // as is.
        assertEquals("id:::42;;;key:::a b", d.getParams());
        assertTrue(d.hasParams());
        List<NameValuePair> back = d.getParamsList();
        assertEquals(2, back.size());
        assertEquals("key", back.get(1).getName());
        assertEquals("a b", back.get(1).getValue());
        // A piece with no ::: separator is dropped, and empty or null input gives an empty list.
        assertEquals(1, Descarga.stringToList("id:::42;;;broken").size());
        assertEquals(0, Descarga.stringToList("").size());
        assertEquals(0, Descarga.stringToList(null).size());
    }

    @Test
    public void checkHilosSettlesByEstadoOnlyWhenNoThreadRuns() {
        // With no thread attached, state 2 fills the downloaded count up to the size and marks the
        // download complete.
        Descarga done = descarga(2, 5000, 1200);
        done.checkHilos(app);
        assertEquals(5000, done.getDownloaded());
        assertEquals(1, done.getComplete());
        assertEquals("Download complete", done.getExtraData(app));

        Descarga failed = descarga(3, 5000, 1200);
        failed.checkHilos(app);
        // State 3 resets the count to 0 but keeps the state.
        assertEquals(0, failed.getDownloaded());
        assertEquals(3, failed.getEstado());

        Descarga stopped = descarga(1004, 5000, 1200);
        stopped.setAverageSpeed("9 KB/s");
        stopped.checkHilos(app);
        assertEquals(0, stopped.getDownloaded());
        assertEquals("Waiting", stopped.getExtraData(app));
        // State 1004 resets the count, clears the average speed and shows the waiting text.
        assertEquals("", stopped.getAverageSpeed());

        Descarga running = descarga(1004, 5000, 1200);
        running.addHilo(app, 0, 5000, 0, 5000);
        running.checkHilos(app);
        // Once a thread is attached, checkHilos leaves the counter alone.
        assertEquals(1200, running.getDownloaded());
    }

    @Test
    public void notificationIconByStateAndPercent() {
        assertEquals(R.drawable.notification_warning, descarga(1, 100, 0).getNotificationIcon());
        assertEquals(R.drawable.notification_warning, descarga(3, 100, 0).getNotificationIcon());
        assertEquals(R.drawable.notification100, descarga(2, 100, 0).getNotificationIcon());
        assertEquals(R.drawable.notification_waiting, descarga(5, 100, 0).getNotificationIcon());
        assertEquals(R.drawable.notification_waiting, descarga(1004, 100, 0).getNotificationIcon());
        assertEquals(R.drawable.notification, descarga(0, 100, 0).getNotificationIcon());
        // For state 1003 the icon follows the percent rounded to nearest: 4 of 1000 is 0.4 and
        // gives 000, 5 is 0.5 and gives 001, 994 gives 099, and 996 rounds up to 100.
        assertEquals(R.drawable.notification000, descarga(1003, 1000, 4).getNotificationIcon());
        assertEquals(R.drawable.notification001, descarga(1003, 1000, 5).getNotificationIcon());
        assertEquals(R.drawable.notification057, descarga(1003, 1000, 570).getNotificationIcon());
        assertEquals(R.drawable.notification099, descarga(1003, 1000, 994).getNotificationIcon());
        assertEquals(R.drawable.notification100, descarga(1003, 1000, 996).getNotificationIcon());
    }

    @Test
    public void chunkInfoSavedAndRebuiltTwiceKeepsChunkStartAndLength() {
        Descarga d = descarga(1004, 2000, 0);
        // One chunk starts at 1000 with length 1000 and has read 300 bytes before its state is
        // first saved.
        d.addHilo(app, 1000, 2000, 0, 1000).addDownloaded(300);
        d.setChunkInfo(d.getChunkInfo());
        d.processChunks(app);
        d.getHilos().get(0).addDownloaded(200);
        d.setChunkInfo(d.getChunkInfo());
        d.processChunks(app);
        Descarga.Hilo h = d.getHilos().get(0);
        assertEquals(1500, h.getStart());
        // After two save-and-rebuild rounds with 500 bytes read in all, the start is 1000 plus 500
        // and the length is still 1000, so the rebuild does not count the first 300 twice.
        assertEquals(1000, h.getChunkLength());
        assertEquals(500, h.getDownloaded());
        assertEquals(500, d.getDownloaded());
    }

    @Test
    public void stopAndCancelActionsOfEachNotificationCarryTheirOwnDownloadId() {
        Descarga a = descarga(1003, 1000, 10), b = descarga(1003, 1000, 20);
        a.setId(1);
        b.setId(2);
        a.notify(app, true);
        b.notify(app, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both downloads post a notification, and each action's pending intent must carry its own
        // download id rather than the id of the last one posted.
        for (Descarga d : new Descarga[] { a, b })
            for (Notification.Action act : shadowOf(nm).getNotification(d.getIdNotificacion()).actions)
                assertEquals(d.getId(), shadowOf(act.actionIntent).getSavedIntent()
                        .getIntExtra("com.dorderel.thedownloader.id", -1));
    }
}
