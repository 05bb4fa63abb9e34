/*
 * Static helpers that start activities for links outside the WebView. openDeepLink limits a VIEW
 * intent to this app's package and checks that it resolves before starting it. openUrl starts
 * another app from a plain or intent: URL. createIntent builds the ACTION_SENDTO intent for
 * messaging links.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links outside the WebView: the app's own deep links and links for other apps.
 */
final class IntentLauncher {
	private static final String INTENT_SCHEME = "intent";

	private IntentLauncher() {
	}

	/**
	 * Starts the app's activity that handles the deep link.
	 * 
	 * @return True if one was started, false if none handles the link
	 */
	static boolean openDeepLink(final Context context, final Uri uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Limiting the intent to this package keeps the deep link from being offered to other
		// apps.
		intent.setPackage(context.getPackageName());
		// The resolve check turns "no handler" into false instead of an ActivityNotFoundException.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * Opens a URL, or an intent: URL (see {@link ExternalIntentFactory#toIntentUri(Uri)}), in
	 * another app.
	 * 
	 * @throws ActivityNotFoundException
	 *             if no app can open it
	 */
	static void openUrl(final Context context, final String url) {
		final Intent intent;
		// Only the "intent:" prefix selects intent parsing. A malformed intent URL surfaces as an
		// unchecked IllegalArgumentException.
		if (url.startsWith(INTENT_SCHEME + ":")) {
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (final URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		context.startActivity(intent);
	}

	/**
	 * The intent that hands an sms: or smsto: link to a messaging app.
	 * 
	 * @param scheme
	 *            The link's scheme; both schemes are taken by ACTION_SENDTO as they are.
	 */
	static Intent createIntent(final Uri uri, final String scheme) {
		// The URI already carries its scheme, so the scheme argument is not read.
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
