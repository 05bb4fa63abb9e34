/*
 * Stateless static helpers that test a Uri's scheme against fixed strings and rewrite links for
 * the dialer or for display.
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.net.Uri;

/**
 * Sorts the links a page opens and turns them into the forms the screen needs.
 */
final class UriHelper {
	/**
	 * The scheme of the app's own links, which open one of its screens.
	 */
	private static final String DEEP_LINK_SCHEME = "andromo";

	private UriHelper() {
	}

	static boolean isDeepLink(final Uri uri) {
		// Exact, case-sensitive match; a relative Uri has a null scheme and so gives false.
		return DEEP_LINK_SCHEME.equals(uri.getScheme());
	}

	static boolean isWebUrl(final Uri uri) {
		final String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme);
	}

	/**
	 * The dialer's form of a tel link: tel: followed by the number alone.
	 */
	static Uri toTelUri(final Uri uri) {
		// For tel:123 the scheme-specific part is 123, rebuilt as tel:123; fromParts encodes that
		// part again.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/**
	 * The link as a person reads it, with escaped characters decoded.
	 */
	static String getDisplayUrl(final Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * Drops the http:// or https:// prefix of a web URL for a short message.
	 */
	static String shortenDisplayUrl(final String url) {
		if (url.startsWith("https://")) {
			return url.substring("https://".length());
		} else if (url.startsWith("http://")) {
			return url.substring("http://".length());
		}
		return url;
	}
}
