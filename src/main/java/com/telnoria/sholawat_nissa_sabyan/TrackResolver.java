/*
 * Looks up a track's location as a raw resource name on a background thread. It reports either a
 * resource URI with a tagged flag, or an error followed by a null result.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Finds, off the UI thread, the audio that a track's location names: a raw resource of the app.
 */
final class TrackResolver {
	/**
	 * Error code for a location that names no audio of the app.
	 */
	static final int ERROR_NOT_FOUND = -1;

	/**
	 * Shared by every resolver, so resolves run one at a time in the order they are submitted.
	 */
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * Called on the resolver's thread. A failed resolve calls onError, then onResolved with null.
	 */
	interface ResultCallback {
		void onResolved(ResolvedTrack track);

		void onError(String message, int code);
	}

	private final Context context;

	TrackResolver(Context context) {
		// Keeps the application context so that a pending resolve does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	void resolve(final AudioItem item, final ResultCallback callback) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				int id = context.getResources().getIdentifier(item.location, "raw", context.getPackageName());
				// getIdentifier returns 0 when no raw resource has that name.
				if (id == 0) {
					callback.onError("No audio named " + item.location, ERROR_NOT_FOUND);
					callback.onResolved(null);
				} else {
					Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id);
					// Only the exact type audio/mpeg is marked tagged; audio/wav, for example, is
					// not.
					callback.onResolved(new ResolvedTrack(uri, "audio/mpeg".equals(item.trackType)));
				}
			}
		});
	}
}
