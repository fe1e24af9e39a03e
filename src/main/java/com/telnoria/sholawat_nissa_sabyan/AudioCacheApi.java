/*
 * Operations on cached audio items addressed by a string key: setting size, status and flag,
 * downloading, cancelling and deleting, and looking up items, paths and names.
 */
package com.telnoria.sholawat_nissa_sabyan;

import com.telnoria.sholawat_nissa_sabyan.CacheItem.CacheItemStatus;

/**
 * What AudioCacheService offers a bound client.
 */
public interface AudioCacheApi {
	/**
	 * AudioCacheMap calls this from setItemStatus only when the status differs from the old one,
	 * and only after releasing the map's lock.
	 */
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItemStatus status);
	}

	void setItemSize(String key, int size);

	void setItemSizeAndStatus(String key, int size, CacheItemStatus status);

	void setItemStatus(String key, CacheItemStatus status);

	void setItemFlag(String key, boolean flag);

	String getCacheDirectory();

	void switchFile(String filename);

	boolean downloadFile(String audioKey);

	void cancelDownload(String id);

	boolean deleteCachedFile(String key);

	CacheItem getItem(String key);

	boolean isCached(String key);

	boolean isReady(String key);

	String getFilePath(String key);

	String getFileName(String key);
}
