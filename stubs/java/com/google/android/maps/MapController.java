// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps); it draws no map.
package com.google.android.maps;

/**
 * Zoom level and centre of a MapView.
 */
public class MapController {
	private int zoom = 1;
	private GeoPoint center = new GeoPoint(0, 0);

	MapController() {}

	/**
	 * Returns the new zoom level.
	 */
	public int setZoom(int zoomLevel) {
		// Unlike the add-on, no clamping to valid zoom levels.
		zoom = zoomLevel;
		return zoom;
	}

	/**
	 * Centres the map on the point, at once.
	 */
	public void animateTo(GeoPoint point) {
		center = point;
	}

	public int getZoom() {
		return zoom;
	}

	public GeoPoint getCenter() {
		return center;
	}
}
