/*
 * A thread-safe LRU table from key to CacheItem, backed by an access-ordered LinkedHashMap whose
 * removeEldestEntry deletes the evicted item's file and tells deleteListener. Setters create an
 * item on first use, so writing any field of an unknown key inserts it and may evict another.
 * Status changes reach statusCallback after the lock is released. readFrom and writeTo store the
 * items as a JSON array of objects with key, path, size, status and flag.
 */
package com.telnoria.sholawat_nissa_sabyan;

import com.telnoria.sholawat_nissa_sabyan.AudioCacheApi.CacheStatusListener;
import com.telnoria.sholawat_nissa_sabyan.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files of one cache file, by key (the audio URI). It keeps at most its size of
 * items, dropping the least recently used one (and deleting its file) to make room. Its files live
 * in a folder under java.io.tmpdir, which Android sets to the app's cache directory.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With size 0 every insert is evicted at once, so setters on EMPTY leave it empty and its
	 * getters return empty items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile CacheStatusListener statusCallback;

	public volatile FileDeleteListener deleteListener;

	private final int size;

	/**
	 * Access order (the third argument, true) makes get and put move a key to the end, so the
	 * eldest is the least recently used; containsKey does not count as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs inside put while the caller holds the map's lock; with size 2, putting a third
			// key makes size() 3 and the eldest entry goes. Its file is deleted only if it has a
			// path that exists, and the listener runs on the putting thread.
			if (size() <= AudioCacheMap.this.size)
				return false;
			String path = eldest.getValue().path;
			if (path.length() > 0 && new File(path).exists()) {
				boolean success = new File(path).delete();
				FileDeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDelete(eldest.getKey(), path, success);
			}
			return true;
		}
	};

	public AudioCacheMap(int size, FileDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * The item of this key, or an empty one if the key is unknown.
	 */
	public synchronized CacheItem getItem(String key) {
		// A get, so a known key also becomes the most recently used; the empty item for an unknown
		// key is not stored, so reading never inserts or evicts.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItemStatus getItemStatus(String key) {
		return getItem(key).status;
	}

	public synchronized boolean isReady(String key) {
		return getItem(key).flag;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	/**
	 * Not synchronized on its own; for an unknown key the path is empty and so is the name.
	 */
	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	public synchronized void setItemPath(String key, String path) {
		// Null is stored as empty so removeEldestEntry can call length() on any path.
		item(key).path = path != null ? path : "";
	}

	public synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	public synchronized void setItemFlag(String key, boolean flag) {
		item(key).flag = flag;
	}

	public void setItemStatus(String key, CacheItemStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			// Computed under the lock, so two threads setting the same status notify at most once.
			changed = item.status != status;
			item.status = status;
		}
		// Read once into a local because the volatile field may change; the callback runs outside
		// the lock.
		CacheStatusListener callback = statusCallback;
		if (changed && callback != null)
			callback.onStatusChanged(key, status);
	}

	/**
	 * Two separately locked steps: another thread can see the new size with the old status in
	 * between.
	 */
	public void setItemSizeAndStatus(String key, int size, CacheItemStatus status) {
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A path in getDirectory() named after the key, keeping the extension of its last segment.
	 */
	public String generateFilePath(String key) {
		// Takes the text after the last slash, or the whole key if it has none; for a/b/song.mp3
		// that is song.mp3 and the extension is .mp3, while .mpeg4a (six characters) or no dot
		// gives none.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}") ? name.substring(dot) : "";
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")))
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			return new File(getDirectory(), hex + extension).getPath();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the other map's items into this one; where both have a key, the other's item wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// Copies the entries under the other map's lock and releases it before taking this one, so
		// the two locks are never held together.
		synchronized (other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem from = entry.getValue();
				// Fresh copies, so later changes in either map do not reach the other; each put
				// can evict an entry and delete its file.
				CacheItem item = new CacheItem();
				item.path = from.path;
				item.size = from.size;
				item.status = from.status;
				item.flag = from.flag;
				items.put(entry.getKey(), item);
			}
		}
	}

	/**
	 * Adds the items stored in a cache file (a JSON array) to this map.
	 */
	public void readFrom(File file) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				data.write(buffer, 0, n);
		}
		try {
			JSONArray array = new JSONArray(data.toString("UTF-8"));
			synchronized (this) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					CacheItem item = new CacheItem();
					item.path = o.getString("path");
					item.size = o.getInt("size");
					// An unknown status name makes valueOf throw IllegalArgumentException,
					// reported as a corrupt file like a JSON error.
					item.status = CacheItemStatus.valueOf(o.getString("status"));
					item.flag = o.getBoolean("flag");
					// Each put may evict an older entry, so a file with more items than size keeps
					// only the last ones; a repeated key keeps its last item.
					items.put(o.getString("key"), item);
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Corrupt cache file " + file, e);
		}
	}

	/**
	 * Writes this map to a cache file.
	 */
	public void writeTo(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
					 .put("key", entry.getKey())
					 .put("path", item.path)
					 .put("size", item.size)
					 .put("status", item.status.name())
					 .put("flag", item.flag));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Every caller holds the lock; inserting here is what lets setters create items and evict
	 * older ones.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
