/*
 * Fetches the driver's active orders from the web service on a background thread, saves each one
 * to the local database, and then posts the list to the optional handler. The running flag stays
 * set for the whole pass.
 */
package com.velvarex.velvarex.backgroundworkers;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.webservice.WebService;

public class TaxiGetListThread extends MelroraThread {

	/**
	 * Orders list
	 */
	private Orders orderList;

	private Handler handler;

	public TaxiGetListThread(Context context, Handler handler) {
		this.setContext(context);
		this.handler = handler;
	}

	/**
	 * Downloads the driver's active orders, stores them in the database
	 * and notifies the handler
	 */
	@Override
	public void run() {
		this.setRunning(true);

		orderList = WebService.driverActiveOrders();
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(getContext());
		try {
			databaseAdapter.open();

			for(Order order: orderList) {
				databaseAdapter.insertOrUpdateDatabaseObject(order);
			}

			if (handler != null) {
				// Message code 0 carries the list as its object. The handler's thread receives it
				// after the database writes above have finished.
				handler.obtainMessage(0, orderList).sendToTarget();
			}
		} catch (SQLiteException e) {
			Log.e("Melrora", "TaxiGetListThread exception: " + e.toString());
		} finally {
			databaseAdapter.close();
		}

		// The flag is cleared only after the database is closed, so anything checking it does not
		// start a new pass while this one is still writing.
		this.setRunning(false);
	}

	/**
	 * Returns null until run has fetched a list.
	 */
	public Orders getOrderList() {
		return orderList;
	}
}
