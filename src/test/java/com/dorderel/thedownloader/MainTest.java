package com.dorderel.thedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.objects.Descarga;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

    static Descarga fromBrowser(String url, String name, long size) {
        return new Descarga(0, url, name, 0, "", size, 0, 0, "UA", "", null, null, -1);
    }

    static String rowText(Main m, int position, int id) {
        ListView list = (ListView) m.findViewById(R.id.list);
        if (list.getChildCount() <= position)
            return null;
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void browserDownloadWithDialogArrivesWhole() throws Exception {
        byte[] body = TestServer.data(50000);
        server.put("/f/movie.zip", body);
        Intent i = new Intent(app, Main.class).putExtra("com.dorderel.thedownloader.descarga",
                fromBrowser(server.url("/f/movie.zip"), "movie.zip", body.length));
        final Main m = startMain(i).get();
        waitFor("settings dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnSave).performClick();
        waitFor("download complete", 20000, () -> "Download complete".equals(rowText(m, 0, R.id.descripcion)));
        File f = new File(Environment.getExternalStorageDirectory(), "download/movie.zip");
        assertArrayEquals(body, Files.readAllBytes(f.toPath()));
    }
}
