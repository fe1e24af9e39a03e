/*
 * An IntentService that, for each request, reads the cache file named by FILENAME_EXTRA into a
 * fresh AudioCacheMap, hands it to AudioCacheService.registerCache and broadcasts the outcome
 * locally. MERGE_AND_DELETE is not acted on here, only copied from the request to the result.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files, registers its map with AudioCacheService and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	static final String MERGE_AND_DELETE_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.MERGE_AND_DELETE";

	/**
	 * Set from onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		String result;
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				cache.readFrom(file);
				// Checked only after the whole file is parsed; a cancelled load is discarded and
				// never registered.
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, cache);
					result = "LOADED";
				}
			} catch (IOException e) {
				result = "ERROR";
			}
		}

		Intent i = new Intent("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		// A request without this extra sends false.
		i.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
