/*
 * Drives the Html101642 screen through Robolectric: it launches with or without saved state, then
 * calls the screen's WebViewClient, WebChromeClient and DownloadListener directly and watches the
 * shadow web view's last loaded URL, started activities, toasts and dialogs. Handler activities
 * are registered in the shadow package manager so links resolve, and checkActivities(true) makes
 * unresolvable starts fail so the toast paths run.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Html101642Test {
	private static final String PAGE_EXTRA = "com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.NAVIGATION_PAGE";
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent launchIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private Html101642 launch(final Intent intent, final Bundle saved) {
		final ActivityController<Html101642> c = Robolectric.buildActivity(Html101642.class, intent);
		// A non-null bundle is passed to setup, which restores the saved state.
		return (saved == null ? c.setup() : c.setup(saved)).get();
	}

	private Html101642 launch() {
		return launch(launchIntent(), null);
	}

	private static String loaded(final Html101642 a) {
		return shadowOf(a.webView).getLastLoadedUrl();
	}

	private static WebViewClient client(final Html101642 a) {
		return shadowOf(a.webView).getWebViewClient();
	}

	private static WebResourceRequest request(final String url) {
		// Every method of the proxy returns the parsed Uri, which is all the link handling reads
		// from the request here.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class }, (p, m, args) -> Uri.parse(url));
	}

	/** Lets an activity of this package take VIEW intents for the scheme. */
	private void addHandler(final String scheme) throws Exception {
		// Registers an activity named Handler plus the scheme in the shadow package manager, with
		// a VIEW filter for that scheme, so intents for it resolve.
		final ComponentName handler = new ComponentName(app.getPackageName(), "Handler" + scheme);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
	}

	private static Intent started(final Html101642 a) {
		// Pops the next activity start the screen made, or null if there was none.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void launchShowsTitleAndStartPage() {
		final Html101642 a = launch();
		assertEquals(app.getString(R.string.Html101642_activity_title), a.getActionBar().getTitle());
		assertEquals(app.getString(R.string.Html101642_webview_content), loaded(a));
		// activity_000_classes names only this screen: no up arrow
		assertEquals(0, a.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void navigationPageExtraElseSavedState() {
		final Intent intent = launchIntent().putExtra(PAGE_EXTRA, "/page2.html");
		final Html101642 first = launch(intent, null);
		assertEquals("file:///android_asset/Html101642/page2.html", loaded(first));
		// The pushed history entry gives onSaveInstanceState a page to save; relaunching without
		// the extra then restores it.
		shadowOf(first.webView).pushEntryToHistory("file:///android_asset/Html101642/page2.html");
		final Bundle saved = new Bundle();
		first.onSaveInstanceState(saved);
		assertEquals("file:///android_asset/Html101642/page2.html", loaded(launch(launchIntent(), saved)));
	}

	@Test
	public void refreshReloadsPageAndShowsLoading() {
		final Html101642 a = launch();
		final MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
		final String page = app.getString(R.string.Html101642_webview_content);
		// While a page loads, the refresh item's action view is expanded; it collapses when
		// loading finishes.
		client(a).onPageStarted(a.webView, page, null);
		assertTrue(refresh.isActionViewExpanded());
		client(a).onPageFinished(a.webView, page);
		assertFalse(refresh.isActionViewExpanded());
		a.webView.loadUrl("about:blank");
		// After a different page loads, refresh is handled and the start page is the last load
		// again.
		assertTrue(a.onOptionsItemSelected(refresh));
		assertEquals(page, loaded(a));
	}

	@Test
	public void backWalksHistoryBeforeLeaving() {
		final Html101642 a = launch();
		// With two history entries, the first back steps the web view back to the start page and
		// is consumed without finishing.
		shadowOf(a.webView).pushEntryToHistory(loaded(a));
		shadowOf(a.webView).pushEntryToHistory("file:///android_asset/Html101642/page2.html");
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(app.getString(R.string.Html101642_webview_content), a.webView.getUrl());
		assertFalse(a.isFinishing());
		// With no history left, a full back press, down then up, finishes the activity.
		a.dispatchKeyEvent(back);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void linksOpenAppsOrLoadInView() throws Exception {
		final Html101642 a = launch();
		final WebViewClient c = client(a);
		// tel links open the dialer with ACTION_DIAL and the number, smsto opens ACTION_SENDTO,
		// and the other schemes go out as VIEW with the link unchanged.
		assertTrue(c.shouldOverrideUrlLoading(a.webView, "tel:123"));
		Intent i = started(a);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:123", i.getDataString());
		assertTrue(c.shouldOverrideUrlLoading(a.webView, request("smsto:123")));
		assertEquals(Intent.ACTION_SENDTO, started(a).getAction());
		for (final String url : new String[] { "mailto:a@b.c", "geo:1,2", "market://details?id=x", "vnd.youtube:v" }) {
			assertTrue(c.shouldOverrideUrlLoading(a.webView, url));
			i = started(a);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(url, i.getDataString());
		}
		// about:blank replays the last link
		assertTrue(c.shouldOverrideUrlLoading(a.webView, "about:blank"));
		assertEquals("vnd.youtube:v", started(a).getDataString());
		addHandler("andromo");
		// With a handler registered, the deep link is started as VIEW.
		assertTrue(c.shouldOverrideUrlLoading(a.webView, request("andromo://screen")));
		assertEquals("andromo://screen", started(a).getDataString());
		// Web links return false so the web view loads them itself; about:blank then loads the
		// last web link in the view instead of starting an activity.
		assertFalse(c.shouldOverrideUrlLoading(a.webView, request("https://example.com/")));
		assertTrue(c.shouldOverrideUrlLoading(a.webView, "about:blank"));
		assertEquals("https://example.com/", loaded(a));
		// An empty URL is consumed with nothing started.
		assertTrue(c.shouldOverrideUrlLoading(a.webView, ""));
		assertNull(started(a));
	}

	@Test
	public void linksWithNoAppShowToast() {
		final Html101642 a = launch();
		// Starts with no resolving activity now fail, so every scheme falls through to its toast.
		shadowOf(app).checkActivities(true);
		final Object[][] cases = { { "tel:1", R.string.dialer_not_available }, { "sms:1", R.string.no_app_found_to_open_url },
				{ "mailto:a@b.c", R.string.no_email_clients_configured }, { "geo:1,2", R.string.no_app_found_to_open_map_location },
				{ "market://details?id=x", R.string.no_app_found_to_open_market_link }, { "vnd.youtube:v", R.string.no_app_found_to_open_url } };
		for (final Object[] link : cases) {
			assertTrue(client(a).shouldOverrideUrlLoading(a.webView, (String) link[0]));
			assertEquals(app.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
		}
		// A deep link with no handler reports the URL itself in the failure message.
		assertTrue(client(a).shouldOverrideUrlLoading(a.webView, "andromo://none"));
		assertEquals(app.getString(R.string.failed_to_open_url, "andromo://none"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPageShowsOfflineDialog() {
		final Html101642 a = launch();
		final String page = app.getString(R.string.Html101642_webview_content);
		client(a).onPageStarted(a.webView, page, null);
		// An error for a URL other than the page leaves the page loaded and shows no dialog.
		client(a).onReceivedError(a.webView, -2, "image", page + "x.png");
		assertEquals(page, loaded(a));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// An error for the page itself swaps in about:blank and shows the offline dialog; its
		// positive button reloads the page.
		client(a).onReceivedError(a.webView, -2, "page", page);
		assertEquals("about:blank", loaded(a));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, loaded(a));
		client(a).onReceivedError(a.webView, -2, "page", page);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button only dismisses, leaving about:blank.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("about:blank", loaded(a));
	}

	@Test
	public void downloadGoesToAppForTypeElseUrl() throws Exception {
		final Html101642 a = launch();
		final DownloadListener d = shadowOf(a.webView).getDownloadListener();
		final String url = "http://example.com/f.pdf";
		// Unchecked starts succeed, so the first download opens a VIEW with the PDF type.
		d.onDownloadStart(url, "", "", "application/pdf", 1);
		assertEquals("application/pdf", started(a).getType());
		addHandler("http");
		shadowOf(app).checkActivities(true);
		// Once starts are checked and only the http handler exists, nothing takes the type, so the
		// URL alone is opened with no type.
		d.onDownloadStart(url, "", "", "application/pdf", 1);
		final Intent i = started(a);
		assertNull(i.getType());
		assertEquals(url, i.getDataString());
	}

	@Test
	public void locationPromptsAreAnswered() {
		final Html101642 a = launch();
		final WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
		final List<Boolean> answers = new ArrayList<>();
		final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
		// With geolocation off, the prompt is denied at once.
		chrome.onGeolocationPermissionsShowPrompt("https://x", callback);
		assertEquals(List.of(false), answers);
		// Turning the private flag on makes the prompt request location permissions and wait,
		// adding no answer yet.
		ReflectionHelpers.setField(a, "geolocationEnabled", true);
		chrome.onGeolocationPermissionsShowPrompt("https://x", callback);
		assertEquals(1, answers.size());
		final String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		// Granting both requested permissions answers the waiting prompt with true.
		a.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(List.of(false, true), answers);
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		// Permissions already granted answer true straight away.
		chrome.onGeolocationPermissionsShowPrompt("https://x", callback);
		assertEquals(List.of(false, true, true), answers);
	}
}
