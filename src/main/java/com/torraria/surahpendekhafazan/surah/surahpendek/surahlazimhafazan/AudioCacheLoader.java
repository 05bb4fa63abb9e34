/*
 * Loads a cache map from a named file on the IntentService worker thread, gives a loaded map to
 * AudioCacheService under that filename, and reports the result as a local broadcast: loaded,
 * cancelled, file not found or error. Each result broadcast except the not-found case carries the
 * request's extras, and the cancelled one also carries the filename. A cancel request is handled
 * in onStartCommand on the main thread, where it raises the flag of the load in progress.
 * onDestroy raises the same flag when the service stops.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.extra.FILENAME";
    private static final String ACTION_CANCEL = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.action.CANCEL";
    private static final String BROADCAST_CANCELLED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOADED = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.broadcast.ERROR";

    /**
     * Written by the worker thread and read from the main thread by onStartCommand and onDestroy;
     * it holds the flag of the most recent load request.
     */
    private Cancellable cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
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
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or empty filename skips loading and falls through to the ERROR broadcast at the
        // end.
        if (filename != null && filename.length() > 0) {
            // A fresh flag for each request, so a cancel raised during an earlier load does not
            // mark this one as cancelled.
            cacheTask = new CancellationFlag();
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(this, filename, cacheTask);
                // Checked only after load returns; a cancelled map is dropped and never stored.
                if (cacheTask.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction(BROADCAST_CANCELLED);
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) cancelledIntent.putExtras(intent.getExtras());
                    cancelledIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    // Stored before LOADED is sent, so receivers reacting to the broadcast can
                    // already find the map under this filename.
                    AudioCacheService.putMap(filename, map);
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) loadedIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                // Returning here keeps the trailing ERROR broadcast from also being sent.
                return;
            } catch (FileNotFoundException e) {
                Intent errorIntent = new Intent();
                errorIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    errorIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastManager.sendBroadcast(errorIntent);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            broadcastManager.sendBroadcast(errorIntent);
        } else {
            // Copies the request's extras, if it has any.
            errorIntent.putExtras(intent);
            broadcastManager.sendBroadcast(errorIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The action is null-checked first because a start intent need not carry one.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cacheTask != null) {
                    // Only a load that is already running has a flag to raise; with no load yet,
                    // the cancel only stops the service.
                    cacheTask.cancel();
                }
                // Cancels the running load, then stops the service. The cancel is not queued as a
                // request: onHandleIntent would fail on its missing extras.
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Every other intent, including one with no action, is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
