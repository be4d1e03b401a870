// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps); it draws no map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view declared in a layout. It keeps the controller's centre and zoom and the overlays,
 * and projects points with the Web Mercator tile scheme of the real map, but draws nothing.
 */
public class MapView extends View {
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean traffic;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTraffic(boolean on) {
		// Only records the flag; the add-on also shows a traffic layer on the map.
		traffic = on;
	}

	public boolean isTraffic() {
		return traffic;
	}

	/**
	 * There are no zoom controls to show.
	 */
	public void setBuiltInZoomControls(boolean on) {}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		// Overlays added here are kept but never drawn, unlike the add-on's MapView, which draws
		// them.
		return overlays;
	}

	/**
	 * Pixels relative to this view, with the controller's centre in the middle of it. The world is
	 * 256 * 2^zoom pixels wide.
	 */
	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				double worldSize = 256.0 * Math.pow(2, controller.getZoom());
				GeoPoint center = controller.getCenter();
				out.x = (int) Math.round((x(in) - x(center)) * worldSize) + getWidth() / 2;
				out.y = (int) Math.round((y(in) - y(center)) * worldSize) + getHeight() / 2;
				return out;
			}
		};
	}

	private static double x(GeoPoint point) {
		return point.getLongitudeE6() / 1E6 / 360 + 0.5;
	}

	private static double y(GeoPoint point) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
