// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps); it draws no map.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base activity of a screen that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the activity is showing route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
