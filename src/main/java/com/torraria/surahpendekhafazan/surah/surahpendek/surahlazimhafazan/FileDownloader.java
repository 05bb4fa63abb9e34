/*
 * IntentService that handles download requests one at a time on its worker thread. It checks the
 * URI and path, keeps an existing file unless overwrite is asked for, then streams the response
 * into a ".part" file and renames that onto the target. A DOWNLOADING broadcast and throttled
 * PROGRESS broadcasts come before one final DOWNLOADED, CANCELLED or ERROR broadcast, and each one
 * copies the request's extras. A cancel arrives through onStartCommand on the main thread and sets
 * the running request's CancellationFlag, held in the volatile downloadTask, which the copy loop
 * checks between reads. onDestroy cancels the running request as well.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP(S) to the file EXTRA_TO_PATH on a worker thread, one request
 * at a time, and reports its course with AudioCacheService's DOWNLOADER_BROADCAST_* local
 * broadcasts. Each broadcast carries the request's extras, so the receiver can match it to its
 * request.
 */
public class FileDownloader extends IntentService {
	/**
	 * Acted on in onStartCommand, then skipped when it reaches onHandleIntent.
	 */
	static final String ACTION_CANCEL = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.FileDownloader.action.CANCEL";
	/**
	 * Progress is broadcast for the first bytes, then at most this often.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Replaced for each request, so a cancel from onStartCommand() reaches the download that is
	 * running now; set on the worker thread and read on the main thread.
	 */
	private volatile Cancellable downloadTask;
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		final Cancellable task = downloadTask;
		if (task != null) {
			task.cancel();
			downloadTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel is queued like any request after onStartCommand has acted on it.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// A missing URI or path gives ERROR right away, with no DOWNLOADING broadcast.
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			sendError(intent, "Nothing to download");
			return;
		}
		final Cancellable task = new CancellationFlag();
		// From here on a cancel reaches this request. A cancel that arrived earlier set the
		// previous request's flag only.
		downloadTask = task;
		final File toFile = new File(toPath);
		// Without EXTRA_OVERWRITE an existing file is kept and counts as the download.
		if (toFile.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			// In this case DOWNLOADED is sent without DOWNLOADING, and nothing is fetched.
			broadcastManager.sendBroadcast(createBroadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED));
			return;
		}
		broadcastManager.sendBroadcast(createBroadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING));
		// The bytes go to a temporary file that replaces toFile only when complete, so a failure or
		// a cancel leaves no partial file and an overwritten file stays until then.
		final File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			// A malformed URL throws MalformedURLException, an IOException, so it ends as ERROR
			// like a network failure.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int responseCode = connection.getResponseCode();
			// Only a 2xx code goes on. For example, a 404 gives ERROR with "HTTP 404 Not Found: "
			// and the URI.
			if (responseCode < 200 || responseCode >= 300) {
				sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			// The MIME type is compared without its parameters, e.g. "text/html; charset=utf-8".
			final String contentType = connection.getContentType();
			// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so
			// EXTRA_UNACCEPTABLE_MIME_TYPES must hold lowercase types without parameters to match.
			// A missing header becomes "".
			final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
			final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				sendError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
				return;
			}
			// getContentLength() gives -1 when the length is unknown or above Integer.MAX_VALUE.
			// That -1 is passed on as EXTRA_TOTAL_BYTES and turns the length check below off.
			final long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// -1 makes the first chunk always broadcast progress.
			long lastProgressTime = -1;
			final InputStream in = connection.getInputStream();
			try {
				final OutputStream out = new FileOutputStream(partFile);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// The flag is checked before each read, so a read that is blocked must return
					// before a cancel takes effect.
					while (!task.isCancelled() && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						final long now = SystemClock.uptimeMillis();
						// uptimeMillis does not move with wall-clock changes. With chunks every
						// 100 ms, progress goes out at the first chunk and then about every 500
						// ms.
						if (lastProgressTime < 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
							lastProgressTime = now;
							final Intent progressIntent = createBroadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_PROGRESS);
							progressIntent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
							progressIntent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
							broadcastManager.sendBroadcast(progressIntent);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (task.isCancelled()) {
				partFile.delete();
				broadcastManager.sendBroadcast(createBroadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_CANCELLED));
				return;
			}
			// A connection closed before the announced length is a failure, not a shorter file.
			if (totalBytes >= 0 && progressBytes != totalBytes) throw new IOException("Connection closed after " + progressBytes + " of " + totalBytes + " bytes: " + fromUri);
			if (!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toPath);
			broadcastManager.sendBroadcast(createBroadcast(intent, AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED));
		} catch (IOException e) {
			// The .part file may not exist yet, in which case the delete simply fails.
			partFile.delete();
			// The message can be null, and then EXTRA_ERROR_MESSAGE is null.
			sendError(intent, e.getMessage());
		} finally {
			// Runs on the early returns too, so every connection that was opened is released.
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancels the running download; requests queued after it still run.
			final Cancellable task = downloadTask;
			if (task != null) task.cancel();
		}
		// The cancel intent is still passed on, so IntentService queues it behind the running
		// request. Requests queued after it still run.
		return super.onStartCommand(intent, flags, startId);
	}

	private Intent createBroadcast(final Intent request, final String action) {
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the extras are copied, not the request's action, so the broadcast's action alone
		// tells its kind.
		broadcast.putExtras(request);
		return broadcast;
	}

	private void sendError(final Intent request, final String errorMessage) {
		final Intent errorIntent = createBroadcast(request, AudioCacheService.DOWNLOADER_BROADCAST_ERROR);
		errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
