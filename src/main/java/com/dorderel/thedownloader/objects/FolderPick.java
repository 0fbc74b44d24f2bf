/*
 * Opens a folder chooser dialog; pressing OK saves the picked path under prefKey in the default
 * preferences, closes the dialog and then runs the optional callback.
 */
package com.dorderel.thedownloader.objects;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.dorderel.thedownloader.Main;

/**
 * Folder chooser of the settings dialog: browses folders with FolderAdapter and stores the chosen
 * one under prefKey.
 */
public class FolderPick {

    public static void pickFolder(final Main c, final String prefKey, final Runnable then) {
        final Dialog d = new Dialog(c, R.style.FondoTransparente);
        d.setContentView(R.layout.folder_pick);
        TextView selected = (TextView) d.findViewById(R.id.path);
        Button ok = (Button) d.findViewById(R.id.btnOk);
        // The adapter is handed the path label and the OK button; list clicks only change its
        // selection, and nothing is stored until OK.
        final FolderAdapter adapter = new FolderAdapter(c, prefKey, selected, ok);
        ListView list = (ListView) d.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPath(position);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is committed before the dialog closes, so then can read the new
                // value.
                Prefs.put(c, prefKey, adapter.getSelectedPath());
                d.dismiss();
                if (then != null)
                    then.run();
            }
        });
        d.show();
    }
}
