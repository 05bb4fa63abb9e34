/*
 * IntentService that records a finished download in a cache file other than AudioCacheService's
 * current one, one request at a time, on a worker thread and in the foreground. It uses the
 * in-memory map for the file when AudioCacheService holds one, or else loads it from the file. It
 * then marks the key downloaded at the given path and saves the map back. A new CancellationFlag
 * per request lets onStartCommand and onDestroy stop a load or save in progress. Each request with
 * the SET_DOWNLOADED action ends in one UPDATER_BROADCAST_* local broadcast that repeats the
 * request's extras.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: the
 * file's map (held in memory, else loaded from the file) marks the key downloaded at its path and
 * is saved. The outcome is a local broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_CANCEL = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheUpdater.action.CANCEL";

	/**
	 * Replaced for each request, so a cancel from onStartCommand() reaches the request that is
	 * running now.
	 */
	private Cancellable cacheTask;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// AudioCacheService starts this with startForegroundService, on its "audio_cache" channel.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	public void onDestroy() {
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A request with any other action is dropped without a broadcast.
		if (!AudioCacheService.UPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		// A missing file or name falls through to UPDATER_BROADCAST_ERROR.
		String reply = AudioCacheService.UPDATER_BROADCAST_ERROR;
		// A null or empty filename or key skips the work and replies ERROR. A null path is allowed
		// and is stored as "".
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
			cacheTask = new CancellationFlag();
			try {
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if (map == null) {
					map = new AudioCacheMap(null);
					// load throws FileNotFoundException when the file is absent, which ends the
					// request with ERROR.
					map.load(this, filename, cacheTask);
				}
				// A load stopped part-way holds only some of the file's items, so it is never
				// saved, and the file keeps all its records.
				if (!cacheTask.isCancelled()) {
					map.setPath(key, path);
					map.setDownloaded(key, true);
					// Set directly rather than through setStatus: this is not the current map, and
					// its listeners must not be called from this worker thread.
					map.getItem(key).status = CacheItem.Status.DOWNLOADED;
					map.save(this, filename, cacheTask);
				}
				// Reached only when no IOException was thrown, so a cancel at any stage gives
				// CANCELLED rather than SAVED.
				reply = cacheTask.isCancelled() ? AudioCacheService.UPDATER_BROADCAST_CANCELLED : AudioCacheService.UPDATER_BROADCAST_SAVED;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent replyIntent = new Intent();
		replyIntent.setAction(reply);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, if it has any, carry EXTRA_KEY, EXTRA_PATH and the autoplay extras back.
		replyIntent.putExtras(intent);
		broadcastManager.sendBroadcast(replyIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cacheTask != null) {
					cacheTask.cancel();
				}
				// Cancels the running update, then stops the service. The cancel is not queued as a
				// request of its own.
				stopSelf();
				return START_NOT_STICKY;
			}
		}
		// Other starts are queued by IntentService for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
