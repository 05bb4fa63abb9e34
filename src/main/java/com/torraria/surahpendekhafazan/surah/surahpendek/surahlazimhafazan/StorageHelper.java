/*
 * Reads the external storage state afresh on each call; comparing from the constant's side means a
 * null state answers false instead of throwing.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio folder can be written.
 */
final class StorageHelper {
	/**
	 * True only when the storage is mounted read-write; a read-only mount gives false.
	 */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
