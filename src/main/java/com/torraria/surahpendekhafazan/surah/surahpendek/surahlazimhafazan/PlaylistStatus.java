/*
 * UNKNOWN stands apart; the rest form loading, expanding and saving groups, each with a running
 * state, outcomes and an error state.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

/**
 * The state that Audio122372_PlaylistManager's last action left, kept in preferences by name.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
