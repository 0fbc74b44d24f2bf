/*
 * Runs Downloader and FileWrapper against local HTTP servers. It covers the text GET and POST
 * helpers and what each returns on errors, file names read from Content-Disposition, and redirect
 * following. It also covers silent binary downloads, a body cut short, the default folder and
 * targets that cannot be opened or written. The last test runs a download whose reads keep failing
 * until the server starts sending the ranges asked for.
 */
package com.dorderel.thedownloader.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Environment;

import com.dorderel.thedownloader.AppTest;
import com.dorderel.thedownloader.ScriptedServer;
import com.dorderel.thedownloader.TestServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class DownloaderTest extends AppTest {

    @Test
    public void getAndPostHelpersReturnBodiesAndDocumentedValuesOnErrors() throws Exception {
        // This server answers 200 with the request body, so a POST returns its own form encoding.
        ScriptedServer echo = new ScriptedServer(ex -> ScriptedServer.reply(ex, 200, ex.getRequestBody().readAllBytes()));
        try {
            server.put("/page", "line1\r\nline2");
            Downloader dl = new Downloader();
            assertEquals("line1\r\nline2", dl.getUrlContent(server.url("/page"), null, app, true));
            // getUrlContent keeps the CRLF as sent, while download rejoins the lines with a
            // newline after each one.
            assertEquals("line1\nline2\n", dl.download(server.url("/page")));
            List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"),
                    new BasicNameValuePair("b", "x y"));
            // The pairs are form encoded, so the space in "x y" travels as a plus.
            assertEquals("a=1&b=x+y", dl.sp(echo.url("/post"), params, app));
            assertEquals("a=1&b=x+y", dl.sendPost(echo.url("/post"), params, null));

            assertEquals("", dl.getUrlContent(server.url("/missing"), null, app, true));
            assertEquals("", dl.download(server.url("/missing")));
            // On 404 only sp reports the status; the other three return an empty string.
            assertEquals("Status: 404", dl.sp(server.url("/missing"), params, app));
            assertEquals("", dl.sendPost(server.url("/missing"), params, null));
        } finally {
            echo.stop();
        }
    }

    @Test
    public void fileNameFromDispositionAndRedirectionTarget() throws Exception {
        server.put("/named", "x", "Content-Disposition", "attachment; filename=\"dir/My+Song's.mp3\"");
        server.put("/plain", "x");
        server.put("/final", "x");
        // Every path gets a 302: /go leads to a page that exists, and any other path leads to one
        // that answers 404.
        ScriptedServer redirect = new ScriptedServer(ex -> ScriptedServer.reply(ex, 302, new byte[0],
                "Location", server.url(ex.getRequestURI().getPath().equals("/go") ? "/final" : "/missing")));
        try {
            Downloader dl = new Downloader();
            // The name loses its directory part, the plus becomes a space and the apostrophe is
            // dropped.
            assertEquals("My Songs.mp3", dl.getFileName(Uri.parse(server.url("/named"))));
            // No header, or no page at all, gives an empty name.
            assertEquals("", dl.getFileName(Uri.parse(server.url("/plain"))));
            assertEquals("", dl.getFileName(Uri.parse(server.url("/missing"))));

            assertEquals(server.url("/final"), dl.getRedirection(redirect.url("/go")));
            // A final answer other than 200 leaves the URL as it was.
            assertEquals(redirect.url("/lost"), dl.getRedirection(redirect.url("/lost")));
        } finally {
            redirect.stop();
        }
    }

    @Test
    public void downloadBinarySilentWritesTheFileAndNothingOn404() throws Exception {
        byte[] body = TestServer.data(30000);
        server.put("/bin", body);
        File dest = new File(app.getFilesDir(), "bin.dat");
        File none = new File(app.getFilesDir(), "none.dat");
        Downloader dl = new Downloader();
        dl.downloadBinarySilent(null, server.url("/bin"), dest.getAbsolutePath());
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        dl.downloadBinarySilent(null, server.url("/missing"), none.getAbsolutePath());
        // A 404 leaves no file behind.
        assertFalse(none.exists());
    }

    @Test
    public void aFailedBodyReadDoesNotEmptyLaterRequests() throws Exception {
        ScriptedServer cut = new ScriptedServer(ex -> {
            // The response declares 100 bytes, writes 10 and closes, so the client's read of the
            // body fails partway.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write(new byte[10]);
            ex.close();
        });
        try {
            server.put("/page", "ok");
            Downloader dl = new Downloader();
            assertEquals("", dl.getUrlContent(cut.url("/cut"), null, app, true));
            // The next request through the same Downloader still gets its whole body.
            assertEquals("ok", dl.getUrlContent(server.url("/page"), null, app, true));
        } finally {
            cut.stop();
        }
    }

    @Test
    public void bareFolderNameGoesUnderExternalStorage() {
        Prefs.put(app, "folder", "Music");
        // A folder preference with no leading slash is placed under external storage, with a
        // trailing slash added.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/",
                Downloader.getDownloadPath(app));
    }

    /**
     * Builds a 20000-byte download aimed at the given path.
     */
    static Descarga to(String url, String destino) {
        return new Descarga(0, url, destino, 0, "", 20000, 0, 0, "UA", "", null, null, -1);
    }

    @Test
    public void targetThatCannotBeOpenedOrWrittenIsReportedAsFailure() throws Exception {
        try {
            // The parent folder does not exist, so opening must throw IOException.
            new FileWrapper(to("http://h/a", app.getFilesDir() + "/no/such/a.zip"));
            fail("opened a file in a missing folder");
        } catch (IOException expected) {
        }
        // Writing to /dev/full fails with no space left, and that must surface as IOException.
        FileWrapper full = new FileWrapper(to("http://h/a", "/dev/full"));
        try {
            full.write(new byte[10], 10);
            fail("write to a full device succeeded");
        } catch (IOException expected) {
        }
        // The failed write counts no bytes, and finish can still be called afterwards.
        assertEquals(0, full.getFileSize());
        full.finish();
    }

    @Test(timeout = 120000)
    public void readsFailingUntilTheRetryLimitDoNotRewriteTheLastBuffer() throws Exception {
        final byte[] body = TestServer.data(20000);
        final AtomicInteger requests = new AtomicInteger();
        // First answer breaks off after 10000 bytes, the next 16 send no body, then ranges are served.
        ScriptedServer s = new ScriptedServer(ex -> {
            int n = requests.incrementAndGet();
            String range = ex.getRequestHeaders().getFirst("Range");
            // A header "bytes=N-" yields N: substring skips the six-character prefix and drops the
            // trailing dash.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            // Content-Length always claims the rest of the file from the requested offset, even
            // when no bytes follow.
            ex.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
            ex.getResponseBody().write(body, from, n == 1 ? 10000 : n <= 17 ? 0 : body.length - from);
            ex.close();
        });
        try {
            File dest = new File(app.getFilesDir(), "r.bin");
            Descarga d = to(s.url("/r.bin"), dest.getAbsolutePath());
            // The download takes the id its stored row receives before it starts.
            d.setId((int) new DescargaDBAdapter(app).addDescarga(d));
            new Downloader().downloadBinaryNotification(app, d, bindService());
            // The file must match byte for byte, so no failed read wrote an earlier buffer a
            // second time.
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        } finally {
            s.stop();
        }
    }
}
