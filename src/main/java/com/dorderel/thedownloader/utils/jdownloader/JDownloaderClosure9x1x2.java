package com.dorderel.thedownloader.utils.jdownloader;

import android.app.Activity;
import android.widget.Toast;

import com.actionbarsherlock.R;

class JDownloaderClosure9x1x2 implements Runnable {
    final LinkSender sender;
    private final Activity activity;

    JDownloaderClosure9x1x2(LinkSender sender, Activity activity) {
        this.sender = sender;
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity,
                activity.getString(R.string.link_not_sent),
                Toast.LENGTH_SHORT).show();
    }
}
