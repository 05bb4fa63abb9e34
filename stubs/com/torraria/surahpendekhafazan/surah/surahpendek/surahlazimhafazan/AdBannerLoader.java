package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner loader, which is not rebuilt: it shows no ad and leaves
 * the banner layout empty and hidden, out of the page's way.
 */
final class AdBannerLoader {
	private AdBannerLoader() {
	}

	static void load(final Activity activity, final LinearLayout layout, final AdConfig.Placement placement) {
		layout.setVisibility(View.GONE);
	}
}
