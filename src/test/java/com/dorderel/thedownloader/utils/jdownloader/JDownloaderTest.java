/*
 * Tests the JDownloader helper three ways: from the browser activity Multipurpose, from the
 * JDSender share activity, and by direct calls, against JDRemoteControl servers on free loopback
 * ports. Each server is stopped in a finally block, so a later send in the same test meets a
 * stopped server. The server list is kept in Prefs under JDownloader.IP as entries joined by
 * "---"; the dialog's add, editor-done and long-press actions edit it, and the wizard appends to
 * it. A send is judged by the link_sent or link_not_sent toast and by the packages that
 * JDRC.getJDownloaderList reads back. The last test checks how JDRC.Packages derives state,
 * progress, speed and description from its raw fields.
 */
package com.dorderel.thedownloader.utils.jdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.dorderel.thedownloader.AppTest;
import com.dorderel.thedownloader.JDSender;
import com.dorderel.thedownloader.objects.Prefs;
import com.dorderel.thedownloader.specific.Multipurpose;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import ipservice.IpService;
import jdremote.JDRemoteControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

public class JDownloaderTest extends AppTest {

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed before the number
     * is returned, so the port is only likely, not certain, to be free when the caller binds it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /**
     * Opens the browser on a page of the test server and runs setup, so the jd button and the
     * webview exist before a test clicks them.
     */
    Multipurpose startBrowser() {
        Multipurpose m = Robolectric.buildActivity(Multipurpose.class,
                new Intent(app, Multipurpose.class).setData(Uri.parse(server.url("/page")))).setup().get();
        idle();
        return m;
    }

    /**
     * getChildAt only reaches rows the ListView has laid out, so it returns null for a row that is
     * not shown.
     */
    static String row(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tvJd)).getText().toString();
    }

    static ListView listOf(Dialog d) {
        return (ListView) d.findViewById(R.id.listaJd);
    }

    /** Job 1: the browser's JD button opens the server list; add, enter, long press; kept in Prefs. */
    @Test
    public void serverListAddRemoveKept() throws Exception {
        // Starts with nothing saved, so the dialog's list opens empty.
        assertFalse("nothing saved", JDownloader.isConfigured(app));
        Multipurpose m = startBrowser();
        m.findViewById(R.id.jd).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(0, listOf(d).getChildCount());
        // The wizard button is hidden here; in wizardFindsRemoteControl, where the Wi-Fi info
        // carries an address, it is visible.
        assertEquals(View.GONE, d.findViewById(R.id.btnWizard).getVisibility());
        EditText et = (EditText) d.findViewById(R.id.etNew);
        et.setText("10.0.0.2:10025");
        // Two ways to add are tried, the Add button and the editor's Done action; both append to
        // the stored list and clear the field.
        d.findViewById(R.id.btnAdd).performClick();
        et.setText("10.0.0.3:10025");
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("", et.getText().toString());
        assertEquals("10.0.0.2:10025---10.0.0.3:10025", Prefs.getString(app, JDownloader.IP, ""));
        ListView list = listOf(d);
        assertEquals(2, list.getChildCount());
        assertEquals("10.0.0.3:10025", row(list, 1));

        // A long press on row 0 removes that server and puts its text back in the field for
        // editing, leaving one row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        idle();
        assertEquals("10.0.0.2:10025", et.getText().toString());
        assertEquals(1, list.getChildCount());
        assertEquals("10.0.0.3:10025", row(list, 0));

        // Cancel closes the dialog; opening it again rebuilds the list from Prefs, which shows the
        // removal was stored and not only shown.
        d.findViewById(R.id.btnCancel).performClick();
        assertFalse(d.isShowing());
        m.findViewById(R.id.jd).performClick();
        idle();
        ListView again = listOf(ShadowDialog.getLatestDialog());
        assertEquals(1, again.getChildCount());
        assertEquals("10.0.0.3:10025", row(again, 0));
    }

    /** Long-presses a link in the browser, picks the JDownloader entry, taps the first server. */
    static String sendFromLinkMenu(Multipurpose m, String link) throws Exception {
        WebView wv = (WebView) m.findViewById(R.id.webview);
        // An anchor hit carrying the link makes the WebView build its context menu as it would for
        // a long-pressed link.
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        ContextMenu menu = new ContextMenuBuilder(m);
        wv.createContextMenu(menu);
        // Item id 1 is the send entry, and choosing it opens the server list dialog.
        menu.performIdentifierAction(1, 0);
        idle();
        ListView list = listOf(ShadowDialog.getLatestDialog());
        // The count is taken before the tap so that the wait below ends only on a toast from this
        // send, not on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The toast can come later than the click, so the test polls for it for up to 20 seconds.
        waitFor("toast", 20000, () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Job 2: a tap on a server sends the link there; "not sent" for an empty link or a stopped server. */
    @Test
    public void linkMenuSendsToTappedServer() throws Exception {
        int port = freePort();
        // The server is saved before the browser starts, so the dialog's first row is this server.
        JDownloader.setIps(app, "127.0.0.1:" + port);
        JDRemoteControl rc = new JDRemoteControl(port);
        Multipurpose m = startBrowser();
        try {
            assertEquals(app.getString(R.string.link_sent), sendFromLinkMenu(m, "http://files.example/d/a.zip"));
            assertEquals("http://127.0.0.1:" + port, JDownloader.chosen);
            // The remote names the package after the last path segment of the link, which
            // getFullName returns as "[a.zip] a.zip".
            assertEquals("[a.zip] a.zip", JDRC.getJDownloaderList(JDownloader.chosen).getArrayPackages().get(0).getFullName());
            // An empty link is reported as not sent even while the server is up.
            assertEquals(app.getString(R.string.link_not_sent), sendFromLinkMenu(m, ""));
        } finally {
            rc.stop();
        }
        // After rc.stop the same row gives link_not_sent, which is the stopped-server case.
        assertEquals(app.getString(R.string.link_not_sent), sendFromLinkMenu(m, "http://files.example/d/b.zip"));
    }

    /** Job 3: shared text opens the chooser; sent closes the activity, not sent opens the chooser again. */
    @Test
    public void jdSenderSendsSharedLink() throws Exception {
        int port = freePort();
        JDownloader.setIps(app, "127.0.0.1:" + port);
        JDRemoteControl rc = new JDRemoteControl(port);
        // The shared text is a link followed by other words; the package name c.zip shows that
        // only the link reaches the server.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, JDSender.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://files.example/d/c.zip from a page");
        JDSender s = Robolectric.buildActivity(JDSender.class, share).setup().get();
        idle();
        try {
            Dialog d = ShadowDialog.getLatestDialog();
            ListView list = listOf(d);
            list.performItemClick(list.getChildAt(0), 0, 0);
            idle();
            assertEquals(app.getString(R.string.link_sent), ShadowToast.getTextOfLatestToast());
            // A successful send finishes JDSender.
            assertTrue(s.isFinishing());
            assertEquals("[c.zip] c.zip", JDRC.getJDownloaderList("http://127.0.0.1:" + port).getArrayPackages().get(0).getFullName());
            // a quoted link: the link itself is sent
            Intent quoted = new Intent(share).putExtra(Intent.EXTRA_TEXT, "\"http://files.example/d/q.zip\" from a page");
            Robolectric.buildActivity(JDSender.class, quoted).setup();
            idle();
            list = listOf(ShadowDialog.getLatestDialog());
            list.performItemClick(list.getChildAt(0), 0, 0);
            assertEquals(app.getString(R.string.link_sent), ShadowToast.getTextOfLatestToast());
            // The second send is at index 1, after c.zip, so the remote keeps packages in the
            // order they arrive.
            assertEquals("[q.zip] q.zip", JDRC.getJDownloaderList("http://127.0.0.1:" + port).getArrayPackages().get(1).getFullName());
        } finally {
            rc.stop();
        }
        // With the server stopped, a new JDSender gets link_not_sent and stays open; its first
        // dialog closes and a different one opens, so another server can be picked.
        JDSender f = Robolectric.buildActivity(JDSender.class, share).setup().get();
        idle();
        Dialog first = ShadowDialog.getLatestDialog();
        ListView list = listOf(first);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals(app.getString(R.string.link_not_sent), ShadowToast.getTextOfLatestToast());
        assertFalse(f.isFinishing());
        assertFalse(first.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }

    /** Runs the wizard from the JD dialog with the port given; returns the wizard dialog once it ends. */
    Dialog runWizard(Dialog jd, int port) throws Exception {
        jd.findViewById(R.id.btnWizard).performClick();
        idle();
        // The wizard dialog is now the latest dialog, and the port typed into it is the port it
        // probes.
        final Dialog w = ShadowDialog.getLatestDialog();
        ((EditText) w.findViewById(R.id.etPort)).setText(String.valueOf(port));
        w.findViewById(R.id.btnOk).performClick();
        // The wait allows up to 60 seconds because the wizard may try up to 254 addresses; when it
        // ends, Save is shown and OK is hidden.
        waitFor("wizard end", 60000, () -> w.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, w.findViewById(R.id.btnOk).getVisibility());
        assertEquals(app.getString(R.string.wizard_text_005).replace("%s", "127.0.0.1"),
                ((TextView) w.findViewById(R.id.tvIPExterna)).getText().toString());
        return w;
    }

    /** Job 4: with Wi-Fi on 127.0.0.9 the wizard asks the external address, scans 127.0.0.1..254, finds the remote and saves both addresses. */
    @Test
    public void wizardFindsRemoteControlAndSaves() throws Exception {
        // IpService on port 80 answers the wizard's request for the external address, and it is
        // stopped in finally even if the scan fails.
        IpService ipService = new IpService(80);
        try {
            wizardFindsRemoteControl();
        } finally {
            ipService.stop();
        }
    }

    void wizardFindsRemoteControl() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.9"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Multipurpose m = startBrowser();
        m.findViewById(R.id.jd).performClick();
        idle();
        Dialog jd = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, jd.findViewById(R.id.btnWizard).getVisibility());
        String text = app.getString(R.string.wizard_text_006);

        // Nothing on this port: every address is tried, the last one stays shown.
        Dialog w = runWizard(jd, freePort());
        // With no remote on the port, the internal address line keeps the last address tried,
        // 127.0.0.254.
        assertEquals(text.replace("%s", "127.0.0.254"), ((TextView) w.findViewById(R.id.tvIPInterna)).getText().toString());
        w.dismiss();

        int port = freePort();
        // With a remote now listening on a new free port, the scan stops at 127.0.0.1.
        JDRemoteControl rc = new JDRemoteControl(port);
        try {
            w = runWizard(jd, port);
        } finally {
            // The remote is stopped straight after the scan; the Save step that follows still
            // works with no server running.
            rc.stop();
        }
        assertEquals(text.replace("%s", "127.0.0.1"), ((TextView) w.findViewById(R.id.tvIPInterna)).getText().toString());
        w.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(w.isShowing());
        assertEquals("127.0.0.1:" + port + "---127.0.0.1:" + port, Prefs.getString(app, JDownloader.IP, ""));
        // The JD dialog that is still open shows the saved rows without being reopened.
        ListView list = listOf(jd);
        assertEquals(2, list.getChildCount());
        assertEquals("127.0.0.1:" + port, row(list, 1));
    }

    /** Job 5: the packages and files of the links sent; a server that is not there gives an empty list. */
    @Test
    public void remoteListHoldsLinksSent() throws Exception {
        int port = freePort();
        String ip = "http://127.0.0.1:" + port;
        JDRemoteControl rc = new JDRemoteControl(port);
        try {
            assertTrue(new JDownloader().sendLink(app, "http://files.example/d/a.zip", null, ip));
            assertTrue(new JDownloader().sendLink(app, "http://host.example/b.rar", null, ip));
            JDRC.JDownloaderList l = JDRC.getJDownloaderList(ip);
            assertEquals(2, l.getArrayPackages().size());
            JDRC.Packages p = l.getArrayPackages().get(1);
            assertEquals("b.rar", p.getPackage_name());
            // Each link sent forms its own package holding one link, and the file's hoster is the
            // host part of the link.
            assertEquals(1, p.getPackage_linkstotal());
            JDRC.file f = p.getFiles().iterator().next();
            assertEquals("b.rar", f.getFile_name());
            assertEquals("host.example", f.getFile_hoster());
        } finally {
            rc.stop();
        }
        // Once the remote has stopped, getJDownloaderList still returns a list, with no packages,
        // rather than failing.
        assertEquals(0, JDRC.getJDownloaderList(ip).getArrayPackages().size());
    }

    static JDRC.Packages pkg(String eta, int inProgress, String percent, String speed) {
        // Only the ETA, the count of links in progress, the percent and the speed vary between
        // cases; the other fields are fixed.
        return new JDRC.Packages(eta, inProgress, 1, "", "p", percent, "", speed, "", new ArrayList<JDRC.file>());
    }

    /** Package rules: state from links in progress and percent (comma), "0 B" speed empty, ETA line. */
    @Test
    public void packageStateSpeedAndDescription() {
        JDRC.Packages done = pkg("~", 0, "100,00", "0 B");
        // "100,00" with no links in progress gives state 2, whose description is "Download
        // complete"; the percent uses a comma as its decimal mark.
        assertEquals(2, done.getState());
        assertEquals("Download complete", done.getDescription(app));
        JDRC.Packages waiting = pkg("00:10", 0, "99,5", "0 B");
        // The comma is read as a decimal point, so "99,5" gives 99.5.
        assertEquals(99.5, waiting.getProgress(), 1e-9);
        // Below 100 with nothing in progress gives 1004, described as Waiting; the speed "0 B"
        // becomes empty, so the description ends in " | ".
        assertEquals(1004, waiting.getState());
        assertEquals("", waiting.getSpeed());
        assertEquals("Waiting\n00:10 | ", waiting.getDescription(app));
        JDRC.Packages running = pkg("00:10", 1, "100,00", "1 MB/s");
        // Any link in progress gives 1003, described as Downloading, even at 100 percent, so the
        // progress count decides before the percent does.
        assertEquals(1003, running.getState());
        assertEquals("Downloading\n00:10 | 1 MB/s", running.getDescription(app));
        // An empty percent does not throw and gives the waiting state, 1004.
        assertEquals(1004, pkg("~", 0, "", "").getState());
    }
}
