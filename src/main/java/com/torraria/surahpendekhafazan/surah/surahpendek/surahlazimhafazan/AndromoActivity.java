/*
 * Base activity whose onCreate sets the subclass's layout through the abstract setContentView().
 * When the subclass turns the toolbar on, it also shows the action bar's up arrow according to
 * isParentReachable(). Subclasses answer the abstract questions about parents, toolbar, window
 * color and analytics names. NavigationHelper offers one way to decide reachability from
 * getParentClassNamesArray().
 */
package com.torraria.surahpendekhafazan.surah.surahpendek.surahlazimhafazan;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens. It sets the layout and the framework action bar up before the
 * subclass's onCreate goes on, so the subclass can look its views up.
 */
public abstract class AndromoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate() and before the subclass's own onCreate code continues,
		// so views exist by the time the subclass looks them up.
		setContentView();

		if (isToolbarEnabled()) {
			final ActionBar actionBar = getActionBar();
			// getActionBar() gives null when the window has no framework action bar, and then the
			// up-arrow step is skipped.
			if (actionBar != null) {
				// The up arrow is shown only when a parent screen can be reached
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * Sets the title shown in the action bar.
	 */
	protected void setToolbarTitle(final int resId) {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Sets the screen's layout. Called by onCreate before the subclass looks up its views.
	 */
	protected abstract void setContentView();

	/**
	 * The class names of the screens that lead to this one.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	/**
	 * Hook for loading the banner ad again later; subclasses reload their banner here.
	 */
	public void onDelayedAdLoad() {
	}

	public static class NavigationHelper {
		/**
		 * True when the activity's parent class names name a screen other than the activity
		 * itself.
		 * 
		 * @param style
		 *            The navigation style of the screen; this app's screens all use "material",
		 *            so it does not change the answer.
		 */
		public boolean isParentReachable(final AndromoActivity activity, final String style) {
			// The activity's own class name is what a parent is compared with. For example, for
			// x.Detail with parents {"", "x.Main"}, this gives true. With {"x.Detail"} or an empty
			// array, it gives false.
			final String self = activity.getClass().getName();
			for (final String parent : activity.getParentClassNamesArray()) {
				if (!parent.isEmpty() && !parent.equals(self)) {
					return true;
				}
			}
			return false;
		}
	}
}
