package com.dorderel.thedownloader.utils.jdownloader;

import android.app.Activity;

/**
 * Sends a link to the chosen server off the UI thread, then shows on the UI thread whether it
 * was sent.
 */
class LinkSender extends Thread {
    private final Activity activity;
    private final String url;

    LinkSender(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        boolean sent = new JDownloader().sendLink(activity, url, null, JDownloader.chosen);
        if (sent) {
            activity.runOnUiThread(new JDownloader.LinkSentToast(this, activity));
        } else {
            activity.runOnUiThread(new JDownloader.LinkNotSentToast(this, activity));
        }
    }
}
