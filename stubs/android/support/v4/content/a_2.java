package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the shrunk ContextCompat call ("a_2") that checks a permission; it hands on to the
 * real ContextCompat of support-compat.
 */
public final class a_2 {
	private a_2() {
	}

	public static int checkSelfPermission(final Context context, final String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
