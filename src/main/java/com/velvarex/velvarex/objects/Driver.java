/*
 * Converts one driver between a cursor row and ContentValues using the DRIVERS_COLUMNS names. Both
 * constructors set only the eight core fields, so the five ratings and the four tracking fields
 * stay at Java's zero defaults until a setter or fetchCursor fills them. fetchCursor reads all
 * seventeen positions and getContentValues writes all seventeen, so a fetched driver written back
 * keeps every column. getTableName and getIdentifier give the table and key for those values.
 */
package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * Maps one row of ms_velvarex_drivers using column positions 0..16 of DRIVERS_COLUMNS. fetchCursor
 * and getContentValues must stay in the same order.
 */
public class Driver extends DatabaseObject {
	private int driverID;
	private String driverLogin;
	private String name;
	private String surname;
	private String licenseNo;
	// Średnia z dotychczas zebranych ocen
	private double avgRating;
	/**
	 * Stored as a plain int with no range check in this class.
	 */
	private int driverStatus;
	private double driverTariffCost;

	// Oceny
	private double ratingDriver;
	/**
	 * These four ratings and ratingDriver are separate from avgRating; nothing here recomputes
	 * avgRating from them.
	 */
	private double ratingOverallComfort;
	private double ratingCleanliness;
	private double ratingCarCondition;
	private double ratingPriceAccuracy;

	// Śledzenie
	private double lat;
	/**
	 * Paired with lat at positions 13 and 14; nothing here checks either value's range.
	 */
	private double lng;
	private long positionUpdateTime;
	/**
	 * Read and written at position 16 but never set by a constructor, so it is 0.0 until fetched
	 * or set.
	 */
	private double startRideCost;

	/**
	 * Only the first eight columns are parameters; the ratings, lat, lng, positionUpdateTime and
	 * startRideCost are not touched here.
	 */
	public Driver(int driverID, String driverLogin, String name,
			String surname, String licenseNo, double avgRating,
			int driverStatus, double driverTariffCost) {
		this.driverID = driverID;
		this.driverLogin = driverLogin;
		this.name = name;
		this.surname = surname;
		this.licenseNo = licenseNo;
		this.avgRating = avgRating;
		this.driverStatus = driverStatus;
		this.driverTariffCost = driverTariffCost;
	}

	public Driver() {
		// Gives id -1, null strings because NONE is null, status 0 and zero for both doubles.
		this(-1, NONE, NONE, NONE, NONE, 0.0, 0, 0.0);
	}

	public int getDriverID() {
		return driverID;
	}

	public void setDriverID(int driverID) {
		this.driverID = driverID;
	}

	public String getDriverLogin() {
		return driverLogin;
	}

	public void setDriverLogin(String driverLogin) {
		this.driverLogin = driverLogin;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getLicenseNo() {
		return licenseNo;
	}

	public void setLicenseNo(String licenseNo) {
		this.licenseNo = licenseNo;
	}

	public double getAvgRating() {
		return avgRating;
	}

	public void setAvgRating(double avgRating) {
		this.avgRating = avgRating;
	}

	public int getDriverStatus() {
		return driverStatus;
	}

	public void setDriverStatus(int driverStatus) {
		this.driverStatus = driverStatus;
	}

	public double getDriverTariffCost() {
		return driverTariffCost;
	}

	public void setDriverTariffCost(double driverTariffCost) {
		this.driverTariffCost = driverTariffCost;
	}

	public double getRatingDriver() {
		return ratingDriver;
	}

	public void setRatingDriver(double ratingDriver) {
		this.ratingDriver = ratingDriver;
	}

	public double getRatingOverallComfort() {
		return ratingOverallComfort;
	}

	public void setRatingOverallComfort(double ratingOverallComfort) {
		this.ratingOverallComfort = ratingOverallComfort;
	}

	public double getRatingCleanliness() {
		return ratingCleanliness;
	}

	public void setRatingCleanliness(double ratingCleanliness) {
		this.ratingCleanliness = ratingCleanliness;
	}

	public double getRatingCarCondition() {
		return ratingCarCondition;
	}

	public void setRatingCarCondition(double ratingCarCondition) {
		this.ratingCarCondition = ratingCarCondition;
	}

	public double getRatingPriceAccuracy() {
		return ratingPriceAccuracy;
	}

	public void setRatingPriceAccuracy(double ratingPriceAccuracy) {
		this.ratingPriceAccuracy = ratingPriceAccuracy;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public long getPositionUpdateTime() {
		return positionUpdateTime;
	}

	public void setPositionUpdateTime(long positionUpdateTime) {
		this.positionUpdateTime = positionUpdateTime;
	}

	public double getStartRideCost() {
		return startRideCost;
	}

	public void setStartRideCost(double startRideCost) {
		this.startRideCost = startRideCost;
	}

	@Override
	public void fetchCursor(Cursor cursor) {
		// Fills the fields from the row the cursor currently points at, so the cursor must be
		// moved to a row before the call.
		this.driverID = cursor.getInt(0);
		this.driverLogin = cursor.getString(1);
		this.name = cursor.getString(2);
		this.surname = cursor.getString(3);
		this.licenseNo = cursor.getString(4);
		this.avgRating = cursor.getDouble(5);
		this.driverStatus = cursor.getInt(6);
		this.driverTariffCost = cursor.getDouble(7);
		this.ratingDriver = cursor.getDouble(8);
		this.ratingOverallComfort = cursor.getDouble(9);
		this.ratingCleanliness = cursor.getDouble(10);
		this.ratingCarCondition = cursor.getDouble(11);
		this.ratingPriceAccuracy = cursor.getDouble(12);
		this.lat = cursor.getDouble(13);
		this.lng = cursor.getDouble(14);
		// Read with getLong because the field is a long; a value beyond the int range would not
		// fit through getInt.
		this.positionUpdateTime = cursor.getLong(15);
		this.startRideCost = cursor.getDouble(16);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[0], driverID);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[1], driverLogin);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[2], name);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[3], surname);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[4], licenseNo);
		// avgRating goes in as a String, so 4.5 is stored as the text "4.5", unlike the rating
		// columns below, which are put as Double; fetchCursor still reads it back with getDouble.
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[5], String.valueOf(avgRating));
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[6], driverStatus);
		// Same String conversion as avgRating, for example 12.0 becomes "12.0".
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[7],
				String.valueOf(driverTariffCost));
		// The five ratings, lat and lng are put as Double values, with no conversion to text.
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[8], ratingDriver);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[9], ratingOverallComfort);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[10], ratingCleanliness);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[11], ratingCarCondition);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[12], ratingPriceAccuracy);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[13], lat);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[14], lng);
		// Put as a Long, matching the getLong read in fetchCursor.
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[15], positionUpdateTime);
		cv.put(DatabaseAdapter.DRIVERS_COLUMNS[16], startRideCost);
		return cv;
	}

	@Override
	public String getTableName() {
		return "ms_velvarex_drivers";
	}

	@Override
	public String[] getTableColumns() {
		return DatabaseAdapter.DRIVERS_COLUMNS;
	}

	@Override
	public int getIdentifier() {
		// Returns driverID, which is -1 for a default driver until it is set.
		return driverID;
	}

}
