/*
 * Checks the settings dialog Main opens for a record handed in by intent. It covers what the
 * dialog shows for a file's type, size and folder, how the thread seek bar and the existing-file
 * choice behave, and what Save, Cancel and the chooser button do. It also checks how picked or
 * stored folders set the path for each file type. settingsFor waits for a new dialog that has a
 * Save button, so each test reads the dialog it just caused.
 */
package com.dorderel.thedownloader;

import static com.dorderel.thedownloader.MainTest.downloads;
import static com.dorderel.thedownloader.MainTest.fromBrowser;
import static com.dorderel.thedownloader.MainTest.rowText;
import static com.dorderel.thedownloader.MainTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.objects.Descarga;
import com.dorderel.thedownloader.objects.DescargaDBAdapter;
import com.dorderel.thedownloader.objects.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsDialogTest extends AppTest {
    static final String KEY = "com.dorderel.thedownloader.";

    Dialog settingsFor(ActivityController<Main> c, Descarga d) throws Exception {
        // The dialog shown before is remembered so that only one opened after this intent is
        // accepted; requiring btnSave also rules out other dialogs such as the server chooser.
        final Dialog before = ShadowDialog.getLatestDialog();
        c.newIntent(new Intent(app, Main.class).putExtra(KEY + "descarga", d));
        waitFor("settings dialog", 10000, () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnSave) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void tap(ListView folders, String name) {
        // Starts at 1 because item 0 is the entry for the parent folder; the click is handled by
        // position, so a null view works.
        for (int i = 1; i < folders.getAdapter().getCount(); i++)
            if (((File) folders.getAdapter().getItem(i)).getName().equals(name))
                folders.performItemClick(null, i, 0);
    }

    @Test
    public void dialogShowsTheDownloadAndRestartReplacesTheFile() throws Exception {
        byte[] body = TestServer.data(20480);
        server.put("/f/song.mp3", body);
        File old = downloads("song.mp3");
        old.getParentFile().mkdirs();
        // A 30000-byte file already at the target makes the dialog show its existing-file choices;
        // restarting must replace it with the 20480-byte body.
        FileOutputStream out = new FileOutputStream(old);
        out.write(new byte[30000]);
        out.close();
        ActivityController<Main> c = startMain();
        Dialog d = settingsFor(c, fromBrowser(server.url("/f/song.mp3"), "song.mp3", body.length));

        assertEquals("song.mp3", text(d, R.id.fileName));
        assertEquals("Audio", text(d, R.id.filetype));
        assertEquals(old.getParent(), text(d, R.id.path));
        // 20480 bytes shows as "20 KB".
        assertEquals("20 KB", text(d, R.id.fileSize));
        assertEquals(View.VISIBLE, d.findViewById(R.id.linearThreads).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.linearExists).getVisibility());
        SeekBar threads = (SeekBar) d.findViewById(R.id.threads);
        assertEquals(8, threads.getMax());
        // Setting 0 and ending the touch snaps the bar back to 1, the fewest threads; its max is
        // 8.
        threads.setProgress(0);
        shadowOf(threads).getOnSeekBarChangeListener().onStopTrackingTouch(threads);
        assertEquals(1, threads.getProgress());
        assertEquals("1", text(d, R.id.numThreads));

        ((RadioButton) d.findViewById(R.id.restart)).setChecked(true);
        d.findViewById(R.id.btnSave).performClick();
        waitFor("download complete", 30000, () -> "Download complete".equals(rowText(c.get(), 0, R.id.descripcion)));
        assertArrayEquals(body, Files.readAllBytes(old.toPath()));
        // Restarting keeps the same destination path rather than writing under a new name.
        assertEquals(old.getAbsolutePath(), new DescargaDBAdapter(app).getDescargas().get(0).getDestino());
    }

    @Test
    public void unknownSizeHidesThreadsAndCancelDropsTheDownload() throws Exception {
        ActivityController<Main> c = startMain();
        // Size -1 means unknown, so the threads and existing-file rows are hidden.
        Dialog d = settingsFor(c, fromBrowser(server.url("/f/any.bin"), "any.bin", -1));
        assertEquals("File size unknown", text(d, R.id.fileSize));
        assertEquals(View.GONE, d.findViewById(R.id.linearThreads).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.linearExists).getVisibility());
        // The row already exists while the dialog is open; Cancel removes both the row and the
        // record.
        assertEquals(1, rows(c.get()));
        d.findViewById(R.id.btnCancel).performClick();
        idle();
        assertEquals(0, rows(c.get()));
        assertTrue(new DescargaDBAdapter(app).getDescargas().isEmpty());
    }

    @Test
    public void jdButtonOpensTheServerChooserForTheUrl() throws Exception {
        ActivityController<Main> c = startMain();
        Dialog d = settingsFor(c, fromBrowser(server.url("/f/any.bin"), "any.bin", -1));
        // The button opens a second dialog that holds the server list view.
        d.findViewById(R.id.jd).performClick();
        Dialog jd = ShadowDialog.getLatestDialog();
        assertNotSame(d, jd);
        assertTrue(jd.isShowing());
        assertTrue(jd.findViewById(R.id.listaJd) instanceof ListView);
    }

    @Test
    public void folderPickerStoresTheTypeFolderForThisAndTheNextDownload() throws Exception {
        byte[] body = TestServer.data(5000);
        server.put("/f/clip.mp4", body);
        server.put("/f/clip2.mp4", body);
        // With folders a and movies under download, the picker lists three items: the parent entry
        // plus these two.
        File base = new File(Environment.getExternalStorageDirectory(), "download");
        new File(base, "a").mkdirs();
        new File(base, "movies").mkdirs();
        ActivityController<Main> c = startMain();
        Dialog d = settingsFor(c, fromBrowser(server.url("/f/clip.mp4"), "clip.mp4", body.length));
        assertEquals("Video", text(d, R.id.filetype));
        d.findViewById(R.id.edit_filetype).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView folders = (ListView) pick.findViewById(R.id.list);
        assertEquals(base.getAbsolutePath(), text(pick, R.id.path));
        assertEquals(3, folders.getAdapter().getCount());
        // Item 0 goes up a level; tap then walks back down into download and then movies.
        folders.performItemClick(null, 0, 0);
        assertEquals(base.getParent(), text(pick, R.id.path));
        tap(folders, "download");
        tap(folders, "movies");
        File movies = new File(base, "movies");
        assertEquals(movies.getAbsolutePath(), text(pick, R.id.path));
        // OK saves the folder under the key for the file's type, folderVideo for an mp4, and makes
        // it the settings dialog's path.
        pick.findViewById(R.id.btnOk).performClick();

        assertEquals(movies.getAbsolutePath(), Prefs.getString(app, "folderVideo", null));
        assertEquals(movies.getAbsolutePath(), text(d, R.id.path));
        d.findViewById(R.id.btnSave).performClick();
        waitFor("download complete", 30000, () -> "Download complete".equals(rowText(c.get(), 0, R.id.descripcion)));
        assertArrayEquals(body, Files.readAllBytes(new File(movies, "clip.mp4").toPath()));

        // A second mp4 opens with the saved folder already chosen.
        Dialog next = settingsFor(c, fromBrowser(server.url("/f/clip2.mp4"), "clip2.mp4", body.length));
        assertEquals(movies.getAbsolutePath(), text(next, R.id.path));
        next.findViewById(R.id.btnCancel).performClick();
    }

    @Test
    public void typeLabelPicksTheFolderKey() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A relative folder is resolved against external storage and saved back as absolute, while
        // an absolute type folder is used as it is.
        Prefs.put(app, "folder", "Stuff");
        Prefs.put(app, "folderImage", "/pictures");
        ActivityController<Main> c = startMain();
        Dialog d = settingsFor(c, fromBrowser(server.url("/f/notes.xyz"), "notes.xyz", -1));
        assertEquals("Other", text(d, R.id.filetype));
        assertEquals(storage + "/Stuff", text(d, R.id.path));
        assertEquals(storage + "/Stuff", Prefs.getString(app, "folder", null));
        ((EditText) d.findViewById(R.id.fileName)).setText("notes.png");
        assertEquals("Image", text(d, R.id.filetype));
        assertEquals("/pictures", text(d, R.id.path));
        d.findViewById(R.id.btnCancel).performClick();
    }
}
