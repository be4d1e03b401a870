// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps); it draws no map.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on top of a MapView.
 */
public abstract class Overlay {

	public Overlay() {}

	/**
	 * Draws nothing by itself. Returns false: no further redraw is needed.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		return false;
	}
}
