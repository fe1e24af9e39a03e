/*
 * A foreground IntentService that records one finished download in a cache file: it takes the map
 * AudioCacheService has registered under that name, or else loads a fresh one from disk, sets the
 * key's path, flag and DOWNLOADED status and writes the whole map back. The result broadcast
 * carries every extra of the request.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.telnoria.sholawat_nissa_sabyan.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: marks a key downloaded at a path in a cache file other than the current
 * one, saves that file and answers SAVED, CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
	static final String KEY_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.KEY";

	static final String PATH_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.PATH";

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		// The name comes from FileDownloader's extra key, not from
		// AudioCacheService.FILENAME_EXTRA as in the loader and saver.
		String filename = intent.getStringExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA);
		String key = intent.getStringExtra(KEY_EXTRA);
		String result;
		try {
			File file = getFileStreamPath(filename);
			// The registered map, if any, is the one the service will use again: update it.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// A missing file starts an empty map; a corrupt one throws and ends as ERROR
				// without writing anything.
				if (file.exists())
					cache.readFrom(file);
			}
			if (cancelled) {
				result = "CANCELLED";
			} else {
				cache.setItemPath(key, intent.getStringExtra(PATH_EXTRA));
				cache.setItemFlag(key, true);
				// Status is set last, so a status listener on a registered map sees the path and
				// flag already in place.
				cache.setItemStatus(key, CacheItemStatus.DOWNLOADED);
				// Rewrites the whole file from the map, so every other item in it is kept.
				cache.writeTo(file);
				result = "SAVED";
			}
		} catch (IOException e) {
			result = "ERROR";
		}

		Intent i = new Intent("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
