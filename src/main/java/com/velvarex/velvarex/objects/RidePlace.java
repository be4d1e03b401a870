package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * Link row pairing one ride with one place in table "ms_velvarex_rides_places". Position 0 holds the
 * ride id and position 1 the place id.
 */
public class RidePlace extends DatabaseObject {
	
	private int rideID;
	private int placeID;
	
	/**
	 * Constructor.
	 * @param rideID
	 * @param placeID
	 */
	public RidePlace(int rideID,int placeID) {
		this.rideID = rideID;
		this.placeID = placeID;
	}
	
	/**
	 * Constructor.
	 */
	public RidePlace() {
		// -1 in both fields marks an unset link.
		this(-1, -1);
	}
	
	/**
	 * Gets the ride id.
	 * @return int
	 */
	public int getRideID() {
		return rideID;
	}
	
	/**
	 * Sets the ride id.
	 * @param rideID
	 */
	public void setRideID(int rideID) {
		this.rideID = rideID;
	}
	
	/**
	 * Gets the place id.
	 * @return int
	 */
	public int getPlaceID() {
		return placeID;
	}
	
	/**
	 * Sets the place id.
	 * @param placeID
	 */
	public void setPlaceID(int placeID) {
		this.placeID = placeID;
	}

	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#fetchCursor(android.database.Cursor)
	 */
	@Override
	public void fetchCursor(Cursor cursor) {
		// Reads by position, so the cursor columns must follow RIDES_PLACES_COLUMNS order.
		rideID = cursor.getInt(0);
		placeID = cursor.getInt(1);
	}

	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getContentValues()
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(DatabaseAdapter.RIDES_PLACES_COLUMNS[0],rideID);
		values.put(DatabaseAdapter.RIDES_PLACES_COLUMNS[1],placeID);
		return values;
	}
	
	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getTableName()
	 */
	@Override
	public String getTableName() {
		return "ms_velvarex_rides_places";
	}
	
	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getTableColumns()
	 */
	@Override
	public String[] getTableColumns() {
		return DatabaseAdapter.RIDES_PLACES_COLUMNS;
	}
	
	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getIdentifier()
	 */
	@Override
	public int getIdentifier() {
		// Only the ride id is returned. Every place linked to the same ride therefore shares one
		// identifier, and code keyed on it cannot tell those rows apart.
		return rideID;
	}
	
}
