// Plain stand-in for the Google Maps v1 add-on (com.google.android.maps); it draws no map.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of markers. Subclasses supply the items through createItem and size, and call
 * populate after every change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private ArrayList<Item> items = new ArrayList<Item>();

	/**
	 * defaultMarker is ignored in this stub; the add-on draws it for items that have no marker of
	 * their own.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		super();
	}

	/**
	 * Sets the marker's bounds so that its bottom centre is at the point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads all items from the subclass.
	 */
	protected final void populate() {
		ArrayList<Item> newItems = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			newItems.add(createItem(i));
		}
		items = newItems;
	}

	/**
	 * An item as read by the last populate.
	 */
	public final Item getItem(int position) {
		return items.get(position);
	}
}
