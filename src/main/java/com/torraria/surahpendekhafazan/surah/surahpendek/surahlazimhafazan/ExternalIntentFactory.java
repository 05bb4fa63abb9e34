/*
 * Static helpers that prepare a link for another app. withRequestCode returns the link as it is.
 * toIntentUri wraps any link that is not already intent: in an ACTION_VIEW intent written in the
 * intent: form, which IntentLauncher.openUrl parses back into that same intent.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the links handed to other apps.
 */
final class ExternalIntentFactory {
	private ExternalIntentFactory() {
	}

	/**
	 * The link to start another app with. The request code travels nowhere: the link is started
	 * with startActivity, which returns no result, so the link comes back unchanged (and stays the
	 * same when the about:blank replay passes it through again).
	 */
	static Uri withRequestCode(final Uri uri, final int requestCode) {
		return uri;
	}

	/**
	 * The intent: form of a link that views it, which {@link IntentLauncher#openUrl} opens. A link
	 * already in that form comes back as it is.
	 */
	static Uri toIntentUri(final Uri uri) {
		if ("intent".equals(uri.getScheme())) {
			return uri;
		}
		return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
	}
}
