/*
 * A cancel flag that a worker polls while it runs and another thread sets.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

/**
 * A request that a worker checks while it runs and that another thread may stop.
 */
public interface Cancellable {
	void cancel();

	boolean isCancelled();
}
