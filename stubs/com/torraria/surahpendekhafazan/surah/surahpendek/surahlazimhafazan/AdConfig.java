package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

/**
 * Stand-in for the ad service's configuration, which is not rebuilt: only the banner placement
 * the screen names.
 */
final class AdConfig {
	private AdConfig() {
	}

	enum Placement {
		CONTENT
	}
}
