/*
 * Checks the SQLite-backed download store through DescargaDBAdapter. It covers adding a row,
 * refusing a second row for the same URL, reading by id and by URL, partial updates, and removal
 * through the adapter the download service hands out. A second test writes an older schema file by
 * hand at a chosen version, then opens it again. That pins which versions keep their rows and
 * which get an empty rebuilt table.
 */
package com.dorderel.thedownloader.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dorderel.thedownloader.AppTest;
import com.dorderel.thedownloader.services.FasterDownloadsService;

import org.junit.Test;

public class DescargaDBAdapterTest extends AppTest {

    /**
     * Builds an unsaved download for the given URL with size 5000 and cookie "c=1", the values the
     * reads below check.
     */
    static Descarga descarga(String url) {
        return new Descarga(0, url, "/sdcard/download/a.zip", 0, "", 5000, 0, 0, "UA", "c=1", "u", "p", 3);
    }

    @Test
    public void addRefusesSameUrlAndGetUpdateRemoveWork() {
        DescargaDBAdapter db = new DescargaDBAdapter(app);
        Descarga d = descarga("http://h/a.zip");
        d.setParams("k:::v");
        int id = (int) db.addDescarga(d);
        assertTrue(id > 0);
        // Adding the same URL a second time returns -1, and the row count stays at one.
        assertEquals(-1, db.addDescarga(descarga("http://h/a.zip")));
        assertEquals(1, db.getDescargas().size());

        Descarga byId = db.getDescarga(id);
        assertEquals("http://h/a.zip", byId.getUrl());
        assertEquals("c=1", byId.getCookie());
        assertEquals("k:::v", byId.getParams());
        assertEquals(5000, byId.getSize());
        assertEquals(id, db.getDescarga("http://h/a.zip").getId());
        assertNull(db.getDescarga(id + 1));

        byId.setEstado(3);
        byId.setProgreso("failed");
        byId.setSize(-1); // an unknown size is not written unless forced
        // Passing false keeps the stored 5000 because the size is -1, while state and progress
        // text are still written and one row is reported changed.
        assertEquals(1, DescargaDBAdapter.updateDescarga(app, byId, false));
        Descarga again = db.getDescarga(id);
        assertEquals(3, again.getEstado());
        assertEquals("failed", again.getProgreso());
        assertEquals(5000, again.getSize());

        // The app removes through the service's shared adapter, which it opens.
        assertEquals(1, FasterDownloadsService.getAdapter(app).removeDescarga(again));
        assertNull(db.getDescarga(id));
        // The container's list, read from the same store, is empty too once the row is gone.
        assertEquals(0, DescargaContainer.getDescargas(app).size());
    }

    /**
     * Replaces the database file with one that has only the older columns (no cookie or params)
     * and a single row, then stamps it with the given schema version.
     */
    private void oldDatabase(int version) {
        DescargaDBAdapter.destroy();
        app.deleteDatabase(DescargaDBAdapter.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DescargaDBAdapter.DATABASE_NAME), null);
        old.execSQL("create table descargas (_id integer primary key autoincrement, url text, destino text, progreso text, "
                + "estado integer, size integer, downloaded integer, time integer, complete integer, user_agent text, origin text)");
        ContentValues v = new ContentValues();
        v.put("url", "http://h/old.zip");
        v.put("destino", "/sdcard/old.zip");
        v.put("progreso", "");
        v.put("estado", 1004);
        v.put("size", 9000);
        v.put("downloaded", 100);
        old.insert("descargas", null, v);
        // This version number is what the adapter sees as the old version when it opens the file,
        // so it settles whether the row survives.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void upgradeFrom4KeepsRowsAndBelow4RebuildsTable() {
        oldDatabase(4);
        DescargaDBAdapter db = new DescargaDBAdapter(app);
        Descarga kept = db.getDescarga("http://h/old.zip");
        assertEquals("/sdcard/old.zip", kept.getDestino());
        assertEquals(9000, kept.getSize());
        kept.setCookie("s=2");
        kept.setParams("a:::b");
        DescargaDBAdapter.updateDescarga(app, kept, false);
        // Cookie and params survive a write and a read, so opening a version-4 file added those
        // columns and kept the old row.
        assertEquals("s=2", db.getDescarga(kept.getId()).getCookie());
        assertEquals("a:::b", db.getDescarga(kept.getId()).getParams());

        oldDatabase(3);
        db = new DescargaDBAdapter(app);
        // Opened from version 3, the old row is gone, and a fresh add still stores its cookie.
        assertEquals(0, db.getDescargas().size());
        assertTrue(db.addDescarga(descarga("http://h/new.zip")) > 0);
        assertEquals("c=1", db.getDescarga("http://h/new.zip").getCookie());
    }
}
