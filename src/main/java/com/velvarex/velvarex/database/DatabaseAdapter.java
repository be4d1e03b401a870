/*
 * Wraps one SQLite file of taxi data: cars, drivers, passengers, places, rides, location samples,
 * a ride-to-place link table and orders. The table names and the column-name arrays are shared by
 * the schema text, the queries and the DatabaseObject rows that callers store. A caller builds the
 * adapter, calls open() once so that db exists, and then uses the query, insert and update
 * methods, which reopen the connection themselves if it was closed. The private helper builds the
 * schema on first use and rebuilds it from scratch whenever DB_VERSION goes up, so an upgrade
 * keeps no stored rows.
 */
package com.velvarex.velvarex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velvarex.velvarex.arrays.Locations;
import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.DatabaseObject;
import com.velvarex.velvarex.objects.Location;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Place;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Constants;

import java.util.ArrayList;

public class DatabaseAdapter {
	private static final String DB_NAME = "PolandTaxi.db";
	/**
	 * Raising this number makes the helper's onUpgrade run on the next open, and that drops and
	 * recreates every table, so all local data is lost.
	 */
	public static final int DB_VERSION = 12; 

	public static final String CARS = "ms_velvarex_cars";
	public static final String DRIVERS = "ms_velvarex_drivers";
	public static final String PASSENGERS = "ms_velvarex_passengers";
	public static final String PLACES = "ms_velvarex_places";
	public static final String RIDES = "ms_velvarex_rides";
	public static final String LOCATIONS = "ms_velvarex_locations";
	public static final String RIDES_PLACES = "ms_velvarex_rides_places";
	public static final String ORDERS = "ms_velvarex_orders";
	
	public final static String TAG = "Melrora";
	private SQLiteDatabase db;
	private final Context context;
	private DatabaseHelper myDatabaseHelper;

	/**
	 * Index 0 of each column array is the identifier column that updateDatabaseObject and
	 * checkIfExist build their where clause from, so it must stay first.
	 */
	public final static String[] CARS_COLUMNS = new String[] { "CarID",
			"CarBrand", "CarModel", "CarColor", "CarPhoto", "LicensePlateNo",
			"PassengersAmount", "ACWorking", "DriverID" };
	
	public final static String[] DRIVERS_COLUMNS = new String[] { "DriverID",
			"DriverLogin", "Name", "Surname", "LicenseNo", "AvgRating", "DriverStatus", "DriverTariffCost",
			"RatingDriver", "RatingOverallComfort", "RatingCleanliness", "RatingCarCondition", "RatingPriceAccuracy", "Lat", "Lng", "PositionUpdateTime", "StartRideCost" };
	
	public final static String[] PASSENGERS_COLUMNS = new String[] { "PassengerID",
			"PassengerLogin", "Sex", "BirthYear", "Industry", "DissablePassenger", "Lastname" };
	
	public final static String[] PLACES_COLUMNS = new String[] { "PlaceID",
			"PlaceCity", "PlaceStreet", "PlaceLat", "PlaceLng", "Favorite" };
	
	public final static String[] RIDES_COLUMNS = new String[] { "RideID",
			"RideStatus", "RideTimeStart", "RideRating", "RidePrize", "RideTimeDuration", "CarID", "PassengerID", "OrderID", "RatingDriver", "RatingOverallComfort", "RatingCleanliness", "RatingCarCondition", "RatingPriceAccuracy" };

	public final static String[] LOCATIONS_COLUMNS = new String[] { "LocationID",
			"LocationLat", "LocationLng", "LocationTime", "LocationTariff", "RideID" };
	
	public final static String[] RIDES_PLACES_COLUMNS = new String[] { "RideID", "PlacesID" };
	
	/**
	 * getOrdersNotCanceledAndNotFinished reads OrderStatus by index 16, so inserting or reordering
	 * names before it would change that filter.
	 */
	public final static String[] ORDERS_COLUMNS = new String[] { "OrderID", "OrderStartTime", "OrderStartCity",
		"OrderStartStreet", "OrderStartLat", "OrderStartLng", "OrderEndCity", "OrderEndStreet", "OrderEndLat", "OrderEndLng",
		"ACWorking", "DisablePerson", "PassengersAmount", "ExtraInfo", "TariffCost", "Rating",
		"OrderStatus", "PassengerID", "StatusChangedAt", "RatingType", "MinTariffCost"};
	
	
	/**
	 * Every statement uses "if exists", so running the list against a new, empty file does not
	 * fail; it runs before DB_CREATE in both onCreate and dropAndCreate.
	 */
	public final static String[] DB_DROP = {
			"drop table if exists " + CARS, 
			"drop table if exists " + DRIVERS,
			"drop table if exists " + PASSENGERS, 
			"drop table if exists " + PLACES, 
			"drop table if exists " + RIDES,
			"drop table if exists " + LOCATIONS,
			"drop table if exists " + RIDES_PLACES,
			"drop table if exists " + ORDERS };
	
	
	/**
	 * The orders table declares no primary key, so the table does not reject a repeated OrderID;
	 * insertOrUpdateDatabaseObject is what checks for an existing row first.
	 */
	public final static String[] DB_CREATE = {
			"CREATE TABLE " + DRIVERS
					+ " ( DriverID integer PRIMARY KEY NOT NULL, "
					+ "DriverLogin text, " 
					+ "Name text, "
					+ "Surname text, "
					+ "LicenseNo text, "
					+ "AvgRating text," 
					+ "DriverStatus integer, "
					+ "DriverTariffCost text, "
					+ "RatingDriver real, " 
					+ "RatingOverallComfort real, "
					+ "RatingCleanliness real, "
					+ "RatingCarCondition real, "
					+ "RatingPriceAccuracy real, "
					+ "Lat real, "
					+ "Lng real, "
					+ "PositionUpdateTime integer, "
					+ "StartRideCost real);",
		
		
		"CREATE TABLE " + CARS
				+ " ( CarID integer PRIMARY KEY NOT NULL, "
				+ "CarBrand text, "
				+ "CarModel text, "
				+ "CarColor text, "
				+ "CarPhoto blob, "
				+ "LicensePlateNo text,"
				+ "PassengersAmount integer, "
				+ "ACWorking integer, "
				+ "DriverID intenger,"
				+ "FOREIGN KEY (DriverID) REFERENCES Drivers(DriverID) );",
		
		"CREATE TABLE " + PASSENGERS
				+ " ( PassengerID integer PRIMARY KEY NOT NULL, "
				+ "PassengerLogin text NOT NULL, "
				+ "Sex text, "
				+ "BirthYear integer,"
				+ "Industry text, "
				+ "DissablePassenger integer, "
				+ "Lastname text);",
		
		"CREATE TABLE " + PLACES
				+ " ( PlaceID integer PRIMARY KEY AUTOINCREMENT  NOT NULL, "
				+ "PlaceCity text, "
				+ "PlaceStreet text, "
				+ "PlaceLat text, "
				+ "PlaceLng text,"
				+ "Favorite integer );",
		
		"CREATE TABLE " + RIDES
				+ " ( RideID integer PRIMARY KEY NOT NULL, "
				+ "RideStatus integer, "
				+ "RideTimeStart text, "
				+ "RideRating text, "
				+ "RidePrize text, "
				+ "RideTimeDuration text,"
				+ "CarID integer, "
				+ "PassengerID integer, "
				+ "OrderID integer, "
				+ "RatingDriver integer, "
				+ "RatingOverallComfort integer, "
				+ "RatingCleanliness integer, "
				+ "RatingCarCondition integer, "
				+ "RatingPriceAccuracy integer, "
				+ "FOREIGN KEY (PassengerID) REFERENCES Passengers(PassengerID), "
				+ "FOREIGN KEY (CarID) REFERENCES Cars(CarID) );",
				
		"CREATE TABLE " + LOCATIONS
				+ " ( LocationID integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ "LocationLat text, "
				+ "LocationLng text, "
				+ "LocationTime text, "
				+ "LocationTariff integer,"
				+ "RideID integer, "
				+ "FOREIGN KEY (RideID) REFERENCES Rides(RideID) );",
				
		"CREATE TABLE " + RIDES_PLACES
				+ " ( RideID integer NOT NULL, "
				+ "PlacesID integer NOT NULL, "
				+ "PRIMARY KEY (RideID, PlacesID),"
				+ "FOREIGN KEY (PlacesID) REFERENCES Places(PlaceID),"
				+ "FOREIGN KEY (RideID) REFERENCES Rides(RideID) );",
		"CREATE TABLE " + ORDERS
				+ " ( OrderID integer, "
				+ "OrderStartTime text, "
				+ "OrderStartCity text, "
				+ "OrderStartStreet text, "
				+ "OrderStartLat text, "
				+ "OrderStartLng text, "
				+ "OrderEndCity text,"
				+ "OrderEndStreet text, "
				+ "OrderEndLat text, "
				+ "OrderEndLng text, "
				+ "ACWorking integer, "
				+ "DisablePerson integer, "
				+ "PassengersAmount integer, "
				+ "ExtraInfo text, "
				+ "TariffCost text, "
				+ "Rating text, "
				+ "OrderStatus text, "
				+ "PassengerID text, "
				+ "StatusChangedAt integer, "
				+ "RatingType integer, "
				+ "MinTariffCost real );",
		};

	/**
	 * Creating the helper does not open the file, and db stays null until open() is called; every
	 * other method reaches db first, so open() must come before any of them.
	 */
	public DatabaseAdapter(Context ctx) {
		context = ctx;
		myDatabaseHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION);
	}
	
	public Context getContext(){
		return context;
	}

	/**
	 * getWritableDatabase creates or upgrades the schema on first use through the helper's
	 * onCreate or onUpgrade, and it throws SQLiteException if the file cannot be opened.
	 */
	public DatabaseAdapter open() throws SQLiteException {
		db = myDatabaseHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		// Any exception is swallowed here, including the NullPointerException raised when open()
		// was never called.
		try{ db.close(); }catch(Exception e){}
	}


	/**
	 * Lets a caller close the adapter and still use it later, since every query goes through this
	 * and reopens through the helper.
	 */
	private void openIfClosed(){
		if(!db.isOpen()){
			open();
		}
	}
	
	public boolean isOpen(){
		return db.isOpen();
	}

	/**
	 * Returns true only if at least one row matched; the where text is passed through unescaped,
	 * with no selection arguments.
	 */
	public boolean deleteEntries(String table, String where) {
		openIfClosed();
		Log.i(TAG, "SQL: deleteEntries: " + table + " " + where);
		return db.delete(table, where, null) > 0;
	}
	
	public void deleteAllEntries(String table) {
		openIfClosed();
		Log.i(TAG, "SQL: deleteAllEntries: " + table);
		// The where clause "1" matches every row and still makes the delete report how many rows
		// it removed; that count is discarded here.
		db.delete(table, "1", null);
	}
	
	public Cursor getEntries(String table, String[] columns, String where) {
		openIfClosed();
		Log.i(TAG, "SQL: getEntries: " + table + " " + where);
		return db.query(table, columns, where, null, null, null, null);
	}
	
	public Cursor getEntries(String table, String[] columns,
			String where, String[] selectionArgs, String groupBy, String having, String orderBy) {
		openIfClosed();
		Log.i(TAG, "SQL: getEntries: " + table + " " + where);
		return db.query(table, columns, where, selectionArgs, groupBy, having, orderBy);
	}
	
	public Cursor getAllEntries(String table, String[] columns) {
		openIfClosed();
		Log.i(TAG, "SQL: getAllEntries: " + table);
		return db.query(table, columns, null, null, null, null, null);
	}
	
	/**
	 * Filters on SQLite's implicit rowid rather than a declared key. Unlike the other readers, it
	 * writes nothing to the log.
	 */
	public Cursor getEntriesByRowId(String table, String[] columns, long rowId) {
		openIfClosed();
		return db.query(table, columns, "rowid=" + rowId, null, null, null,
				null);
	}

	// ---get driverID by driverName---
	public int getDriverID(String driverName) {
		openIfClosed();
		Cursor mCursor = db.query(DRIVERS, new String[] { DRIVERS_COLUMNS[0] },
				DRIVERS_COLUMNS[1] + "=?", new String[] { String.valueOf(driverName) }, null, null,
				null);
		int return_value = -1;
		if (mCursor.moveToFirst()) {
			return_value = mCursor.getInt(0);
		}
		mCursor.close();
		return return_value;

	}

	// ---get passangerID by PassengerLogin---
	public int getPassengerID(String passengerName) {
		openIfClosed();
		Cursor mCursor = db.query(PASSENGERS,
				new String[] { PASSENGERS_COLUMNS[0] }, PASSENGERS_COLUMNS[1]
						+ "=?", new String[] { String.valueOf(passengerName) }, null, null, null);
		int return_value = -1;
		if (mCursor.moveToFirst()) {
			return_value = mCursor.getInt(0);
		}
		mCursor.close();
		return return_value;
	}

	/**
	 * The column name is written as "driverID" here; SQLite matches column names without regard to
	 * case. Each row is mapped through Car.fetchCursor, and an empty result gives an empty list.
	 */
	public ArrayList<Car> getCarsListByDriverID(int driverID) {
		openIfClosed();
		ArrayList<Car> carsList = new ArrayList<Car>();

		Cursor mCursor = getEntries(
				CARS,
				CARS_COLUMNS, 
				"driverID = " + driverID);

		if (mCursor.moveToFirst()) {
			do {
				Car c = new Car();
				c.fetchCursor(mCursor);
				carsList.add(c);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return carsList;
	}


	/**
	 * Orders whose OrderStatus equals 1; the rows reach Order.fetchCursor with the columns in
	 * ORDERS_COLUMNS order.
	 */
	public ArrayList<Order> getOrdersPending() {
		openIfClosed();
		ArrayList<Order> orders = new ArrayList<Order>();
		
		Cursor mCursor = getEntries(
				ORDERS,
				ORDERS_COLUMNS, 
				"OrderStatus=1");

		if (mCursor.moveToFirst()) {
			do {
				Order o = new Order();
				o.fetchCursor(mCursor);
				orders.add(o);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return orders;
	}
	
	/**
	 * Rows with a NULL OrderStatus are left out as well, because NULL != 1 is not true in SQL.
	 */
	public ArrayList<Order> getOrdersNotPending() {
		openIfClosed();
		ArrayList<Order> orders = new ArrayList<Order>();
		
		Cursor mCursor = getEntries(
				ORDERS,
				ORDERS_COLUMNS, 
				"OrderStatus!=1");

		if (mCursor.moveToFirst()) {
			do {
				Order o = new Order();
				o.fetchCursor(mCursor);
				orders.add(o);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return orders;
	}
	
	public Orders getOrdersNotCanceledAndNotFinished() {
		openIfClosed();
		Orders orders = new Orders();
		
		// Gives a condition such as "OrderStatus!=X AND OrderStatus!=Y" from the two Constants
		// values, which are joined in unquoted.
		String whereConditions = ORDERS_COLUMNS[16] + "!=" + Constants.STATUS_CANCELED
								+ " AND " + ORDERS_COLUMNS[16] + "!=" + Constants.STATUS_FINISHED;
		
		
		Cursor mCursor = getEntries(
				ORDERS,
				ORDERS_COLUMNS, 
				whereConditions);

		if (mCursor.moveToFirst()) {
			do {
				Order o = new Order();
				o.fetchCursor(mCursor);
				orders.add(o);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return orders;
	}

	/**
	 * Selects the four status values 6, 2, 3 and 8 in one OR chain.
	 */
	public ArrayList<Order> getOrdersDOHWorAccepptedOrRunning() {
		openIfClosed();
		ArrayList<Order> orders = new ArrayList<Order>();
		
		Cursor mCursor = getEntries(
				ORDERS,
				ORDERS_COLUMNS, 
				"OrderStatus=6 or OrderStatus=2 or OrderStatus=3 or OrderStatus=8");

		if (mCursor.moveToFirst()) {
			do {
				Order o = new Order();
				o.fetchCursor(mCursor);
				orders.add(o);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return orders;
	}
	
	/**
	 * Returns the raw cursor rather than mapped objects, so the caller has to close it.
	 */
	public Cursor getOrderByOrderID(int orderID){
		openIfClosed();
		return db.query(ORDERS, ORDERS_COLUMNS, ORDERS_COLUMNS[0] + " = " + orderID, null, null, null, null);
	}
	
	/**
	 * There is no openIfClosed call here because getEntries makes one. RideTimeStart is a text
	 * column, so the descending sort compares the stored strings, not times; "RideID > 0" leaves
	 * out zero and negative ids.
	 */
	public ArrayList<Ride> getRidesList() {
		ArrayList<Ride> ridesList = new ArrayList<Ride>();

		Cursor mCursor = getEntries(RIDES, RIDES_COLUMNS, "RideID > 0", null, null, null, RIDES_COLUMNS[2] + " DESC");

		if (mCursor.moveToFirst()) {
			do {
				Ride r = new Ride();
				r.fetchCursor(mCursor);
				ridesList.add(r);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return ridesList;
	}

	/**
	 * Only the rides whose car row has this DriverID are returned, and a ride with no matching car
	 * is dropped by the inner join.
	 */
	public ArrayList<Ride> getRidesListByDriverID(int driverID) {
		openIfClosed();

		String[] columns = RIDES_COLUMNS.clone();
		columns[6] = "r." + columns[6]; // CarID-->r.CarID
		
		ArrayList<Ride> ridesList = new ArrayList<Ride>();
		Cursor mCursor = db
				.rawQuery(
						"select rideid, ridestatus, ridetimestart, riderating, rideprize, ridetimeduration, r.carid, passengerid"
						+ " from " + RIDES + " r "
						+ "JOIN " + CARS
						+ "  AS c ON r.carID = c.carID WHERE c.driverID = " + driverID,
						null);

		if (mCursor.moveToFirst()) {
			do {
				Ride r = new Ride();
				r.fetchCursor(mCursor);
				ridesList.add(r);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return ridesList;

	}

	/**
	 * Returns the rides whose PassengerID equals the argument. The join with the passengers table
	 * also drops rides whose passenger row is missing.
	 */
	public ArrayList<Ride> getRidesListByPassengerID(int passengerID) {
		openIfClosed();

		String[] columns = RIDES_COLUMNS.clone();
		columns[6] = "r." + columns[6]; // CarID-->r.CarID
		
		ArrayList<Ride> ridesList = new ArrayList<Ride>();
		Cursor mCursor = db
				.rawQuery(
						"select rideid, ridestatus, ridetimestart, riderating, rideprize, ridetimeduration, carid, r.passengerid"
						+ " from " + RIDES + " r "
						+ "JOIN " + PASSENGERS
						+ " AS p ON r.passengerID = p.passengerID WHERE p.passengerID = "
						+ passengerID,
						null);

		if (mCursor.moveToFirst()) {
			do {
				Ride r = new Ride();
				r.fetchCursor(mCursor);
				ridesList.add(r);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return ridesList;
	}

	/**
	 * Places reach a ride only through the link table, so a place that is not linked to this
	 * rideID is never returned.
	 */
	public ArrayList<Place> getPlacesByRideId(int rideID) {
		openIfClosed();
		ArrayList<Place> list = new ArrayList<Place>();
		
		Cursor mCursor = db
				.rawQuery(
						"select " 
						+ "placeID,"
						+ "placecity, placestreet, placelat, placelng, "
						+ "favorite from "
						+ PLACES
						+ " p JOIN "
						+ RIDES_PLACES
						+ " AS rp ON p.placeID = rp.placesID where rp.rideID = "
						+ rideID, null);

		if (mCursor.moveToFirst()) {
			do {
				Place p = new Place();
				p.fetchCursor(mCursor);
				list.add(p);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return list;
	}
	
	/**
	 * Every stored location sample for the ride, in whatever order SQLite returns them, since no
	 * ORDER BY is given.
	 */
	public Locations getLocationsByRideId(int rideID) {
		openIfClosed();
		Locations list = new Locations();
		Cursor mCursor = db.query(LOCATIONS, LOCATIONS_COLUMNS,  "RideID = " + rideID, null, null, null, null);
			
		if (mCursor.moveToFirst()) {
			do {
				Location l = new Location();
				l.fetchCursor(mCursor);
				list.add(l);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return list;
	}

	/**
	 * The two branches return different things: the update gives the number of rows changed, for
	 * example 1, while the insert gives the new rowid, for example 42, cast to int, or -1 if the
	 * insert fails.
	 */
	public int insertOrUpdateDatabaseObject(DatabaseObject d) {
		return checkIfExist(d) ? updateDatabaseObject(d) : (int)insertDatabaseObject(d);
	}
	
	public long insertDatabaseObject(DatabaseObject d) {
		openIfClosed();
		return db.insert(d.getTableName(), null, d.getContentValues());
	}

	public int updateDatabaseObject(DatabaseObject d) {
		openIfClosed();
		// The identifier is joined in unquoted, so it matches the key column as a plain literal,
		// for example "CarID=7".
		String where_clause = d.getTableColumns()[0] + "=" + d.getIdentifier();
		return db.update(d.getTableName(), d.getContentValues(), where_clause, null);
	}
	
	/**
	 * A general-purpose update; it returns the number of rows changed, and the where text is used
	 * as given.
	 */
	public int update(String table, ContentValues cv, String where) {
		openIfClosed();
		return db.update(table, cv, where, null);
	}

	/**
	 * Uses the same "firstColumn=identifier" clause as updateDatabaseObject, so both agree on
	 * which row counts as the same object.
	 */
	private boolean checkIfExist(DatabaseObject d) {
		String where = d.getTableColumns()[0] + "=" + d.getIdentifier();
		int count = getCount(d.getTableName(), where);
		return (count > 0);
	}

	/**
	 * A null or empty where counts the whole table; otherwise it gives, for example, "select
	 * count(*) from ms_velvarex_cars where CarID=7".
	 */
	public int getCount(String table, String where) {
		openIfClosed();
		int count = 0;
		String sql = "select count(*) from " + table;
		if (where != null && where.length() > 0) {
			sql += " where " + where;
		}
		Cursor mCursor = db.rawQuery(sql, null);
		if (mCursor.moveToFirst()) {
			count = mCursor.getInt(0);
		}
		mCursor.close();
		return count;
	}

	/**
	 * Runs the same drop-then-create sequence as the helper's onCreate, but on the live
	 * connection, so every row in every table is deleted.
	 */
	public void dropAndCreate() {
		openIfClosed();
		for (String sql : DB_DROP) {
			Log.i(TAG, sql);
			db.execSQL(sql);
		}
		for (String sql : DB_CREATE) {
			Log.i(TAG, sql);
			db.execSQL(sql);
		}
	}

	/**
	 * Android calls onCreate the first time the file is opened and onUpgrade when DB_VERSION is
	 * higher than the stored version.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			Log.i(TAG, "db_create");
			// The drops come before the creates so that leftover tables with the same names cannot
			// make CREATE TABLE fail.
			for (String sql : DB_DROP) {
				Log.i(TAG, sql);
				_db.execSQL(sql);
			}
			for (String sql : DB_CREATE) {
				Log.i(TAG, sql);
				_db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVer, int newVer) {
			// An upgrade does not migrate anything: it drops all tables and recreates them empty,
			// whatever oldVer and newVer are.
			onCreate(_db);
		}
	}
}
