/*
 * Backs a list for browsing external storage, either to pick a folder or, through the filter
 * constructor, to pick files whose names contain a given text. reload lists the entries of
 * selectedPath, sorts them and puts the parent directory at position 0. It then shows the current
 * path in the given text view and enables the OK button only when that path is writable.
 * setSelectedPath moves to the entry at a position and reloads, so choosing position 0 goes up one
 * level.
 */
package com.dorderel.thedownloader.objects;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FolderAdapter extends BaseAdapter {

    private static final String TAG = "FolderAdapter";

    private final ArrayList<File> folders = new ArrayList<File>();
    private String selectedPath = "/";
    private final Activity activity;
    private final TextView selected;
    private final Button ok;
    /**
     * Only the filter constructor turns this on, and only then are files listed beside folders.
     */
    private boolean showfiles = false;
    private String fileFilter = null;
    private int fontColor = 0;

    /**
     * File-picking mode: starts in the download folder of external storage and lists files whose
     * names contain fileFilter.
     */
    public FolderAdapter(Activity activity,
            TextView selected,
            Button ok, String fileFilter) {

        this.activity = activity;
        this.fontColor = activity.getResources().getColor(
                R.color.font_dark);
        this.selected = selected;
        this.ok = ok;

        selectedPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/download";
        showfiles = true;
        this.fileFilter = fileFilter;

        reload();
    }

    public FolderAdapter(Activity activity, String type, TextView selected,
            Button ok) {
        this.activity = activity;
        this.fontColor = activity.getResources().getColor(
                R.color.font_dark);
        this.selected = selected;
        this.ok = ok;

        // Folder-picking mode: the start path is the preference stored under type, defaulting to
        // the download folder of external storage.
        selectedPath = Prefs.getString(
                activity,
                type,
                Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/download");

        reload();
    }

    private void reload() {
        folders.clear();
        try {
            // Make sure sdcard is mounted
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File sdcard = new File(selectedPath);

                // listFiles returns null when selectedPath is not a readable directory, for
                // example after choosing a file; the loop then throws, the catch logs it, and the
                // list holds only the parent entry.
                File[] files = sdcard.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        if (!showfiles) {
                            return pathname.isDirectory();
                        }

                        // Directories always pass; a file passes when fileFilter appears anywhere
                        // in its name, so a filter of .txt also matches a.txt.bak.
                        return (pathname.isDirectory())
                                || pathname.getName()
                                        .contains(fileFilter);
                    }
                });

                // add folders (and matching files when showfiles)
                for (File f : files) {
                    folders.add(f);
                }

                // File ordering compares paths, so folders and files are mixed in path order
                // rather than folders first.
                Collections.sort(folders);
            } else {
                // No sdcard. Let user know

                Log.e(TAG, "Meeeeeec");

            }
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
        }

        // add parent folder ("..")
        folders.add(0, new File(selectedPath).getParentFile());

        // The parent entry is added after sorting and after any listing error, so position 0 is
        // always the parent, and it is null at the root.
        notifyDataSetChanged();

        selected.setText(selectedPath);

        // OK is only enabled when the current path can be written to.
        ok.setEnabled(new File(selectedPath).canWrite());

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public File getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; positions, not ids, identify entries.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View v = convertView;

        if (v == null) {
            v = View.inflate(activity, R.layout.row_folder, null);
            holder = new ViewHolder();
            holder.text = (TextView) v.findViewById(R.id.text);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Row 0 is labelled .. by position alone, so even a null parent at the root shows the same
        // label.
        if (position == 0) {
            holder.text.setText("..");
            holder.text.setTextColor(fontColor);
        } else {
            File f = getItem(position);
            holder.text.setText(f.getName());

            // Matching files get a fixed highlight colour; a folder is highlighted too if its name
            // contains the filter.
            if (showfiles && f.getName().contains(fileFilter)) {
                holder.text.setTextColor(0xFF006600);
            } else {
                holder.text.setTextColor(fontColor);
            }
        }

        return v;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public void setSelectedPath(int position) {
        try {
            File f = getItem(position);
            selectedPath = f.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getLocalizedMessage());
            selectedPath = "/";
        }
        reload();
    }

    private class ViewHolder {

        TextView text;
    }
}
