package com.dorderel.thedownloader.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorderel.thedownloader.Main;

/**
 * Receives the broadcasts that FileLauncher, H2Launcher and BitTorrentHelper schedule. Action 7
 * adds a download: its extras are handed to Main, which adds it through the service.
 */
public class Constants extends BroadcastReceiver {
    public static final String ACTION = "com.dorderel.sy.premium.action";
    public static final int ADD_DOWNLOAD = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(ACTION, 0) == ADD_DOWNLOAD) {
            Intent main = new Intent(context, Main.class);
            main.putExtras(intent);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }
}
