/*
 * Stores download records in one SQLite table and converts rows to and from Descarga objects. The
 * getters and addDescarga open the database, run their query or change and close it again, so they
 * leave the connection closed; addDescarga runs a lookup first and so reopens afterwards.
 * updateDescarga is static and works through one shared instance, built on first use and cleared
 * by destroy. It waits while another update is running and retries until its update succeeds.
 * Schema versions from 4 upward are migrated step by step in the helper; any other older version
 * loses its table.
 */
package com.dorderel.thedownloader.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Adaptador de la base de datos
 */

public class DescargaDBAdapter {

    private static final boolean debug = false;
    /**
     * Column names used by the create statement, the upgrade steps, the insert and update values
     * and rowToDescarga, so each is referenced in all of them; renaming one would no longer match
     * the column in databases that already exist.
     */
    public static final String KEY_DESCARGA_ID = "_id";
    public static final String KEY_DESCARGA_URL = "url";
    public static final String KEY_DESCARGA_DESTINO = "destino";
    public static final String KEY_DESCARGA_PROGRESO = "progreso";
    public static final String KEY_DESCARGA_ESTADO = "estado";
    public static final String KEY_DESCARGA_SIZE = "size";
    public static final String KEY_DESCARGA_DOWNLOADED = "downloaded";
    public static final String KEY_DESCARGA_TIME = "time";
    public static final String KEY_DESCARGA_COMPLETE = "complete";
    public static final String KEY_DESCARGA_USER_AGENT = "user_agent";
    public static final String KEY_DESCARGA_ORIGIN = "origin";
    public static final String KEY_DESCARGA_COOKIE = "cookie";
    public static final String KEY_DESCARGA_USERNAME = "username";
    public static final String KEY_DESCARGA_PASSWORD = "password";
    public static final String KEY_DESCARGA_ISCONFIG = "isconfig";
    public static final String KEY_DESCARGA_SHOW_DIALOG = "show_dialog";
    public static final String KEY_DESCARGA_PARAMS = "params";
    public static final String KEY_DESCARGA_CHUNKS = "chunks";
    public static final String KEY_DESCARGA_CHUNKS_INFO = "chunk_info";
    public static final String KEY_DESCARGA_ORDEN = "download_order";
    public static final String KEY_DESCARGA_PORT = "port";
    public static final String DATABASE_DESCARGA_TABLE = "descargas";
    /**
     * Full schema for new installs, including every column that onUpgrade adds one at a time; a
     * new column has to go both here and into a further upgrade step.
     */
    private static final String DATABASE_DESCARGA_CREATE =
            "create table " + DATABASE_DESCARGA_TABLE + " ("
                    + KEY_DESCARGA_ID + " integer primary key autoincrement, "
                    + KEY_DESCARGA_URL + " text, "
                    + KEY_DESCARGA_DESTINO + " text, "
                    + KEY_DESCARGA_PROGRESO + " text, "
                    + KEY_DESCARGA_ESTADO + " integer, "
                    + KEY_DESCARGA_SIZE + " integer, "
                    + KEY_DESCARGA_DOWNLOADED + " integer, "
                    + KEY_DESCARGA_TIME + " integer, "
                    + KEY_DESCARGA_COMPLETE + " integer, "
                    + KEY_DESCARGA_USER_AGENT + " text, "
                    + KEY_DESCARGA_ORIGIN + " text, "
                    + KEY_DESCARGA_COOKIE + " text, "
                    + KEY_DESCARGA_USERNAME + " text, "
                    + KEY_DESCARGA_PASSWORD + " text, "
                    + KEY_DESCARGA_PARAMS + " text, "
                    + KEY_DESCARGA_ISCONFIG + " integer, "
                    + KEY_DESCARGA_CHUNKS + " integer, "
                    + KEY_DESCARGA_CHUNKS_INFO + " text, "
                    + KEY_DESCARGA_ORDEN + " integer, "
                    + KEY_DESCARGA_PORT + " integer, "
                    + KEY_DESCARGA_SHOW_DIALOG + " integer)";
    private static final String TAG = "DescargaDBAdapter";
    /**
     * Database file name passed to the helper; it happens to equal the table name.
     */
    public static final String DATABASE_NAME = "descargas";
    /**
     * The last check in onUpgrade compares against the literal 13, so adding a version step means
     * changing that check too, otherwise a table migrated to the new number would be dropped.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * Shared instance used only by the static updateDescarga; create fills it and destroy clears
     * it, while other callers build their own adapters.
     */
    private static DescargaDBAdapter db = null;
    /**
     * Guard flag so only one updateDescarga runs at a time; updateDescarga is also synchronized on
     * the class, so the check and the set cannot interleave.
     */
    private static boolean isUpdating = false;
    private final Context mCtx;
    /**
     * Replaced by a new helper on every open attempt.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Writable handle, valid only while isOpen is true.
     */
    private SQLiteDatabase mDb;
    /**
     * Whether open succeeded since the last close, so a repeated open does nothing and close only
     * closes a helper that was opened.
     */
    private boolean isOpen = false;

    /**
     * Builds the shared instance if none exists and opens it; an existing instance is reused and
     * just reopened.
     */
    private static void create(Context c) {
        if (db == null)
            db = new DescargaDBAdapter(c);

        db.open();
    }

    /**
     * Closes and drops the shared instance so the next updateDescarga builds a new one; any
     * failure while closing, including there being no instance, is ignored.
     */
    public static void destroy() {

        try {
            db.close();
        } catch (Exception e) {
        }
        db = null;
    }

    public DescargaDBAdapter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Abre la base de datos, reintentando hasta conseguirlo.
     * 
     * @return this (self reference), allowing this to be chained in an
     *         initialisation call.
     */
    public synchronized DescargaDBAdapter open() throws SQLException {

        // Retries at once with a fresh helper until a writable database is obtained, so this
        // blocks for as long as opening keeps failing; errors from getWritableDatabase are logged
        // and retried rather than passed to the caller.
        while (!isOpen) {
            mDbHelper = new DatabaseHelper(mCtx);
            try {
                mDb = mDbHelper.getWritableDatabase();
                isOpen = true;
            } catch (Exception ex) {
                Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            }
        }
        return this;
    }

    /**
     * Cierra base de datos
     */
    public synchronized void close() {

        // Closing the helper also closes mDb; the flag is reset either way.
        if (isOpen)
            mDbHelper.close();
        isOpen = false;
    }

    /**
     * Delegates to Auth.md5 on the given string and does not touch the database.
     */
    public String getHash(String string) {
        return Auth.md5(string);
    }

    /**
     * Comienza una transaccion para editar la base de datos.
     */
    public void beginTransaction() {
        // Raw BEGIN on mDb: the adapter must already be open, and commit must run before any
        // method here that calls close when it finishes.
        mDb.execSQL("BEGIN");

    }

    /**
     * Actualiza la transaccion para editar la base de datos.
     */
    public void commit() {
        mDb.execSQL("COMMIT");
    }

    /**
     * Devuelve todas las entradas de la base de datos (descargas)
     * 
     * @return array con todas las entradas de la db.
     */
    public synchronized ArrayList<Descarga> getDescargas() {

        ArrayList<Descarga> descargas = new ArrayList<Descarga>();
        // Opens before the query and closes after it, so the returned list is detached and no
        // cursor or handle stays open.
        open();
        // Rows come back in download_order, lowest first; SQLite places rows with a NULL order
        // before all others in ascending order.
        Cursor c =
                mDb.rawQuery("SELECT * FROM "
                        + DATABASE_DESCARGA_TABLE + " ORDER BY "
                        + KEY_DESCARGA_ORDEN + " ASC", null);
        // On an empty table moveToFirst leaves the cursor past the end, so the loop runs zero
        // times and an empty list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            descargas.add(rowToDescarga(c));
            c.moveToNext();
        }
        c.close();
        close();
        return descargas;
    }

    /**
     * Devuelve la entrada[descarga] cuya id es la que coincide con entrada[id]
     * 
     * @param id
     *            La id que se desea buscar.
     * @return la descarga, o null si no existe.
     */
    public synchronized Descarga getDescarga(int id) {
        Cursor c = null;
        Descarga d = null;
        try {
            open();
            c =
                    mDb.rawQuery("SELECT * FROM "
                            + DATABASE_DESCARGA_TABLE + " WHERE "
                            + KEY_DESCARGA_ID + " = " + id, null);
            // When no row has this id, rowToDescarga throws reading the empty cursor; the
            // exception is logged and d stays null, which is how a missing id reaches callers such
            // as exists.
            c.moveToFirst();
            d = rowToDescarga(c);
        } catch (Exception ex) {
            Log.e(TAG, "Error GetDescarga Int: " + ex.getLocalizedMessage());
        }

        // Outside the try so the cursor is released whether or not the row could be read.
        if (c != null && !c.isClosed()) {
            c.close();
        }

        // This also closes any connection the caller had opened on this instance.
        close();
        return d;
    }

    /**
     * Obtain a Descarga with a given URL
     */
    public synchronized Descarga getDescarga(String url) {
        Cursor c = null;
        Descarga d = null;
        try {
            open();
            c =
                    mDb.rawQuery("SELECT * FROM "
                            + DATABASE_DESCARGA_TABLE + " WHERE "
                            + KEY_DESCARGA_URL + " = ?",
                            new String[] { url });
            // The URL is matched exactly, as a parameter; when several rows match, the first is
            // returned.
            c.moveToFirst();

            d = rowToDescarga(c);
        } catch (Exception ex) {
            Log.e(TAG, "Error GetDescarga String: "
                    + ex.getLocalizedMessage());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        close();
        return d;
    }

    /**
     * Crea una entrada en la base de datos y devuelve la id
     * 
     * @return valor que devuelve la insercion en la base de datos
     */
    public synchronized long addDescarga(Descarga d) {

        // Stays -1 when a row with this URL already exists, the same value insert gives on
        // failure.
        long res = -1;
        try {

            // The lookup by URL opens and closes the database itself, which is why open is called
            // again below.
            Descarga des = getDescarga(d.getUrl());
            if (des == null) {

                // Reached only when no row has this URL, so the removal that follows can only
                // delete a row sharing d's id.
                open();

                // si ya existe, lo borramos y lo insertamos de nuevo
                removeDescarga(d);

                // _id is not set; the autoincrement key assigns it and insert returns it.
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_DESCARGA_URL, d.getUrl());
                initialValues.put(KEY_DESCARGA_DESTINO,
                        d.getDestino());
                initialValues.put(KEY_DESCARGA_PROGRESO,
                        d.getProgreso());
                initialValues.put(KEY_DESCARGA_ESTADO, d.getEstado());
                initialValues.put(KEY_DESCARGA_SIZE, d.getSize());
                initialValues.put(KEY_DESCARGA_DOWNLOADED,
                        d.getDownloaded());
                initialValues.put(KEY_DESCARGA_TIME, d.getTime());
                initialValues.put(KEY_DESCARGA_COMPLETE,
                        d.getComplete());
                initialValues.put(KEY_DESCARGA_USER_AGENT,
                        d.getUserAgent());
                initialValues.put(KEY_DESCARGA_ORIGIN, d.getReferer());
                initialValues.put(KEY_DESCARGA_COOKIE, d.getCookie());
                initialValues.put(KEY_DESCARGA_USERNAME,
                        d.getUsername());
                initialValues.put(KEY_DESCARGA_PASSWORD,
                        d.getPassword());
                initialValues.put(KEY_DESCARGA_ISCONFIG,
                        d.getIsConfig());
                initialValues.put(KEY_DESCARGA_SHOW_DIALOG,
                        d.getShow_dialog());
                initialValues.put(KEY_DESCARGA_PARAMS,
                        d.getParams());
                initialValues.put(KEY_DESCARGA_CHUNKS,
                        d.getChunks());
                initialValues.put(KEY_DESCARGA_CHUNKS_INFO,
                        d.getChunkInfo());
                initialValues.put(KEY_DESCARGA_ORDEN, d.getOrder());
                try {
                    // insert returns the new row id, or -1 when SQLite rejects the row; an
                    // exception is logged and also leaves res at -1.
                    res = mDb.insert(DATABASE_DESCARGA_TABLE,
                            null, initialValues);
                } catch (Exception ex) {
                    Log.e(TAG,
                            "Error AddDescarga: "
                                    + ex.getLocalizedMessage());
                }
                close();
                // DescargaContainer is refreshed only when an insert was attempted, not when the
                // URL already existed.
                DescargaContainer.reloadDescargas(mCtx);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Any other failure, including one from the lookup, waits 100 ms and calls addDescarga
            // again, with no limit on attempts.
            res = addDescarga(d);
        }
        return res;
    }

    /**
     * Actualiza una entrada de la base de datos.
     * 
     * @param d
     *            Descarga con las nuevas variables
     * @return Numero de entradas afectadas
     */
    public static synchronized int updateDescarga(Context c, Descarga d,
            boolean forcedSize) {

        // Waits in 100 ms steps while isUpdating is still set by an earlier call.
        while (isUpdating) {

            try {

                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }

        isUpdating = true;
        // Builds and opens the shared instance on first use or after destroy.
        if (db == null) {
            create(c);
        }
        int res = -1;

        boolean recuperado = false;
        // Loops until one update completes without an exception, sleeping 100 ms between attempts;
        // because the method holds the class lock, a failing update blocks the caller and every
        // other updater.
        while (!recuperado) {
            try {
                // Reopens the shared instance, which may have been closed since the last call; if
                // opening throws, the instance is rebuilt.
                db.open();

            } catch (Exception ex) {
                create(c);
            }

            ContentValues initialValues = new ContentValues();
            try {
                initialValues.put(KEY_DESCARGA_URL, d.getUrl());
                initialValues.put(KEY_DESCARGA_DESTINO,
                        d.getDestino());
                // An empty progress string is left out of the values, so the stored progress keeps
                // its previous value instead of being blanked.
                if (d.getProgreso().length() != 0)

                    initialValues
                            .put(KEY_DESCARGA_PROGRESO,
                                    d.getProgreso());
                initialValues.put(KEY_DESCARGA_ESTADO,
                        d.getEstado());
                // si no hay size ni forced no se guarda
                if (d.getSize() > 0L || forcedSize)
                    initialValues.put(KEY_DESCARGA_SIZE, d.getSize());
                initialValues.put(KEY_DESCARGA_DOWNLOADED,
                        d.getDownloaded());
                // The time column records when this update ran, not d.getTime(); addDescarga, by
                // contrast, stores d.getTime().
                initialValues.put(KEY_DESCARGA_TIME,
                        System.currentTimeMillis());
                initialValues.put(KEY_DESCARGA_COMPLETE,
                        d.getComplete());
                initialValues.put(KEY_DESCARGA_USER_AGENT,
                        d.getUserAgent());
                initialValues.put(KEY_DESCARGA_ORIGIN, d.getReferer());
                initialValues.put(KEY_DESCARGA_COOKIE, d.getCookie());
                initialValues.put(KEY_DESCARGA_USERNAME,
                        d.getUsername());
                initialValues.put(KEY_DESCARGA_PASSWORD,
                        d.getPassword());
                initialValues.put(KEY_DESCARGA_ISCONFIG,
                        d.getIsConfig());
                initialValues.put(KEY_DESCARGA_SHOW_DIALOG,
                        d.getShow_dialog());
                initialValues.put(KEY_DESCARGA_PARAMS,
                        d.getParams());
                initialValues.put(KEY_DESCARGA_CHUNKS,
                        d.getChunks());
                initialValues.put(KEY_DESCARGA_ORDEN, d.getOrder());

                String chunk_info =
                        d.getChunkInfo();
                // As with progress, a short value keeps the previously stored chunk info instead
                // of overwriting it.
                if (chunk_info.length() > 8)
                    // solo se guarda si tiene mas de 8 caracteres
                    initialValues.put(KEY_DESCARGA_CHUNKS_INFO,
                            d.getChunkInfo());

                // db can be null here if destroy ran on another thread, since destroy is not
                // synchronized with this method.
                if (db == null) {

                    Log.w(TAG, "Recreating DB!");
                    create(c);
                }

                // Matches by id only, through the shared instance's handle; the affected row count
                // is returned, 0 when no row has that id.
                res =
                        db.mDb.update(DATABASE_DESCARGA_TABLE,
                                initialValues,
                                KEY_DESCARGA_ID + " = " + d.getId(), null);

                recuperado = true;
            } catch (Exception ex) {
                Log.e(TAG, "Error updating: "
                        + ex.getLocalizedMessage());
                Log.e(TAG, "Waiting...");
                try {

                    Thread.sleep(100);
                } catch (Exception ex1) {
                }
            }

        }
        isUpdating = false;
        return res;
    }

    /**
     * Borra el registro de la base de datos.
     * 
     * @param d
     *            descarga a borrar (por id o url)
     * @return devuelve mayor que cero si se cumple con exito
     */
    public int removeDescarga(Descarga d) {
        // -1 means the delete threw; otherwise it is the number of rows removed, which may be 0 or
        // more than 1, since id and URL are matched with OR.
        int res = -1;
        try {
            // Deletes by id OR the exact URL, so a single call may remove more than one row. Expects
            // mDb to be open already.
            res =
                    mDb.delete(DATABASE_DESCARGA_TABLE,
                            KEY_DESCARGA_ID + " = " + d.getId()
                                    + " OR " + KEY_DESCARGA_URL
                                    + " = ?",
                            new String[] { d.getUrl() });
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
        }
        // The container is reloaded even when the delete failed.
        DescargaContainer.reloadDescargas(mCtx);
        return res;
    }

    /**
     * 
     * devuelve la descarga correspondiente a la column del puntero
     */
    private Descarga rowToDescarga(Cursor c) {
        // Each column is read by name, not position, so tables built by onCreate and tables
        // extended by onUpgrade, whose column orders differ, map the same way; a name missing from
        // the cursor makes getColumnIndex return -1 and the read fail.
        Descarga d = new Descarga();

        d.setId(c.getInt(c.getColumnIndex(KEY_DESCARGA_ID)));
        d.setUrl(c.getString(c.getColumnIndex(KEY_DESCARGA_URL)));
        d.setDestino(c.getString(c
                .getColumnIndex(KEY_DESCARGA_DESTINO)));
        d.setProgreso(c.getString(c
                .getColumnIndex(KEY_DESCARGA_PROGRESO)));
        d.setEstado(c.getInt(c.getColumnIndex(KEY_DESCARGA_ESTADO)));
        d.setSize(c.getLong(c.getColumnIndex(KEY_DESCARGA_SIZE)));
        d.setDownloaded(c.getLong(c
                .getColumnIndex(KEY_DESCARGA_DOWNLOADED)));
        d.setTime(c.getLong(c.getColumnIndex(KEY_DESCARGA_TIME)));
        d.setComplete(c
                .getInt(c.getColumnIndex(KEY_DESCARGA_COMPLETE)));
        d.setUserAgent(c.getString(c
                .getColumnIndex(KEY_DESCARGA_USER_AGENT)));
        d.setReferer(c.getString(c
                .getColumnIndex(KEY_DESCARGA_ORIGIN)));
        d.setCookie(c.getString(c
                .getColumnIndex(KEY_DESCARGA_COOKIE)));
        d.setUsername(c.getString(c
                .getColumnIndex(KEY_DESCARGA_USERNAME)));
        d.setPassword(c.getString(c
                .getColumnIndex(KEY_DESCARGA_PASSWORD)));
        d.setIsConfig(c.getInt(c
                .getColumnIndex(KEY_DESCARGA_ISCONFIG)));
        // show_dialog is stored as an integer and only exactly 1 reads back as true.
        d.setShow_dialog(c.getInt(c
                .getColumnIndex(KEY_DESCARGA_SHOW_DIALOG)) == 1);
        d.setParams(c.getString(c
                .getColumnIndex(KEY_DESCARGA_PARAMS)));
        d.setChunks(c.getInt(c
                .getColumnIndex(KEY_DESCARGA_CHUNKS)));
        d.setChunkInfo(c.getString(c
                .getColumnIndex(KEY_DESCARGA_CHUNKS_INFO)));
        d.setOrder(c.getInt(c.getColumnIndex(KEY_DESCARGA_ORDEN)));
        // Sizes of 1024 bytes or less are treated as unknown: a stored 1024 becomes -1, while 1025
        // is kept.
        if (d.getSize() <= 1024)
            d.setSize(-1);

        return d;

    }

    /**
     * 
     * Comprueba si existe una descarga
     */
    public static boolean exists(Context c, Descarga descarga) {

        try {

            // Uses a new adapter rather than the shared one; getDescarga opens and closes it, and
            // a null result, also returned when the lookup fails, means false.
            DescargaDBAdapter db = new DescargaDBAdapter(c);
            Descarga d = db.getDescarga(descarga.getId());
            if (d == null)
                return false;
            else
                return true;
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            ex.printStackTrace();

        }
        return false;
    }

    /**
     * 
     * Helper para crear y actualizar la base de datos (ver onUpgrade)
     * 
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file has no tables yet, creating the full current
            // schema.
            db.execSQL(DATABASE_DESCARGA_CREATE);
        }

        /**
         * 
         * Update pata a pata
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {

            // Each step handles one version and advances oldVersion, so the checks fall through in
            // order: starting from 10, the chunk_info, download_order and port columns are added
            // and oldVersion ends at 13.
            if (oldVersion == 4) {
                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_COOKIE + " text");
                oldVersion = 5;

            }

            if (oldVersion == 5) {
                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_USERNAME + " text");
                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_PASSWORD + " text");
                oldVersion = 6;

            }

            if (oldVersion == 6) {

                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_ISCONFIG + " integer");
                oldVersion = 7;

            }

            if (oldVersion == 7) {

                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_SHOW_DIALOG + " integer");
                oldVersion = 8;

            }

            if (oldVersion == 8) {

                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_PARAMS + " text");
                oldVersion = 9;

            }

            if (oldVersion == 9) {

                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_CHUNKS + " integer");
                oldVersion = 10;

            }

            if (oldVersion == 10) {

                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_CHUNKS_INFO + " text");
                oldVersion = 11;

            }

            if (oldVersion == 11) {

                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_ORDEN + " integer");
                oldVersion = 12;

            }

            if (oldVersion == 12) {

                db.execSQL("ALTER TABLE "
                        + DATABASE_DESCARGA_TABLE + " ADD COLUMN "
                        + KEY_DESCARGA_PORT + " integer");
                oldVersion = 13;

            }

            // A version no step matched, such as 3, skips every block above and ends here, so its
            // table and all rows are dropped and rebuilt from the full schema.
            if (oldVersion != 13) {

                Log.w(TAG, "Upgrading database from version "
                        + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS "
                        + DATABASE_DESCARGA_TABLE);
                onCreate(db);

            }

        }
    }

}
