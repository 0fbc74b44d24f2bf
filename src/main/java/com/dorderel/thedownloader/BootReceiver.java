/*
 * For whatever broadcast reaches it, builds an Airpush object from the given context and calls
 * startPushNotification with false; the receiver keeps no state between calls.
 */
package com.dorderel.thedownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.umuMWJah.IMDMpxFS94331.Airpush;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Airpush ap = new Airpush(context);
        ap.startPushNotification(false);
    }
}
