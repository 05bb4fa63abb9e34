package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.Playlist.PlaylistExpander;
import com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is an implementation of IntentService that takes care of the asynchronous loading of a saved playlist (or a new one).
 * <p>
 *
 * Four operations are supported: LOAD (load a saved playlist from a file), EXPAND (build a new playlist from an already existing one),
 * SAVE (dump data to a persistent storage), CANCEL (stops an ongoing operation).
 *
 * It is devoted to running the data processing tasks on a background thread to avoid slowing the UI.
 * <p>
 */

public class Audio122372_PlaylistManager extends IntentService {

    /**
     * Extra keys use a different prefix from the action names, so senders must build keys from
     * these constants, not from ACTION_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.Audio122372.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.PlaylistManager.";

    /**
     * The same preferences file is read by readStatus(), so the service and other components share
     * the status stored under "STATUS".
     */
    private static final String PREFS_NAME = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.Audio122372.PlaylistManager";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Enables the user to register the actions he's interested in
    static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the IntentService worker thread and read or written from
     * onStartCommand() and onDestroy() on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;


    private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;


    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set only in onStartCommand() and never cleared, so it affects every LOAD and EXPAND this
     * instance handles afterwards.
     */
    private volatile boolean cancelled;

    public Audio122372_PlaylistManager() {
        super(Audio122372_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio122372_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist(). An intent without this
        // extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, or the loader reports cancelled
     * or FAILED. In that last case the status stays as the caller left it, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request.
            long time = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && playlistLoader.state != PlaylistLoader.LoaderState.FAILED) {
                // For example, data written 2 hours ago gives an age of 7,200,000 ms, well
                // under the one-day default of 86,400,000 ms, so the playlist is FRESH. A
                // negative age, meaning loadedAt is later than now, is always treated as
                // stale.
                long age = time - playlistLoader.loadedAt;

                // Check the age of the cached playlist. It's considered stale if older than maxAgeMillisecs. If maxAgeMillisecs isn't positive the age
                // of the playlist is ignored.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                    result = null;
                } else {
                    result = new Playlist(playlistLoader, this);

                    // This indicates that the loaded playlist is valid and up to date.
                    setStatus(PlaylistStatus.FRESH);

                    // Share the built playlist with the application service

                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the persisted status so any component can query it without the service running. A
     * value written before the process ended stays until the next setStatus().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException for a stored name that is no longer a
            // PlaylistStatus constant, so renaming constants affects values already saved.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes to an app-private file. With MODE_PRIVATE an existing file of the same name is
     * overwritten.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        // Nothing to save, or nowhere to save it.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new PlaylistLoader(playlist);

        try {
            // While the loader is in SAVING, onDestroy() does not mark it cancelled, because the
            // status is SAVING at the same time.
            playlistLoader.state = PlaylistLoader.LoaderState.SAVING;

            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                playlistLoader.write(dos);

                playlistLoader.state = PlaylistLoader.LoaderState.DONE;
            } catch (IOException e) {
                playlistLoader.state = PlaylistLoader.LoaderState.FAILED;
                // Rethrown so the outer catch sets ERROR_SAVING and broadcasts. The finally block
                // still flushes and closes, and an IOException from either one also lands in the
                // outer catch.
                throw e;
            } finally {
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            // Notify client that its request to save a playlist succeeded.

            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so the status is on disk before any broadcast sent after this
     * call. Receivers calling readStatus() therefore see the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            // With preferences it's possible to store this status and retrieving it from the App UI thread
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers must call setStatus() before this.
     */
    private void broadcastError(String fileName, String playlistId) {

        // Notify registered clients that an error happened

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Report the cause of the error
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets up the local broadcast manager used to report results.
     * <p>
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the associated service is shutting down.
     * <p>
     */
    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING and the loader is
        // still LOADING or SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == PlaylistLoader.LoaderState.LOADING
                || playlistLoader.state == PlaylistLoader.LoaderState.SAVING)) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpanderState.EXPANDING || playlistExpander.state == PlaylistExpander.ExpanderState.CANCELLING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by the data processing service to handle an asynchronous request. The service is shut down when all queued work is finished.
     * <p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Build the playlist

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Report the load as cancelled if a cancel request arrived in the meantime.

                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // Notify the client that its request to load a playlist has been fulfilled

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only after a successful load that was not
                        // cancelled.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);

                    } else {
                        // Notify the client that its request to load a playlist has not been fulfilled

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Here the status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader was cancelled or failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // When the expansion fails the id of the base playlist is sent so the client can tell which request went wrong.

                String playlistId = null;

                // Build the new playlist

                Playlist playlist = null;

                // The base is read once into a local, so a concurrent setCurrentPlaylist() cannot
                // change it partway through the expansion.
                Playlist base = currentPlaylist;

                if (base != null) {
                    playlistId = base.playlistId; // There's a base on which to build the new playlist
                    // Retrieve the data about the playlist from the request

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here. A null filename still reaches
                    // savePlaylist(), which rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.playlistId);
                        return;
                    } else {
                        // If at this point the returned playlist is still null an error occurred.
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(base.playlistId, base.resourceDir);
                            // Build a new playlist with the help of the builder PlaylistExpander.

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] description = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the remaining fields from the base playlist.
                            playlistExpander.baseDir = base.baseDir;
                            playlistExpander.owner = base.owner;
                            playlistExpander.cacheDir = base.cacheDir;
                            // Copied after construction and before expand(), so the
                            // expanded playlist keeps the base playlist's directories,
                            // owner and options.
                            playlistExpander.options = base.options;

                            playlist = playlistExpander.expand(files, titles, description, trackTypes).build();
                        }
                    }
                    // Stop the expansion if it's cancelled
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {

                            // Broadcast an intent to tell the other components of the application that the new playlist is ready.

                            setStatus(PlaylistStatus.EXPANDED);
                            // Hand the expanded playlist to the application service
                            AudioService.onPlaylistExpanded(playlist);
                            // Use the expanded playlist from now on
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later SAVE and EXPAND requests operate on the expanded playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(expandedIntent);

                            // Optionally save the expanded playlist
                            if (saveAfterExpanding) {
                                // The status moves from EXPANDED to SAVING, then to SAVED or
                                // ERROR_SAVING, after BROADCAST_EXPANDED has already been sent.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Failed to build the expanded playlist. Notify the client that its request for an expansion has not been fulfilled.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        // Cancel an expansion operation. Notify the client that its request to expand a playlist has not been fulfilled.
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There's no base on which to build the expanded playlist. Notify the client that its request to build a new playlist has not been
                    // fulfilled.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Because intents run in order, this is the playlist left by any LOAD or EXPAND
                // queued earlier.
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }

        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before the queued work.
     * <p>
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() runs on the main thread, so these flags reach work already
                // running on the worker thread.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Once onDestroy() runs, IntentService stops its worker looper, and intents still
                // queued behind the current one are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
