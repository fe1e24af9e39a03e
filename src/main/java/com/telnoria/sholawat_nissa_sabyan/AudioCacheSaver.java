/*
 * A foreground IntentService that writes the AudioCacheMap registered with AudioCacheService under
 * FILENAME_EXTRA to the app file of the same name, then broadcasts the result locally. The map is
 * the live registered one, so the file gets whatever it holds when writeTo runs.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file in the
 * app's files and answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService.
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
		 .setSmallIcon(android.R.drawable.stat_notify_sync)
		 .build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		// Null when no map is registered under this name, which is reported as ERROR.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result;
		if (cache == null) {
			result = "ERROR";
		} else if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				cache.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}

		Intent i = new Intent("com.telnoria.sholawat_nissa_sabyan.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		// Removes the notification after each request; onStartCommand posts it again for the next
		// one.
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
