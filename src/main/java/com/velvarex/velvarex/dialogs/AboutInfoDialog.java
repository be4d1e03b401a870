/*
 * Builds the about dialog on demand. The returned listener creates a fresh AlertDialog on every
 * click, with the about title and text and a single OK button that only dismisses it.
 */
package com.velvarex.velvarex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.velvarex.velvarex.views.R;

/**
 * About dialog of the settings screens.
 */
public class AboutInfoDialog {

	/**
	 * Returns a listener that shows the about dialog over the given activity.
	 */
	public static View.OnClickListener showAboutInfoDialogListener(final Activity activity) {
		// The listener captures the activity, and every dialog it builds belongs to that
		// activity's window.
		return new View.OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder about = new AlertDialog.Builder(activity);
				about.setTitle(R.string.about);
				about.setMessage(R.string.aboutInfo);
				about.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				about.create().show();
			}
		};
	}
}
