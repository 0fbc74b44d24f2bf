/*
 * Queues a local file as a new download by putting the same extras H2Launcher sends into a
 * broadcast to Constants, fired through AlarmManager 50 ms later, and then opening Main.
 */
package com.dorderel.thedownloader.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dorderel.thedownloader.Main;
import com.dorderel.thedownloader.objects.Constants;
import com.dorderel.thedownloader.objects.Downloader;

import java.io.File;

public class BitTorrentHelper {

	public static void addTorrent(Activity activity, File file) {
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(activity, Constants.class);
		intent.putExtra(Constants.ACTION, Constants.ADD_DOWNLOAD);
		// The file's absolute path is both source and destination, and its current length is the
		// content length.
		intent.putExtra("com.dorderel.thedownloader.url", file.getAbsolutePath());
		intent.putExtra("com.dorderel.thedownloader.destino", file.getAbsolutePath());
		intent.putExtra("com.dorderel.thedownloader.useragent", Downloader.sUserAgentAndroid);
		intent.putExtra("com.dorderel.thedownloader.contentlength", file.length());
		// Origin and cookie are empty; show_dialog 0 and autostart 1 are passed.
		intent.putExtra("com.dorderel.thedownloader.origin", "");
		intent.putExtra("com.dorderel.thedownloader.cookie", "");
		intent.putExtra("com.dorderel.thedownloader.show_dialog", 0);
		intent.putExtra("com.dorderel.thedownloader.autostart", 1);
		// A unique action per call makes sure the PendingIntent carries these extras and not those
		// of an earlier matching one.
		intent.setAction("actionstring" + System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 50, pendingIntent);
		
		// The calling activity is not finished here.
		activity.startActivity(new Intent(activity, Main.class));
	}
}
