/*
 * Stand-in for the Airpush ad SDK, an outside ad service that is not rebuilt here. It lets
 * BootReceiver run as written: it shows and sends nothing and only logs that it was started.
 */
package com.umuMWJah.IMDMpxFS94331;

import android.content.Context;
import android.util.Log;

public class Airpush {
    public static final String TAG = "Airpush";

    public Airpush(Context context) {
    }

    public void startPushNotification(boolean testMode) {
        Log.i(TAG, "Ad SDK stand-in: push notifications not started (test mode " + testMode + ")");
    }
}
