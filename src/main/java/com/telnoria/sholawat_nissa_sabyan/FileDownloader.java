/*
 * An IntentService that downloads one URL per request to a file in 8 KiB chunks and broadcasts its
 * progress locally. Cancels reach onStartCommand on the main thread, which records a cancel time
 * per URI before the queue gets to them, and the worker checks that table before starting and
 * before every read. Each broadcast repeats the request's URI, path, cache file name and autoplay
 * extras so receivers can match it.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and answers DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR. The CANCEL action stops downloads of its URI requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	static final String CANCEL_ACTION = "com.telnoria.sholawat_nissa_sabyan.FileDownloader.action.CANCEL";

	static final String AUDIO_CACHE_FILENAME_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.AUDIO_CACHE_FILENAME";

	static final String TIMESTAMP_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.TIMESTAMP";

	private static final long PROGRESS_INTERVAL_MS = 500;

	// Latest cancel time by URI, written on the main thread and read by the worker.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			String from = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
			// A cancel without a timestamp uses the time it arrives, stopping every request of
			// that URI stamped up to now.
			long time = intent.getLongExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
			Long previous = from != null ? cancelTimes.get(from) : null;
			// Keeps the latest time, so a late older cancel cannot shrink the window: with 1500
			// stored, a cancel at 1200 is ignored.
			if (from != null && (previous == null || previous < time))
				cancelTimes.put(from, time);
		}
		// The cancel is queued too (and ignored there) so the service stops once its queue is done.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String from, long requestTime) {
		Long cancelTime = cancelTimes.get(from);
		// A request at 1000 is cancelled by a cancel at 1500, but one at 2000 is not; entries are
		// never removed, so a cancel keeps applying to older requests.
		return cancelTime != null && requestTime <= cancelTime;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL_ACTION.equals(intent.getAction()))
			return;

		String from = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
		String to = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
		// A request without a timestamp counts as 0, so any recorded cancel of its URI stops it.
		long requestTime = intent.getLongExtra(TIMESTAMP_EXTRA, 0L);
		if (from == null || to == null) {
			broadcastError(intent, "Missing URI or path");
			return;
		}
		if (isCancelled(from, requestTime)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");

		File file = new File(to);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra("com.telnoria.sholawat_nissa_sabyan.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			// Any status but 200 ends as ERROR through the catch below.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + from);
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.telnoria.sholawat_nissa_sabyan.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, lower-cased: text/HTML;
			// charset=utf-8 becomes text/html, so list entries must be lower case to match.
			if (type != null && unacceptable != null
			 && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type + " for " + from);

			// getContentLength gives -1 when the length is unknown; clamping makes the total 0
			// then.
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				// The cancel check comes before each read, so a cancel stops the copy within one
				// chunk; the result stays in cancelled for after the streams close.
				while (!(cancelled = isCancelled(from, requestTime)) && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					bytes += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always sends PROGRESS; after
					// that at most one every 500 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						broadcastProgress(intent, bytes, total);
					}
				}
			}
			if (cancelled) {
				file.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			// A final PROGRESS always goes out; with an unknown length the total is raised to the
			// bytes read, e.g. 0 becomes 52000, so it shows as complete.
			broadcastProgress(intent, bytes, Math.max(total, bytes));
			broadcast(intent, "DOWNLOADED");
		} catch (IOException e) {
			// Runs for any I/O failure, whether or not the file was opened, so no file is left at
			// TO_PATH.
			file.delete();
			broadcastError(intent, e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent result(Intent request, String event) {
		Intent i = new Intent("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast." + event);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.FROM_URI_EXTRA, request.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
		i.putExtra(AudioCacheService.TO_PATH_EXTRA, request.getStringExtra(AudioCacheService.TO_PATH_EXTRA));
		i.putExtra(AUDIO_CACHE_FILENAME_EXTRA, request.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA));
		i.putExtra(AudioCacheService.AUTOPLAY_EXTRA, request.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false));
		// The cast picks the Parcelable overload of putExtra for the generic getParcelableExtra
		// result; a missing extra is passed on as null.
		i.putExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA, (Parcelable) request.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA));
		return i;
	}

	private void broadcast(Intent request, String event) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, event));
	}

	private void broadcastProgress(Intent request, long bytes, long total) {
		Intent i = result(request, "PROGRESS");
		i.putExtra("com.telnoria.sholawat_nissa_sabyan.extra.PROGRESS_BYTES", bytes);
		i.putExtra("com.telnoria.sholawat_nissa_sabyan.extra.TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void broadcastError(Intent request, String message) {
		Intent i = result(request, "ERROR");
		i.putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
