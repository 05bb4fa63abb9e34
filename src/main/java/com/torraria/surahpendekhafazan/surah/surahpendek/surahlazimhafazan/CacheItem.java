/*
 * Mutable record of one cached URI. It starts with no path, not downloaded, READY and zero
 * progress, and AudioCacheMap reads and writes its fields directly.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

/**
 * One entry of an AudioCacheMap: where the audio of a URI is stored and how far it got.
 */
public class CacheItem {
	public enum Status {
		/**
		 * Saved files hold these names, so renaming a constant makes those files fail to load.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path = "";
	boolean downloaded;
	Status status = Status.READY;
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
