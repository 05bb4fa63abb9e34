/*
 * Contract through which a bound client hears the status changes of audio cache items; it holds
 * one listener at a time.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

/**
 * What a bound client controls on the audio cache, beside the service's own public methods.
 */
public interface AudioCacheController {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * The listener is told of every status change of the current map's items; null removes it.
	 */
	void setListener(StatusListener listener);
}
