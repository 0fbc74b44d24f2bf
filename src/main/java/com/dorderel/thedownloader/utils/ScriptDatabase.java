package com.dorderel.thedownloader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorderel.thedownloader.specific.Multipurpose;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browser's userscripts. They ship with the app in the assets folder "userscripts", one file
 * each ending in Multipurpose.USERSCRIPT_EXTENSION, and are loaded when the table is built: one
 * row for each "@include" URL pattern (with * as wildcard) of a script.
 */
public class ScriptDatabase extends SQLiteOpenHelper {
    public static final String TAG = "ScriptDatabase";
    private static final String DATABASE_NAME = "scripts";
    private static final int DATABASE_VERSION = 1;
    private static final String FOLDER = "userscripts";
    private static final Pattern INCLUDE = Pattern.compile("@include\\s+(\\S+)");
    private final Context context;

    public ScriptDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE scripts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pattern TEXT, source TEXT)");
        try {
            for (String name : context.getAssets().list(FOLDER)) {
                if (!name.endsWith(Multipurpose.USERSCRIPT_EXTENSION))
                    continue;
                InputStream in = context.getAssets().open(FOLDER + "/" + name);
                Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String source = s.hasNext() ? s.next() : "";
                in.close();
                Matcher m = INCLUDE.matcher(source);
                while (m.find()) {
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("pattern", m.group(1));
                    values.put("source", source);
                    db.insert("scripts", null, values);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading the userscripts: " + e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the table from the shipped scripts, whatever the versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS scripts");
        onCreate(db);
    }

    /**
     * The sources of the scripts with a pattern that matches url.
     */
    public List<String> getActive(String url) {
        List<String> active = new ArrayList<String>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT DISTINCT source FROM scripts WHERE ? GLOB pattern", new String[] { url });
        while (c.moveToNext()) {
            active.add(c.getString(0));
        }
        c.close();
        return active;
    }
}
