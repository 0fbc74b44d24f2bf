/*
 * Feeds CoolRomParser and BaseParser with local pages. The first test serves a ROM page whose form
 * exists only inside a script string. It checks that the parser turns that form into a POST
 * download: the form action becomes the URL, the hidden inputs become params, the page becomes the
 * referer, the desktop agent is used, and the file name comes from the answer to that POST. The
 * second test checks that a parse started off the main thread ends up with a new progress dialog
 * of its own, showing.
 */
package com.dorderel.thedownloader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dorderel.thedownloader.AppTest;
import com.dorderel.thedownloader.ScriptedServer;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.Downloader;

import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CoolRomParserTest extends AppTest {

    @Test
    public void formFromScriptBecomesPostDownloadNamedByTheAnswer() throws Exception {
        final StringBuilder posted = new StringBuilder();
        // Records each request's method and body, and sends a file name only for the /dl/named
        // path.
        ScriptedServer dl = new ScriptedServer(ex -> {
            posted.append(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes()) + ";");
            if (ex.getRequestURI().getPath().equals("/dl/named"))
                ScriptedServer.reply(ex, 200, "zip".getBytes(), "Content-Disposition", "attachment; filename=\"roms/Space+Game.zip\"");
            else
                ScriptedServer.reply(ex, 200, "zip".getBytes());
        });
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The two pages differ only in their form's action path.
            for (String name : new String[] { "named", "plain" }) {
                // The markup itself holds just an empty div; the form appears only as text inside
                // the script that fills it.
                server.put("/roms/" + name + ".php", "<html><body><div id=\"rom\"></div>\n<script type=\"text/javascript\">\n"
                        + "document.getElementById(\"rom\").innerHTML='<form method=\"POST\" action=\"" + dl.url("/dl/" + name)
                        + "\"><input type=\"hidden\" name=\"id\" value=\"42\"><input type=\"hidden\" name=\"key\" value=\"a b\">"
                        + "<input type=\"submit\" value=\"Go\"></form>';\n</script>\n</body></html>");
            }
            ProgressDialog pd = new ProgressDialog(activity);
            pd.show();
            String page = server.url("/roms/named.php");
            Descarga d = new CoolRomParser(activity).getFormData(pd, page);
            assertEquals(dl.url("/dl/named"), d.getUrl());
            assertEquals(page, d.getReferer());
            assertEquals(Downloader.sUserAgentDesktop, d.getUserAgent());
            List<NameValuePair> params = d.getParamsList();
            assertEquals(2, params.size());
            assertEquals("id=42", params.get(0).getName() + "=" + params.get(0).getValue());
            assertEquals("key=a b", params.get(1).getName() + "=" + params.get(1).getValue());
            // The parser posted the form once to learn the name, with "a b" encoded as a+b.
            assertEquals("POST id=42&key=a+b;", posted.toString());
            // The name drops the roms/ folder and turns the plus into a space.
            assertEquals("Space Game.zip", d.getDestino());

            // No Content-Disposition: the page's last segment names the file.
            d = new CoolRomParser(activity).getFormData(null, server.url("/roms/plain.php"));
            // This call passes no progress dialog at all.
            assertEquals(dl.url("/dl/plain"), d.getUrl());
            assertEquals("plain.php", d.getDestino());
        } finally {
            dl.stop();
        }
    }

    @Test
    public void parseOnAWorkerShowsItsOwnProgressDialog() throws Exception {
        server.put("/roms/p.php", "<html><body>rom</body></html>");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ProgressDialog pd = new ProgressDialog(activity);
        // getDocument runs on a plain thread and is handed a dialog that was never shown.
        Thread worker = new Thread(() -> {
            try {
                new BaseParser(activity).getDocument(server.url("/roms/p.php"), pd, null, null, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        worker.join();
        // Runs queued main-thread work before the new dialog is checked.
        idle();
        assertTrue(BaseParser.hasNewDialog());
        assertTrue(BaseParser.getNewDialog().isShowing());
        assertEquals(activity.getString(com.actionbarsherlock.R.string.interpretando),
                shadowOf(BaseParser.getNewDialog()).getMessage().toString());
    }
}
