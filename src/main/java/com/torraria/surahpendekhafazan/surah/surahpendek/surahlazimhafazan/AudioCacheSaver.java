/*
 * IntentService that, one request at a time on its worker thread and while in the foreground,
 * saves the AudioCacheService map for the filename in EXTRA_FILENAME. Each request gets a new
 * CancellationFlag in cacheTask. An ACTION_CANCEL start sets that flag from the main thread and
 * stops the service, and onDestroy sets it too. Every handled request ends in one local broadcast,
 * SAVER_BROADCAST_SAVED, _CANCELLED or _ERROR, carrying the filename.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService holds for a cache file into that app-private file on a
 * worker thread, and reports the outcome with a local broadcast carrying the filename.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Acted on in onStartCommand only; it never reaches onHandleIntent.
	 */
	static final String ACTION_CANCEL = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheSaver.action.CANCEL";

	/**
	 * Replaced for each request, so a cancel from onStartCommand() reaches the request that is
	 * running now.
	 */
	private Cancellable cacheTask;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// AudioCacheService starts this with startForegroundService, on its "audio_cache" channel.
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
	}

	/**
	 * The foreground notification of the cache file helpers (this saver and AudioCacheUpdater).
	 */
	static Notification createNotification(final Context context) {
		return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setShowWhen(false)
			.build();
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
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// A missing map (or no filename) falls through to SAVER_BROADCAST_ERROR.
		final AudioCacheMap map = AudioCacheService.getMap(filename);
		// This stays the reply when there is no map or when save throws.
		String reply = AudioCacheService.SAVER_BROADCAST_ERROR;
		if (map != null) {
			cacheTask = new CancellationFlag();
			try {
				map.save(this, filename, cacheTask);
				// save returns normally when cancelled, so the flag is checked afterwards to tell
				// a cancel from a full save.
				reply = cacheTask.isCancelled() ? AudioCacheService.SAVER_BROADCAST_CANCELLED : AudioCacheService.SAVER_BROADCAST_SAVED;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent replyIntent = new Intent();
		replyIntent.setAction(reply);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename, null included, goes back so the receiver can tell which cache file the
		// reply is about.
		replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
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
				// Cancels the running save, then stops the service. The cancel is not queued as a
				// request of its own.
				stopSelf();
				return START_NOT_STICKY;
			}
		}
		// Any other start is queued by IntentService and handled later in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
