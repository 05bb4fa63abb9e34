/*
 * Keeps the cache item of each audio URI (path, downloaded flag, status and progress) in memory.
 * It picks unused file paths for new downloads, merges a second map into itself, and reads and
 * writes the whole map to an app-private file in a versioned binary format. Setters create an item
 * on first use through obtainItem, while getters return a throwaway empty item, so reading never
 * grows the map. setStatus is the only setter that calls the status listener, and merge is the
 * only caller of the delete listener. load and save poll a Cancellable so a worker thread can stop
 * them.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio downloads of one cache file, keyed by URI. Items are read and written on the main
 * thread and on the loader and saver threads, so they are kept in a concurrent map.
 */
public class AudioCacheMap {
	/**
	 * A shared placeholder that stands for "no map yet".
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * save writes this number first and load checks it first. A file with any other number is
	 * rejected with an IOException, so a change to the record layout needs a new number.
	 */
	private static final int FILE_VERSION = 1;

	public interface DeleteListener {
		void onDeleted(String fromUri, String toPath, boolean deleted);
	}

	/**
	 * May be null; merge checks it before calling.
	 */
	DeleteListener deleteListener;
	/**
	 * setStatus copies this into a local before testing it, so a switch to null by another thread
	 * between the test and the call cannot end in a NullPointerException.
	 */
	AudioCacheController.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public final boolean hasItem(final String fromUri) {
		return fromUri != null && items.containsKey(fromUri);
	}

	/**
	 * Never null: a URI without an item gives an empty one that is not added to the map.
	 */
	public final CacheItem getItem(final String fromUri) {
		final CacheItem item = fromUri != null ? items.get(fromUri) : null;
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem obtainItem(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	public final boolean isDownloaded(final String fromUri) {
		return getItem(fromUri).downloaded;
	}

	public final void setDownloaded(final String fromUri, final boolean downloaded) {
		if (fromUri != null) obtainItem(fromUri).downloaded = downloaded;
	}

	public final String getPath(final String fromUri) {
		return getItem(fromUri).path;
	}

	public final void setPath(final String fromUri, final String path) {
		// A null path is stored as "", because isPathTaken and merge call path.equals() and save
		// passes the path to writeUTF, all of which need a non-null string.
		if (fromUri != null) obtainItem(fromUri).path = path != null ? path : "";
	}

	public final void setProgress(final String fromUri, final int percent) {
		if (fromUri != null) obtainItem(fromUri).progress = percent;
	}

	/**
	 * The status listener hears of the change only when the status differs from the one held.
	 */
	public final void setStatus(final String fromUri, final CacheItem.Status status) {
		if (fromUri == null || status == null) return;
		final CacheItem item = obtainItem(fromUri);
		// A repeated status is dropped here, so the listener hears each change once.
		if (item.status == status) return;
		item.status = status;
		final AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(fromUri, status);
	}

	/**
	 * The audio folder of the app on external storage. It needs no Context: the app's external
	 * files folder is built from the package name.
	 */
	public final String getDirectory() {
		// For example, with external storage at /storage/emulated/0, this gives
		// /storage/emulated/0/Android/data/<package>/files/audio.
		final File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
		return dir.getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the URI's last segment that neither a file nor an item
	 * of this map (a queued download) holds yet: a taken name gets a number before its extension,
	 * e.g. "a.mp3" then "a-1.mp3".
	 */
	public final String createPath(final String fromUri) {
		// The path is only computed, not reserved. Until it is stored with setPath, another call
		// can return it again.
		String name = Uri.parse(fromUri).getLastPathSegment();
		// Unsafe characters become "_", so a last segment "Al Fatihah.mp3" gives "Al_Fatihah.mp3".
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		// A URI with no last segment gives "audio", and one whose name starts with a dot gives,
		// for example, ".mp3" → "audio.mp3", so the file is never nameless or hidden.
		if (name.length() == 0 || name.startsWith(".")) name = "audio" + name;
		final int dot = name.lastIndexOf('.');
		// The dot > 0 test keeps only the last extension: "a.b.mp3" gives stem "a.b" and extension
		// ".mp3", while "audio" has no extension.
		final String stem = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Each candidate is checked against the disk and against the paths already held by items,
		// so a queued download that has no file yet still reserves its name.
		for (int i = 1; file.exists() || isPathTaken(file.getAbsolutePath()); i++) {
			file = new File(getDirectory(), stem + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean isPathTaken(final String path) {
		for (final CacheItem item : items.values()) {
			if (item.path.equals(path)) return true;
		}
		return false;
	}

	/**
	 * Takes in the other map's items. An item of this map with a downloaded file that still exists
	 * is kept; any other is replaced by the other map's. When both hold a downloaded file for one
	 * URI at different paths, the other map's file is the extra one: it is deleted and the outcome
	 * is reported to the delete listener.
	 */
	public final void merge(final AudioCacheMap other) {
		if (other == null || other == this) return;
		for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String fromUri = entry.getKey();
			final CacheItem theirs = entry.getValue();
			final CacheItem mine = items.get(fromUri);
			// This map's item is replaced when it is missing, not downloaded, or its file is gone.
			// The other map's CacheItem object itself is put in, so both maps then share it.
			if (mine == null || !mine.downloaded || !new File(mine.path).exists()) {
				items.put(fromUri, theirs);
			} else if (theirs.downloaded && !mine.path.equals(theirs.path)) {
				final File extra = new File(theirs.path);
				// A file that is already gone counts as deleted.
				final boolean deleted = !extra.exists() || extra.delete();
				final DeleteListener listener = deleteListener;
				if (listener != null) listener.onDeleted(fromUri, theirs.path, deleted);
			}
		}
	}

	/**
	 * Reads the app-private file written by save(). A cancel stops the reading, and the items read
	 * so far stay.
	 *
	 * @throws java.io.FileNotFoundException when the file is not there
	 */
	public final void load(final Context context, final String filename, final Cancellable cancellable) throws IOException {
		// openFileInput throws FileNotFoundException, an IOException, when the file is absent,
		// before anything is read.
		final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (in.readInt() != FILE_VERSION) throw new IOException("Unknown audio cache file version");
			final int count = in.readInt();
			// A count of zero or less reads no items. A count larger than the records present ends
			// in an EOFException.
			for (int i = 0; i < count && !cancellable.isCancelled(); i++) {
				final String fromUri = in.readUTF();
				final CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				// Statuses are stored by constant name. An unknown name makes valueOf throw
				// IllegalArgumentException, which is reported as IOException below.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				// Items are added to the map without clearing it, so keys already held are
				// overwritten and all others are kept.
				items.put(fromUri, item);
			}
		} catch (final IllegalArgumentException e) {
			throw new IOException("Unknown item status", e);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes every item to the app-private file. The data goes to a temporary file that replaces
	 * the file only when complete, so a cancel or a failure leaves the previous file alone.
	 */
	public final void save(final Context context, final String filename, final Cancellable cancellable) throws IOException {
		final String tempName = filename + ".tmp";
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
		boolean complete = false;
		try {
			// The copy fixes the number of entries, so the count written always matches the
			// records written, even while other threads add items.
			final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
			out.writeInt(FILE_VERSION);
			out.writeInt(snapshot.size());
			for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				// Returning here leaves complete false, so the finally block discards the partial
				// temporary file. The caller learns of the cancel only from the Cancellable, not
				// from an exception.
				if (cancellable.isCancelled()) return;
				final CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
			complete = true;
		} finally {
			out.close();
			final File temp = context.getFileStreamPath(tempName);
			// Only a complete temporary file is renamed onto filename. A cancelled one, or one
			// whose rename failed, is deleted, and only the failed rename throws. An exception
			// thrown while writing also leaves complete false and passes on after the cleanup.
			if (!complete || !temp.renameTo(context.getFileStreamPath(filename))) {
				temp.delete();
				if (complete) throw new IOException("Unable to replace " + filename);
			}
		}
	}
}
