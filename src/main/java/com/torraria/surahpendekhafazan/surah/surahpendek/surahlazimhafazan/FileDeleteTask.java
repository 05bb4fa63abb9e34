/*
 * AsyncTask that deletes the file at the first path given to execute() on a background thread and
 * passes File.delete()'s result to the listener in onPostExecute on the main thread. A missing
 * file counts as not deleted.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener on the main thread whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface Listener {
		void onComplete(boolean succeeded);
	}

	private final Listener listener;

	FileDeleteTask(final Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// execute needs at least one path. Only the first one is used.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean succeeded) {
		if (listener != null) listener.onComplete(succeeded);
	}
}
