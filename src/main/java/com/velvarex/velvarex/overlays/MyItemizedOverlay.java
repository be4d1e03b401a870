/*
 * Keeps map markers in a list that ItemizedOverlay reads back through size and createItem. Every
 * change to the list is followed by populate.
 */
package com.velvarex.velvarex.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map markers drawn with one marker drawable, anchored at its bottom centre.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

	/**
	 * Constructor.
	 * @param defaultMarker
	 * @param context
	 */
	public MyItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom sets the drawable's bounds so that its bottom centre sits on each
		// item's point. The context argument is not kept.
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * Adds an item.
	 * @param overlay
	 */
	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate must follow every change so the overlay re-reads size and createItem; without
		// it the map keeps showing the old items.
		populate();
	}

	/**
	 * Clears all the items.
	 */
	public void clearAll() {
		overlays.clear();
		populate();
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.ItemizedOverlay#createItem(int)
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.ItemizedOverlay#size()
	 */
	@Override
	public int size() {
		return overlays.size();
	}
}
