/*
 * Holds a playlist in memory and provides two ways to get one. PlaylistLoader writes a playlist
 * with write() and reads it back with load() from an app-private file, after which new
 * Playlist(loader, context) copies what it read. PlaylistExpander builds a playlist from four
 * parallel arrays through expand() and then Builder.build(). Both keep a volatile state that the
 * service's main thread can set to cancel while a worker runs. Strings are stored with a leading
 * presence flag, so null comes back as null rather than "".
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, where its files are, who owns it, its options and its tracks in order.
 * PlaylistLoader saves and loads it, PlaylistExpander builds a new one from string arrays.
 */
class Playlist {
    String playlistId;
    String resourceDir;
    String baseDir;
    String owner;
    String cacheDir;
    int options;
    List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read. The context is not used.
     */
    Playlist(final PlaylistLoader loader, final Context context) {
        // Call this only after load() has returned normally. Before that, loader.playlist is null,
        // or for a loader built for write() it is the playlist that loader was given.
        final Playlist read = loader.playlist;
        playlistId = read.playlistId;
        resourceDir = read.resourceDir;
        baseDir = read.baseDir;
        owner = read.owner;
        cacheDir = read.cacheDir;
        options = read.options;
        // The track list is shared with the loader's playlist, not copied.
        tracks = read.tracks;
    }

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Saves a playlist to an app-private file and loads it back. The file holds the time of
     * writing, the playlist's fields and then its tracks.
     */
    static class PlaylistLoader {
        enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Also set to CANCELLED from the service's main thread. */
        volatile LoaderState state;

        /** The time of writing that load() read back, in System.currentTimeMillis() terms. */
        long loadedAt;

        private Playlist playlist;

        /** A loader for load(). */
        PlaylistLoader() {
            // Only this constructor starts in LOADING; a loader built for write() starts with a
            // null state.
            state = LoaderState.LOADING;
        }

        /** A loader that saves the playlist with write(). */
        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads what write() wrote to the app-private file: FileNotFoundException when there is
         * no such file, another IOException when it can't be read. A cancel meanwhile stays.
         */
        void load(final Context context, final String filename) throws IOException {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields must be read in exactly the order write() writes them, since the file has
                // no field names.
                final long writtenAt = in.readLong();
                final Playlist read = new Playlist();
                read.playlistId = readString(in);
                read.resourceDir = readString(in);
                read.baseDir = readString(in);
                read.owner = readString(in);
                read.cacheDir = readString(in);
                read.options = in.readInt();
                final int count = in.readInt();
                // A count of zero or less gives no tracks. A count larger than the stored tracks
                // ends in an EOFException.
                for (int i = 0; i < count; i++) {
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and type in the order write() stored them.
                    read.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                // The playlist and loadedAt change only after a complete read, so a failed load
                // leaves the previous values.
                playlist = read;
                loadedAt = writtenAt;
            } catch (IOException e) {
                // Any read failure, a missing file included, sets FAILED, even over a CANCELLED
                // set while reading.
                state = LoaderState.FAILED;
                throw e;
            }
            // Only LOADING becomes DONE. A cancel made during the read stays CANCELLED, even
            // though the playlist was read and load returns normally.
            if (state == LoaderState.LOADING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Needs a loader built with a playlist. The caller owns the stream and closes it.
         */
        void write(final DataOutputStream out) throws IOException {
            out.writeLong(System.currentTimeMillis());
            writeString(out, playlist.playlistId);
            writeString(out, playlist.resourceDir);
            writeString(out, playlist.baseDir);
            writeString(out, playlist.owner);
            writeString(out, playlist.cacheDir);
            out.writeInt(playlist.options);
            out.writeInt(playlist.tracks.size());
            for (final Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        /** True when the loader was stopped (CANCELLED); a load that ran to its end is DONE. */
        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            // For example, null is one byte 0, and "ab" is a byte 1, a two-byte length of 2, then
            // "a" and "b". A string longer than 65535 encoded bytes makes writeUTF throw.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a new playlist with the base playlist's id, directories, owner and options, and one
     * track for each file of the arrays given to expand().
     */
    static class PlaylistExpander {
        enum ExpanderState { EXPANDING, CANCELLING, CANCELLED, DONE }

        volatile ExpanderState state;
        String baseDir;
        String owner;
        String cacheDir;
        int options;

        private final String playlistId;
        private final String resourceDir;
        /**
         * The flag is kept apart from state so the expand loop and build() can read it without
         * taking the lock.
         */
        private volatile boolean cancelled;

        PlaylistExpander(final String playlistId, final String resourceDir) {
            this.playlistId = playlistId;
            this.resourceDir = resourceDir;
        }

        /** Called from the service's main thread, while expand() may be running on its worker. */
        synchronized void cancel() {
            cancelled = true;
            if (state == ExpanderState.EXPANDING) {
                state = ExpanderState.CANCELLING;
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Pairs the arrays by index. Never returns null: the builder's build() gives null when the
         * arrays differ in length or the expansion was cancelled.
         */
        Builder expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            state = ExpanderState.EXPANDING;
            final Builder builder = new Builder();
            // Arrays of different lengths leave tracks null, so build() returns null while the
            // state still ends as DONE. A null array throws NullPointerException.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                builder.tracks = new ArrayList<>();
                // A cancel stops the loop part-way. The partial list is never used, because
                // build() also checks the flag.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    builder.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            synchronized (this) {
                state = cancelled ? ExpanderState.CANCELLED : ExpanderState.DONE;
            }
            return builder;
        }

        final class Builder {
            private List<Track> tracks;

            Playlist build() {
                // The flag is checked again here, so a cancel that comes after expand() returned
                // still makes the result null.
                if (tracks == null || cancelled) {
                    return null;
                }
                final Playlist playlist = new Playlist();
                playlist.playlistId = playlistId;
                playlist.resourceDir = resourceDir;
                // baseDir, owner, cacheDir and options are read when build() runs, so they must be
                // set before build() is called, not necessarily before expand().
                playlist.baseDir = baseDir;
                playlist.owner = owner;
                playlist.cacheDir = cacheDir;
                playlist.options = options;
                playlist.tracks = tracks;
                return playlist;
            }
        }
    }
}
