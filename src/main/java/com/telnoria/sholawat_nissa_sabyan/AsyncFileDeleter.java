/*
 * Runs File.delete for one path on a new thread named AsyncFileDeleter, then posts the boolean
 * result to the listener on the main thread.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
class AsyncFileDeleter {
	interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	AsyncFileDeleter(DeleteResultListener listener) {
		this.listener = listener;
	}

	void execute(final String path) {
		// Bound to the main looper, so onResult runs on the main thread whichever thread called
		// execute.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = new File(path).delete();
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(success);
					}
				});
			}
		}, "AsyncFileDeleter").start();
	}
}
