/*
 * Resolves the package's launch intent, builds the launcher screen with it and runs it through
 * setup, then prints the started class, action bar title and page, and fails unless the web view's
 * last load is the configured start content.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: Robolectric plays Android's launcher, starting the manifest's launcher
 * activity and showing what it displays. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void launch() {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup drives create, start, post-create and resume, so the first page load has been
		// issued before the web view is read.
		final Html101642 activity = Robolectric.buildActivity(Html101642.class, launch).setup().get();
		final WebView webView = activity.findViewById(R.id.webView1);
		final String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("Started " + activity.getComponentName().getClassName());
		System.out.println("Title: " + activity.getActionBar().getTitle());
		System.out.println("Page: " + url);
		assertEquals(app.getString(R.string.Html101642_webview_content), url);
	}
}
