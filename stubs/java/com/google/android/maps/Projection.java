// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps); it draws no map.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts map points to screen pixels of a MapView.
 */
public interface Projection {

	/**
	 * Stores the pixel of the point in out, or in a new Point when out is null, and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);
}
