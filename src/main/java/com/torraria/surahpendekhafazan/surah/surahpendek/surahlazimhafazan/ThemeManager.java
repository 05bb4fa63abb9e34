/*
 * Exposes one static lookup, the theme id held in the app's ApplicationInfo, read fresh on each
 * call.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.content.Context;

/**
 * Gives the theme the app's screens run with.
 */
final class ThemeManager {
	/**
	 * Private, so the class is used only through its static method.
	 */
	private ThemeManager() {
	}

	/**
	 * The theme resource id set on the application in the manifest, which every screen uses.
	 */
	static int resolveTheme(final Context context) {
		return context.getApplicationInfo().theme;
	}
}
