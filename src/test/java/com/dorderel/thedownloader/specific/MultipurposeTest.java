/*
 * Drives Multipurpose, the in-app browser, under Robolectric, with the test acting as the WebView
 * engine: it calls the shadow's client, download listener and JavaScript interfaces by hand, as a
 * page would. It covers typed, shared and searched addresses, back and forward, and the menu. It
 * also covers downloads started by a page or a long press and what reaches Main, the duplicate and
 * loop guards, and file name parsing. The rest covers the link grabber with MultiDownload and the
 * user scripts with their key-checked intent bridge. One test runs a whole download through Main
 * to a file on external storage.
 */
package com.dorderel.thedownloader.specific;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.dorderel.thedownloader.AppTest;
import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.MultiDownload;
import com.dorderel.thedownloader.TestServer;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.MyWebView;
import com.dorderel.thedownloader.objects.Prefs;
import com.dorderel.thedownloader.utils.jdownloader.JDownloader;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class MultipurposeTest extends AppTest {
    static final String KEY = "com.dorderel.thedownloader.";

    @Before
    public void noCookies() {
        // Cookies are shared across tests through CookieManager, so each test starts with none.
        CookieManager.getInstance().removeAllCookies(null);
    }

    static Multipurpose open(Intent i) {
        // The activity is made visible and the looper idled, so work posted at start, such as the
        // first load, has run before the test looks.
        Multipurpose m = Robolectric.buildActivity(Multipurpose.class, i).setup().visible().get();
        idle();
        return m;
    }

    Multipurpose open(String path) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url(path))));
    }

    static ShadowWebView web(Multipurpose m) {
        return shadowOf(m.getWebView());
    }

    /** The Descarga the browser handed to Main, or null when it started nothing. */
    Descarga sentToMain() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started.
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null)
            return null;
        assertEquals(Main.class.getName(), i.getComponent().getClassName());
        return (Descarga) i.getSerializableExtra(KEY + "descarga");
    }

    static String read(java.io.InputStream in) {
        // The \A delimiter makes next() return the whole stream as one token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void browsesGivenTypedAndSearchedAddressesWithHistoryAndMenu() throws Exception {
        Multipurpose m = open("/page");
        ShadowWebView w = web(m);
        assertEquals(server.url("/page"), w.getLastLoadedUrl());
        EditText url = (EditText) m.findViewById(R.id.url);
        url.setText(server.url("/typed"));
        // Clicking go loads the text in the URL box as typed.
        m.findViewById(R.id.go).performClick();
        assertEquals(server.url("/typed"), w.getLastLoadedUrl());
        url.setText("cats & dogs");
        // Text that is not an address is searched instead, with the spaces and the ampersand
        // percent-encoded in the query.
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.google.com/m?q=cats%20%26%20dogs", w.getLastLoadedUrl());

        // the engine loads two pages
        WebViewClient client = w.getWebViewClient();
        // Each load is pushed onto the shadow's history so back and forward have entries to move
        // through.
        w.pushEntryToHistory(server.url("/a"));
        client.onPageStarted(m.getWebView(), server.url("/a"), null);
        w.pushEntryToHistory(server.url("/b"));
        client.onPageStarted(m.getWebView(), server.url("/b"), null);
        // The URL box follows the last page started.
        assertEquals(server.url("/b"), url.getText().toString());
        View back = m.findViewById(R.id.back), forward = m.findViewById(R.id.forward);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Back shows only with history behind, and forward only with history ahead.
        assertEquals(View.GONE, forward.getVisibility());
        back.performClick();
        assertEquals(server.url("/a"), m.getWebView().getOriginalUrl());
        assertEquals(View.VISIBLE, forward.getVisibility());
        forward.performClick();
        assertEquals(server.url("/b"), m.getWebView().getOriginalUrl());
        assertEquals(View.GONE, forward.getVisibility());

        // Menu item 2 opens the user agent chooser; picking the second of its three agents changes
        // the WebView's agent and reloads once.
        shadowOf(m).clickMenuItem(2);
        ShadowAlertDialog agents = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, agents.getItems().length);
        agents.clickOnItem(1);
        assertTrue(m.getWebView().getSettings().getUserAgentString().contains("iPhone"));
        assertEquals(1, w.getReloadInvocations());
        shadowOf(m).clickMenuItem(1);
        // Menu item 1 runs the link grabber by loading a javascript: URL, and item 0 closes the
        // browser.
        assertEquals("javascript:linkGrabber.execute();", w.getLastLoadedUrl());
        assertFalse(m.isFinishing());
        shadowOf(m).clickMenuItem(0);
        assertTrue(m.isFinishing());
    }

    @Test
    public void opensSharedTextOrElseItsDefaultPage() {
        Intent shared = new Intent(app, Multipurpose.class).putExtra(Intent.EXTRA_TEXT, server.url("/shared"));
        // With no data, the shared text is loaded as the address.
        assertEquals(server.url("/shared"), web(open(shared)).getLastLoadedUrl());
        Multipurpose m = open(new Intent(app, Multipurpose.class));
        // No data and no text loads the default start page.
        assertEquals("http://www.google.com", web(m).getLastLoadedUrl());
        // A new intent on a running browser loads its address in the same WebView.
        m.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/new"))));
        assertEquals(server.url("/new"), web(m).getLastLoadedUrl());
    }

    @Test
    public void pageDownloadReachesMainAndArrivesWhole() throws Exception {
        byte[] body = TestServer.data(40000);
        server.put("/f/get", body);
        String file = server.url("/f/get?id=1");
        Multipurpose m = open("/page");
        CookieManager.getInstance().setCookie(file, "sid=42");
        // The cookie was set for the file URL just before, and the engine passes its own agent and
        // the length.
        web(m).getDownloadListener().onDownloadStart(file, "engine UA", "attachment; filename=\"movie.zip\"",
                "application/zip", body.length);
        // The intent is only peeked here so it can start Main below, and sentToMain then takes it.
        Intent toMain = shadowOf(app).peekNextStartedActivity();
        Descarga d = sentToMain();
        assertEquals(file, d.getUrl());
        assertEquals("movie.zip", d.getDestino());
        assertEquals(body.length, d.getSize());
        assertEquals("sid=42", d.getCookie());
        // The stored user agent is the WebView's setting, not the one passed to the listener.
        assertEquals(m.getWebView().getSettings().getUserAgentString(), d.getUserAgent());
        assertEquals(server.url("/page"), d.getReferer());
        // show_dialog is true, and the second half of this test waits for a settings dialog from
        // Main.
        assertTrue(d.getShow_dialog());
        assertTrue(m.isFinishing());

        final Main main = startMain(toMain).get();
        waitFor("settings dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        // Saving the settings dialog lets the download run until the first row's description reads
        // complete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        final ListView list = (ListView) main.findViewById(R.id.list);
        waitFor("download complete", 20000, () -> list.getChildCount() > 0 && "Download complete".equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.descripcion)).getText().toString()));
        // The file lands in the download folder under external storage, named after the header.
        File f = new File(Environment.getExternalStorageDirectory(), "download/movie.zip");
        assertArrayEquals(body, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void downloadNamesPromptsDupesAndLoops() throws Exception {
        Multipurpose m = open("/page");
        web(m).setCanGoBack(true);
        DownloadListener dl = web(m).getDownloadListener();
        // Brackets and the asterisk are stripped from the path's name, giving a1.zip.
        dl.onDownloadStart(server.url("/f/a[1]*.zip"), "", null, "", 10);
        assertEquals("a1.zip", sentToMain().getDestino());
        // With history behind, the browser goes back one page and stays open.
        assertTrue(web(m).getGoBackInvocations() == 1 && !m.isFinishing());
        // Sleeps just past a second so the next start is not taken as a loop.
        Thread.sleep(1100);
        // A bare attachment header with no filename, on a root path with no segment, gives the
        // default name.
        dl.onDownloadStart(server.url("/"), "", "attachment", "", 10);
        assertEquals("download", sentToMain().getDestino());
        Thread.sleep(1100);
        dl.onDownloadStart(server.url("/f/a[1]*.zip"), "", null, "", 10);
        // The same URL a second time is dropped without closing the browser.
        assertNull("a dupe is dropped", sentToMain());
        assertFalse(m.isFinishing());
        dl.onDownloadStart(server.url("/f/b.zip"), "", null, "", 10);
        // A second new start within a second of the last is treated as a loop, and the browser
        // closes.
        assertNull("a second download within a second is a loop", sentToMain());
        assertTrue(m.isFinishing());

        // A filename extra overrides the header's name, and noPrompt turns off the settings dialog
        // in Main.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page")))
                .putExtra("filename", "given.bin").putExtra("noPrompt", true);
        web(open(i)).getDownloadListener().onDownloadStart(server.url("/f/c.zip"), "", "attachment; filename=c.zip", "", 10);
        Descarga d = sentToMain();
        assertEquals("given.bin", d.getDestino());
        assertFalse(d.getShow_dialog());

        assertEquals("movie.zip", m.sacaFileName("attachment; filename=\"movie.zip\"", "url.bin"));
        // The filename* form with a charset and an empty language is read too.
        assertEquals("name.zip", m.sacaFileName("attachment; filename*=UTF-8''name.zip", "url.bin"));
        assertEquals("url.bin", m.sacaFileName("attachment", "url.bin"));
        // An unquoted filename is not taken, so the fallback name comes back.
        assertEquals("url.bin", m.sacaFileName("attachment; filename=a.b", "url.bin"));
        assertEquals("url.bin", m.sacaFileName(null, "url.bin"));
    }

    @Test
    public void longPressOffersDownloadWithSizeAndJDownloader() throws Exception {
        server.put("/f/pic.zip", TestServer.data(1234));
        String link = server.url("/f/pic.zip");
        // The server path the link is sent to, with the link appended, answers the text the send
        // expects.
        server.put("/action/add/links/grabber0/start1/" + link, "Link(s) added (1)");
        // The stored address is the server's host and port, without the scheme.
        Prefs.put(app, JDownloader.IP, server.url("").substring("http://".length()));
        Multipurpose m = open("/page");
        MyWebView w = m.getWebView();
        web(m).setCanGoBack(true);
        // Simulates a long press on a plain link.
        web(m).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, link));
        ContextMenuBuilder menu = new ContextMenuBuilder(m);
        w.createContextMenu(menu);
        assertEquals(2, menu.size());
        assertEquals("Download link", menu.getItem(0).getTitle().toString());
        assertEquals("Send link to JDownloader", menu.getItem(1).getTitle().toString());

        int asked = server.requests.size();
        // The download item starts a worker that asks the server for the size while a wait dialog
        // shows.
        menu.performIdentifierAction(MyWebView.MENU_DOWNLOAD, 0);
        final Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // the worker ends with the UI thread held: the WebView is left to that thread
        while (server.requests.size() == asked || Thread.getAllStackTraces().values().stream().anyMatch(s -> java.util.Arrays
                .stream(s).anyMatch(f -> f.getClassName().startsWith(Multipurpose.class.getName() + "$"))))
            Thread.sleep(20);
        // The worker is gone yet the browser has not gone back; that step waits for the main
        // thread and has happened by the time the wait dialog closes.
        assertEquals(0, web(m).getGoBackInvocations());
        waitFor("size fetched", 10000, () -> !wait.isShowing());
        Descarga d = sentToMain();
        assertEquals("pic.zip", d.getDestino());
        // 1234 is the length the server reported, and the name is the link's last path segment.
        assertEquals(1234, d.getSize());
        assertEquals(1, web(m).getGoBackInvocations());

        // The second item lists the configured servers; picking the first sends the link and shows
        // a toast when it succeeds.
        menu.performIdentifierAction(MyWebView.MENU_JDOWNLOADER, 0);
        Dialog jd = ShadowDialog.getLatestDialog();
        ListView servers = (ListView) jd.findViewById(R.id.listaJd);
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
        waitFor("link sent", 10000, () -> "Link sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void longPressMenuFollowsWhatIsPressed() {
        Multipurpose m = open("/page");
        // Image and image-link presses offer the image item, a link offers the link item, and an
        // edit field gets no menu at all.
        String[][] cases = { { "" + HitTestResult.IMAGE_TYPE, "Download image" },
                { "" + HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "Download image" },
                { "" + HitTestResult.ANCHOR_TYPE, "Download link" }, { "" + HitTestResult.EDIT_TEXT_TYPE, null } };
        for (String[] c : cases) {
            web(m).setHitTestResult(ShadowWebView.createHitTestResult(Integer.parseInt(c[0]), server.url("/x")));
            ContextMenuBuilder menu = new ContextMenuBuilder(m);
            m.getWebView().createContextMenu(menu);
            // Each menu that has items has exactly two.
            assertEquals(c[1] == null ? 0 : 2, menu.size());
            if (c[1] != null)
                assertEquals(c[1], menu.getItem(0).getTitle().toString());
        }
    }

    /**
     * Returns the resource id the row's tick image was made from, which tells checked rows from
     * unchecked ones.
     */
    static int tick(ListView list, int row) {
        android.widget.ImageView check = (android.widget.ImageView) list.getChildAt(row).findViewById(R.id.check);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void allLinksArePickedInMultiDownloadAndTheTickedReachMain() {
        String page = server.url("/page");
        Multipurpose m = open("/page");
        // The cookie and the page started here are what MultiDownload later forwards to Main.
        CookieManager.getInstance().setCookie(page, "sid=7");
        web(m).getWebViewClient().onPageStarted(m.getWebView(), page, null);
        shadowOf(m).clickMenuItem(1);
        // the engine runs the two scripts the menu loaded
        Multipurpose.LinkGrabber grabber = (Multipurpose.LinkGrabber) web(m).getJavascriptInterface("linkGrabber");
        String[] links = { server.url("/a.zip"), server.url("/b.zip"), server.url("/c.zip") };
        for (String l : links)
            grabber.addLink(l);
        grabber.execute();
        Intent pick = shadowOf(app).getNextStartedActivity();
        // MultiDownload receives the links in the order they were added.
        assertArrayEquals(links, pick.getStringArrayExtra(KEY + "descarga"));
        MultiDownload md = Robolectric.buildActivity(MultiDownload.class, pick).setup().visible().get();
        idle();
        ListView list = (ListView) md.findViewById(R.id.list);
        assertEquals(links[1], ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        // Rows start unticked, and a click ticks only that row.
        assertEquals(R.drawable.unchecked, tick(list, 1));
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        assertEquals(R.drawable.check, tick(list, 1));
        assertEquals(R.drawable.unchecked, tick(list, 0));
        // Menu item 1 ticks every row, and using it again unticks them all.
        shadowOf(md).clickMenuItem(1);
        idle();
        for (int i = 0; i < 3; i++)
            assertEquals(R.drawable.check, tick(list, i));
        shadowOf(md).clickMenuItem(1);
        idle();
        for (int i = 0; i < 3; i++)
            assertEquals(R.drawable.unchecked, tick(list, i));
        list.performItemClick(list.getChildAt(2), 2, 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Menu item 2 sends the ticked links in list order, the first row before the third even
        // though the third was clicked first, with the page's cookie and the page as origin.
        shadowOf(md).clickMenuItem(2);
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        assertArrayEquals(new String[] { links[0], links[2] }, toMain.getStringArrayExtra(KEY + "descargas"));
        assertEquals("sid=7", toMain.getStringExtra(KEY + "cookie"));
        assertEquals(page, toMain.getStringExtra(KEY + "origin"));
        assertTrue(md.isFinishing());

        // Started with no links, MultiDownload finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(MultiDownload.class, new Intent(app, MultiDownload.class)).create().get()
                .isFinishing());
    }

    @Test
    public void shippedUserscriptRunsOnWebPagesAndItsChooserLoadsThePick() throws Exception {
        Multipurpose m = open("/page");
        ShadowWebView w = web(m);
        WebViewClient client = w.getWebViewClient();
        // A local file page that matches no stored script loads nothing, so the last URL is still
        // the opened page.
        client.onPageFinished(m.getWebView(), "file:///sdcard/local.html");
        assertEquals("no script for other pages", server.url("/page"), w.getLastLoadedUrl());
        client.onPageFinished(m.getWebView(), server.url("/files.html"));
        String js = w.getLastLoadedUrl();
        // The script is wrapped in a function inside a javascript: URL and holds the bundled json2
        // source and the file_links user script from assets.
        assertTrue(js.startsWith("javascript:(function() { "));
        assertTrue(js.contains(read(app.getResources().openRawResource(com.dorderel.thedownloader.R.raw.json2)).trim()));
        assertTrue(js.contains(read(app.getAssets().open("userscripts/file_links.user.js")).trim()));

        // the engine runs it: the page's file links, then its title
        Multipurpose.IntentHelper helper = (Multipurpose.IntentHelper) w.getJavascriptInterface("intentHelper");
        // Each Submit passes url---name, and Finished supplies the chooser's title.
        helper.Submit(server.url("/f/a.zip") + "---a.zip");
        helper.Submit(server.url("/f/b.pdf") + "---b.pdf");
        helper.Finished("Files");
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Files", chooser.getTitle().toString());
        assertArrayEquals(new String[] { "a.zip", "b.pdf" }, chooser.getItems());
        // Picking the second name loads its URL.
        chooser.clickOnItem(1);
        assertEquals(server.url("/f/b.pdf"), w.getLastLoadedUrl());
    }

    @Test
    public void scriptStartsIntentsBuiltFromJsonOnlyWithItsKey() {
        Multipurpose m = open("/page");
        // a page script that asks for an intent, as the table would hold it
        android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("scripts", 0, null);
        // Stores a script whose pattern matches the local page finished below.
        db.execSQL("INSERT INTO scripts (name, pattern, source) VALUES (?, ?, ?)",
                new Object[] { "open.user.js", "file:///*/open.html", "intentHelper.startActivity(JSON.stringify(o));" });
        db.close();
        web(m).getWebViewClient().onPageFinished(m.getWebView(), "file:///sdcard/open.html");
        // The loaded script has its call rewritten to pass a numeric key first, which the test
        // reads back.
        Matcher k = Pattern.compile("intentHelper\\.startActivity\\('(-?\\d+)',JSON").matcher(web(m).getLastLoadedUrl());
        assertTrue(k.find());
        String key = k.group(1);
        Multipurpose.IntentHelper helper = (Multipurpose.IntentHelper) web(m).getJavascriptInterface("intentHelper");

        String json = "{'action':'ACTION_VIEW','data':'http://x/y.mp3'}";
        // Flipping the lowest bit gives a different key, and nothing starts.
        helper.startActivity(String.valueOf(Long.parseLong(key) ^ 1), json);
        assertNull("a wrong key is refused", shadowOf(app).getNextStartedActivity());
        // Malformed JSON with the right key starts nothing either.
        helper.startActivity(key, "{not json");
        assertNull(shadowOf(app).getNextStartedActivity());
        helper.startActivity(key, json);
        Intent i = shadowOf(app).getNextStartedActivity();
        // The action given by its constant's name resolves to ACTION_VIEW, and data becomes the
        // intent's URI.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("http://x/y.mp3"), i.getData());

        helper.startActivity(key, "{'action':'my.ACTION','category':['CATEGORY_BROWSABLE','my.CAT'],"
                + "'type':'text/plain','class':'com.dorderel.thedownloader.Main',"
                + "'EXTRA_TEXT':'hi','count':3,'ratio':1.5}");
        // Categories may be constant names or literal strings, class names a component in this
        // app's package, EXTRA_TEXT resolves to the constant, and other keys become extras typed
        // by their values.
        i = shadowOf(app).getNextStartedActivity();
        assertEquals("my.ACTION", i.getAction());
        assertEquals(2, i.getCategories().size());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE) && i.hasCategory("my.CAT"));
        assertEquals("text/plain", i.getType());
        assertEquals(app.getPackageName(), i.getComponent().getPackageName());
        assertEquals(Main.class.getName(), i.getComponent().getClassName());
        assertEquals("hi", i.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(3, i.getIntExtra("count", 0));
        // 1.5 arrives as a float extra and 3 as an int extra.
        assertEquals(1.5f, i.getFloatExtra("ratio", 0), 0);
    }
}
