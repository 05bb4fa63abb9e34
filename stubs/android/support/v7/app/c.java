package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's alert dialog (android.support.v7.app.AlertDialog, shrunk to
 * the name "c") and its builder (nested "a_2"). The builder hands each call on to the framework's
 * AlertDialog.Builder.
 */
public final class c {
	private c() {
	}

	public static class a_2 {
		private final AlertDialog.Builder builder;

		public a_2(final Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** Sets the title. */
		public a_2 a(final CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		/** Sets the message. */
		public a_2 b(final CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Sets the positive button. */
		public a_2 a(final CharSequence text, final DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		/** Sets the negative button. */
		public a_2 b(final CharSequence text, final DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		/** Sets the positive button from a string id. */
		public a_2 a(final int textId, final DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(textId, listener);
			return this;
		}

		/** Sets the negative button from a string id. */
		public a_2 b(final int textId, final DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(textId, listener);
			return this;
		}

		/** Sets what runs when the dialog is cancelled. */
		public a_2 a(final DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog c() {
			return builder.create();
		}
	}
}
