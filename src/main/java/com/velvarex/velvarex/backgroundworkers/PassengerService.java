/*
 * Keeps a passenger's active orders in step with the server while the service runs. A start with a
 * passenger id schedules a task every 15 seconds that fetches the orders, raises notifications for
 * status changes and for running orders that disappeared, rewrites the local orders table and
 * broadcasts the order count. The task and the error Handler share ordersList and the handler;
 * clients may also bind to reach the service object directly.
 */
package com.velvarex.velvarex.backgroundworkers;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.gpslocation.GpsLocation;
import com.velvarex.velvarex.gpslocation.IGpsLocationListener;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.NotificationHandler;
import com.velvarex.velvarex.util.RideFinishedNotification;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.views.Preferences;
import com.velvarex.velvarex.views.R;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Timer;
import java.util.TimerTask;

public class PassengerService extends Service implements IGpsLocationListener {

	public static final String SERVICE_NAME = "com.velvarex.velvarex.backgroundworkers.PassengerService";
	public static final String NEW_ORDERS = "com.velvarex.velvarex.backgroundworkers.PassengerService.NEW_ORDERS";
	public static final String ORDERS_COUNT = "com.velvarex.velvarex.backgroundworkers.PassengerService.NEW_ORDERS_COUNT";

	/**
	 * Last server snapshot, compared against each new fetch and then replaced by it;
	 * onStartCommand creates it before the task is scheduled.
	 */
	private Orders ordersList;
	
	public class ServiceBinder extends Binder {
		
		/**
		 * Get reference to service.
		 * 
		 * @return returns reference to service
		 */
		public PassengerService getService() {
			return PassengerService.this;
		}
	}
	
	/**
	 * Service Binder.
	 */
	private final IBinder binder = new ServiceBinder();

	/**
	 * Timer interval for polling active orders from server.
	 */
	private static final int ORDERS_INTERVAL = 1000 * 15; // every 15 seconds

	private int passengerID;

	/**
	 * Timer for polling active orders from server.
	 */
	public Timer timer;

	/**
	 * One instance per service, and a TimerTask can be scheduled only once, so a second schedule
	 * call throws.
	 */
	public TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			Orders orders = WebService.passengerActiveOrders(getApplicationContext());

			// A null fetch leaves ordersList and the database untouched and sends no broadcast;
			// the error toast appears only when the device is offline.
			if (orders == null) {
				if (!Tools.isOnline(getApplicationContext())) {
					handler.sendEmptyMessage(9);
				}
			} else {
				/*
				 * Push notifications
				 */
				if (orders != null && ordersList != null) {
					for (Order orderTemp : orders) {
						for (Order o : ordersList) {
							if (orderTemp.getOrderID() == o.getOrderID()) {
								if (orderTemp.getOrderStatus() != o.getOrderStatus()) {
									/*
									 * Start notification for changed order status.
									 */
									NotificationHandler.startSoundNotification(getApplicationContext(), o.getOrderID());
								}
							}
						}
					}
					
					for (Order o : ordersList) {
						if (o.getOrderStatus() == Constants.STATUS_RUNNING) {
							// Resolves to Orders.contains(Order), so the match is by order id, not
							// object identity: a running order missing from the new fetch gets the
							// finished-ride notification.
							if (!orders.contains(o)) {
								String text = "Ride Finished";
								RideFinishedNotification f = new RideFinishedNotification(
										getApplicationContext(), 
										o.getOrderID(), 
										android.R.drawable.star_big_on, 
										"Ride Finished", 
										"Ride Finished", 
										text
								);
								f.setOption(RideFinishedNotification.ALL, true);
								f.showNotification(o.getOrderID());
							}
						}
					}
				}
				
				ordersList.clear();

				if (orders != null) {
					/*
					 * Update data from server.
					 */
					ordersList.addAll(orders);
					
					ContentValues values = new ContentValues();
					values.put("OrderStatus", Constants.STATUS_CANCELED);
					
					DatabaseAdapter da = new DatabaseAdapter(getApplicationContext());
					da.open();
					
					try {
						Orders oldOrders = new Orders();
						
						// Stored orders with status 3 that are missing from the new fetch are set
						// to STATUS_FINISHED.
						Cursor cursor = da.getEntries(
								"ms_velvarex_orders",
								DatabaseAdapter.ORDERS_COLUMNS, 
								"OrderStatus = 3"
						);
						
						if (cursor.moveToFirst()) {
							do {
								Order o = new Order();
								o.fetchCursor(cursor);
								
								oldOrders.add(o);
							} while(cursor.moveToNext());
						}
						cursor.close();
						
						for (Order oldOrder : oldOrders) {
							boolean change = true;
							for (Order newOrder : ordersList) {
								if (oldOrder.getOrderID() == newOrder.getOrderID()) {
									change = false;
								}
							}
							
							if (change) {
								oldOrder.setOrderStatus(Constants.STATUS_FINISHED);
								da.updateDatabaseObject(oldOrder);
							}
						}
						
						/*
						 * Reset all others
						 */
						da.update("ms_velvarex_orders", values, "OrderStatus > 4 or OrderStatus < 4");
						
						// The reset above sets every row whose status is not 4 to canceled;
						// upserting the fetched orders afterwards restores their real status, so
						// only rows the server dropped keep the canceled value.
						for (Order m : ordersList) {
							da.insertOrUpdateDatabaseObject(m);
						}
						
						// Runs last so it sees the statuses written by the reset and by the
						// upserts.
						Log.i("Melrora", "deleted Canceled: " + da.deleteEntries("ms_velvarex_orders", "OrderStatus = 5"));
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						da.close();
					}
				}

				// The count is the number of active orders just fetched, and may be zero.
				sendBroadcast(ordersList != null ? ordersList.size() : 0);
			}
		}
	};

	/**
	 * Handler for handling service messages.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// what indexes the R.array.errors string array; 0 means no error and shows nothing.
			if (message.what != 0) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getStringArray(R.array.errors)[message.what],
						Toast.LENGTH_LONG
				).show();
			}
		}
	};

	public PassengerService() {}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Melrora", "PassengerService onStartCommand");

		Preferences.setContext(getApplicationContext());
		
		// GPS tracking starts on every start call, including one with no passenger id.
		GpsLocation.createInstance(getApplicationContext());
		GpsLocation.getInstance().addListener(this);
		GpsLocation.getInstance().start();

		/*
		 * Initialize and run timer. A repeated start keeps the running timer and its orders.
		 */
		if (timer == null)
			timer = new Timer();
		
		// A restart of the sticky service by the system brings a null intent.
		passengerID = intent != null ? intent.getIntExtra("passenger_id", -1) : -1;
		
		// Without an id the timer exists but nothing is scheduled.
		if (passengerID == -1) {
			return Service.START_NOT_STICKY;
		}
		
		if (ordersList == null)
			ordersList = new Orders();
		
		try {
			// Fires at once, then every ORDERS_INTERVAL; on a repeated start this throws because
			// timerTask is already scheduled, and the log line is the only effect.
			timer.scheduleAtFixedRate(timerTask, 0, ORDERS_INTERVAL);
		} catch (Exception e) {
			Log.e("Melrora", "Timer already started");
		}
		
		// The default Service result is START_STICKY on current platform levels.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.i("Melrora", "PassengerService onDestroy");
		
		GpsLocation.getInstance().stopAll();
		
		/*
		 * Kill timer.
		 */
		timer.cancel();
		
		super.onDestroy();		
	}

	/**
	 * Count overload: wraps the value in a NEW_ORDERS intent under the ORDERS_COUNT extra and
	 * hands it to Context.sendBroadcast.
	 */
	private void sendBroadcast(int countNewOrders) {
		Intent intent = new Intent(NEW_ORDERS);
		intent.putExtra(ORDERS_COUNT, countNewOrders);
		sendBroadcast(intent);
	}
	
	@Override
	public void locationEvent(Location loc) {}
	
}
