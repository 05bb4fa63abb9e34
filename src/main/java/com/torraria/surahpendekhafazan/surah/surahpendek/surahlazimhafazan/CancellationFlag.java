/*
 * A Cancellable backed by a volatile boolean, so the worker's next check sees the cancel; it never
 * resets.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

public class CancellationFlag implements Cancellable {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
