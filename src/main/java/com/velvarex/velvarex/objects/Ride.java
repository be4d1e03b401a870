package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvarex.velvarex.arrays.Locations;
import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * One row of table "ms_velvarex_rides". fetchCursor and getContentValues both use fixed positions 0
 * to 13, so each field's position must match its entry in DatabaseAdapter.RIDES_COLUMNS.
 */
public class Ride extends DatabaseObject {
	
	private int rideID;
	private int rideStatus;
	private long rideTimeStart;
	private double rideRating;
	private double ridePrice;
	private long rideTimeDuration;
	private int carID;
	private int passengerID;
	private int orderID;
	private int ratingDriver;
	private int ratingOverallComfort;
	private int ratingCleanliness;
	private int ratingCarCondition;
	private int ratingPriceAccuracy;
	private Locations locations;
	
	/**
	 * Tariffs are consecutive from 0 to 3.
	 */
	public static final int TARIFF_1 = 0;
	public static final int TARIFF_2 = 1;
	public static final int TARIFF_3 = 2;
	public static final int TARIFF_4 = 3;
	
	/**
	 * Constructor.
	 * @param rideID
	 * @param rideStatus
	 * @param rideTimeStart
	 * @param rideRating
	 * @param ridePrice
	 * @param rideTimeDuration
	 * @param carID
	 * @param passengerID
	 * @param orderID
	 */
	public Ride(int rideID, int rideStatus, long rideTimeStart, double rideRating, 
			double ridePrice, long rideTimeDuration, int carID, 
			int passengerID, int orderID) {
		this.rideID = rideID;
		this.rideStatus = rideStatus;
		this.rideTimeStart = rideTimeStart;
		this.rideRating = rideRating;
		this.ridePrice = ridePrice;
		this.rideTimeDuration = rideTimeDuration;
		this.carID = carID;
		this.passengerID = passengerID;
		this.orderID = orderID;
		// Every constructed ride starts with its own empty Locations. fetchCursor and
		// getContentValues never read or write it, so it is not stored with the ride row.
		locations = new Locations();
	}
	
	/**
	 * Constructor.
	 */
	public Ride() {
		// -1 marks an unset ride id, start time, duration, passenger and order. carID, status,
		// rating and price start at 0, and the five detail ratings keep Java's default of 0.
		this(-1,0,-1,0,0,-1,0,-1,-1);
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
	 * Gets the ride status.
	 * @return int
	 */
	public int getRideStatus() {
		return rideStatus;
	}
	
	/**
	 * Sets the ride status.
	 * @param rideStatus
	 */
	public void setRideStatus(int rideStatus) {
		this.rideStatus = rideStatus;
	}
	
	/**
	 * Gets the ride starting time.
	 * @return long
	 */
	public long getRideTimeStart() {
		return rideTimeStart;
	}
	
	/**
	 * Sets the ride starting time.
	 * @param rideTimeStart
	 */
	public void setRideTimeStart(long rideTimeStart) {
		this.rideTimeStart = rideTimeStart;
	}
	
	/**
	 * Gets the ride rating.
	 * @return double
	 */
	public double getRideRating() {
		return rideRating;
	}
	
	/**
	 * Sets the ride rating.
	 * @param rideRating
	 */
	public void setRideRating(double rideRating) {
		this.rideRating = rideRating;
	}
	
	/**
	 * Gets the ride price.
	 * @return double
	 */
	public double getRidePrice() {
		return ridePrice;
	}
	
	/**
	 * Sets the ride price.
	 * @param ridePrice
	 */
	public void setRidePrice(double ridePrice) {
		this.ridePrice = ridePrice;
	}
	
	/**
	 * Gets the ride driver rating.
	 * @return int
	 */
	public int getRatingDriver() {
		return ratingDriver;
	}
	
	/**
	 * Sets the ride driver rating.
	 * @param ratingDriver
	 */
	public void setRatingDriver(int ratingDriver) {
		this.ratingDriver = ratingDriver;
	}
	
	/**
	 * Gets the ride overall comfort rating.
	 * @return int
	 */
	public int getRatingOverallComfort() {
		return ratingOverallComfort;
	}
	
	/**
	 * Sets the ride overall comfort rating.
	 * @param ratingOverallComfort
	 */
	public void setRatingOverallComfort(int ratingOverallComfort) {
		this.ratingOverallComfort = ratingOverallComfort;
	}
	
	/**
	 * Gets the ride cleanliness rating.
	 * @return int
	 */
	public int getRatingCleanliness() {
		return ratingCleanliness;
	}
	
	/**
	 * Sets the ride cleanliness rating.
	 * @param ratingCleanliness
	 */
	public void setRatingCleanliness(int ratingCleanliness) {
		this.ratingCleanliness = ratingCleanliness;
	}
	
	/**
	 * Gets the ride car condition rating.
	 * @return int
	 */
	public int getRatingCarCondition() {
		return ratingCarCondition;
	}
	
	/**
	 * Sets the ride car condition rating.
	 * @param ratingCarCondition
	 */
	public void setRatingCarCondition(int ratingCarCondition) {
		this.ratingCarCondition = ratingCarCondition;
	}
	
	/**
	 * Gets the ride price accuracy rating.
	 * @return int
	 */
	public int getRatingPriceAccuracy() {
		return ratingPriceAccuracy;
	}
	
	/**
	 * Sets the ride price accuracy rating.
	 * @param ratingpriceAccuracy
	 */
	public void setRatingPriceAccuracy(int ratingpriceAccuracy) {
		this.ratingPriceAccuracy = ratingpriceAccuracy;
	}
	
	/**
	 * Gets the ride duration.
	 * @return long
	 */
	public long getRideTimeDuration() {
		return rideTimeDuration;
	}
	
	/**
	 * Sets the ride duration.
	 * @param rideTimeDuration
	 */
	public void setRideTimeDuration(long rideTimeDuration) {
		this.rideTimeDuration = rideTimeDuration;
	}
	
	/**
	 * @return the carID
	 */
	public int getCarID() {
		return carID;
	}

	/**
	 * @param carID the carID to set
	 */
	public void setCarID(int carID) {
		this.carID = carID;
	}

	/**
	 * @return the passengerID
	 */
	public int getPassengerID() {
		return passengerID;
	}

	/**
	 * @param passengerID the passengerID to set
	 */
	public void setPassengerID(int passengerID) {
		this.passengerID = passengerID;
	}

	/**
	 * @return the orderID
	 */
	public int getOrderID() {
		return orderID;
	}

	/**
	 * @param orderID the orderID to set
	 */
	public void setOrderID(int orderID) {
		this.orderID = orderID;
	}
	
	public Locations getLocations() {
		// Returns the held Locations instance itself, so changes made through it affect this ride.
		return locations;
	}

	public void setLocations(Locations locations) {
		this.locations = locations;
	}

	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#fetchCursor(android.database.Cursor)
	 */
	@Override
	public void fetchCursor(Cursor cursor) {
		// Reads by column position, not by name. The cursor must already sit on a row, and its
		// columns must come in RIDES_COLUMNS order.
		rideID = cursor.getInt(0);
		rideStatus = cursor.getInt(1);
		rideTimeStart = cursor.getLong(2);
		rideRating = cursor.getDouble(3);
		ridePrice = cursor.getDouble(4);
		rideTimeDuration = cursor.getLong(5);
		carID = cursor.getInt(6);
		passengerID = cursor.getInt(7);
		orderID = cursor.getInt(8);
		
		// The detail ratings are only filled here or through their setters; the nine-argument
		// constructor leaves them at 0.
		ratingDriver = cursor.getInt(9);
		ratingOverallComfort = cursor.getInt(10);
		ratingCleanliness = cursor.getInt(11);
		ratingCarCondition = cursor.getInt(12);
		ratingPriceAccuracy = cursor.getInt(13);
	}

	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getContentValues()
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// The id is written too, so a ride built with the no-argument constructor carries -1 into
		// this column.
		values.put(DatabaseAdapter.RIDES_COLUMNS[0],rideID);
		values.put(DatabaseAdapter.RIDES_COLUMNS[1],rideStatus);
		// Time, rating, price and duration are stored as decimal text, for example 1500 becomes
		// "1500" and 4.5 becomes "4.5". A large double such as 1.0E7 is written as "1.0E7".
		// fetchCursor reads them back with getLong and getDouble.
		values.put(DatabaseAdapter.RIDES_COLUMNS[2],rideTimeStart + "");
		values.put(DatabaseAdapter.RIDES_COLUMNS[3],rideRating + "");
		values.put(DatabaseAdapter.RIDES_COLUMNS[4],ridePrice + "");
		values.put(DatabaseAdapter.RIDES_COLUMNS[5],rideTimeDuration + "");
		values.put(DatabaseAdapter.RIDES_COLUMNS[6],carID);
		values.put(DatabaseAdapter.RIDES_COLUMNS[7],passengerID);
		values.put(DatabaseAdapter.RIDES_COLUMNS[8],orderID);
		values.put(DatabaseAdapter.RIDES_COLUMNS[9],ratingDriver);
		values.put(DatabaseAdapter.RIDES_COLUMNS[10],ratingOverallComfort);
		values.put(DatabaseAdapter.RIDES_COLUMNS[11],ratingCleanliness);
		values.put(DatabaseAdapter.RIDES_COLUMNS[12],ratingCarCondition);
		values.put(DatabaseAdapter.RIDES_COLUMNS[13],ratingPriceAccuracy);
		return values;
	}

	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getTableName()
	 */
	@Override
	public String getTableName() {
		return "ms_velvarex_rides";
	}
	
	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getTableColumns()
	 */
	@Override
	public String[] getTableColumns() {
		return DatabaseAdapter.RIDES_COLUMNS;
	}
	
	/* (non-Javadoc)
	 * @see com.velvarex.velvarex.objects.DatabaseObject#getIdentifier()
	 */
	@Override
	public int getIdentifier() {
		// The ride id serves as the row identifier.
		return rideID;
	}

}
