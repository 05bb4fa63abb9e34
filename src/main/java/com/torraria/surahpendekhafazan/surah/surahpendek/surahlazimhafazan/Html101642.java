/*
 * Shows bundled HTML pages or a default URL in a WebView and decides, link by link, whether the
 * WebView loads a URL or another app opens it. Page callbacks in AppWebViewClient keep currentUrl
 * and pageLoading up to date. Those two fields drive the refresh menu animation, the refresh
 * action and the offline dialog, which blanks a failed main page and offers a retry. Geolocation
 * prompts from a page become runtime permission requests; the WebView callback is held in fields
 * until onRequestPermissionsResult answers it. Pause and resume are forwarded to the WebView
 * through reflection, and they also stop and start cookie syncing.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html101642 extends AndromoActivity {
	// Variables
	int themeResId = -1;
	private int pendingTheme = -1;
	/**
	 * When true, handleUrl converts non-web URLs to intent URIs and opens them outside, and
	 * sms/smsto links take that path instead of their own branch; when false, URLs with unlisted
	 * schemes load in the WebView.
	 */
	private boolean useCustomSchemes = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
	 * menu built during a load still shows the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every origin is denied without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Last URL started other than about:blank, so refresh and retry reload the real page after the
	 * error path has swapped in about:blank.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showOfflineDialog shows a dialog only while this is true.
	 */
	private boolean pageResumed;

	// Geolocation permission state
	private static String[] locationPermissions = { permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION };
	/**
	 * Matched in onRequestPermissionsResult to tell location results apart from other requests,
	 * which go to super.
	 */
	private static final int REQUEST_LOCATION_PERMISSIONS = 1;
	/**
	 * Together with pendingGeoOrigin, holds the WebView's prompt while the system permission
	 * dialog is open; both are cleared once answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// UI Components
	WebView webView;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshMenuItem;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolve the theme once
		if (themeResId == -1) {
			// Resolved only while the field still holds its -1 sentinel.
			themeResId = ThemeManager.resolveTheme(this);
		}

		final String packageName = getPackageName();

		setToolbarTitle(R.string.Html101642_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored in the app's own data directory under its package name.
		webView.getSettings().setDatabasePath("/data/data/" + packageName + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Allow mixed content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Enable third-party cookies
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView; the URL and MIME type go to whatever app handles
		// that type.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No app for this download type, fall back to opening the URL
					IntentLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		// If a page was set, try to use it
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String url = "file:///android_asset/Html101642" + page;
			webView.loadUrl(url);
		} else {
			// load a web page in a saved state
			if (savedInstanceState != null) {
				// Only reached when there is no page extra, so a navigation page always starts
				// fresh.
				webView.restoreState(savedInstanceState);
			} else {
				// Load the default content
				webView.loadUrl(getString(R.string.Html101642_webview_content));
			}
		}

		// Banner Ad
		final LinearLayout adLinearLayout = findViewById(R.id.contentAdLayout);
		// The banner is loaded here and loaded again in onDelayedAdLoad.
		AdBannerLoader.load(this, adLinearLayout, AdConfig.Placement.CONTENT);

	} // end of onCreate method

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);

		// A load can start before the menu exists; this catches the animation up once the refresh
		// item is found.
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Expanding the action view shows the loading state; onPageFinished collapses it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html101642_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading currentUrl rather than reloading matters after an error, when the
				// WebView shows about:blank; reload() is used only before any page has started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView by method name; any lookup or call failure is ignored.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Keeps the offline dialog from being shown while the activity is paused.
		pageResumed = false;
	}

	/**
	 * Calls a webView method by name through reflection, ignoring failures
	 * 
	 * @param method
	 *            The webView method to call by name
	 */
	private void callWebViewMethod(final String method) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method and invokes it with no arguments.
				WebView.class.getMethod(method).invoke(webView);
			} catch (final NoSuchMethodException e) {
				// ignore, method doesn't exist
			} catch (final IllegalAccessException e) {
				// ignore, method not accessible
			} catch (final InvocationTargetException e) {
				// ignore, exception thrown by method
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// Lets showOfflineDialog show dialogs again.
		pageResumed = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Routes every link the WebView would follow and turns main-page load errors into the offline
	 * dialog; lastUrl remembers the last URL handled so that a navigation to about:blank can
	 * replay it.
	 */
	private final class AppWebViewClient extends WebViewClient {
		String lastUrl = "";

		private void showOfflineDialog(final WebView view, final String failingUrl) {
			// Only an error for the page in currentUrl counts; errors for any other URL, such as a
			// subresource, are ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Replaces the error page; onPageStarted leaves currentUrl unchanged for
				// about:blank, and onPageFinished clears history for it.
				view.loadUrl("about:blank");

				// No dialog is shown while the activity is paused or finishing; the blank page
				// still replaces the failed one.
				if (pageResumed && !isFinishing()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Html101642.this);

					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							if (currentUrl != null) {
								// Retry reloads currentUrl as read when the button is pressed, not
								// the URL that failed.
								view.loadUrl(currentUrl);
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					
					builder.create().show();
				}
			}

		}

		/**
		 * Returns true when the app has dealt with the URL itself, so the WebView must not load
		 * it, and false to let the WebView load it. The checks run in order: deep link, fixed app
		 * schemes, then either the custom-scheme path or the plain browser path.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Deep links are opened through an intent
			if (UriHelper.isDeepLink(uri)) {
				// Start activity using intent when one exists
				if (!IntentLauncher.openDeepLink(Html101642.this, uri)) {
					// The deep link still counts as handled when no app opens it; only a toast is
					// shown.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();

				return true;
			}

			// Check direct app open links
			if ("tel".equals(scheme)) {
				// Phone links open the dialer with the number filled in rather than placing a
				// call.
				launchIntentAction(Intent.ACTION_DIAL, ExternalIntentFactory.withRequestCode(UriHelper.toTelUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!useCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(ExternalIntentFactory.withRequestCode(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, ExternalIntentFactory.withRequestCode(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, ExternalIntentFactory.withRequestCode(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, ExternalIntentFactory.withRequestCode(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentAction(Intent.ACTION_VIEW, ExternalIntentFactory.withRequestCode(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// On custom schemes, handle the URL manually
			if (useCustomSchemes) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					// Web URLs still load in place on the custom-scheme path.
					if (UriHelper.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}

					intentUri = ExternalIntentFactory.toIntentUri(uri);
					intentUrl = intentUri.toString();

					try {
						IntentLauncher.openUrl(view.getContext(), intentUrl);
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					// Success or a missing handler both count as handled, so the WebView never
					// loads the intent URI.
					lastUrl = intentUrl;

					return true;
				} catch (final Exception e) {
					// Exception creating or opening the intent, show toast and do not load into web view
					if (UriHelper.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriHelper.shortenDisplayUrl(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT)
								.show();
						lastUrl = url;
						return true;
					} else {
						if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(intentUri)),
									Toast.LENGTH_SHORT).show();
							lastUrl = intentUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
									.show();
							lastUrl = url;
							return true;
						}
					}
				}
			} else {
				// Regular web browser link
				// Check error urls
				if ("file:///android_asset/webkit/".equals(url)) {
					// Lets the WebView load its own internal asset URL.
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					final Uri lastUri = Uri.parse(lastUrl);
					final String lastScheme = lastUri != null ? lastUri.getScheme() : null;
					// If the previous URL belonged to a listed app scheme, it is handled again.
					// For example, when lastUrl is a geo URI, the geo branch relaunches the map
					// intent; any other lastUrl is reloaded in the view.
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
							|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}

				// Records the URL the WebView is about to load so a later about:blank can return
				// to it.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Launches an intent action if a handler is present, toasting a message if not
		 * 
		 * @param action
		 *            The intent action to launch
		 * @param data
		 *            The intent data
		 * @param notInstalledMessage
		 *            The toast message if no app is installed
		 * @return True if launched, false if not
		 */
		private boolean launchIntentAction(final String action, final Uri data, final int notInstalledMessage) {
			// Recorded before launching, so an about:blank replay retries the launch even when
			// this attempt fails.
			lastUrl = data.toString();

			try {
				final Intent i = new Intent(action, data);
				startActivity(i);
				return true;
			} catch (final Exception e) {
				// A message of 0 means the failure is silent.
				if (notInstalledMessage != 0) {
					Toast.makeText(getApplicationContext(), notInstalledMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Builds the intent through IntentLauncher for the given scheme; any failure shows the
		 * generic toast and returns false.
		 */
		private boolean launchUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();

			try {
				final Intent i = IntentLauncher.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Used from API 24; both overloads funnel into handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// An empty or null URL is consumed without loading anything, and lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				final Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			// Cookies are written out after every finished page.
			CookieSyncManager.getInstance().sync();

			// Clear history item for error page and retry branching from it
			if (url.equals("about:blank")) {
				// Removing all back history also means the back key then leaves the activity
				// instead of returning to the blank page.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the page that failed, for retry and
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;

			// Has no effect until the menu exists; onCreateOptionsMenu catches up through
			// pageLoading.
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {

		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			// The request-based callback can fire for any resource, so showOfflineDialog filters
			// by currentUrl.
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// Certificate errors are left to the default handling, which cancels the load
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Stores the WebView history in the bundle; onCreate restores it only when no navigation
		// page is given.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key walks WebView history first and falls back to the activity only when none
		// is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles storage quota requests and geolocation prompts raised by page scripts.
	 */
	private final class AppChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
				final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Check if we already have location permissions
			if (ContextCompat.checkSelfPermission(Html101642.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html101642.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// The final false means the WebView does not keep the decision, so the page's next
				// request asks again.
				callback.invoke(origin, true, false);
				return;
			}

			// Save the callback so we can call it after the user responds to the permission dialog
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// Check if we should show a rationale first (user previously denied the dialog)
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html101642.this, permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html101642.this, permission.ACCESS_COARSE_LOCATION)) {

				// Show explanation dialog before requesting permissions
				final String rationale = getString(R.string.location_permission_request);

				AlertDialog.Builder builder = new AlertDialog.Builder(Html101642.this);
				builder.setMessage(rationale).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The answer arrives later in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Html101642.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel and dismissing the dialog both deny the origin, so the page
						// always gets a reply.
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				}).create().show();
			} else {
				// No rationale needed, request permissions directly
				ActivityCompat.requestPermissions(Html101642.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results are applied only while a prompt is pending, so a later result for the same code
		// passes to super instead.
		if (requestCode == REQUEST_LOCATION_PERMISSIONS && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = false;
			// Granted only if there is at least one result and every result is granted. An empty
			// array counts as denied, and [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Clearing both fields stops the same callback from being answered twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout used by onCreate.
		final LinearLayout adLinearLayout = findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, adLinearLayout, AdConfig.Placement.CONTENT);
	}

}
