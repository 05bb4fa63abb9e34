package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the shrunk MenuItemCompat calls ("g") that show a load on a menu item: "b" expands
 * the item's action view (a progress bar set in the menu) and "a" collapses it again. Both hand on
 * to the real MenuItemCompat of support-compat.
 */
public final class g {
	private g() {
	}

	public static void a(final MenuItem item) {
		MenuItemCompat.collapseActionView(item);
	}

	public static void b(final MenuItem item) {
		MenuItemCompat.expandActionView(item);
	}
}
