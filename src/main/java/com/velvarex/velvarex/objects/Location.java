/*
 * Holds one timestamped coordinate linked to a ride id and converts it between a cursor row and
 * ContentValues under the LOCATIONS_COLUMNS names. It can also be turned into an
 * android.location.Location or a map GeoPoint, and each call to either method builds a new object
 * from the current fields.
 */
package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * Maps one row of ms_velvarex_locations, covering only columns 0..5 of LOCATIONS_COLUMNS. price and
 * duration are never read from or written to the database and exist only in memory.
 */
public class Location extends DatabaseObject {
	private int locationID;
	private double locationLat;
	private double locationLng;
	private long locationTime;
	private int locationTariff;
	private int rideID;
	private double price;
	private long duration;

	/**
	 * duration is taken as an int and widened into the long field.
	 */
	public Location(int locationID, double locationLat, double locationLng,
			long locationTime, int locationTariff, int rideID, double price,
			int duration) {
		this.locationID = locationID;
		this.locationLat = locationLat;
		this.locationLng = locationLng;
		this.locationTime = locationTime;
		this.locationTariff = locationTariff;
		this.rideID = rideID;
		this.price = price;
		this.duration = duration;
	}

	public Location() {
		// The tariff defaults to 1, while the ids and the time default to -1.
		this(-1, 0.0, 0.0, -1, 1, -1, 0.0, 0);
	}

	public android.location.Location getLocation() {
		// Only latitude, longitude and time are copied; accuracy, altitude, speed and the other
		// values keep the platform defaults.
		android.location.Location ret = new android.location.Location(
				"PolandTaxi");
		ret.setLatitude(locationLat);
		ret.setLongitude(locationLng);
		ret.setTime(locationTime);
		return ret;
	}

	public GeoPoint getGeoPoint() {
		// GeoPoint takes whole microdegrees: 52.2296756 times 1E6 is 52229675.6, and the cast
		// truncates toward zero to 52229675.
		GeoPoint ret = new GeoPoint((int) (locationLat * 1E6),
				(int) (locationLng * 1E6));
		return ret;
	}

	public int getLocationID() {
		return locationID;
	}

	public void setLocationID(int locationID) {
		this.locationID = locationID;
	}

	public double getLocationLat() {
		return locationLat;
	}

	public void setLocationLat(double locationLat) {
		this.locationLat = locationLat;
	}

	public double getLocationLng() {
		return locationLng;
	}

	public void setLocationLng(double locationLng) {
		this.locationLng = locationLng;
	}

	public long getLocationTime() {
		return locationTime;
	}

	public void setLocationTime(long locationTime) {
		this.locationTime = locationTime;
	}

	public int getLocationTariff() {
		return locationTariff;
	}

	public void setLocationTariff(int locationTariff) {
		this.locationTariff = locationTariff;
	}

	public int getRideID() {
		return rideID;
	}

	public void setRideID(int rideID) {
		this.rideID = rideID;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public void fetchCursor(Cursor cursor) {
		// The cursor must already be on a row; price and duration are not touched, so they keep
		// their previous values.
		this.locationID = cursor.getInt(0);
		this.locationLat = cursor.getDouble(1);
		this.locationLng = cursor.getDouble(2);
		this.locationTime = cursor.getLong(3);
		this.locationTariff = cursor.getInt(4);
		this.rideID = cursor.getInt(5);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		// Column 0 is never put, so these values never carry locationID. Latitude, longitude and
		// time go in as text, for example 52.5 becomes "52.5", while the tariff and rideID stay
		// Integers.
		cv.put(DatabaseAdapter.LOCATIONS_COLUMNS[1], String.valueOf(locationLat));
		cv.put(DatabaseAdapter.LOCATIONS_COLUMNS[2], String.valueOf(locationLng));
		cv.put(DatabaseAdapter.LOCATIONS_COLUMNS[3],
				String.valueOf(locationTime));
		cv.put(DatabaseAdapter.LOCATIONS_COLUMNS[4], locationTariff);
		cv.put(DatabaseAdapter.LOCATIONS_COLUMNS[5], rideID);
		return cv;
	}

	@Override
	public String getTableName() {
		return "ms_velvarex_locations";
	}

	@Override
	public String[] getTableColumns() {
		return DatabaseAdapter.LOCATIONS_COLUMNS;
	}

	@Override
	public int getIdentifier() {
		// Returns locationID, which is -1 for a default instance until it is set or fetched.
		return locationID;
	}

}
