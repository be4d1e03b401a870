/*
 * Polls the server every five seconds for one order's trip, stores the ride and its new locations
 * in the local database, and broadcasts RIDE_INFORMATION with the order and ride ids. The timer
 * task, onDestroy and saveRideToDatabase share ride and lastUpdated; the service stops itself once
 * the trip reports STATUS_FINISHED.
 */
package com.velvarex.velvarex.backgroundworkers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velvarex.velvarex.arrays.Locations;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Timer;
import java.util.TimerTask;

public class RidePassengerService extends Service {

	/*
	 * Backgroundworker Name.
	 */
	public static final String SERVICE_NAME = "com.velvarex.velvarex.backgroundworkers.RidePassengerService";
	public static final String RIDE_INFORMATION = "com.velvarex.velvarex.backgroundworkers.RIDE_INFORMATION";

	/*
	 * Service binder.
	 */
	public class ServiceBinder extends Binder {
		public RidePassengerService getService() {
			return RidePassengerService.this;
		}
	}

	private final IBinder binder = new ServiceBinder();
	private Timer timer;
	private Ride ride;

	private static final int TIMER_INTERVAL = 1000 * 5;
	/**
	 * Count of ride locations already inserted, so each save writes only the tail; this holds only
	 * while each fetched list begins with the ones saved before.
	 */
	private int lastUpdated = 0;
	private int orderID = 0;

	private TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			// Each poll replaces ride with a fresh server object; a null result skips saving and
			// broadcasting and leaves ride null until the next successful poll.
			ride = WebService.tripInfo(orderID);

			if (ride != null) {
				saveRideToDatabase();
				sendInformationBroadcast();
				
				// Status 4 stops the service, whose onDestroy cancels the timer and saves once
				// more. The current run still completes, but no further runs follow.
				if (ride.getRideStatus() == Constants.STATUS_FINISHED) {
					stopSelf();
				}
			}
		}
	};

	public RidePassengerService() {}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Melrora", "RidePassengerService: onStartCommand");

		try {
			// A repeated start keeps the one timer, so onDestroy cancels the one that runs.
			if (timer == null)
				timer = new Timer();

			// Set before scheduling, so on a repeated start the running task polls the new id even
			// though the schedule call below throws and START_NOT_STICKY is returned. A null
			// intent throws here and lands in the same catch.
			orderID = intent.getIntExtra("order_id", -1);
			if (orderID == -1) {
				throw new Exception();
			}

			ride = new Ride();
			
			timer.scheduleAtFixedRate(timerTask, 0, TIMER_INTERVAL);
		} catch (Exception e) {
			Log.e("Melrora", "RidePassengerService: onStartCommand failed");
			return Service.START_NOT_STICKY;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.i("Melrora", "RidePassengerService onDestroy");

		timer.cancel();
		saveRideToDatabase();

		super.onDestroy();
	}

	/**
	 * Update locations in database.
	 */
	private void saveRideToDatabase() {
		if (ride == null) {
			return;
		}

		DatabaseAdapter databaseAdapter = new DatabaseAdapter(
				getApplicationContext());
		databaseAdapter.open();

		try {
			databaseAdapter.insertOrUpdateDatabaseObject(ride);

			Locations locations = ride.getLocations();

			for (int i = lastUpdated; i < locations.size(); i++) {
				databaseAdapter.insertDatabaseObject(locations.get(i));
			}

			lastUpdated = locations.size();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			databaseAdapter.close();
		}
	}

	private void sendInformationBroadcast() {
		Intent intent = new Intent(RIDE_INFORMATION);
		intent.putExtra("order_id", orderID);
		intent.putExtra("ride_id", ride.getRideID());
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
