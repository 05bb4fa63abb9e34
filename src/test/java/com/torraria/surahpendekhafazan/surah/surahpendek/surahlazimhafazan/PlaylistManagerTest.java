/*
 * Drives the Audio122372_PlaylistManager intent service under Robolectric through save, load,
 * expand, cancel and status queries. Each test builds intents, hands them to run(), and checks the
 * local broadcasts that the receiver from setUp() collects in got. The state that tests share is
 * the static current playlist (setCurrentPlaylist/getCurrentPlaylist), the files in the app's
 * files dir and the persisted status that readStatus() reads back. setUp() must run first so that
 * no test starts with another test's playlist.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import static com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.Audio122372_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.R.array;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The playlist service started by intents as Android starts it; it answers by local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast in the order it arrived; last() reads the end, and the expand test indexes
     * from an earlier size to reach broadcasts sent before the final one.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared or a save or expand could succeed on a
        // playlist left over from the previous test.
        setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        // Every category of an intent must be in the filter, so the default category is added so
        // that broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {BROADCAST_LOADED, BROADCAST_NOT_LOADED, BROADCAST_EXPANDED, BROADCAST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        // setUp() left no current playlist, so there is nothing to save.
        assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE, "p")).getStringExtra(EXTRA_STATUS));
        setCurrentPlaylist(playlist());
        // An empty filename fails even with a playlist, and the failure goes out as
        // BROADCAST_ERROR.
        assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE, "")).getStringExtra(EXTRA_STATUS));
        assertEquals(BROADCAST_ERROR, last().getAction());
        assertEquals(BROADCAST_SAVED, run(intent(ACTION_SAVE, "p")).getAction());
    }

    @Test
    public void loadReadsBackWhatSaveWrote() throws Exception {
        final Playlist saved = playlist();
        setCurrentPlaylist(saved);
        run(intent(ACTION_SAVE, "p"));
        setCurrentPlaylist(null);
        final Intent loaded = run(createLoadIntent(app, "p"));
        assertEquals(BROADCAST_LOADED, loaded.getAction());
        assertEquals("id", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertEquals(describe(saved), describe(getCurrentPlaylist()));
        // describe() puts six fields first, so index 7 is the second track: file b, title B,
        // description d, type u from the four arrays in playlist().
        assertEquals("[b, B, d, u]", describe(saved).get(7));

        // A missing file gives NOT_FOUND, but an existing zero-length file gives ERROR_LOADING.
        assertEquals("NOT_FOUND", notLoaded(createLoadIntent(app, "none")));
        new File(app.getFilesDir(), "empty").createNewFile();
        assertEquals("ERROR_LOADING", notLoaded(createLoadIntent(app, "empty")));
        try (RandomAccessFile file = new RandomAccessFile(new File(app.getFilesDir(), "p"), "rw")) {
            // Only the first eight bytes of the saved file are overwritten with zero; with a
            // maximum age of 60000 ms the load then reports STALE.
            file.writeLong(0L); // written in 1970
        }
        assertEquals("STALE", notLoaded(createLoadIntent(app, "p").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L)));
        assertEquals("ERROR_LOADING", run(createLoadIntent(app, "")).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandBuildsFromFourArraysAndSaves() throws Exception {
        assertEquals("ERROR_EXPANDING", run(expand(array.phoneTypes)).getStringExtra(EXTRA_STATUS));
        final Playlist base = playlist();
        setCurrentPlaylist(base);
        // The size before the run marks the first broadcast of this expand: EXPANDED comes first
        // and the save that the intent asks for comes last.
        final int before = got.size();
        assertEquals("x", run(expand(array.phoneTypes)).getStringExtra(EXTRA_FILENAME));
        assertEquals(BROADCAST_SAVED, last().getAction());
        assertEquals(BROADCAST_EXPANDED, got.get(before).getAction());
        assertEquals("id", got.get(before).getStringExtra(EXTRA_PLAYLIST_ID));
        final List<Object> expanded = describe(getCurrentPlaylist());
        // The first six entries (id, resource dir, base dir, owner, cache dir, options) carry
        // over; 14 entries are those six plus eight tracks.
        assertEquals(describe(base).subList(0, 6), expanded.subList(0, 6));
        assertEquals(14, expanded.size());
        // File and type come from imProtocols, title and description from phoneTypes, as built by
        // expand().
        assertEquals("[Windows Live, Mobile, Mobile, Windows Live]", expanded.get(7));
        // The audio service is handed the expanded playlist.
        final Field handed = AudioService.class.getDeclaredField("playlist");
        handed.setAccessible(true);
        assertSame(getCurrentPlaylist(), handed.get(null));

        // Arrays that don't pair up.
        assertEquals("ERROR_EXPANDING", run(expand(array.emailAddressTypes)).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
    }

    @Test
    public void cancelStopsTheQueuedLoadOrExpand() {
        final Playlist current = playlist();
        setCurrentPlaylist(current);
        // A saved file "p" gives the queued load something real to read, so only the cancel can
        // stop it.
        run(intent(ACTION_SAVE, "p"));
        final Intent[] queued = {createLoadIntent(app, "p"), expand(array.phoneTypes)};
        final String[] reported = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < 2; i++) {
            final IntentServiceController<Audio122372_PlaylistManager> service =
                    Robolectric.buildIntentService(Audio122372_PlaylistManager.class, queued[i]).create();
            // The CANCEL reaches onStartCommand() while the other intent waits in the queue.
            service.get().onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
            // The queued intent is handled only now, after the cancel, and must report itself
            // cancelled both by broadcast and in the stored status.
            service.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(reported[i], last().getStringExtra(EXTRA_STATUS));
            assertEquals(reported[i], readStatus(app).name());
        }
        // A cancelled load or expand leaves the current playlist as it was.
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void statusQueriesFollowEachAction() {
        // No action has run yet, so no status is stored.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        final List<String> seen = new ArrayList<>();
        // The service's status file is named like its action prefix, less the last dot.
        final String prefix = getActionPrefix();
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences preferences = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
        // Sampled on each preference write, so seen records every status change with the three
        // flags in order.
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> seen.add(readStatus(app) + " "
                + isExpanding(app) + " " + isLoadingOrExpanding(app) + " " + isSavingOrExpanding(app));
        preferences.registerOnSharedPreferenceChangeListener(listener);
        setCurrentPlaylist(playlist());
        run(expand(array.phoneTypes));
        // "x" is the file that the expand just saved.
        run(createLoadIntent(app, "x"));
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        // Expanding raises all three flags, saving only the saving one and loading only the
        // loading one; each finished status clears them.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
                "SAVED false false false", "LOADING false true false", "FRESH false false false"), seen);
    }

    private Intent run(final Intent intent) {
        // handleIntent() runs the work right away; the local broadcasts are posted to the main
        // looper, so it is idled before got is read.
        Robolectric.buildIntentService(Audio122372_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the final broadcast is returned; runs that send more than one are checked through
        // got.
        return last();
    }

    private String notLoaded(final Intent load) {
        assertEquals(BROADCAST_NOT_LOADED, run(load).getAction());
        return last().getStringExtra(EXTRA_STATUS);
    }

    private Intent last() {
        // Throws if no broadcast arrived at all.
        return got.get(got.size() - 1);
    }

    private Intent intent(final String action, final String filename) {
        // Explicit component, so the intent reaches this service whatever its action; filename may
        // be null, as for CANCEL.
        return new Intent(action, null, app, Audio122372_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /** Files and types from imProtocols, descriptions from phoneTypes. */
    private Intent expand(final int titles) {
        // Saving after expanding makes the run end with a save of file "x".
        return intent(ACTION_EXPAND, "x").putExtra(EXTRA_FILES_RES_ID, array.imProtocols)
                .putExtra(EXTRA_TITLES_RES_ID, titles).putExtra(EXTRA_DESCRIPTIONS_RES_ID, array.phoneTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, array.imProtocols).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private static Playlist playlist() {
        // Two tracks from four parallel arrays, the first with an empty description.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "res");
        expander.baseDir = "base";
        expander.cacheDir = "cache";
        expander.options = 5;
        return expander.expand(new String[] {"a", "b"}, new String[] {"A", "B"}, new String[] {"", "d"},
                new String[] {"t", "u"}).build();
    }

    private static List<Object> describe(final Playlist playlist) {
        // Turns a playlist into a comparable list: six fields, then one string per track.
        final List<Object> all = new ArrayList<>(Arrays.asList(playlist.playlistId, playlist.resourceDir, playlist.baseDir,
                playlist.owner, playlist.cacheDir, playlist.options));
        for (Playlist.Track track : playlist.tracks) {
            all.add(Arrays.asList(track.file, track.title, track.description, track.type).toString());
        }
        return all;
    }
}
