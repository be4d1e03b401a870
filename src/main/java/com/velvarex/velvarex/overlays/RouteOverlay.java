package com.velvarex.velvarex.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.velvarex.velvarex.objects.Location;

import java.util.ArrayList;

/**
 * Draws a route as line segments, each coloured by tariff, with a green dot at the first location
 * and a red dot at the last.
 */
public class RouteOverlay extends Overlay {
	private final int mRadius = 5;
	private int color = -1;
	private int strokeWidth = -1;
	private int alpha = -1;
	/**
	 * Indexed by a location's tariff, so a tariff outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException while drawing.
	 */
	private int[] COLORS = {
			Color.GREEN,
			Color.YELLOW,
			Color.RED,
			Color.BLACK
	};
	private ArrayList<Location> locations = new ArrayList<Location>();

	/**
	 * Constructor.
	 */
	public RouteOverlay() {
		super();
		color = Color.GREEN;
		strokeWidth = 5;
		alpha = 120;
	}

	/**
	 * Constructor.
	 * @param color
	 * @param strokeWidth
	 * @param alpha
	 */
	public RouteOverlay(int color, int strokeWidth, int alpha) {
		super();
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.alpha = alpha;
	}

	/**
	 * Clears all the elements.
	 */
	public void clearAll() {
		synchronized (locations) {
			// Replaces the list rather than emptying it, so a list handed in through setLocation
			// is left untouched.
			locations = new ArrayList<Location>();	
		}
	}


	/**
	 * Adds a location.
	 * @param location
	 */
	public void addLocation(Location location) {
		synchronized (locations) {
			locations.add(location);
		}
	}

	/**
	 * Gets the number of arraylist locations.
	 * @return int
	 */
	public int getSize() {
		synchronized (locations) {
			return locations.size();
		}
	}

	/**
	 * Sets the locations.
	 * @param locations
	 */
	public void setLocation(ArrayList<Location> locations) {
		synchronized (this.locations) {
			// Keeps the caller's list object itself, so later changes to that list show up in the
			// next draw.
			this.locations = locations;
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean, long)
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		synchronized (locations) {
			// With fewer than two points there is no segment, so nothing is drawn and super.draw
			// is skipped.
			if(locations.size() < 2) {
				return false;
			}
			// The route is drawn only in the non-shadow pass.
			if (!shadow) {
				Projection projection = mapView.getProjection();
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				Point point = new Point();
				Point point2 = new Point();
				GeoPoint prev = null;
				paint.setColor(color);
				paint.setStrokeWidth(strokeWidth);
				paint.setAlpha(alpha);
				for(Location location: locations) {
					// Coordinates become integer microdegrees by truncation, for example 52.2297
					// gives 52229700. Each segment runs from the previous point to this one.
					if(prev != null) {
						// Carefull! set to GeoPoint, converts it from double to int!;
						GeoPoint geoPoint = new GeoPoint((int)(location.getLocationLat()*1E6),
								(int)(location.getLocationLng()*1E6));
						// Convert the points.
						projection.toPixels(prev, point);
						projection.toPixels(geoPoint, point2);
						// A segment takes the colour of its end point's tariff.
						paint.setColor(COLORS[location.getLocationTariff()]);
						canvas.drawLine(point.x, point.y, point2.x, point2.y, paint);
						prev = geoPoint;
					} else {
						// Create the first one.
						prev = new GeoPoint((int)(location.getLocationLat()*1E6),
								(int)(location.getLocationLng()*1E6));
					}
				}
				// Starting point.
				paint.setColor(Color.GREEN);
				GeoPoint geoPoint = new GeoPoint((int)(locations.get(0).getLocationLat()*1E6),
						(int)(locations.get(0).getLocationLng()*1E6));
				// Convert the points to pixels;
				projection.toPixels(geoPoint, point);
				// A 10 by 10 pixel box around the point; a centre of (100, 200) gives (95, 195,
				// 105, 205).
				RectF oval = new RectF(point.x - mRadius, point.y - mRadius, point.x + mRadius,
						point.y + mRadius);
				// Draw the starting point.
				canvas.drawOval(oval, paint);
				// Ending point.
				paint.setColor(Color.RED);
				// point2 still holds the pixel of the last location from the loop. The size check
				// guarantees the loop converted at least one point into it.
				oval = new RectF(point2.x - mRadius, point2.y - mRadius, point2.x + mRadius,
						point2.y + mRadius);
				// Draw the ending point.
				canvas.drawOval(oval, paint);
			}
			return super.draw(canvas, mapView, shadow, when);
		}
	}

}
