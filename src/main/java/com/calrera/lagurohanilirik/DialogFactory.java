package com.calrera.lagurohanilirik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the screens' managed error dialog (id 0).
 */
public final class DialogFactory {

	/**
	 * The error dialog: a fixed message and an OK button.
	 */
	public static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.error_dialog_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
