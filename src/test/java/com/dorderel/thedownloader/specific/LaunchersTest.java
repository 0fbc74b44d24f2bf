/*
 * Drives the two launcher activities that take a link from a view intent and hand it on. For an
 * image, FileLauncher fetches the name and size, opens Main, and schedules an alarm whose
 * broadcast opens Main again with the download's fields. For other links it opens the in-app
 * browser instead. H2Launcher loads the page in its WebView with a cookie saved in preferences.
 * When the page starts a download, it saves the newer cookie and queues the file the same way.
 */
package com.dorderel.thedownloader.specific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorderel.thedownloader.AppTest;
import com.dorderel.thedownloader.FileLauncher;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.TestServer;
import com.dorderel.thedownloader.objects.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class LaunchersTest extends AppTest {
    static final String KEY = "com.dorderel.thedownloader.";

    @Before
    public void noCookies() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Fires the scheduled broadcast as the alarm would; returns what it carried and what it opened. */
    Intent[] fireAlarm() throws Exception {
        // The alarm's PendingIntent keeps the intent it will broadcast, which is read before send
        // so both what was sent and what it opened can be checked.
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent carried = shadowOf(alarm.operation).getSavedIntent();
        alarm.operation.send();
        idle();
        return new Intent[] { carried, shadowOf(app).getNextStartedActivity() };
    }

    static void assertOpens(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    @Test
    public void fileLauncherQueuesImagesAndBrowsesTheRest() throws Exception {
        server.put("/img/pic.jpg", TestServer.data(3000), "Content-Disposition", "attachment; filename=\"photo.jpg\"");
        String image = server.url("/img/pic.jpg");
        FileLauncher f = Robolectric.buildActivity(FileLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(image)))
                .setup().get();
        // The launcher finishes at once, while the fetch goes on behind a wait dialog.
        assertTrue(f.isFinishing());
        final Dialog wait = ShadowDialog.getLatestDialog();
        waitFor("name and size fetched", 10000, () -> !wait.isShowing());
        assertOpens(Main.class, shadowOf(app).getNextStartedActivity());
        Intent[] fired = fireAlarm();
        assertEquals(7, fired[0].getIntExtra("com.dorderel.sy.premium.action", 0));
        assertOpens(Main.class, fired[1]);
        assertEquals(image, fired[1].getStringExtra(KEY + "url"));
        // The name comes from the Content-Disposition header, not from pic.jpg in the path.
        assertEquals("photo.jpg", fired[1].getStringExtra(KEY + "destino"));
        assertEquals(3000, fired[1].getLongExtra(KEY + "contentlength", 0));

        String page = server.url("/f/doc.zip");
        // A link that is not an image goes to Multipurpose with the same URI, and the filename
        // extra is passed through.
        f = Robolectric.buildActivity(FileLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))
                .putExtra("filename", "mine.zip")).setup().get();
        assertTrue(f.isFinishing());
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertOpens(Multipurpose.class, browse);
        assertEquals(Uri.parse(page), browse.getData());
        assertEquals("mine.zip", browse.getStringExtra("filename"));
    }

    @Test
    public void h2LauncherUsesSavedCookieAndQueuesTheDownloadItCatches() throws Exception {
        Prefs.put(app, "h2cookie", "sid=1");
        String page = server.url("/h2/page"), file = server.url("/h2/get");
        H2Launcher h = Robolectric.buildActivity(H2Launcher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page)))
                .setup().get();
        idle();
        WebView w = h.getWebView();
        ShadowWebView sw = shadowOf(w);
        assertEquals(page, sw.getLastLoadedUrl());
        // The cookie saved in preferences was set for the page before it loaded.
        assertEquals("sid=1", CookieManager.getInstance().getCookie(page));

        // the engine: the page starts, a link on it opens a file that starts a download
        WebViewClient client = sw.getWebViewClient();
        client.onPageStarted(w, page, null);
        // The last page started is the file link, so the page before it should become the origin.
        client.onPageStarted(w, file, null);
        CookieManager.getInstance().setCookie(file, "dl=2");
        // The "../up/" prefix in the header's name is dropped, leaving f.zip.
        sw.getDownloadListener().onDownloadStart(file, "engine UA", "attachment; filename=\"../up/f.zip\"",
                "application/zip", 777);
        String cookie = CookieManager.getInstance().getCookie(file);
        assertTrue(cookie.contains("dl=2"));
        // The cookie read back for the file link, now holding dl=2, replaces the saved preference.
        assertEquals(cookie, Prefs.getString(app, "h2cookie", null));
        assertOpens(Main.class, shadowOf(app).getNextStartedActivity());
        assertTrue(h.isFinishing());

        Intent[] fired = fireAlarm();
        assertOpens(Main.class, fired[1]);
        assertEquals(file, fired[1].getStringExtra(KEY + "url"));
        assertEquals("f.zip", fired[1].getStringExtra(KEY + "destino"));
        assertEquals(cookie, fired[1].getStringExtra(KEY + "cookie"));
        assertEquals("engine UA", fired[1].getStringExtra(KEY + "useragent"));
        assertEquals(777, fired[1].getLongExtra(KEY + "contentlength", 0));
        assertEquals("the page before the file", page, fired[1].getStringExtra(KEY + "origin"));

        // a link with no path segment still queues, under the default name
        sw.getDownloadListener().onDownloadStart(server.url("/"), "engine UA", null, "", 5);
        assertEquals("download", fireAlarm()[1].getStringExtra(KEY + "destino"));
    }
}
