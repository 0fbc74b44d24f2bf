package com.dorderel.thedownloader.utils.jdownloader;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Row listener of JDownloader.jd: the tapped server becomes the chosen one, the dialog closes and
 * the link is sent there.
 */
class JDownloaderClosure9 implements AdapterView.OnItemClickListener {
    private final Activity activity;
    private final Dialog dialog;
    private final String url;

    JDownloaderClosure9(Activity activity, Dialog dialog, String url) {
        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JDownloader.jdAdapter adapter = (JDownloader.jdAdapter) parent.getAdapter();
        JDownloader.chosen = "http://" + adapter.getItem(position);
        dialog.dismiss();
        new LinkSender(activity, url).start();
    }
}
