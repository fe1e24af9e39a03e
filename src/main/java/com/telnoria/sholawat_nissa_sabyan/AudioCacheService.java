/*
 * Runs an Android service that keeps a cache of audio items for the app, starts the helper
 * services that download files and save or load cache files, and turns their results into local
 * broadcasts. Clients reach it through Intent actions in onStartCommand or, once bound, through
 * the AudioCacheApi methods. Most of these methods delegate to currentCache, which belongs to
 * currentFilename and is also kept in a static registry of caches by file name. Downloads are
 * tracked in pendingDownloads and counted in activeDownloads: each start puts the service in the
 * foreground, and the DOWNLOADED, CANCELLED or ERROR replies, or the updater's replies, give that
 * slot back. Unsaved changes are found by comparing lastChangeTime with lastSaveTime. onCreate
 * must register the receivers before any helper reply can be handled.
 */
package com.telnoria.sholawat_nissa_sabyan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.telnoria.sholawat_nissa_sabyan.AsyncFileDeleter.DeleteResultListener;
import com.telnoria.sholawat_nissa_sabyan.AudioCacheApi.CacheStatusListener;
import com.telnoria.sholawat_nissa_sabyan.AudioCacheMap.FileDeleteListener;
import com.telnoria.sholawat_nissa_sabyan.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating to currentCache. When currentCache is null, as it is
 * after onDestroy, the methods return neutral defaults such as false, an empty string or an empty
 * item.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the cache file whose save is in progress. saveCache refuses a second save of the
	 * same name until AudioCacheSaverReceiver resets this to an empty string.
	 */
	private String savingFilename;
	/**
	 * Set only when the saver reports SAVED for savingFilename. A cancelled or failed save leaves
	 * it unchanged, so the changes still count as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Updated on every status callback and after loads and merges. It is compared with
	 * lastSaveTime in hasUnsavedChanges.
	 */
	private long lastChangeTime;

	/**
	 * Stops a repeat load request for the same file. AudioCacheLoaderReceiver clears it once the
	 * load succeeds, is cancelled or fails.
	 */
	private String loadingFilename;

	// keeps track of active downloads so that 'stopForeground'
	// is executed only when all downloads are stopped.
	private int activeDownloads;

	/**
	 * Used to post progress updates under the same id as the foreground notification.
	 */
	private NotificationManager notificationManager;
	/**
	 * Created lazily and reused, so each progress update changes the same notification rather than
	 * building a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Intent action that only starts this service.
	 */
	public static final String START_ACTION = "com.telnoria.sholawat_nissa_sabyan.AudioCache.action.START";

	/**
	 * Handled in onStartCommand. When FILENAME_EXTRA is missing or empty, the save falls back to
	 * currentFilename.
	 */
	public static final String SAVE_CACHE_ACTION = "com.telnoria.sholawat_nissa_sabyan.AudioCache.action.SAVE_CACHE";

	/**
	 * Follows the same fallback to currentFilename as SAVE_CACHE_ACTION.
	 */
	public static final String LOAD_CACHE_ACTION = "com.telnoria.sholawat_nissa_sabyan.AudioCache.action.LOAD_CACHE";

	/**
	 * Accepted by onStartCommand, which returns at once without doing any work.
	 */
	public static final String SET_ITEM_ACTION = "com.telnoria.sholawat_nissa_sabyan.AudioCache.action.SET_ITEM";

	/**
	 * Carries FROM_URI_EXTRA, OVERWRITE_EXTRA, AUTOPLAY_EXTRA and AUTOPLAY_INTENT_EXTRA, which
	 * onStartCommand passes to download.
	 */
	public static final String DOWNLOAD_ACTION = "com.telnoria.sholawat_nissa_sabyan.AudioCache.action.DOWNLOAD";

	/**
	 * Carries the item key in FROM_URI_EXTRA and is passed to deleteCachedFile.
	 */
	public static final String DELETE_ACTION = "com.telnoria.sholawat_nissa_sabyan.AudioCache.action.DELETE";

	/**
	 * Input extra to public Intent actions
	 */
	public static final String FILENAME_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.FILENAME";

	// Used only with the SAVE_CACHE_ACTION.
	public static final String ONLY_IF_CHANGED_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.ONLY_IF_CHANGED";

	/**
	 * Holds the item key, which is the source URI of the download. It serves both as a request
	 * extra and as an extra on the outgoing broadcasts.
	 */
	public static final String FROM_URI_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.FROM_URI";

	/**
	 * Holds the local file path of an item on the downloaded, deleted and already-in-cache
	 * broadcasts.
	 */
	public static final String TO_PATH_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.TO_PATH";

	// Sets whether or not overwrite the file if it exists. Used only with the
	// DOWNLOAD_ACTION.
	public static final String OVERWRITE_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.OVERWRITE";

	// A boolean value indicating that after a download has been completed
	// we want to play the audio file. Used only with the DOWNLOAD_ACTION.
	public static final String AUTOPLAY_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.AUTOPLAY";

	/**
	 * Holds a PendingIntent that is sent once the download finishes, but only if AUTOPLAY_EXTRA
	 * was true.
	 */
	public static final String AUTOPLAY_INTENT_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.AUTOPLAY_INTENT";

	/**
	 * Intent action for broadcasts that communicate the result of the various
	 * actions.
	 */
	public static final String SAVED_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.SAVED";

	/**
	 * Sent with FILENAME_EXTRA after a cache file has been loaded or merged.
	 */
	public static final String LOADED_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.LOADED";

	/**
	 * Broadcast when this service is aware of a status change.
	 */
	public static final String STATUS_CHANGE_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Sent once FileDownloader reports that a transfer for the key has started.
	 */
	public static final String DOWNLOADING_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.DOWNLOADING";

	public static final String DOWNLOADED_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.DOWNLOADED";

	/**
	 * Sent when download finds the item ready and its file still on disk, so no transfer is
	 * started.
	 */
	public static final String ALREADY_IN_CACHE_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String DELETED_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.DELETED";

	/**
	 * Output extra for public broadcasts.
	 */
	public static final String FILE_BROADCAST_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.FILE";

	/**
	 * Broadcasted in case of error. Brings as extra information the error
	 * message.
	 */
	public static final String ERROR_BROADCAST = "com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.ERROR";

	public static final String ERROR_MESSAGE_EXTRA = "com.telnoria.sholawat_nissa_sabyan.extra.ERROR_MESSAGE";

	/**
	 * Empty means no cache file has been chosen yet. switchFile then merges the items gathered so
	 * far into the first file it switches to.
	 */
	private String currentFilename = "";

	/**
	 * A cache file to load once the current save finishes, is cancelled or fails. It is cleared as
	 * soon as that load is requested.
	 */
	private String pendingFilename = "";

	/**
	 * Keys whose download is in flight. Every receiver sets this back to null when it becomes
	 * empty, so every reader must check for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them. It is
	 * keyed by cache file name and created lazily as a ConcurrentHashMap in registerCache.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * Every broadcast sent and received here stays inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver is registered once in onCreate, guarded by its null check, and unregistered
	 * and set to null in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * An optional external listener that gets each status change after the STATUS_CHANGE broadcast
	 * has been sent.
	 */
	private CacheStatusListener statusListener;

	/**
	 * Given to every AudioCacheMap created or adopted here. It turns a delete result into a
	 * DELETED broadcast or into an ERROR broadcast with a formatted message.
	 */
	private FileDeleteListener deleteListener = new FileDeleteListener() {
		@Override
		public final void onDelete(String key,
		 String path,
		 boolean success) {
			if (success)
				broadcastDeleted(key,
				 path);
			else
				broadcastErrorMessage(key,
				 getString(R.string.unable_to_delete_file, path));
		}

	};

	/**
	 * Exists from construction, but onCreate attaches statusCallback to it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(),
	 deleteListener);

	/**
	 * Attached to each cache that becomes current. Every status change marks the cache as having
	 * unsaved changes and broadcasts the key with the status enum's name.
	 */
	private CacheStatusListener statusCallback = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key,
		 CacheItemStatus status) {
			// Makes hasUnsavedChanges return true until the next SAVED reply for savingFilename.
			lastChangeTime = System
			 .currentTimeMillis();

			Intent i2 = new Intent();
			i2.setAction(STATUS_CHANGE_BROADCAST);
			i2.addCategory(Intent.CATEGORY_DEFAULT);
			i2.putExtra("com.telnoria.sholawat_nissa_sabyan.extra.STATUS",
			 status.name());
			i2.putExtra(FILE_BROADCAST_EXTRA,
			 key);

			localBroadcastManager.sendBroadcast(i2);

			if (statusListener != null)
				statusListener.onStatusChanged(key,
				 status);
		}

	};

	/**
	 * The value passed as the size argument to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Counts one slot per started download. Every slot must be given back by one of the receivers'
	 * decrements. Because startForeground always uses the same id, any number of downloads share
	 * one notification.
	 */
	private void startForegroundNotification(Notification notification) {
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Ignores a null or empty key. A null cache removes the entry for the key, and any other cache
	 * replaces it.
	 */
	public static void registerCache(String key,
	 AudioCacheMap cache) {
		if (key == null || key.length() <= 0)
			return;

		if (audioCaches == null)
			audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();

		if (cache != null)
			audioCaches.put(key,
			 cache);
		else
			audioCaches.remove(key);
	}

	/**
	 * Returns null for a null or empty key, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String key) {
		AudioCacheMap resultCache;

		if (key == null || key.length() <= 0 || audioCaches == null)
			resultCache = null;
		else
			resultCache = audioCaches.get(key);
		return resultCache;
	}

	/**
	 * Stores a private preference flag "notfound_" plus the file name. requestLoadIfNotFound reads
	 * that flag and skips such files.
	 */
	private static void markNotFound(Context context,
	 String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		SharedPreferences prefs = context
		 .getSharedPreferences("AudioCacheService",
		  Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Registers the cache under the file name first, so that it can be found by name in the static
	 * registry. A save of a new name replaces savingFilename. Any later SAVED reply for the
	 * earlier name then fails the receiver's name match and is ignored.
	 */
	private void saveCache(String filename,
	 AudioCacheMap cache) {
		if (filename != null && filename.length() > 0
		 && cache != null && !filename.equals(savingFilename)) {

			Intent i = new Intent(this,
			 AudioCacheSaver.class);
			registerCache(filename,
			 cache);

			i.putExtra(FILENAME_EXTRA,
			 filename);
			savingFilename = filename;
			// startForegroundService lets a service be started from the background on Android O
			// and later. ContextCompat falls back to startService on older versions.
			ContextCompat.startForegroundService(this,
			 i);
		}
	}

	/**
	 * If no cache is registered under the name, creates a fresh one, registers it and asks for a
	 * load; the loaded data arrives later through AudioCacheLoaderReceiver. Otherwise it
	 * reattaches this service's listeners to the registered cache and, if merge is set, first
	 * merges the current items into it. currentFilename is updated on both paths.
	 */
	private void switchToFilename(String filename,
	 boolean merge) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(),
			 this.deleteListener);
			currentCache.statusCallback = statusCallback;
			registerCache(filename,
			 currentCache);
			loadCache(filename);
		} else {
			newCache.deleteListener = this.deleteListener;
			newCache.statusCallback = statusCallback;
			// The identity check stops a map from being merged into itself.
			if (merge && currentCache != null && newCache != currentCache) {
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentFilename = filename;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFilename,
			 this.currentCache);
		}
	}

	private void broadcastAlreadyInCache(String from,
	 String to) {
		Intent i2 = new Intent();
		i2.setAction(ALREADY_IN_CACHE_BROADCAST);
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra(FROM_URI_EXTRA,
		 from);
		i2.putExtra(TO_PATH_EXTRA,
		 to);

		localBroadcastManager.sendBroadcast(i2);
	}

	/**
	 * Uses a strict comparison. For example, lastChangeTime 1000 and lastSaveTime 1000 gives
	 * false, so a change in the same millisecond as the save counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Creates a notification builder to publish audio file downloads.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		// The channel id "audio_cache" matches the channel made in onCreate. setOnlyAlertOnce and
		// setOngoing keep repeated progress updates silent and stop the user from dismissing the
		// notification.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
			 "audio_cache")
			 .setContentTitle(getString(R.string.status_downloading))
			 .setCategory(NotificationCompat.CATEGORY_SERVICE)
			 .setSmallIcon(android.R.drawable.stat_sys_download)
			 .setTicker("")
			 .setOnlyAlertOnce(true)
			 .setOngoing(true)
			 .setShowWhen(false);
		}
		return notificationBuilder;

	}

	private void saveCacheFile(String filename) {
		saveCache(filename,
		 this.currentCache);
	}

	/**
	 * An ArraySet is created when needed. Adding a key that is already present changes nothing.
	 */
	private void markPending(String key) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads
		 .add(key);
	}

	/**
	 * Skips a null or empty name, or a file already being loaded. Unlike a save, it starts the
	 * loader with a plain startService call.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0
		 && !filename.equals(loadingFilename)) {

			Intent i = new Intent(this,
			 AudioCacheLoader.class);

			i.putExtra(FILENAME_EXTRA,
			 filename);
			loadingFilename = filename;
			startService(i);
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}

	/**
	 * Like the other item setters below, this does nothing when currentCache is null.
	 */
	@Override
	public final void setItemSize(String key,
	 int size) {
		if (currentCache != null)
			currentCache.setItemSize(key,
			 size);
	}

	@Override
	public final void setItemSizeAndStatus(String key,
	 int size,
	 CacheItemStatus status) {
		if (currentCache != null)
			currentCache.setItemSizeAndStatus(key,
			 size,
			 status);
	}

	@Override
	public final void setItemStatus(String key,
	 CacheItemStatus status) {
		if (currentCache != null)
			currentCache.setItemStatus(key,
			 status);
	}

	void broadcastDownloaded(String from,
	 String to) {
		Intent i2 = new Intent();
		i2.setAction(DOWNLOADED_BROADCAST);
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra(FROM_URI_EXTRA,
		 from);
		i2.putExtra(TO_PATH_EXTRA,
		 to);

		localBroadcastManager.sendBroadcast(i2);
	}

	@Override
	public final void setItemFlag(String key,
	 boolean flag) {
		if (currentCache != null)
			currentCache.setItemFlag(key,
			 flag);
	}

	/**
	 * Returns true if the key is already pending, if it is already cached with its file present,
	 * or if a download was started. Returns false for a missing cache, an empty key or no network
	 * connection.
	 */
	public final boolean download(String from,
	 boolean overwrite,
	 boolean doAutoplay,
	 final PendingIntent autoplayIntent) {
		// This check comes before the null checks, which isPending handles itself.
		if (isPending(from))
			return true;

		if (currentCache == null || from == null || from.length() <= 0)
			return false;

		// A ready item whose file has been removed from disk falls through and is downloaded
		// again.
		if (!overwrite && currentCache
		 .isReady(from)) {

			String filename = currentCache
			 .getFilePath(from);
			File file = new File(filename);
			if (file.exists()) {
				// Setting the status again makes listeners receive a STATUS_CHANGE for the cache
				// hit.
				currentCache
				 .setItemStatus(from,
				  CacheItemStatus.READY);
				broadcastAlreadyInCache(from,
				 filename);
				return true;
			}
		}

		if (!NetworkUtils.isNetworkConnected())
			return false;

		// Enters the foreground and takes a download slot before the downloader starts. This slot
		// is given back by the DOWNLOADED, CANCELLED or ERROR handling, or by the updater's
		// replies.
		NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		startForegroundNotification(builder
		 .build());
		currentCache
		 .setItemStatus(from,
		  CacheItemStatus.QUEUED);

		// The return value of mkdirs is not checked, so a directory that already exists does no
		// harm.
		new File(currentCache
		 .getDirectory())
		 .mkdirs();
		// The generated path is stored on the item first, so getFilePath returns it as
		// TO_PATH_EXTRA below.
		String filename = currentCache
		 .generateFilePath(from);
		currentCache
		 .setItemPath(from,
		  filename);

		Intent i = new Intent(this,
		 FileDownloader.class);
		i.putExtra(FROM_URI_EXTRA,
		 from);
		i.putExtra(TO_PATH_EXTRA,
		 currentCache
		  .getFilePath(from));
		i.putExtra("com.telnoria.sholawat_nissa_sabyan.extra.ACCEPT_HEADER",
		 "audio/*");
		i.putExtra(AUTOPLAY_EXTRA,
		 doAutoplay);
		// Tags the download with the current cache file. The receivers use this to tell whether a
		// result still belongs to the current cache after a switchFile call.
		i.putExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA,
		 currentFilename);
		i.putExtra(FileDownloader.TIMESTAMP_EXTRA,
		 System.currentTimeMillis());
		if (autoplayIntent != null) {
			i.putExtra(AUTOPLAY_INTENT_EXTRA,
			 autoplayIntent);
		}
		i.putExtra(OVERWRITE_EXTRA,
		 false);
		ArrayList<String> mtypes = new ArrayList<String>();
		mtypes.add("text/html");
		i.putStringArrayListExtra("com.telnoria.sholawat_nissa_sabyan.extra.UNACCEPTABLE_MIME_TYPES",
		 mtypes);
		startService(i);

		// Marked only after the start request, so a repeat call for the same key returns true at
		// the top.
		markPending(from);
		return true;

	}

	@Override
	public final String getCacheDirectory() {
		return (currentCache != null ? currentCache
		 .getDirectory()
		 : "");
	}

	void broadcastDeleted(String from,
	 String path) {
		Intent i2 = new Intent();
		i2.setAction(DELETED_BROADCAST);
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra(FROM_URI_EXTRA,
		 from);
		i2.putExtra(TO_PATH_EXTRA,
		 path);

		localBroadcastManager.sendBroadcast(i2);
	}

	/**
	 * Sends ERROR_BROADCAST with an empty file extra and no message extra.
	 */
	void broadcastError() {
		Intent i2 = new Intent();
		i2.setAction(ERROR_BROADCAST);
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra(FILE_BROADCAST_EXTRA,
		 "");
		localBroadcastManager.sendBroadcast(i2);
	}

	/**
	 * Asks the loader for the named cache file in merge-and-delete mode, unless the file was
	 * marked not found or is the current file. The reply goes to the mergeAndDelete branch of
	 * AudioCacheLoaderReceiver. loadingFilename is not set here. The filename argument must not be
	 * null.
	 */
	public final void requestLoadIfNotFound(String filename) {
		if (filename.length() > 0) {
			boolean notfound;
			SharedPreferences preferences;

			preferences = getSharedPreferences("AudioCacheService",
			 Context.MODE_PRIVATE);
			if (preferences != null) {
				notfound = preferences
				 .getBoolean("notfound_" + filename, false);
			} else
				notfound = false;

			// Without preferences the file is treated as never marked.
			if (!notfound && !filename.equals(currentFilename)) {
				Intent i = new Intent(this,
				 AudioCacheLoader.class);
				i.putExtra(FILENAME_EXTRA,
				 filename);
				i.putExtra(AudioCacheLoader.MERGE_AND_DELETE_EXTRA,
				 true);
				startService(i);
			}
		}

	}

	void broadcastErrorMessage(String file,
	 String errorMsg) {
		Intent i2 = new Intent();
		i2.setAction(ERROR_BROADCAST);
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra(ERROR_MESSAGE_EXTRA,
		 errorMsg);
		i2.putExtra(FILE_BROADCAST_EXTRA,
		 file);
		localBroadcastManager.sendBroadcast(i2);
	}

	/**
	 * Ignores an empty name and does nothing if the name is already current. When no file has been
	 * chosen yet, it switches with merge so the items gathered so far are kept. Otherwise it
	 * registers and saves the current cache under its own name, then switches without merging.
	 * When currentCache is null it goes straight to switchToFilename.
	 */
	@Override
	public final void switchFile(String filename) {
		if (filename
		 .length() > 0) {
			if (currentCache != null) {
				if (filename
				 .equals(this.currentFilename))
					return;

				if (currentFilename == null || currentFilename.length() <= 0) {
					switchToFilename(filename,
					 true);
					return;
				}

				registerCache(currentFilename,
				 currentCache);
				saveCacheFile(currentFilename);
			}
			switchToFilename(filename,
			 false);
		}
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null
		 && pendingDownloads.contains(key);
	}

	@Override
	public final boolean downloadFile(String audioKey) {
		return download(audioKey,
		 false,
		 false,
		 null);
	}

	/**
	 * Acts only on items that are QUEUED or DOWNLOADING. The pending set and slot are cleaned up
	 * later, when FileDownloader broadcasts CANCELLED.
	 */
	@Override
	public final void cancelDownload(String id) {
		if (currentCache == null || id == null || id
		 .length() <= 0)
			return;

		CacheItemStatus status = currentCache
		 .getItemStatus(id);

		if (status != CacheItemStatus.QUEUED && status != CacheItemStatus.DOWNLOADING)
			return;

		final Intent i = new Intent(FileDownloader.CANCEL_ACTION, null,
		 getApplicationContext(), FileDownloader.class);

		i.putExtra(FROM_URI_EXTRA, id);
		i.putExtra(FileDownloader.TIMESTAMP_EXTRA, System.currentTimeMillis());
		i.putExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA, this.currentFilename);

		startService(i);

	}

	/**
	 * Returns true whenever the item is ready, even if its path is empty. The delete runs
	 * asynchronously. On success it clears the flag, sets the status back to READY and broadcasts
	 * DELETED; on failure it broadcasts an error.
	 */
	@Override
	public final boolean deleteCachedFile(final String key) {
		if (currentCache == null || key == null || key.length() <= 0)
			return false;

		if (currentCache.isReady(key)) {

			final String path = currentCache
			 .getFilePath(key);

			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {

					new AsyncFileDeleter(new DeleteResultListener() {

						@Override
						public void onResult(boolean success) {
							if (success) {
								currentCache
								 .setItemFlag(key,
								  false);
								currentCache
								 .setItemStatus(key,
								  CacheItemStatus.READY);
								broadcastDeleted(key,
								 path);
							} else
								broadcastErrorMessage(key,
								 getString(R.string.unable_to_delete_file, path));

						}

					}).execute(path);
				} else {
					// The file is already gone, so the item gets the same state change as after a
					// delete, but no broadcast is sent.
					currentCache
					 .setItemFlag(key,
					  false);

					currentCache
					 .setItemStatus(key,
					  CacheItemStatus.READY);
				}
			}
			return true;
		} else
			return false;

	}

	/**
	 * Falls back to CacheItem.empty() when no cache exists, so callers never get null from this
	 * path.
	 */
	@Override
	public final CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache
			 .getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean isCached(String key) {
		return (currentCache != null && currentCache
		 .contains(key));
	}

	@Override
	public final boolean isReady(String key) {
		return (currentCache != null && currentCache
		 .isReady(key));
	}

	/**
	 * Like getCacheDirectory and getFileName, this returns an empty string when no cache exists.
	 */
	@Override
	public final String getFilePath(String key) {
		return (currentCache != null ? currentCache
		 .getFilePath(key)
		 : "");
	}

	@Override
	public final String getFileName(String key) {
		return (currentCache != null ? currentCache
		 .getFileName(key)
		 : "");
	}

	void broadcastLoaded(String filename) {
		Intent i2 = new Intent();
		i2.setAction(LOADED_BROADCAST);
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra(FILENAME_EXTRA,
		 filename);
		localBroadcastManager.sendBroadcast(i2);
	}

	/**
	 * Sent for both cancelled saves and cancelled loads, with the cache file name.
	 */
	void broadcastCancelled(String filename) {
		Intent i2 = new Intent();
		i2.setAction("com.telnoria.sholawat_nissa_sabyan.AudioCache.broadcast.CANCELLED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra(FILENAME_EXTRA,
		 filename);
		localBroadcastManager.sendBroadcast(i2);
	}

	/**
	 * Bound clients get the service through ServiceBinder and then call the AudioCacheApi methods
	 * on it directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * On Android O and later, creates the low-importance "audio_cache" channel with no badge,
	 * lights or vibration, hidden on the lock screen. It then makes sure a usable cache exists and
	 * registers the four helper receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
			 getString(R.string.audio_manager_notification_channel),
			 NotificationManager.IMPORTANCE_LOW);
			notificationChannel
			 .setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel
			 .setShowBadge(false);
			notificationChannel
			 .enableLights(false);
			notificationChannel
			 .enableVibration(false);

			notificationManager
			 .createNotificationChannel(notificationChannel);
		}

		// Replaces a missing cache, or the shared EMPTY placeholder, so that statusCallback is
		// never attached to that placeholder.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(getDefaultCacheSize(),
			 this.deleteListener);

		currentCache.statusCallback = statusCallback;

		// Configure event listeners
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			this.localBroadcastManager.registerReceiver(this.downloaderReceiver,
			 filter);
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telnoria.sholawat_nissa_sabyan.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			this.localBroadcastManager.registerReceiver(this.saverReceiver,
			 filter);
			// Starts with no save in progress, so the first saveCache is not blocked.
			savingFilename = "";
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.localBroadcastManager.registerReceiver(this.loaderReceiver,
			 filter);
			// Starts with no load in progress, so the first loadCache is not blocked.
			loadingFilename = "";
		}

		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.localBroadcastManager.registerReceiver(this.updaterReceiver,
			 filter);
		}
	}

	/**
	 * The receivers are unregistered before saveIfChanged. The saver's reply to that final save is
	 * therefore not handled here. The listeners are then detached, because the cache may still be
	 * held in the static registry after the service is gone.
	 */
	@Override
	public void onDestroy() {

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (currentCache != null) {
			currentCache.statusCallback = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
	 * intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent,
	 int flags,
	 int startId) {

		String action = intent.getAction();
		boolean onlyIfChanged;
		String filename;

		if (action.equals(START_ACTION))
			return START_NOT_STICKY;

		if (action.equals(SAVE_CACHE_ACTION)) {
			filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if ((filename == null || filename.length() == 0)
			 && (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;

			onlyIfChanged = intent.getBooleanExtra(AudioCacheService.ONLY_IF_CHANGED_EXTRA,
			 false);

			// With ONLY_IF_CHANGED_EXTRA set, a cache with no newer change is not written.
			if (onlyIfChanged && !hasUnsavedChanges()) {
				return START_NOT_STICKY;
			}
			// The name may still be empty when no current file exists, and saveCache then ignores
			// it.
			saveCacheFile(filename);

		} else if (action.equals(LOAD_CACHE_ACTION)) {

			filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
			if ((filename == null || filename.length() == 0)
			 && (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
			loadCache(filename);
		} else if (action.equals(SET_ITEM_ACTION)) {
			return START_NOT_STICKY;
		} else if (action.equals(DOWNLOAD_ACTION)) {

			download(intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA),
			 intent.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA,
			  false),
			 intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA,
			  false),
			 intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_EXTRA));

		} else if (action.equals(DELETE_ACTION)) {

			deleteCachedFile(intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Applies FileDownloader replies to the current cache, keeps the pending set and slot count in
	 * step, and updates the progress notification. Each action is checked by its own if, and only
	 * one can match.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		 Intent intent) {
			int i;
			String action = intent.getAction();
			final String filename = intent
			 .getStringExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA);
			// Decides whether a reply belongs to the cache file that was current when it arrives.
			// This can change after a switchFile call.
			boolean isCurrentFile = (filename != null && filename.equals(currentFilename));
			if ("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String from = intent
				 .getStringExtra(FROM_URI_EXTRA);
				// Replies for another cache file are still applied if the current cache happens to
				// contain the key.
				if (from != null && from.length() > 0
				 && (isCurrentFile || currentCache
				  .contains(from))) {

					String to = intent
					 .getStringExtra(TO_PATH_EXTRA);
					currentCache
					 .setItemStatus(from,
					  CacheItemStatus.DOWNLOADING);
					// Marking the key pending means its DOWNLOADED, CANCELLED or ERROR reply will
					// give a slot back.
					markPending(from);

					Intent i2 = new Intent();
					i2.setAction(AudioCacheService.DOWNLOADING_BROADCAST);
					i2.addCategory(Intent.CATEGORY_DEFAULT);
					i2.putExtra(AudioCacheService.FROM_URI_EXTRA,
					 from);
					i2.putExtra(AudioCacheService.TO_PATH_EXTRA,
					 to);

					localBroadcastManager.sendBroadcast(i2);
				}
			}

			if ("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent
				 .getStringExtra(FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {
					if (isCurrentFile || currentCache
					 .contains(from)) {

						String to = intent
						 .getStringExtra(TO_PATH_EXTRA);

						// Sets the item flag to true, the opposite of what a successful delete
						// does.
						currentCache
						 .setItemFlag(from,
						  true);
						currentCache
						 .setItemStatus(from,
						  CacheItemStatus.DOWNLOADED);

						boolean doAutoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA,
						 false);
						if (doAutoplay) {

							PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the key is removed below, because isPending would return
						// false after that removal.
						boolean releaseSlot = isCurrentFile || isPending(from);

						if (pendingDownloads != null) {

							pendingDownloads
							 .remove(from);
							if (pendingDownloads
							 .isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(from,
						 to);

						// The count is clamped at zero. The last slot saves any changes and then
						// leaves the foreground, removing the notification.
						if (releaseSlot) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The result belongs to another cache file, so it goes to AudioCacheUpdater
					// with all the original extras plus the file, key and path. The updater's
					// reply is handled by AudioCacheUpdaterReceiver. This runs even if the block
					// above also ran for a key the current cache contains.
					if (!isCurrentFile) {
						String to = intent
						 .getStringExtra(TO_PATH_EXTRA);
						if (filename != null && filename.length() > 0 && from != null && from.length() > 0 && to != null && to.length() > 0) {

							Intent i2 = new Intent("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							 AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							i2.putExtras(intent.getExtras());

							i2.putExtra(FileDownloader.AUDIO_CACHE_FILENAME_EXTRA,
							 filename);
							i2.putExtra(AudioCacheUpdater.KEY_EXTRA,
							 from);
							i2.putExtra(AudioCacheUpdater.PATH_EXTRA,
							 to);

							ContextCompat.startForegroundService(AudioCacheService.this,
							 i2);
						}
					}
				}
			}

			if ("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String from = intent
				 .getStringExtra(FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {

					if (isCurrentFile || currentCache
					 .contains(from)) {
						String fileName;
						// Both byte counts are cast to int for setProgress.
						long bpos = intent
						 .getLongExtra("com.telnoria.sholawat_nissa_sabyan.extra.PROGRESS_BYTES",
						  0L);
						long total = intent
						 .getLongExtra("com.telnoria.sholawat_nissa_sabyan.extra.TOTAL_BYTES",
						  0L);

						String to = intent
						 .getStringExtra(TO_PATH_EXTRA);
						// The notification shows only the last path segment. For example,
						// "/files/a.mp3" becomes "a.mp3", a backslash is used when there is no
						// slash, and a name with neither separator is kept whole.
						if (to != null) {
							fileName = to;
						} else
							fileName = "";

						// keep only the last path segment for the notification text
						if (to != null) {
							i = to
							 .lastIndexOf('/');
							if (i < 0) {
								i = to
								 .lastIndexOf('\\');
							}
							if (i >= 0) {
								fileName = to
								 .substring(i + 1);
							}
						}

						NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
						builder.setContentText(fileName);
						builder.setProgress((int) total,
						 (int) bpos,
						 false);

						Notification notification = builder.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification instead of adding a second one.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
						 notification);
					}
				}
			}

			if ("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String from = intent
				 .getStringExtra(FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {

					if (isCurrentFile || currentCache
					 .contains(from)) {

						currentCache
						 .setItemStatus(from,
						  CacheItemStatus.CANCELLED);

						// The slot is given back only for the current file or a pending key, the
						// same rule that DOWNLOADED applies.
						if (isCurrentFile || isPending(from)) {

							if (pendingDownloads != null) {
								pendingDownloads
								 .remove(from);
								if (pendingDownloads
								 .isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.telnoria.sholawat_nissa_sabyan.FileDownloader.broadcast.ERROR".equals(action)) {

				String from = intent
				 .getStringExtra(FROM_URI_EXTRA);
				if (from != null && from.length() > 0) {

					if (isCurrentFile || currentCache
					 .contains(from)) {

						currentCache
						 .setItemStatus(from,
						  CacheItemStatus.ERROR);

						String errorMsg = intent
						 .getStringExtra(ERROR_MESSAGE_EXTRA);
						// A reply with a message is passed on with its key. Otherwise the generic
						// error broadcast is sent with an empty file extra.
						if (errorMsg != null && errorMsg.length() > 0) {

							Intent i2 = new Intent();
							i2.setAction(ERROR_BROADCAST);
							i2.addCategory(Intent.CATEGORY_DEFAULT);
							i2.putExtra(ERROR_MESSAGE_EXTRA,
							 errorMsg);
							i2.putExtra(FILE_BROADCAST_EXTRA,
							 from);
							localBroadcastManager.sendBroadcast(i2);
						} else
							AudioCacheService.this.broadcastError();

						if (isCurrentFile || isPending(from)) {

							if (pendingDownloads != null) {
								pendingDownloads
								 .remove(from);
								if (pendingDownloads
								 .isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on replies for savingFilename, so replies for a save that was replaced are
	 * ignored. After any of the three outcomes it clears savingFilename and loads any
	 * pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		 Intent intent) {
			String action = intent.getAction();
			if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent
				 .getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename
				 .equals(savingFilename)) {
					// Only success updates lastSaveTime, so hasUnsavedChanges stays true after a
					// save is cancelled or fails.
					lastSaveTime = System
					 .currentTimeMillis();

					Intent i2 = new Intent();
					i2.setAction(AudioCacheService.SAVED_BROADCAST);
					i2.addCategory(Intent.CATEGORY_DEFAULT);
					i2.putExtra(AudioCacheService.FILENAME_EXTRA,
					 filename);
					localBroadcastManager.sendBroadcast(i2);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent
				 .getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename
				 .equals(savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent
				 .getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename
				 .equals(savingFilename)) {

					AudioCacheService.this.broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Finishes loads started by loadCache and merge requests started by requestLoadIfNotFound. The
	 * MERGE_AND_DELETE_EXTRA flag on the reply tells the two kinds apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,
		 Intent intent) {
			String action = intent.getAction();
			if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent
				 .getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename
				 .length() > 0) {

					boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.MERGE_AND_DELETE_EXTRA,
					 false);

					// For a merge request for another file: folds the current items into the
					// loaded cache, adopts it under currentFilename, deletes the old file, marks
					// it not found and removes its registry entry. lastChangeTime is then bumped
					// so the merged result is saved.
					if (mergeAndDelete) {

						if (!filename.equals(currentFilename)) {
							AudioCacheMap otherCache = getCache(filename);

							if (otherCache != null) {

								otherCache.deleteListener = deleteListener;
								otherCache.statusCallback = statusCallback;

								if (otherCache != currentCache && currentCache != null) {
									otherCache
									 .mergeFrom(currentCache);
								}

								currentCache = otherCache;

								registerCache(currentFilename,
								 currentCache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(filename);
								String path = file
								 .getAbsolutePath();
								if (file
								 .exists()) {
									// The result of this delete is ignored.
									new AsyncFileDeleter(new DeleteResultListener() {

										@Override
										public void onResult(boolean success) {

										}

									}).execute(path);
								}

								AudioCacheService.markNotFound(AudioCacheService.this,
								 filename);

								if (AudioCacheService.audioCaches != null) {
									AudioCacheService.audioCaches
									 .remove(filename);
								}

								AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
								AudioCacheService.this.broadcastLoaded(filename);
								return;
							}
						}
					} else if (filename
					 .equals(currentFilename)) {
						// If the registry now holds a different map than currentCache, the items
						// added while the load was running are merged into it and it becomes
						// current.
						switchToFilename(filename,
						 true);
						if (filename
						 .equals(pendingFilename)) {
							pendingFilename = "";
						}

						lastChangeTime = System
						 .currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent
				 .getStringExtra(FILENAME_EXTRA);
				if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent
				 .getStringExtra(FILENAME_EXTRA);

				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.MERGE_AND_DELETE_EXTRA,
				 false);
				// For a merge request, a missing file only gets the not-found mark, so
				// requestLoadIfNotFound will not ask for it again.
				if (mergeAndDelete) {

					AudioCacheService.markNotFound(AudioCacheService.this,
					 filename);
					return;
				}

				if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
			} else if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent
				 .getStringExtra(FILENAME_EXTRA);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheLoader.MERGE_AND_DELETE_EXTRA,
				 false);
				// Errors on merge requests are dropped without any broadcast.
				if (mergeAndDelete)
					return;

				if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loadingFilename = "";
				}
			}
		}

	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that belonged to another cache file. A slot
	 * is given back only when the key is still pending. SAVED always sends DOWNLOADED, while
	 * CANCELLED and ERROR send nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		 Intent intent) {
			String action = intent.getAction();
			if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent
				 .getStringExtra(AudioCacheUpdater.KEY_EXTRA);

				if (key != null && key.length() > 0) {
					String path = intent
					 .getStringExtra(AudioCacheUpdater.PATH_EXTRA);

					// Autoplay is handled here as well, because downloads that are forwarded to
					// the updater skip the autoplay step in FileDownloaderReceiver.
					boolean doAutoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA,
					 false);
					if (doAutoplay) {

						PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isPending(key)) {

						if (pendingDownloads != null) {
							pendingDownloads
							 .remove(key);
							if (pendingDownloads
							 .isEmpty()) {
								pendingDownloads = null;
							}
						}

						AudioCacheService.this.broadcastDownloaded(key,
						 path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

					} else
						AudioCacheService.this.broadcastDownloaded(key,
						 path);
				}
			} else if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent
				 .getStringExtra(AudioCacheUpdater.KEY_EXTRA);

				if (key != null && key.length() > 0) {

					if (isPending(key)) {

						if (pendingDownloads != null) {
							pendingDownloads
							 .remove(key);
							if (pendingDownloads
							 .isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.telnoria.sholawat_nissa_sabyan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent
				 .getStringExtra(AudioCacheUpdater.KEY_EXTRA);

				if (key != null && key.length() > 0) {
					if (isPending(key)) {

						if (pendingDownloads != null) {
							pendingDownloads
							 .remove(key);
							if (pendingDownloads
							 .isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
	}

}
