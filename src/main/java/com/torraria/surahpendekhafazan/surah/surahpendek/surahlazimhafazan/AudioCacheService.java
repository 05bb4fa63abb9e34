/*
 * Keeps the audio download cache for the current cache file, an AudioCacheMap keyed by source URI,
 * and drives the helper services that download, save, load and update it. Requests arrive as start
 * intents in onStartCommand or as direct calls on the bound AudioCacheController methods. Results
 * come back as local broadcasts to four inner receivers, which update the map and the set of
 * in-flight URIs and often re-broadcast a public BROADCAST_* event. A counter of active downloads
 * keeps the service in the foreground with a progress notification, and when it drops to zero the
 * map is saved if lastChangeTime is newer than lastSaveTime. Maps are registered by file name in
 * the static mapsByFile table, and the saver and loader intents carry only that name.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, so bound clients call download, delete, the item queries and
 * setListener directly on this instance through the binder returned by onBind.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Each receiver is null while unregistered; onCreate registers only those still null and
	 * onDestroy unregisters and nulls them, so a receiver is never registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static and process-wide, so registered maps outlive any one service instance; created lazily
	 * by putMap as a ConcurrentHashMap and null until the first put, which getMap treats as no
	 * entry.
	 */
	private static Map<String, AudioCacheMap> mapsByFile;
	/**
	 * Obtained in onCreate; every broadcast helper and receiver registration goes through it, so
	 * these events stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so startForeground and the progress updates
	 * all change the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Source URIs currently tracked as in flight. It is reset to null whenever it empties, so
	 * isDownloading checks for null.
	 */
	private Set<String> downloadingUris;
	/**
	 * Wall-clock milliseconds of the last status change or load; compared with lastSaveTime in
	 * hasChangesSinceSave.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * When the current save started; a confirmed save covers only the changes made before it.
	 */
	private long saveStartTime;
	/**
	 * Name of the file being saved, or empty when none. The saver receiver drops results for any
	 * other name, and startSave refuses a second save of this same name while it is set.
	 */
	private String savingFile;
	/**
	 * Name of the file being loaded, or empty. The loader receiver ignores non-merge results for
	 * other names, and startLoad refuses a duplicate load of this name.
	 */
	private String loadingFile;
	private AudioCacheController.StatusListener listener;
	/**
	 * Name of the cache file the live map belongs to; empty until setCurrentFile runs. It is
	 * stamped into each download intent so later downloader broadcasts can be matched back to it.
	 */
	String currentFile = "";
	/**
	 * Load to run once the running save ends; each saver result starts and clears it, and
	 * startLoad or a LOADED result for the same name also clears it.
	 */
	private String pendingLoadFile = "";
	/**
	 * Number of queued downloads holding the foreground notification; download increments it and
	 * releaseDownload decrements it, clamping at zero.
	 */
	private int activeDownloads;
	
	/**
	 * Handles the three saver outcomes alike: a result naming savingFile ends the save and starts
	 * any pending load, and only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Ignore saves that don't apply to the current saving file
				if (filename == null || !filename.equals(savingFile)) return;
				
				// Example: a save starts at 1000 ms and a status change lands at 1500 ms;
				// lastSaveTime becomes 1000, so 1500 > 1000 still reports unsaved changes and the
				// next saveIfChanged saves again.
				lastSaveTime = saveStartTime;
				broadcastSaved(filename);
				// Cleared so startSave will accept this name again.
				savingFile = "";
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					startLoad(pendingLoadFile);
					pendingLoadFile = "";
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Ignore cancellations that don't apply to the current saving file
				if (filename == null || !filename.equals(savingFile)) return;
				// A cancelled save leaves lastSaveTime as it was, so the changes still count as
				// unsaved.
				broadcastCancelled(filename);
				savingFile = "";
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					startLoad(pendingLoadFile);
					pendingLoadFile = "";
				}
			} else if (SAVER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Ignore errors that don't apply to the current saving file
				if (filename == null || !filename.equals(savingFile)) return;
				// The error broadcast carries an empty EXTRA_FILE rather than the file name;
				// lastSaveTime again stays unchanged.
				broadcastError();
				savingFile = "";
				if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
					startLoad(pendingLoadFile);
					pendingLoadFile = "";
				}
			}
		}
	}

	/**
	 * Uses the audio_cache channel that onCreate creates on Android O and later. Ongoing and
	 * alert-once, so the user can't swipe it away and repeated progress updates don't alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

	/**
	 * Forgets one in-flight URI; dropping the set to null when empty makes isDownloading false for
	 * every URI.
	 */
	private void removeDownloading(final String fromUri) {
		if (downloadingUris != null) {
			downloadingUris.remove(fromUri);
			if (downloadingUris.isEmpty()) downloadingUris = null;
		}
	}

	/**
	 * Gives back one foreground hold taken in download. Example: two queued downloads give a count
	 * of 2; the first result drops it to 1 and nothing else happens, the second drops it to 0,
	 * saves the current map if changed and removes the notification with stopForeground(true). The
	 * clamp keeps an extra release from driving the count below zero.
	 */
	private void releaseDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * The ArraySet is created on first use, matching removeDownloading, which discards it when
	 * empty; adding the same URI twice keeps one entry.
	 */
	private void addDownloading(final String fromUri) {
		if (downloadingUris == null) downloadingUris = new ArraySet<String>();
		downloadingUris.add(fromUri);
	}

	/**
	 * Declared before cache because Java runs field initializers in textual order; the map built
	 * on the cache line receives this listener and would receive null if the two were swapped.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(final String fromUri, final String toPath, final boolean deleted) {
			// Reports the map's own file deletions as BROADCAST_DELETED or, on failure, as an
			// error whose message names the path.
			if (deleted) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	
	/**
	 * Live map for currentFile; replaced by setCurrentFile and by merge-and-delete loads, and set
	 * to null in onDestroy, which is why the public accessors check it for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Takes downloader results. isCurrentFile compares the cache file name stamped at download
	 * time with currentFile; each branch acts only on a non-empty URI that belongs to the current
	 * file or is already in the live map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String localFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean isCurrentFile = localFilename != null && localFilename.equals(currentFile);
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Marks the item DOWNLOADING and tracks it, so its later result will release a
				// foreground hold.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addDownloading(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			// On success the item is marked downloaded, the autoplay intent is fired if asked for,
			// and the hold is released; results stamped with another cache file are then passed on
			// to AudioCacheUpdater.
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					// A cancelled PendingIntent is ignored, so a failed autoplay never stops the
					// cache update.
					boolean doAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (doAutoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException unused) {
							}
						}
					}
					// Computed before removeDownloading, because after removal isDownloading
					// returns false and the hold taken in download would never be released.
					boolean releaseDownload = isCurrentFile || isDownloading(fromUri);
					removeDownloading(fromUri);
					broadcastDownloaded(fromUri, toPath);
					// If we were the one who set up this download, then
					// we need to release it now
					if (releaseDownload) releaseDownload();
				}
				// Everything below runs only for downloads stamped with another cache file name,
				// and only when that name, the URI and the path are all non-empty.
				if (isCurrentFile) return;
				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				if (localFilename == null || localFilename.length() == 0
						|| fromUri == null || fromUri.length() == 0
						|| toPath == null || toPath.length() == 0) return;
				// Force the non current file to have this file as downloaded
				final Intent post = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
				// All original extras, autoplay ones included, are copied; then the cache file
				// name is set and the URI and path are re-sent under the updater's EXTRA_KEY and
				// EXTRA_PATH names.
				if (intent != null) post.putExtras(intent.getExtras());
				post.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, localFilename);
				post.putExtra(EXTRA_KEY, fromUri);
				post.putExtra(EXTRA_PATH, toPath);
				// Started as a foreground service so it can be launched while the app is in the
				// background on Android O and later.
				ContextCompat.startForegroundService(AudioCacheService.this, post);
			} else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					// Missing byte counts default to 0.
					final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					final String fileName = getFileName(intent.getStringExtra(EXTRA_TO_PATH));
					// Both counts are narrowed to int for setProgress, and the text shows the file
					// name cut from the target path by getFileName.
					final Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					// Posting under the id given to startForeground updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					// A cancellation only updates the status and gives back the hold; no public
					// event is broadcast for it.
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isCurrentFile || isDownloading(fromUri)) {
						removeDownloading(fromUri);
						releaseDownload();
					}
				}
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.hasItem(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.ERROR);
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// With a message, the error is broadcast with the URI as EXTRA_FILE; without
					// one, broadcastError sends a generic error whose EXTRA_FILE is empty.
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						errorIntent.putExtra(EXTRA_FILE, fromUri);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (isCurrentFile || isDownloading(fromUri)) {
						removeDownloading(fromUri);
						releaseDownload();
					}
				}
			}
		}
	}
	
	/**
	 * Takes AudioCacheUpdater results keyed by EXTRA_KEY; an empty key is ignored, and a hold is
	 * released only when the URI is still tracked here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() == 0) return;
				final String path = intent.getStringExtra(EXTRA_PATH);
				boolean doAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (doAutoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException unused) {
						}
					}
				}
				
				// SAVED is re-broadcast as BROADCAST_DOWNLOADED whether or not the URI was
				// tracked; only a tracked URI also releases a hold.
				if (isDownloading(key)) {
					removeDownloading(key);
					broadcastDownloaded(key, path);
					releaseDownload();
				} else {
					broadcastDownloaded(key, path);
				}
			} else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() == 0) return;
				// Cancellations and errors from the updater send nothing out; they only give back
				// the hold.
				if (isDownloading(key)) {
					removeDownloading(key);
					releaseDownload();
				}
			} else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() == 0) return;
				if (isDownloading(key)) {
					removeDownloading(key);
					releaseDownload();
				}
			}
		}
	}
	
	/**
	 * Takes AudioCacheLoader results. With EXTRA_MERGE_AND_DELETE set, a loaded file is folded
	 * into the live map and removed from disk; otherwise a result counts only if it names
	 * loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					boolean succeeded = false;
					
					// Only merge maps of files other than the current one
					if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
						AudioCacheMap newMap = getMap(filename);
						if (newMap != null) {
							// Listeners move onto the loaded map so its status changes and
							// deletions now reach this service.
							newMap.deleteListener = deleteListener;
							newMap.statusListener = statusListener;
							
							// The old live map is merged into the loaded one before it replaces
							// it, and the result is registered under currentFile; the loaded
							// file's own entry is dropped from mapsByFile below.
							if (newMap != cache && cache != null) newMap.merge(cache);
							cache = newMap;
							
							putMap(currentFile, cache);
							
							// The source cache file is deleted asynchronously with no follow-up,
							// and is marked not found in preferences so hasNotFound reports it as
							// gone.
							final File destFile = getFileStreamPath(filename);
							final String destPath = destFile.getAbsolutePath();
							if (destFile.exists()) {
								new FileDeleteTask(new FileDeleteTask.Listener() {
									@Override
									public final void onComplete(final boolean succeeded) {
										// no need to do anything
									}
								}).execute(destPath);
							}
							
							markNotFound(AudioCacheService.this, filename);
							if (mapsByFile != null) mapsByFile.remove(filename);
							succeeded = true;
						}
					}
					
					if (succeeded) {
						// Stamping lastChangeTime makes the merged map count as unsaved, so the
						// next saveIfChanged writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// Ignore loads that don't apply to the current loading file
					if (filename == null || filename.length() == 0 || !filename.equals(loadingFile)) return;
					// destructive is true, so if a map for this name is already registered, the
					// previous live map is merged into it before it takes over.
					setCurrentFile(filename, true);
					if (filename.equals(pendingLoadFile)) pendingLoadFile = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Cleared only after setCurrentFile; until then a startLoad for the same name
					// inside it stops at its duplicate check instead of starting a second load.
					loadingFile = "";
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Ignore cancellations that don't apply to the current file
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastCancelled(filename);
				loadingFile = "";
			} else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// In merge-and-delete mode a missing source file is only recorded in preferences;
				// no error is broadcast and loadingFile is untouched.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename == null || !filename.equals(loadingFile)) return;
					broadcastError();
					loadingFile = "";
				}
			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Errors in merge-and-delete mode are dropped without any broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) return;
				// Ignore errors that don't apply to the current loading file
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastError();
				loadingFile = "";
			}
		}
	}
	
	/**
	 * The broadcast helpers below share one shape: a BROADCAST_* action with CATEGORY_DEFAULT and
	 * the matching extras, sent in-process through broadcastManager.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
		
	/**
	 * Attached to every map that becomes live. Each change stamps lastChangeTime, which is what
	 * hasChangesSinceSave and saveIfChanged detect, then goes out with the status name and key and
	 * is forwarded to the listener given to setListener.
	 */
	private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);
			// If we have a listener, then send it
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	
	/**
	 * EXTRA_FILE is set to an empty string, so receivers get an empty string rather than null for
	 * errors with no known file.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Error tied to one URI with a user-facing message, used for failed deletions.
	 */
	final void broadcastError(final String file, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Records in the private AudioCacheService preferences, under notfound_ plus the file name,
	 * that a cache file was not found; apply writes asynchronously, and a null or empty name is
	 * ignored.
	 */
	private static void markNotFound(final Context context, final String file) {
		if (file == null || file.length() <= 0) return;
		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putBoolean("notfound_" + file, true);
				edit.apply();
			}
		}
	}
	
	/**
	 * Reads the flag set by markNotFound; false when never set or when the name is empty. The name
	 * must not be null, since its length is read before any check.
	 */
	static boolean hasNotFound(final Context context, final String file) {
		if (file.length() <= 0) return false;
		boolean hasNotFound = false;
		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			hasNotFound = prefs.getBoolean("notfound_" + file, false);
		}
		return hasNotFound;
	}
	
	/**
	 * Registers a map under a file name, or removes the entry when the map is null; null or empty
	 * names are ignored, and ConcurrentHashMap keeps single gets and puts consistent across
	 * threads.
	 */
	public static void putMap(final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (mapsByFile == null) mapsByFile = new ConcurrentHashMap<String, AudioCacheMap>();
			if (map != null) {
				mapsByFile.put(filename, map);
			} else {
				mapsByFile.remove(filename);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before anything has been registered, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getMap(final String filename) {
		if (filename != null && filename.length() > 0 && mapsByFile != null) {
			return mapsByFile.get(filename);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the last path segment for the notification text, splitting on a forward slash and,
	 * only when there is none, on a backslash. Example: /data/cache/a.mp3 gives a.mp3; a name with
	 * no separator comes back whole; null gives an empty string.
	 */
	private static String getFileName(String path) {
		if (path == null) return "";
		int lastSeparator = path.lastIndexOf('/');
		if (lastSeparator < 0) lastSeparator = path.lastIndexOf('\\');
		if (lastSeparator >= 0) path = path.substring(lastSeparator + 1);
		return path;
	}
	
	/**
	 * lastChangeTime is stamped on status changes and loads. lastSaveTime is set only when the
	 * saver confirms a save, to the time that save started.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Runs when the last download is released and in onDestroy; saves the live map under
	 * currentFile only if something changed since the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSave(currentFile, cache);
		}
	}

	/**
	 * Saves the live map under the given name, whether or not anything changed.
	 */
	final void save(final String filename) {
		startSave(filename, cache);
	}

	/**
	 * Registers the map under the name before starting the saver, whose intent carries only the
	 * name. Ignored for an empty name, a null map, or a save of this same name already running; a
	 * save of another name replaces savingFile, so only the newer save's result is accepted.
	 */
	private void startSave(final String filename, final AudioCacheMap map) {
		if (filename == null) return;
		if (filename.length() == 0) return;
		if (map == null) return;
		if (filename.equals(savingFile)) return;
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		putMap(filename, map);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFile = filename;
		saveStartTime = System.currentTimeMillis();
		// Started as a foreground service so the save can run while the app is in the background.
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}
	/**
	 * Starts AudioCacheLoader with a plain startService; its result reaches
	 * AudioCacheLoaderReceiver, which matches it against loadingFile. Empty names and a second
	 * load of the name already loading are ignored.
	 */
	final void startLoad(final String filename) {
		if (filename == null) return;
		if (filename.length() == 0) return;
		if (filename.equals(loadingFile)) return;
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFile = filename;
		startService(intent);
		if (filename.equals(pendingLoadFile)) {
			pendingLoadFile = "";
		}
	}

	/**
	 * Each bind hands out a new LocalBinder built around this instance, giving clients direct
	 * calls.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}
	
	/**
	 * Sets up in dependency order: the broadcast manager first, since every registration uses it,
	 * then the notification channel, the live map with its status listener, and the four
	 * receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// As a foreground service, we will show a notification during
		// downloads and hide the notification when downloads are
		// complete
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel id audio_cache must match the one in getNotificationBuilder; low importance,
		// no lights, vibration or badge, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// If our cache is uninitialized or set to the common dummy
		// instance, then we need to create a new map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		// Attached here because statusListener is declared after cache and is still null while
		// field initializers run.
		cache.statusListener = statusListener;
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverFilter.addAction(SAVER_BROADCAST_ERROR);
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Starts with no save in progress, so saver results are ignored until startSave sets a
			// name.
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
			updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}
	
	/**
	 * Unregisters first so late results can't touch the service, then saves pending changes while
	 * cache is still set, since startSave does nothing with a null map. savingFile is cleared on
	 * unregistering, so a running save of the same name doesn't block this last one. Listeners are
	 * detached so the map kept in mapsByFile no longer calls into this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Dispatches start intents by action; START_NOT_STICKY tells the system not to recreate the
	 * service after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing file name falls back to currentFile; with neither, save and startLoad
			// ignore the null or empty name.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			// With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer
			// than lastSaveTime.
			final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChangesSinceSave()) save(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			startLoad(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			delete(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/**
	 * Only one listener is kept; a new one replaces the old and null removes it.
	 */
	@Override
	public void setListener(final AudioCacheController.StatusListener listener) {
		this.listener = listener;
	}

	// Properties
	public final boolean download(final String fromUri) {
		return download(fromUri, false, false, null);
	}
	/**
	 * Returns true when the URI is already downloading, already cached with its file present, or
	 * queued now; false for a null map, a null or empty URI, or unavailable storage.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// Checked before the null checks, since isDownloading handles a null URI itself.
		if (isDownloading(fromUri)) return true;
		if (cache == null) return false;
		if (fromUri == null) return false;
		if (fromUri.length() <= 0) return false;
		// A downloaded entry whose file is gone from disk falls through and is downloaded again;
		// one whose file exists is reported as already cached without taking a foreground hold.
		if (!overwrite && cache.isDownloaded(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			File toFile = new File(toPath);
			if (toFile.exists()) {
				cache.setStatus(fromUri, CacheItem.Status.READY);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toPath);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		if (!StorageHelper.isAvailable()) return false;
		// The hold is taken only for a download that is queued, as only its result releases it.
		final Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		cache.setStatus(fromUri, CacheItem.Status.QUEUED);
		// The cache directory is created if absent before a target path inside it is generated and
		// stored on the item.
		new File(cache.getDirectory()).mkdirs();
		final String toPath = cache.createPath(fromUri);
		cache.setPath(fromUri, toPath);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Stamped with currentFile so the receivers can tell the result apart: a name other than
		// the live one sends it on to the updater.
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		intent.putExtra(EXTRA_OVERWRITE, false);
		// Alongside the audio Accept header, the downloader is given text/html as an unacceptable
		// response type.
		final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
		startService(intent);
		// Tracking the URI lets a result stamped with another file name still release this hold,
		// since the receivers release when either isCurrentFile or isDownloading holds.
		addDownloading(fromUri);
		return true;
	}
	/**
	 * Returns true once the deletion is accepted, not when it finishes: an existing file goes to a
	 * FileDeleteTask whose callback updates the item and broadcasts, while a file already gone
	 * just resets the item to not downloaded and READY with no broadcast. A downloaded item with
	 * an empty path also returns true with nothing changed.
	 */
	public final boolean delete(final String fromUri) {
		if (cache == null) return false;
		if (fromUri == null) return false;
		if (fromUri.length() <= 0) return false;
		if (!StorageHelper.isAvailable()) return false;
		if (!cache.isDownloaded(fromUri)) return false;
		final String toPath = cache.getPath(fromUri);
		if (toPath != null && toPath.length() > 0) {
			final File toFile = new File(toPath);
			if (toFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.Listener() {
					@Override
					public final void onComplete(final boolean succeeded) {
						if (succeeded) {
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, toPath);
						} else {
							broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}
				}).execute(toPath);
			} else {
				cache.setDownloaded(fromUri, false);
				cache.setStatus(fromUri, CacheItem.Status.READY);
			}
		}
		return true;
	}
	/**
	 * Once onDestroy has nulled cache, the accessors fall back to an empty CacheItem, false or an
	 * empty path, and the setters do nothing.
	 */
	public final CacheItem getItem(final String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}
	public final boolean hasItem(final String fromUri) {
		if (cache != null) {
			return cache.hasItem(fromUri);
		} else {
			return false;
		}
	}
	public final boolean isDownloaded(final String fromUri) {
		if (cache != null) {
			return cache.isDownloaded(fromUri);
		} else {
			return false;
		}
	}
	public final String getPath(final String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		} else {
			return "";
		}
	}
	public final void setStatus(final String fromUri, final CacheItem.Status status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}
	public final void setProgress(final String fromUri, final int percent) {
		if (cache != null) cache.setProgress(fromUri, percent);
	}
	public final void setDownloaded(final String fromUri, final boolean destructive) {
		if (cache != null) cache.setDownloaded(fromUri, destructive);
	}
	/**
	 * Null-safe for both the set and the URI.
	 */
	final boolean isDownloading(final String fromUri) {
		return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
	}
	/**
	 * Makes the named file's map live. With none registered, a fresh map is registered and a load
	 * is started for it; otherwise the registered map takes this service's listeners and, when
	 * destructive, first merges in the old live map. currentFile is updated in both cases.
	 */
	final void setCurrentFile(final String filename, final boolean destructive) {
		AudioCacheMap newMap = getMap(filename);
		if (newMap == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			putMap(filename, cache);
			startLoad(filename);
		} else {
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusListener;
			
			if (destructive && cache != null && newMap != cache) newMap.merge(cache);
			cache = newMap;
		}
		currentFile = filename;
	}
	
	/**
	 * BROADCAST_* actions are what this service sends out; EXTRA_* are the keys used in its
	 * intents.
	 */
	public static final String BROADCAST_LOADED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.SAVED";
	public static final String EXTRA_FILENAME = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.ERROR_MESSAGE";
	public static final String BROADCAST_ERROR = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.ERROR";
	public static final String EXTRA_FILE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.FILE";
	public static final String BROADCAST_CANCELLED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.DOWNLOADED";
	public static final String EXTRA_TO_PATH = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.TO_PATH";
	public static final String EXTRA_FROM_URI = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.OVERWRITE";
	public static final String BROADCAST_DELETED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.DELETED";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.STATUS";
	public static final String BROADCAST_STATUS_CHANGE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.KEY";
	public static final String EXTRA_PATH = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.PATH";
	public static final String EXTRA_AUTOPLAY = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ACCEPT_HEADER = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.ACCEPT_HEADER";
	public static final String EXTRA_TIMESTAMP = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.TOTAL_BYTES";
	public static final String EXTRA_MERGE_AND_DELETE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.MERGE_AND_DELETE";
	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String ACTION_START = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCache.action.DELETE";
	/**
	 * Action sent to AudioCacheUpdater for downloads stamped with another cache file.
	 */
	public static final String UPDATER_ACTION_SET_DOWNLOADED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheUpdater.action.SET_DOWNLOADED";
	/**
	 * Actions the inner receivers listen for, grouped by the helper service named in each string.
	 */
	public static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.FileDownloader.broadcast.DOWNLOADED";
	public static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.FileDownloader.broadcast.DOWNLOADING";
	public static final String DOWNLOADER_BROADCAST_PROGRESS = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.FileDownloader.broadcast.PROGRESS";
	public static final String DOWNLOADER_BROADCAST_CANCELLED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.FileDownloader.broadcast.CANCELLED";
	public static final String DOWNLOADER_BROADCAST_ERROR = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.FileDownloader.broadcast.ERROR";
	public static final String SAVER_BROADCAST_SAVED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheSaver.broadcast.SAVED";
	public static final String SAVER_BROADCAST_CANCELLED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheSaver.broadcast.CANCELLED";
	public static final String SAVER_BROADCAST_ERROR = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheSaver.broadcast.ERROR";
	public static final String LOADER_BROADCAST_LOADED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.LOADED";
	public static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String LOADER_BROADCAST_CANCELLED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.CANCELLED";
	public static final String LOADER_BROADCAST_ERROR = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.ERROR";
	public static final String UPDATER_BROADCAST_SAVED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheUpdater.broadcast.SAVED";
	public static final String UPDATER_BROADCAST_CANCELLED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String UPDATER_BROADCAST_ERROR = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheUpdater.broadcast.ERROR";
}
