/*
 * Keeps the most recent playlist handed over, whether loaded or expanded, in a static volatile
 * field, so a later read from any thread sees the newest one.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

/**
 * The part of the application's audio service that Audio122372_PlaylistManager calls: it keeps
 * the playlist handed over. Playback is not part of this code.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
