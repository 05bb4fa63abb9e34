/*
 * Drives AudioCacheService end to end: a local HTTP server on a free port serves audio whose shape
 * depends on the path prefix, the service gets download or delete commands, the FileDownloader it
 * asks for is run by hand, and local broadcasts are recorded in arrival order. Tests then check
 * statuses, broadcasts, files on disk and whether the foreground hold was released. The server
 * thread can reach back into the running downloader to cancel it mid-transfer.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import static com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService's downloads and deletes, with FileDownloader run against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Collects every matching local broadcast in arrival order; the helpers below scan it by
	 * action and URI.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			got.add(intent);
		}
	};
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Set before each downloader runs and read from the server's handler thread, hence volatile;
	 * accept likewise holds the last request's Accept header.
	 */
	private volatile FileDownloader downloader;
	private volatile String accept;

	private static byte[] body(final String path) {
		// Distinct per path, so the saved file proves which URI was written; /one.mp3 audio is 15
		// characters, times 300 gives 4500 bytes.
		return (path + " audio ").repeat(300).getBytes();
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			if (path.startsWith("/404")) {
				// A length of -1 sends headers with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			final byte[] half = body(path);
			// /slow and /cut announce twice the length they first send; /cut then closes short,
			// giving a truncated transfer, while /slow cancels the downloader before sending the
			// rest.
			final boolean whole = !path.startsWith("/slow") && !path.startsWith("/cut");
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, whole ? half.length : 2 * half.length);
			final OutputStream out = exchange.getResponseBody();
			out.write(half);
			out.flush();
			if (path.startsWith("/slow")) {
				// Delivers the cancel as the host would, from this server thread while the
				// downloader is still reading the response.
				downloader.onStartCommand(new Intent(app, FileDownloader.class).setAction(FileDownloader.ACTION_CANCEL), 0, 2);
				out.write(half);
			}
			exchange.close();
		});
		server.start();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] {BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
				BROADCAST_ERROR, BROADCAST_DELETED, BROADCAST_STATUS_CHANGE}) filter.addAction(action);
		// Every category on an incoming intent must be listed in the filter, so this lets
		// broadcasts carrying the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// Only created here; each test sends its own start commands.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	private String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(final String action, final String uri) {
		controller.withIntent(new Intent(app, AudioCacheService.class).setAction(action).putExtra(EXTRA_FROM_URI, uri)).startCommand(0, 1);
		// Idling the main looper delivers local broadcasts and any work the command posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the FileDownloader request that the service started, as the host would. */
	private void runDownloader() {
		// Takes the service start AudioCacheService issued and runs its onHandleIntent on this
		// thread; downloader is assigned before that so the /slow handler can cancel it.
		final IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
		downloader = c.get();
		c.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean sent(final String action, final String uri) {
		// Download broadcasts name the URI in EXTRA_FROM_URI.
		for (final Intent i : got) if (action.equals(i.getAction()) && uri.equals(i.getStringExtra(EXTRA_FROM_URI))) return true;
		return false;
	}

	private List<String> statuses(final String uri) {
		final List<String> list = new ArrayList<>();
		// Status broadcasts name the URI in EXTRA_FILE instead.
		for (final Intent i : got) if (BROADCAST_STATUS_CHANGE.equals(i.getAction()) && uri.equals(i.getStringExtra(EXTRA_FILE))) list.add(i.getStringExtra(EXTRA_STATUS));
		return list;
	}

	@Test
	public void downloadsTwoUrisWithProgressThenReleasesTheHold() throws Exception {
		final String[] paths = {"/one.mp3", "/two.mp3"};
		start(ACTION_DOWNLOAD, url(paths[0]));
		start(ACTION_DOWNLOAD, url(paths[1]));
		runDownloader();
		// After the first of two queued downloads the hold stays on, and the notification shows
		// the first body's byte total with some progress.
		assertFalse(shadowOf(service).isForegroundStopped());
		final Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		assertEquals(body(paths[0]).length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		runDownloader();
		// Foreground stops only once the queue is empty.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("audio/*", accept);
		for (final String path : paths) {
			final String uri = url(path);
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
			assertArrayEquals(body(path), Files.readAllBytes(new File(service.getPath(uri)).toPath()));
			assertTrue(sent(BROADCAST_DOWNLOADING, uri) && sent(BROADCAST_DOWNLOADED, uri));
		}
	}

	@Test
	public void downloadedUriWithItsFileIsAlreadyInCache() {
		final String uri = url("/again.mp3");
		start(ACTION_DOWNLOAD, uri);
		runDownloader();
		start(ACTION_DOWNLOAD, uri);
		// The second request finds the file present and starts no downloader.
		assertTrue(sent(BROADCAST_ALREADY_IN_CACHE, uri));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void httpErrorRefusedTypeAndCutConnectionGiveErrorAndNoFile() {
		// Each case pairs a path with text the error message must hold; the empty text matches any
		// message, so the cut case checks only that an error came.
		final String[][] cases = {{"/404/gone.mp3", "404"}, {"/html/page.mp3", "text/html"}, {"/cut/short.mp3", ""}};
		for (final String[] c : cases) {
			final String uri = url(c[0]);
			start(ACTION_DOWNLOAD, uri);
			runDownloader();
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			final Intent error = got.get(got.size() - 1);
			assertEquals(BROADCAST_ERROR, error.getAction());
			assertEquals(uri, error.getStringExtra(EXTRA_FILE));
			assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(c[1]));
			final File file = new File(service.getPath(uri));
			final String stem = file.getName().replace(".mp3", "");
			// No file, partial or final, may remain whose name starts with the target's stem.
			assertEquals(0, file.getParentFile().list((dir, name) -> name.startsWith(stem)).length);
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void emptyUriOrUnmountedStorageIsRefused() {
		// Calls the bound service directly, bypassing start commands.
		final AudioCacheService client = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		assertFalse(client.download(""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(client.download(url("/nomedia.mp3")));
		// Neither refusal starts a downloader or posts a foreground notification.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void cancelDuringDownloadGivesCancelledAndReleasesTheHold() {
		final String uri = url("/slow/cancel.mp3");
		start(ACTION_DOWNLOAD, uri);
		// The /slow handler cancels after the first half, so the download ends cancelled with no
		// file left.
		runDownloader();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		final String uri = url("/del.mp3");
		start(ACTION_DOWNLOAD, uri);
		runDownloader();
		final File file = new File(service.getPath(uri));
		assertTrue(file.exists());
		// Runs AsyncTask work inline, so the delete finishes before start returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start(ACTION_DELETE, uri);
		assertFalse(file.exists());
		assertTrue(sent(BROADCAST_DELETED, uri));
		assertFalse(service.isDownloaded(uri));
	}
}
