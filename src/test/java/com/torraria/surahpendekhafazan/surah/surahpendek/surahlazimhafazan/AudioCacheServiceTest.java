/*
 * Exercises AudioCacheService and the helper services it starts for loading, saving and updating
 * its URI map. Maps are written and read with AudioCacheMap directly, so tests can prepare and
 * inspect files without the service, and a receiver records local broadcasts in order. Each helper
 * start the service issues is taken from the shadow application and run synchronously by runNext,
 * whose main-looper idle delivers the helper's replies before the test checks them.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import static com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Same file name in different directories; the tests expect each URI to keep its own entry.
	 */
	private static final String U = "http://h/1/a.mp3", V = "http://h/2/a.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
	private final List<Intent> got = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			got.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;

	private File at(final String u) {
		// Per-URI target path in the app's files directory, named from the URI's hash code.
		return new File(app.getFilesDir(), "p" + u.hashCode());
	}

	/** Saves a map whose given URIs are downloaded at at(URI). */
	private void saveFile(final String name, final String... uris) throws Exception {
		// Both helpers pass null to the constructor; saving and loading each take a fresh,
		// uncancelled flag.
		final AudioCacheMap m = new AudioCacheMap(null);
		for (final String u : uris) {
			m.setPath(u, at(u).getPath());
			m.setDownloaded(u, true);
		}
		m.save(app, name, new CancellationFlag());
	}

	private AudioCacheMap loadFile(final String name) throws Exception {
		final AudioCacheMap m = new AudioCacheMap(null);
		m.load(app, name, new CancellationFlag());
		return m;
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind(final String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (final String a : actions) filter.addAction(a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the service is created, so broadcasts sent during creation are caught
		// too.
		lbm.registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The LocalBinder hands back the service itself for direct calls.
		return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
	}

	private void start(final Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
	}

	private String last() {
		return got.get(got.size() - 1).getAction();
	}

	/** Runs the next helper service started, as the host would, and delivers its broadcasts. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object runNext() throws Exception {
		final Intent i = shadowOf(app).getNextStartedService();
		// Resolves the helper class from the intent's component name, then create and handleIntent
		// run onHandleIntent on this thread; the idle delivers its replies.
		final Object s = Robolectric.buildIntentService((Class) Class.forName(i.getComponent().getClassName()), i).create().handleIntent().get();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	@After
	public void tearDown() {
		lbm.unregisterReceiver(receiver);
		// Guards against a test that failed before bind assigned the controller.
		if (controller != null) controller.destroy();
	}

	@Test
	public void boundClientSetsCurrentFile() throws Exception {
		saveFile("j1", U);
		final AudioCacheService s = bind(BROADCAST_LOADED, BROADCAST_ERROR);
		// Setting the current file starts a loader service, which runNext then executes.
		s.setCurrentFile("j1", false);
		runNext();
		assertEquals(BROADCAST_LOADED, last());
		assertTrue(s.isDownloaded(U));
		// A missing file ends in the service's general ERROR broadcast.
		s.setCurrentFile("j1-missing", false);
		runNext();
		assertEquals(BROADCAST_ERROR, last());
	}

	@Test
	public void saveCacheSavesCurrentMap() throws Exception {
		final AudioCacheService s = bind(BROADCAST_SAVED);
		s.setCurrentFile("j2", false);
		runNext();
		final Intent onlyIfChanged = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true);
		start(onlyIfChanged);
		// Nothing changed since the load, so the only-if-changed save starts no saver.
		assertNull(shadowOf(app).getNextStartedService());
		s.setDownloaded(U, true);
		s.setStatus(U, CacheItem.Status.DOWNLOADED);
		s.setProgress(U, 100);
		start(onlyIfChanged);
		final AudioCacheSaver saver = (AudioCacheSaver) runNext();
		// The saver runs in the foreground on the audio_cache channel.
		assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
		start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "j2b"));
		runNext();
		// Replies arrive in save order and name the file written: first the current j2, then the
		// explicitly named j2b.
		assertEquals("j2", got.get(0).getStringExtra(EXTRA_FILENAME));
		assertEquals("j2b", got.get(1).getStringExtra(EXTRA_FILENAME));
		for (final String name : new String[] {"j2", "j2b"}) {
			// Both files hold the item's downloaded flag, status and progress.
			final CacheItem item = loadFile(name).getItem(U);
			assertTrue(item.downloaded);
			assertEquals(CacheItem.Status.DOWNLOADED, item.status);
			assertEquals(100, item.progress);
		}
	}

	@Test
	public void loadCacheReloadsCurrentFile() throws Exception {
		final AudioCacheService s = bind(BROADCAST_LOADED);
		s.setCurrentFile("j3", false);
		runNext();
		saveFile("j3", U);
		// Without a file name the load re-reads the current file, picking up the map written after
		// it became current.
		start(new Intent(ACTION_LOAD_CACHE));
		runNext();
		assertEquals(BROADCAST_LOADED, last());
		assertTrue(s.isDownloaded(U));
		// A named file other than the current one is loaded and becomes current.
		saveFile("j3b", V);
		start(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "j3b"));
		runNext();
		assertEquals("j3b", got.get(got.size() - 1).getStringExtra(EXTRA_FILENAME));
		assertEquals("j3b", s.currentFile);
		assertTrue(s.isDownloaded(V));
	}

	@Test
	public void changeAfterSaverWroteIsSavedNextTime() throws Exception {
		final AudioCacheService s = bind(BROADCAST_SAVED);
		s.setCurrentFile("j7", false);
		runNext();
		s.setStatus(U, CacheItem.Status.QUEUED);
		start(new Intent(ACTION_SAVE_CACHE));
		// onHandleIntent is called directly, so the saver's reply waits on the main looper; the
		// pause puts the next change clearly after the write.
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		// Changed after the saver wrote the map, before its confirmation arrives.
		s.setStatus(U, CacheItem.Status.DOWNLOADING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BROADCAST_SAVED, last());
		// The change postdates the write, so this only-if-changed save writes again and stores
		// DOWNLOADING.
		start(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
		runNext();
		assertEquals(CacheItem.Status.DOWNLOADING, loadFile("j7").getItem(U).status);
	}

	/** Cancels its own load as the host would while the file is read. */
	public static class CancelledLoader extends AudioCacheLoader {
		@Override
		public FileInputStream openFileInput(final String name) throws FileNotFoundException {
			// Sends the loader its own cancel action before the read begins, so the cancel is seen
			// mid-load.
			onStartCommand(new Intent("com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheLoader.action.CANCEL"), 0, 2);
			return super.openFileInput(name);
		}
	}

	@Test
	public void loaderRepliesForEachOutcome() throws Exception {
		bind(LOADER_BROADCAST_LOADED, LOADER_BROADCAST_FILE_NOT_FOUND, LOADER_BROADCAST_ERROR, LOADER_BROADCAST_CANCELLED);
		saveFile("j4", U);
		for (final String name : new String[] {"j4", "j4-missing", null}) {
			// The tag extra is echoed in the reply, tying each reply to its request; a null name
			// ends in LOADER_BROADCAST_ERROR, a missing file in FILE_NOT_FOUND.
			app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, name).putExtra("tag", name));
			runNext();
			assertEquals(name, got.get(got.size() - 1).getStringExtra("tag"));
		}
		assertEquals(LOADER_BROADCAST_LOADED, got.get(0).getAction());
		// A successful load leaves the map registered under its file name.
		assertTrue(getMap("j4").isDownloaded(U));
		assertEquals(LOADER_BROADCAST_FILE_NOT_FOUND, got.get(1).getAction());
		assertEquals(LOADER_BROADCAST_ERROR, got.get(2).getAction());
		// A request with no extras at all.
		app.startService(new Intent(app, AudioCacheLoader.class));
		runNext();
		assertEquals(LOADER_BROADCAST_ERROR, last());
		saveFile("j4c", V);
		Robolectric.buildIntentService(CancelledLoader.class, new Intent().putExtra(EXTRA_FILENAME, "j4c")).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// Five replies means the cancelled load sent exactly one, and it kept no map.
		assertEquals(5, got.size());
		assertEquals(LOADER_BROADCAST_CANCELLED, last());
		assertNull(getMap("j4c"));
	}

	@Test
	public void mergeAndDeleteLoadMergesFileIntoCurrentMap() throws Exception {
		final AudioCacheService s = bind(BROADCAST_LOADED, BROADCAST_DELETED);
		s.setCurrentFile("j4cur", false);
		runNext();
		// Both maps hold U and V downloaded. The file's U is on disk and kept, so the current U is
		// the extra one; the file's V is gone, so the current V is taken in.
		final File mineU = new File(app.getFilesDir(), "u.mp3"), mineV = new File(app.getFilesDir(), "v.mp3");
		// The file's path for U, at(U), exists; its path for V does not.
		for (final File f : new File[] {mineU, mineV, at(U)}) assertTrue(f.createNewFile());
		s.cache.setPath(U, mineU.getPath());
		s.cache.setPath(V, mineV.getPath());
		s.setDownloaded(U, true);
		s.setDownloaded(V, true);
		saveFile("j4old", U, V);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "j4old").putExtra(EXTRA_MERGE_AND_DELETE, true));
		runNext();
		assertEquals(BROADCAST_LOADED, last());
		// U now points at the file's copy and the current copy mineU is deleted, its path reported
		// in the DELETED broadcast; V keeps mineV.
		assertEquals(at(U).getPath(), s.getPath(U));
		assertEquals(mineV.getPath(), s.getPath(V));
		assertFalse(mineU.exists());
		assertTrue(mineV.exists());
		assertEquals(mineU.getPath(), got.get(0).getStringExtra(EXTRA_TO_PATH));
		// The merged file's map and its stored file are both removed, while the current map stays
		// the same instance.
		assertNull(getMap("j4old"));
		assertFalse(app.getFileStreamPath("j4old").exists());
		assertSame(s.cache, getMap("j4cur"));
	}

	@Test
	public void statusChangeReachesBroadcastAndListener() throws Exception {
		saveFile("j5", U);
		final AudioCacheService s = bind(BROADCAST_STATUS_CHANGE);
		final List<String> heard = new ArrayList<String>();
		// The listener receives key and status, joined here into one string for checking.
		s.setListener((key, status) -> heard.add(key + status));
		s.setCurrentFile("j5", false);
		runNext();
		// One status change reaches both the listener and a STATUS_CHANGE broadcast carrying the
		// URI and the status name.
		s.setStatus(U, CacheItem.Status.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(U + "QUEUED", heard.get(0));
		assertEquals(U, got.get(0).getStringExtra(EXTRA_FILE));
		assertEquals("QUEUED", got.get(0).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void downloadForOtherFileIsRecordedByUpdater() throws Exception {
		saveFile("j6", V);
		bind(BROADCAST_DOWNLOADED, UPDATER_BROADCAST_ERROR);
		final Intent play = new Intent(app, AudioService.class);
		// j6 is not the service's current file, so the downloaded report goes to
		// AudioCacheUpdater, which runNext runs.
		lbm.sendBroadcast(new Intent(DOWNLOADER_BROADCAST_DOWNLOADED).putExtra(EXTRA_AUDIO_CACHE_FILENAME, "j6")
			.putExtra(EXTRA_FROM_URI, U).putExtra(EXTRA_TO_PATH, "/sd/a.mp3").putExtra(EXTRA_AUTOPLAY, true)
			.putExtra(EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
		shadowOf(Looper.getMainLooper()).idle();
		runNext();
		assertEquals(U, got.get(0).getStringExtra(EXTRA_FROM_URI));
		// The autoplay PendingIntent was sent, starting AudioService.
		assertEquals(play.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		final AudioCacheMap m = loadFile("j6");
		// The updater added U with the reported path and kept V.
		assertTrue(m.isDownloaded(U));
		assertEquals("/sd/a.mp3", m.getPath(U));
		assertTrue(m.isDownloaded(V));
		// A request with no extras at all.
		app.startService(new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, app, AudioCacheUpdater.class));
		runNext();
		// With no extras the updater answers UPDATER_BROADCAST_ERROR.
		assertEquals(UPDATER_BROADCAST_ERROR, last());
	}
}
