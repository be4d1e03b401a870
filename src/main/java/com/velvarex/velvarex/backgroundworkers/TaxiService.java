package com.velvarex.velvarex.backgroundworkers;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.gpslocation.GpsLocation;
import com.velvarex.velvarex.gpslocation.IGpsLocationListener;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.views.Preferences;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Timer;
import java.util.TimerTask;

public class TaxiService extends Service implements IGpsLocationListener { 	
	/**
	 * Service level intent to listen other activities and services
	 */
    public static final String NEW_ORDERS = "com.velvarex.velvarex.NEW_ORDERS";
    
	/**
	 * Service name to identify it
	 */
    public static final String SERVICE_NAME = "com.velvarex.velvarex.backgroundworkers.TaxiService";

    /**
     * orders count sent attribute name
     */
    public static final String ORDERS_COUNT = "ORDERS_COUNT";
    
    /**
     * orders pending info
     */
    public static final String ORDERS_PENDING = "ORDERS_COUNT_PENDING";
	
    /**
     * Time interval to get new orders
     */
    private static final int ORDERS_INTERVAL = 30000;
    
    /**
     * Time interval to send GPS location
     */
    private static final int GPS_INTERVAL = 60000;
    
    /**
     * Orders thread
     */
    private TaxiGetListThread ordersThread;	
    
    private TimerTask ordersTask = new TimerTask() {
		@Override
		public void run() {
			// At most one download runs at a time. The first one starts without the network check;
			// later ones need a connection.
			if (ordersThread == null || (!ordersThread.isRunning() && isOnline())) {
				ordersThread = new TaxiGetListThread(getApplicationContext(), ordersHandler);
				ordersThread.start();
			}
		}
	};
	
	private TimerTask gpsTask = new TimerTask() {
		@Override
		public void run() {
			Log.i("Melrora", "TaxiService: location sent");
			// Sends whatever location locationEvent stored last.
			WebService.driverUpdatePosition(driverLocation);
		}
	};
	
	/**
     * Handler to get new orders
     */
	private Handler ordersHandler = new Handler() {
		// Runs on the thread that created this handler. It is triggered by message 0, which
		// TaxiGetListThread sends with the downloaded list after saving the orders.
		@Override
		public void handleMessage(Message msg) {
			DatabaseAdapter da = new DatabaseAdapter(getApplicationContext());
			da.open();
			ordersList = da.getOrdersNotCanceledAndNotFinished();
			
			Orders temp = (Orders) msg.obj;

			// Saved orders that are missing from the downloaded list change status: 3 becomes 4
			// and every other status becomes 5. Orders still on the server are left as they are.
			if (temp != null && ordersList != null) {
				for (Order order: ordersList) {
					int baseOrderStatus = order.getOrderStatus();

					boolean modified = false;

					// orders no longer returned by the server get a new status
					if (baseOrderStatus == Constants.STATUS_RUNNING && !temp.contains(order)) {
						order.setOrderStatus(Constants.STATUS_FINISHED);
						modified = true;
					} else if (baseOrderStatus != Constants.STATUS_PENDING &&
							baseOrderStatus != Constants.STATUS_CANCELED &&
							baseOrderStatus != Constants.STATUS_RUNNING &&
							baseOrderStatus != Constants.STATUS_FINISHED &&
							!temp.contains(order)) {
						order.setOrderStatus(Constants.STATUS_CANCELED);
						modified = true;
					} else if (!temp.contains(order)) {
						order.setOrderStatus(Constants.STATUS_CANCELED);
						modified = true;
					}

					// Only orders whose status changed are written back.
					if (modified) {
						da.insertOrUpdateDatabaseObject(order);
					}
				}
			}

			da.close();
			
			// The list is then replaced by the server's orders, so the broadcast count is the
			// downloaded count.
			ordersList.clear();
			
			if (temp != null)
				ordersList.addAll(temp);

			Log.i("Melrora", "TaxiListService: sendNewOrdersInformation");
			sendNewOrdersInformation(ordersList != null ? ordersList.size() : 0);
		}
	};
	
	/**
	 * Binder for service
	 *
	 */
	public class ServiceBinder extends Binder {
		public TaxiService getService() {
			return TaxiService.this;
		}
	}
	
    /**
     * Latest driver location
     */
	private Location driverLocation;
    
	/**
	 * List of orders
	 */
	private Orders ordersList;
	
	/**
	 * Service timers
	 */
	private Timer gpsTimer, ordersTimer;
	
	/**
	 * Binder
	 */
	private final IBinder binder = new ServiceBinder();
	
	/**
	 * Sets context to Preferences
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i("Melrora", "TaxiService onStartCommand");
		
		Preferences.setContext(getApplicationContext());	
		
		this.ordersList = new Orders();
		
		GpsLocation.createInstance(getApplicationContext());
		GpsLocation.getInstance().addListener(this);
		GpsLocation.getInstance().start();
	
    	// The timers are made on the first start only, so a repeated start keeps the running ones.
    	if (ordersTimer == null) try {
    		ordersTimer = new Timer();
    		// A delay of 0 runs the first task at once. Orders are then fetched every 30 s and the
    		// position is sent every 60 s.
    		ordersTimer.scheduleAtFixedRate(ordersTask, 0, ORDERS_INTERVAL);
    	
    		gpsTimer = new Timer();
    		gpsTimer.scheduleAtFixedRate(gpsTask, 0, GPS_INTERVAL);
    	} catch (Exception e) {
    		Log.e("Melrora", "Timer already started");
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	GpsLocation.getInstance().stopAll();

    	// Stops future runs only; a download thread that is already running continues.
    	ordersTimer.cancel();
    	
    	gpsTimer.cancel();
    	
    	Log.i("Melrora", "service onDestroy");
    	super.onDestroy();
    }
    
    /**
	 * Send information about new orders
	 */
    private void sendNewOrdersInformation(int ordersCount) {
		Intent intent = new Intent(NEW_ORDERS);
    	intent.putExtra(ORDERS_COUNT, ordersCount);
    	
    	this.sendBroadcast(intent);
    }
    
    /**
     * Check network status
     * @return true when app is connected to WiFi or to cellular network
     */
    private boolean isOnline() {
    	return Tools.isOnline(this);
    }

	@Override
	public void locationEvent(Location location) {
		// Only the latest fix is kept.
		driverLocation = location;
	}
    
	/**
	 * Get list of orders
	 */
	public Orders getOrdersList() {
    	return ordersList;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}    
}
