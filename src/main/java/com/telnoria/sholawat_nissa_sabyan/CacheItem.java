/*
 * A mutable record that AudioCacheMap stores per key and reads and writes under that map's lock.
 */
package com.telnoria.sholawat_nissa_sabyan;

/**
 * One entry of an AudioCacheMap: where its file goes, its size, its status, and a flag that is set
 * while the file is in the cache.
 */
public class CacheItem {
	public enum CacheItemStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Starts empty rather than null, which eviction relies on when it calls length().
	 */
	String path = "";
	int size;
	CacheItemStatus status = CacheItemStatus.READY;
	boolean flag;

	/**
	 * A new item for an unknown key: no path, size 0, READY and not in the cache.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
