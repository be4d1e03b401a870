/*
 * Converts one car between a database cursor row and ContentValues through the DatabaseObject
 * contract. fetchCursor overwrites every field from the current row, and getContentValues builds
 * the reverse mapping keyed by the CARS_COLUMNS names. getTableName and getIdentifier supply the
 * table and key that go with those values.
 */
package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvarex.velvarex.database.DatabaseAdapter;

/**
 * Maps one row of ms_velvarex_cars. fetchCursor and getContentValues both use positions 0..8 in the
 * order of CARS_COLUMNS, so adding or moving a column means changing both.
 */
public class Car extends DatabaseObject {
	private int carID;
	private String carBrand;
	private String carModel;
	private String carColor;
	private byte[] carPhoto;
	private String licensePlateNo;
	private int passengersAmount;
	private boolean acWorking;
	private int driverID;

	/**
	 * Stores every argument as given; carPhoto keeps the caller's array reference, so later
	 * changes to that array show through this object.
	 */
	public Car(int carID, String carBrand, String carModel, String carColor,
			byte[] carPhoto, String licensePlateNo, int passengersAmount,
			boolean acWorking, int driverID) {
		this.carID = carID;
		this.carBrand = carBrand;
		this.carModel = carModel;
		this.carColor = carColor;
		this.carPhoto = carPhoto;
		this.licensePlateNo = licensePlateNo;
		this.passengersAmount = passengersAmount;
		this.acWorking = acWorking;
		this.driverID = driverID;
	}

	/**
	 * NONE is null, so all strings and the photo start null, the ids and passenger count start at
	 * -1, and acWorking starts false.
	 */
	public Car() {
		this(-1, NONE, NONE, NONE, null, NONE, -1, false, -1);
	}

	public int getCarID() {
		return carID;
	}

	public void setCarID(int carID) {
		this.carID = carID;
	}

	public String getCarBrand() {
		return carBrand;
	}

	public void setCarBrand(String carBrand) {
		this.carBrand = carBrand;
	}

	public String getCarModel() {
		return carModel;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getCarColor() {
		return carColor;
	}

	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	public byte[] getCarPhoto() {
		return carPhoto;
	}

	public void setCarPhoto(byte[] carPhoto) {
		this.carPhoto = carPhoto;
	}

	public String getLicensePlateNo() {
		return licensePlateNo;
	}

	public void setLicensePlateNo(String licensePlateNo) {
		this.licensePlateNo = licensePlateNo;
	}

	public int getPassengersAmount() {
		return passengersAmount;
	}

	public void setPassengersAmount(int passengersAmount) {
		this.passengersAmount = passengersAmount;
	}

	public boolean isAcWorking() {
		return acWorking;
	}

	public void setAcWorking(boolean acWorking) {
		this.acWorking = acWorking;
	}

	public int getDriverID() {
		return driverID;
	}

	public void setDriverID(int driverID) {
		this.driverID = driverID;
	}

	@Override
	public void fetchCursor(Cursor cursor) {
		// Reads the row the cursor is currently on, so the caller must move the cursor to a valid
		// row first.
		this.carID = cursor.getInt(0);
		this.carBrand = cursor.getString(1);
		this.carModel = cursor.getString(2);
		this.carColor = cursor.getString(3);
		this.carPhoto = cursor.getBlob(4);
		this.licensePlateNo = cursor.getString(5);
		this.passengersAmount = cursor.getInt(6);
		// Only a stored value equal to TRUE (1) gives true; FALSE is -1, so a row holding 0, -1 or
		// any other number reads as false.
		if (cursor.getInt(7) == TRUE)
			this.acWorking = true;
		else
			this.acWorking = false;
		this.driverID = cursor.getInt(8);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		// The id is put like any other column, so a Car from the default constructor carries -1
		// here.
		cv.put(DatabaseAdapter.CARS_COLUMNS[0], carID);
		cv.put(DatabaseAdapter.CARS_COLUMNS[1], carBrand);
		cv.put(DatabaseAdapter.CARS_COLUMNS[2], carModel);
		cv.put(DatabaseAdapter.CARS_COLUMNS[3], carColor);
		cv.put(DatabaseAdapter.CARS_COLUMNS[4], carPhoto);
		cv.put(DatabaseAdapter.CARS_COLUMNS[5], licensePlateNo);
		cv.put(DatabaseAdapter.CARS_COLUMNS[6], passengersAmount);
		// The flag is written as 1 or -1 rather than 1 or 0, which matches the TRUE test in
		// fetchCursor and survives a round trip.
		if (acWorking)
			cv.put(DatabaseAdapter.CARS_COLUMNS[7], TRUE);
		else
			cv.put(DatabaseAdapter.CARS_COLUMNS[7], FALSE);
		cv.put(DatabaseAdapter.CARS_COLUMNS[8], driverID);
		return cv;
	}

	@Override
	public String getTableName() {
		return "ms_velvarex_cars";
	}

	@Override
	public String[] getTableColumns() {
		return DatabaseAdapter.CARS_COLUMNS;
	}

	@Override
	public int getIdentifier() {
		// Returns carID, which is -1 until it is set or fetched.
		return carID;
	}
}
