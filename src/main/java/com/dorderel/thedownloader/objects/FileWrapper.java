/*
 * Writes downloaded bytes to a download's target file, continuing after whatever is already on
 * disk, and keeps a running count of the file's length. The constructor opens a buffered stream in
 * append mode, and each write call goes straight through to disk before fileSize grows; finish
 * flushes and closes the streams after the last write. A second path, doWrite, hands a batch of
 * Unit buffers to a background thread that waits for any earlier batch and then rereads the length
 * from disk.
 */
package com.dorderel.thedownloader.objects;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileWrapper {

    public static final String TAG = "FileWrapper";
    /**
     * Set while a background batch is writing; doWrite threads poll it so batches run one at a
     * time.
     */
    boolean isWriting = false;
    private static final int maxSize = 75;
    /**
     * Starts at the file's existing length, so callers can resume from that offset.
     */
    long fileSize = 0;
    ArrayList<Unit> content;
    BufferedOutputStream bout;
    FileOutputStream fos;
    File file;

    public FileWrapper() {
        content = new ArrayList<Unit>();
    }

    public FileWrapper(Descarga d) throws FileNotFoundException {
        File f = d.getFile();
        file = f;
        content = new ArrayList<Unit>();

        boolean isNull = false;

        // If reading the length throws, the file is later opened for overwriting instead of
        // appending.
        try {
            f.length();
        } catch (Exception ex) {
            isNull = true;
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            try {
                f.createNewFile();
            } catch (Exception ex1) {

            }
        }

        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // Example: a partial file of 5000 bytes gives fileSize 5000, and later writes go after
        // byte 5000.
        fileSize = f.length();

        try {
            // solo se anade al final si el fichero se pudo leer
            fos = new FileOutputStream(f.getAbsolutePath(), !isNull);
            bout = new BufferedOutputStream(fos, 8192);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error initializing: " + e.getLocalizedMessage());
            e.printStackTrace();
            throw e;
        }

    }

    public long getFileSize() {
        return fileSize;
    }

    public void write(byte[] bs, int count) throws IOException {
        write(bs, count, false);
    }

    /**
     * Writes synchronously and flushes each time. forced is ignored. A failed write is thrown to
     * the caller and does not add to fileSize.
     */
    public void write(byte[] bs, int count, boolean forced) throws IOException {
        try {
            bout.write(bs, 0, count);
            bout.flush();
        } catch (IOException e) {
            Log.e(TAG, "Error: " + e.getLocalizedMessage());
            e.printStackTrace();
            throw e;
        }
        fileSize += count;
    }

    private void doWrite() {
        // Swaps in a fresh list so units queued after this call go into the next batch, not the
        // one being written.
        final ArrayList<Unit> temp = content;
        content = new ArrayList<Unit>();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                long total = 0;
                // Waits in 150 ms steps while an earlier batch is still writing.
                while (isWriting) {
                    try {
                        Thread.sleep(150);
                    } catch (Exception ex) {
                    }
                }

                long time = System.currentTimeMillis();
                isWriting = true;
                try {
                    for (Unit u : temp) {
                        bout.write(u.data, 0, u.count);
                        try {
                            bout.flush();
                        } catch (Exception ex) {
                            Log.e(TAG,
                                    "Error flushing: "
                                            + ex.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                        total += u.count;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error writing: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                isWriting = false;
                // Reread from disk after the batch, so the count reflects what reached the file
                // even when a unit failed partway.
                fileSize = file.length();
                Log.i(TAG, "Written " + total + " bytes in "
                        + (System.currentTimeMillis() - time) + " ms");
            }
        });
        t.start();
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void finish() {
        // Each step has its own try, so a failed flush still lets both streams be closed.
        try {
            bout.flush();
        } catch (Exception ex) {
            Log.e(TAG, "Error finishing: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        try {
            bout.close();
        } catch (Exception ex) {
            Log.e(TAG, "Error finishing: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        try {
            fos.close();
        } catch (Exception ex) {
            Log.e(TAG, "Error finishing: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Only removes the file; the streams are not closed here.
     */
    public void delete() {
        try {
            file.delete();
        } catch (Exception ex) {
            Log.e(TAG, "Error deleting: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * One queued chunk: the buffer and how many bytes from its start are valid.
     */
    private class Unit {
        public Unit(byte[] d, int c) {
            data = d;
            count = c;
        }

        byte[] data;
        int count;
    }
}
