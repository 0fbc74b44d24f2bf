/*
 * Drives the download list end to end under Robolectric against the local TestServer. Records are
 * either saved to the database with part of their file already on disk, or handed to Main in an
 * intent extra. The tests then act through row dialogs, the options menu, notification actions and
 * broadcasts, and wait until the rows, stored records, server request log and files agree. The
 * static helpers read row views and adapter counts and are reused by SettingsDialogTest. waitFor,
 * idle, waitForThreads, startMain, app, server and service are inherited from AppTest.
 */
package com.dorderel.thedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.DescargaContainer;
import com.dorderel.thedownloader.objects.DescargaDBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Stack;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

public class MainTest extends AppTest {
    /**
     * Prefix of every intent extra the tests pass to the app, for example KEY + "descarga" for a
     * record.
     */
    static final String KEY = "com.dorderel.thedownloader.";

    /**
     * Builds a record the way a browser hand-off gives it: only URL, bare file name and size are
     * set, and every other field is zero, empty or null; the tests then find the file under
     * downloads(name).
     */
    static Descarga fromBrowser(String url, String name, long size) {
        return new Descarga(0, url, name, 0, "", size, 0, 0, "UA", "", null, null, -1);
    }

    /**
     * Where a download of that name lands by default, the download folder of external storage,
     * which the settings dialog also shows as its path.
     */
    static File downloads(String name) {
        return new File(Environment.getExternalStorageDirectory(), "download/" + name);
    }

    /**
     * Only rows the ListView has laid out exist as children, so this returns null past the visible
     * ones; use rows() for the full count.
     */
    static View row(Main m, int position) {
        ListView list = (ListView) m.findViewById(R.id.list);
        return list.getChildCount() <= position ? null : list.getChildAt(position);
    }

    /**
     * Returns null when the row is not laid out, so a waitFor poll keeps retrying instead of
     * throwing.
     */
    static String rowText(Main m, int position, int id) {
        View row = row(m, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Counts through the adapter, so rows that are not laid out are included too.
     */
    static int rows(Main m) {
        return ((ListView) m.findViewById(R.id.list)).getAdapter().getCount();
    }

    /** Taps a row and picks one of its actions: 0 open, 1 stop, 2 resume, 3 cancel, 4 clean. */
    static void rowAction(Main m, int position, int action) {
        ListView list = (ListView) m.findViewById(R.id.list);
        // The click opens an AlertDialog of actions; the latest one shown is taken and its item at
        // the given index is clicked.
        list.performItemClick(row(m, position), position, list.getItemIdAtPosition(position));
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(actions).clickOnItem(action);
    }

    /** Picks an item of the options menu: 1 browser, 2 stop all, 3 resume all, 4 cancel all, 5 clean completed. */
    static void menu(Main m, int id) {
        // A fresh menu is built on each call, so items can be found by id without going through
        // the activity's action bar.
        MenuBuilder menu = new MenuBuilder(m);
        m.onCreateOptionsMenu(menu);
        m.onOptionsItemSelected(menu.findItem(id));
    }

    /** A record as the app stores it, with the first bytes of its file already on disk. */
    Descarga stored(String name, byte[] body, int estado, int onDisk) throws Exception {
        // The server holds the whole body while only the first onDisk bytes are written locally,
        // so a resume has to ask for the rest by range.
        server.put("/f/" + name, body);
        File f = downloads(name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(body, 0, onDisk);
        out.close();
        // The absolute path goes in as destination and onDisk as the downloaded count; for
        // example, status 1004 with 20000 of 40000 bytes shows a half-full progress bar.
        Descarga d = new Descarga(0, server.url("/f/" + name), f.getAbsolutePath(), estado, "", body.length,
                onDisk, 0, "UA", "", null, null, -1);
        // Saved straight to the database before Main starts, so the list loads it when it is
        // created.
        new DescargaDBAdapter(app).addDescarga(d);
        return d;
    }

    Main startWith(Descarga d) {
        // The record travels as an intent extra, the same way a browser hand-off reaches Main.
        return startMain(new Intent(app, Main.class).putExtra(KEY + "descarga", d)).get();
    }

    void waitForRow(final Main m, final int position, final String text) throws Exception {
        // Polls the row's description for up to 30 s; a row that is not laid out yet reads as null
        // and the wait goes on.
        waitFor("row " + position + " shows " + text, 30000, () -> text.equals(rowText(m, position, R.id.descripcion)));
    }

    @Test
    public void listShowsTheStoredDownloads() throws Exception {
        // One finished record and one stopped half way; the second row's progress bar takes its
        // max from the stored size (40000) and its progress from the on-disk count (20000).
        byte[] body = TestServer.data(40000);
        stored("done.zip", body, 2, body.length);
        stored("half.zip", body, 1004, 20000);
        Main m = startMain().get();
        assertEquals(2, rows(m));
        assertEquals(downloads("done.zip").getAbsolutePath(), rowText(m, 0, R.id.nombre));
        assertEquals("Download complete", rowText(m, 0, R.id.descripcion));
        assertEquals(downloads("half.zip").getAbsolutePath(), rowText(m, 1, R.id.nombre));
        android.widget.ProgressBar pb = (android.widget.ProgressBar) row(m, 1).findViewById(R.id.pb);
        assertEquals(40000, pb.getMax());
        assertEquals(20000, pb.getProgress());
    }

    @Test
    public void browserDownloadOpensItsSettingsAndArrivesWhole() throws Exception {
        // Full flow from a browser link: the settings dialog opens while the row already exists,
        // Save starts the download, and the finished file must equal the served bytes.
        byte[] body = TestServer.data(50000);
        server.put("/f/movie.zip", body);
        Main m = startWith(fromBrowser(server.url("/f/movie.zip"), "movie.zip", body.length));
        waitFor("settings dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, rows(m));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        waitForRow(m, 0, "Download complete");
        assertArrayEquals(body, Files.readAllBytes(downloads("movie.zip").toPath()));
        // The notification id is read from the stored record; the check waits until that
        // notification's small icon is the complete drawable.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = DescargaContainer.getDescargas(app).get(0).getIdNotificacion();
        waitFor("the notification's complete icon", 5000,
                () -> shadowOf(nm).getNotification(id).getSmallIcon().getResId() == R.drawable.notification100);
    }

    @Test
    public void browserDownloadWithoutDialogStartsAtOnce() throws Exception {
        byte[] body = TestServer.data(30000);
        server.put("/f/quick.zip", body);
        Descarga d = fromBrowser(server.url("/f/quick.zip"), "quick.zip", body.length);
        // With show_dialog off the download starts by itself, so no dialog may be shown at all.
        d.setShow_dialog(false);
        Main m = startWith(d);
        waitForRow(m, 0, "Download complete");
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(body, Files.readAllBytes(downloads("quick.zip").toPath()));
    }

    @Test
    public void threadsChosenInTheDialogFetchThatManyRanges() throws Exception {
        byte[] body = TestServer.data(240000);
        server.put("/f/big.zip", body);
        // At 100 ms per 8 KB the three ranges are still running when the row's thread views are
        // checked.
        server.pause = 100;
        final Main m = startWith(fromBrowser(server.url("/f/big.zip"), "big.zip", body.length));
        waitFor("settings dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.threads)).setProgress(3);
        // The seek bar was set to 3, so 240000 bytes split into three ranges starting at 0, 80000
        // and 160000.
        dialog.findViewById(R.id.btnSave).performClick();
        // With three threads chosen, the thread area is visible, the thread2 view shown and the
        // thread3 view hidden.
        waitFor("three thread rows", 20000, () -> row(m, 0) != null
                && row(m, 0).findViewById(R.id.linearThreads).getVisibility() == View.VISIBLE
                && row(m, 0).findViewById(R.id.thread2).getVisibility() == View.VISIBLE
                && row(m, 0).findViewById(R.id.thread3).getVisibility() == View.GONE);
        waitForRow(m, 0, "Download complete");
        assertArrayEquals(body, Files.readAllBytes(downloads("big.zip").toPath()));
        // A logged request reads like "GET /f/big.zip bytes=80000-159999"; the map keeps the text
        // from after the last space through the next dash, giving "bytes=80000-", and a string
        // sort puts "bytes=160000-" before "bytes=80000-".
        assertEquals(Arrays.asList("bytes=0-", "bytes=160000-", "bytes=80000-"), server.requests.stream()
                .map(r -> r.substring(r.lastIndexOf(' ') + 1, r.indexOf('-', r.lastIndexOf(' ')) + 1)).sorted().toList());
    }

    @Test
    public void constantsBroadcastAddsAndAutostarts() throws Exception {
        byte[] body = TestServer.data(30000);
        server.put("/f/photo.jpg", body);
        ActivityController<Main> c = startMain();
        // Broadcast to the Constants receiver with URL, name, size, show_dialog 0 and autostart 1;
        // the receiver starts Main on its own, so the started intent is passed to the running
        // activity through newIntent.
        Intent add = new Intent(app, com.dorderel.thedownloader.objects.Constants.class)
                .putExtra("com.dorderel.sy.premium.action", 7).putExtra(KEY + "url", server.url("/f/photo.jpg"))
                .putExtra(KEY + "destino", "photo.jpg").putExtra(KEY + "contentlength", (long) body.length)
                .putExtra(KEY + "show_dialog", 0).putExtra(KEY + "autostart", 1);
        app.sendBroadcast(add);
        // Delivers the broadcast before the started activity is read.
        idle();
        c.newIntent(shadowOf(app).getNextStartedActivity());
        waitForRow(c.get(), 0, "Download complete");
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(body, Files.readAllBytes(downloads("photo.jpg").toPath()));
    }

    @Test
    public void multiDownloadLinksBecomeOneDownloadEach() throws Exception {
        // Five links at once: each is added on its own thread through the service's shared adapter.
        String[] urls = new String[5];
        for (int i = 0; i < urls.length; i++) {
            // Sizes run 5000, 6000 up to 9000 bytes, so each file's length shows which link it
            // came from.
            server.put("/f/" + i + ".zip", TestServer.data(5000 + 1000 * i));
            urls[i] = server.url("/f/" + i + ".zip");
        }
        ActivityController<Main> c = startMain();
        MultiDownload picker = org.robolectric.Robolectric.buildActivity(MultiDownload.class, new Intent(app, MultiDownload.class)
                .putExtra(KEY + "descarga", urls)
                .putExtra(KEY + "cookie", "k=v").putExtra(KEY + "origin", "http://origin/page")).setup().visible().get();
        idle();
        ListView links = (ListView) picker.findViewById(R.id.list);
        // Each link is clicked to choose it; menu item 2 of the picker then starts Main, whose
        // intent is fed to the controller.
        for (int i = 0; i < urls.length; i++)
            links.performItemClick(links.getChildAt(i), i, 0);
        MenuBuilder menu = new MenuBuilder(picker);
        picker.onCreateOptionsMenu(menu);
        picker.onOptionsItemSelected(menu.findItem(2));
        c.newIntent(shadowOf(app).getNextStartedActivity());
        // The list shows three rows on this screen, so all five are checked through the list's count.
        waitFor("every link listed and complete", 30000, () -> rows(c.get()) == urls.length
                && DescargaContainer.getDescargas(app).stream().allMatch(d -> d.getEstado() == 2));
        waitForRow(c.get(), 0, "Download complete");
        // The picker's cookie and origin must reach every record, the origin as its referer.
        for (Descarga d : DescargaContainer.getDescargas(app)) {
            assertEquals("k=v", d.getCookie());
            assertEquals("http://origin/page", d.getReferer());
        }
        for (int i = 0; i < urls.length; i++)
            assertEquals(5000 + 1000 * i, downloads(i + ".zip").length());
    }

    /**
     * Starts one slow download without a dialog and returns once its file has bytes and its row
     * exists, so stop and cancel act on a transfer in progress; at 200 ms per 8 KB, a 400000-byte
     * body takes about 49 writes, roughly ten seconds.
     */
    ActivityController<Main> running(String name, int size) throws Exception {
        server.put("/f/" + name, TestServer.data(size));
        server.pause = 200;
        Descarga d = fromBrowser(server.url("/f/" + name), name, size);
        d.setShow_dialog(false);
        ActivityController<Main> c = startMain(new Intent(app, Main.class).putExtra(KEY + "descarga", d));
        waitFor("download running", 15000, () -> downloads(name).length() > 0 && rows(c.get()) > 0);
        return c;
    }

    @Test
    public void stopFromTheRowStopsTheRunningDownload() throws Exception {
        Main m = running("slow.zip", 400000).get();
        // Action 1 stops; the record must end with status 1004 and the file short of 400000 bytes.
        rowAction(m, 0, 1);
        waitForRow(m, 0, "Waiting");
        // Worker threads are joined before the database is read, so the status seen is the final
        // one.
        waitForThreads();
        assertEquals(1004, DescargaContainer.getDescargas(app).get(0).getEstado());
        assertTrue(downloads("slow.zip").length() < 400000);
    }

    @Test
    public void resumeFromTheRowContinuesFromTheFile() throws Exception {
        byte[] body = TestServer.data(50000);
        stored("part.zip", body, 1004, 20000);
        Main m = startMain().get();
        // Action 2 resumes; the first request must start at byte 20000, the on-disk length, and
        // the file must end equal to the 50000-byte body.
        rowAction(m, 0, 2);
        waitForRow(m, 0, "Download complete");
        assertArrayEquals(body, Files.readAllBytes(downloads("part.zip").toPath()));
        assertTrue(server.requests.toString(), server.requests.get(0).endsWith("bytes=20000-"));
    }

    @Test
    public void cancelFromTheRowRemovesFileAndRow() throws Exception {
        Main m = running("gone.zip", 400000).get();
        // Action 3 cancels: file, row and database record must all be gone.
        rowAction(m, 0, 3);
        waitForThreads();
        waitFor("row gone", 5000, () -> rows(m) == 0);
        assertFalse(downloads("gone.zip").exists());
        assertTrue(new DescargaDBAdapter(app).getDescargas().isEmpty());
    }

    @Test
    public void cleanFromTheRowKeepsTheFile() throws Exception {
        stored("kept.zip", TestServer.data(3000), 2, 3000);
        Main m = startMain().get();
        // Action 4 cleans a finished record: row and record go, the file stays.
        rowAction(m, 0, 4);
        waitFor("row gone", 5000, () -> rows(m) == 0);
        assertTrue(new DescargaDBAdapter(app).getDescargas().isEmpty());
        assertTrue(downloads("kept.zip").exists());
    }

    @Test
    public void stopAllStopsEveryRunningDownload() throws Exception {
        Main m = running("s1.zip", 400000).get();
        // Menu item 2 stops all; the stopped record stays in the database with status 1004.
        menu(m, 2);
        waitForThreads();
        waitForRow(m, 0, "Waiting");
        assertEquals(1004, new DescargaDBAdapter(app).getDescargas().get(0).getEstado());
    }

    @Test
    public void resumeAllResumesEveryStoppedDownload() throws Exception {
        byte[] body = TestServer.data(30000);
        // Two stopped records, one with 10000 bytes and one with none, plus one finished; resume
        // all must fetch only the stopped two, so exactly two requests reach the server.
        stored("r1.zip", body, 1004, 10000);
        stored("r2.zip", body, 1004, 0);
        stored("r3.zip", body, 2, 30000);
        Main m = startMain().get();
        menu(m, 3);
        waitForRow(m, 0, "Download complete");
        waitForRow(m, 1, "Download complete");
        assertArrayEquals(body, Files.readAllBytes(downloads("r1.zip").toPath()));
        assertArrayEquals(body, Files.readAllBytes(downloads("r2.zip").toPath()));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void cancelAllCancelsTheRunningDownloads() throws Exception {
        Main m = running("c1.zip", 400000).get();
        menu(m, 4);
        waitForThreads();
        waitFor("row gone", 5000, () -> rows(m) == 0);
        assertFalse(downloads("c1.zip").exists());
    }

    @Test
    public void cleanCompletedRemovesOnlyCompletedRows() throws Exception {
        byte[] body = TestServer.data(3000);
        stored("x1.zip", body, 2, 3000);
        stored("x2.zip", body, 1004, 1000);
        Main m = startMain().get();
        // Menu item 5 must drop only the finished x1 record, keeping its file, and leave the
        // stopped x2 row.
        menu(m, 5);
        waitFor("one row left", 5000, () -> rows(m) == 1);
        assertEquals(downloads("x2.zip").getAbsolutePath(), rowText(m, 0, R.id.nombre));
        assertTrue(downloads("x1.zip").exists());
    }

    @Test
    public void notificationActionsStopAndCancelTheirDownloadOnly() throws Exception {
        byte[] body = TestServer.data(3000);
        // Stored first, so it is row 0 and index 0; the running n1 download is index 1.
        Descarga other = stored("other.zip", body, 1004, 1000);
        ActivityController<Main> c = running("n1.zip", 400000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Descarga d = DescargaContainer.getDescargas(app).get(1);
        Notification n = shadowOf(nm).getNotification(d.getIdNotificacion());
        // The notification's first action stops and its second cancels; each saved intent goes to
        // Main as a new intent, as a tap would send it.
        ShadowPendingIntent stop = shadowOf(n.actions[0].actionIntent);
        c.newIntent(stop.getSavedIntent());
        waitForThreads();
        waitForRow(c.get(), 1, "Waiting");

        // A cancel naming id 999 must leave both records in the database.
        c.newIntent(new Intent(app, Main.class).putExtra(KEY + "id", 999).putExtra(KEY + "cancel", true));
        idle();
        assertEquals(2, new DescargaDBAdapter(app).getDescargas().size());

        // Cancel removes only n1: its file goes, and the remaining record is the other one.
        c.newIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        waitFor("row gone", 5000, () -> rows(c.get()) == 1);
        assertFalse(downloads("n1.zip").exists());
        assertEquals(other.getUrl(), new DescargaDBAdapter(app).getDescargas().get(0).getUrl());
    }

    @Test
    public void speedIsTheAverageOfTheRecentSamplesOnly() throws Exception {
        Descarga d = new Descarga();
        // The expected 200 KB/s is the mean of the last two steps, 100 KB and 300 KB over the same
        // 1000 passed each time; the first 1000 KB/s sample must have aged out during the 5.2 s
        // sleep.
        d.setSize(10 * 1024 * 1024);
        Stack<com.dorderel.thedownloader.objects.TimeSpeed> samples = new Stack<>();
        d.procesa(samples, 1000 * 1024, 10 * 1024 * 1024, 1000, 0);
        assertEquals("1000 KB/s", d.getAverageSpeed());
        Thread.sleep(5200);
        d.procesa(samples, 1100 * 1024, 10 * 1024 * 1024, 1000, 1000 * 1024);
        d.procesa(samples, 1400 * 1024, 10 * 1024 * 1024, 1000, 1100 * 1024);
        assertEquals("200 KB/s", d.getAverageSpeed());
    }

    @Test
    public void containerKeepsTheRunningDownloadInItsRow() throws Exception {
        byte[] body = TestServer.data(3000);
        stored("live.zip", body, 1004, 1000);
        Descarga live = new DescargaDBAdapter(app).getDescargas().get(0);
        Main m = startMain().get();
        // Status and progress text change on the very instance the container holds; update must
        // keep that object, show its text in the row and write status 1003 to the database.
        live.setEstado(1003);
        live.setExtraData("42% | 3s");
        DescargaContainer.update(app, live);
        assertTrue(DescargaContainer.getDescargas(app).get(0) == live);
        m.update(live);
        idle();
        assertEquals("42% | 3s", rowText(m, 0, R.id.descripcion));
        assertEquals(1003, new DescargaDBAdapter(app).getDescargas().get(0).getEstado());
    }

    @Test
    public void resumeFetchesOnlyTheChunksNotYetComplete() throws Exception {
        byte[] body = TestServer.data(240000);
        server.put("/f/three.zip", body);
        File f = downloads("three.zip");
        f.getParentFile().mkdirs();
        // Sizes the file to the full 240000 bytes but writes only the middle third, bytes 80000 to
        // 159999.
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(body.length);
        raf.seek(80000);
        raf.write(body, 80000, 80000);
        raf.close();
        Descarga d = new Descarga(0, server.url("/f/three.zip"), f.getAbsolutePath(), 1004, "", body.length,
                80000, 0, "UA", "", null, null, -1);
        d.setChunks(3);
        // As a first run leaves it: the middle chunk is done, the others not begun.
        for (int i = 0; i < 3; i++)
            d.addHilo(app, i * 80000, i * 80000 + 80000, 0, 80000).setDownloaded(i == 1 ? 80000 : 0);
        // Each chunk covers 80000 bytes, starting at 0, 80000 and 160000; only the middle one is
        // marked downloaded, so resume must ask for the first and last ranges only.
        new DescargaDBAdapter(app).addDescarga(d);
        Main m = startMain().get();
        rowAction(m, 0, 2);
        waitForRow(m, 0, "Download complete");
        waitForThreads();
        assertArrayEquals(body, Files.readAllBytes(f.toPath()));
        // A request for "bytes=80000-" would mean a finished chunk was fetched again.
        assertEquals(Arrays.asList("bytes=0-", "bytes=160000-"), server.requests.stream()
                .map(r -> r.substring(r.lastIndexOf(' ') + 1, r.indexOf('-', r.lastIndexOf(' ')) + 1)).sorted().toList());
    }

    @Test
    public void emergencyStopAlsoStopsQueuedChunksAndWaitingDownloads() throws Exception {
        // Only one download may run at a time, so e2 has to wait while e1 runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("max_downloads", 1).commit();
        server.pause = 200;
        stored("e2.zip", TestServer.data(40000), 1004, 0);
        server.put("/f/e1.zip", TestServer.data(4000000));
        // Ten chunks of 400000 bytes each over a 4000000-byte body.
        Descarga d = new Descarga(0, server.url("/f/e1.zip"), downloads("e1.zip").getAbsolutePath(), 1004, "",
                4000000, 0, 0, "UA", "", null, null, -1);
        d.setChunks(10); // two more than the pool's threads, so two wait in its queue
        new DescargaDBAdapter(app).addDescarga(d);
        Main m = startMain().get();
        // Row 1 is e1 because e2 was stored first; resuming it starts eight ranges and queues two.
        rowAction(m, 1, 2);
        waitFor("eight chunks running", 20000, () -> server.requests.size() == 8);
        // Resuming e2 while e1 holds the only slot leaves it waiting; the 2.5 s sleep gives any
        // work that did start time to reach the server before the stop.
        rowAction(m, 0, 2);
        Thread.sleep(2500);
        // After the emergency stop, neither the two queued chunks nor the waiting e2 may reach the
        // server, so the count stays at eight.
        service.emergencyStop();
        waitForThreads();
        assertEquals(server.requests.toString(), 8, server.requests.size());
    }
}
