/*
 * Loads the full text of a raw resource as a string.
 */
package com.dorderel.thedownloader.utils;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Util {

    /**
     * The whole text of a raw resource, read as UTF-8.
     */
    public static String getRawString(Resources res, int id) throws IOException {
        InputStream in = res.openRawResource(id);
        try {
            // The \A delimiter makes the whole stream a single token; an empty resource gives "".
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            in.close();
        }
    }
}
