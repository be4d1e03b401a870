/*
 * Shows the passenger's current taxi order, with its status, start time, addresses, countdown or
 * price, and a map with the taxi position. Order rows are read from the local database on resume
 * and whenever the background service broadcasts new orders. Ride rows and their locations are
 * read when a ride broadcast arrives. Each order load compares the fresh status with the previous
 * order to decide on a driver-cancelled or no-drivers dialog, then redraws the screen for that
 * status. Driver details and travel time are fetched on worker threads and applied to the views
 * through main-thread handlers, and cancelling calls the web service off the main thread.
 */
package com.velvarex.velvarex.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.velvarex.google.api.distance.DistanceMatrix;
import com.velvarex.google.api.distance.Element;
import com.velvarex.google.api.distance.ElementInformation;
import com.velvarex.velvarex.R;
import com.velvarex.velvarex.backgroundworkers.RidePassengerService;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.dialogs.QuestionDialog;
import com.velvarex.velvarex.gpslocation.GpsLocation;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.overlays.MyItemizedOverlay;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.util.Units;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Date;

public class ActiveOrder extends MapActivity {

	/**
	 * Looked up from the layout in onCreate and refreshed by loadOrderInformations and
	 * loadRideFromDB.
	 */
	public TextView statusText, countdownTitle, countdownText, timeStart,
			fromText, toText, priceTitle, priceValue;
	public Button cancelOrder;

	// MAPA
	private MapView mapView;
	/**
	 * Holds at most one taxi marker: every map update clears it, adds one item, and adds it to the
	 * map only when it has an item.
	 */
	private MyItemizedOverlay myItemizedOverlay;
	private ToggleButton mapButton;

	/**
	 * Last order row read by loadOrdersFromDB, or null when no row matched; the next read compares
	 * against it to detect status changes.
	 */
	private Order order;
	/**
	 * Replaced only when a ride row exists for the order; otherwise it keeps its earlier value.
	 */
	private Ride ride;
	/**
	 * Written by worker threads from WebService.minDriverInfo and read by main-thread handlers and
	 * by the price fallback; a failed fetch leaves it null.
	 */
	private Driver driver;

	private ServiceReceiver serviceReceiver;
	/**
	 * Set by showInfoDriversNotFound so the timed pending warning appears once, until a
	 * driver-cancel dialog clears it.
	 */
	private boolean infoAboutPendingOrder;

	/**
	 * Millisecond time of creation, or of the last driver-cancel dialog; a pending order gets 60
	 * seconds from this point before the warning.
	 */
	private long activityStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(getView(this));

		myItemizedOverlay = new MyItemizedOverlay(
				this.getResources().getDrawable(R.drawable.taxi_overlay),
				getParent());

		statusText = (TextView) findViewById(R.id.menu_passenger_active_order_status);
		countdownTitle = (TextView) findViewById(R.id.menu_passenger_active_order_time_countdown_title);
		countdownText = (TextView) findViewById(R.id.menu_passenger_active_order_time_countdown);
		timeStart = (TextView) findViewById(R.id.menu_passenger_active_order_timeStart);
		fromText = (TextView) findViewById(R.id.menu_passenger_active_order_from);
		toText = (TextView) findViewById(R.id.menu_passenger_active_order_to);
		priceTitle = (TextView) findViewById(R.id.menu_passenger_active_order_price_title);
		priceValue = (TextView) findViewById(R.id.menu_passenger_active_order_price_value);
		cancelOrder = (Button) findViewById(R.id.menu_passenger_active_order_cancelOrder);

		// MAPA
		mapButton = (ToggleButton) findViewById(R.id.menu_passenger_active_order_map_button);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setTraffic(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		mapView.getController().setZoom(15);

		// Centers the map on the last GPS fix when the location singleton exists and has one;
		// otherwise the map keeps its default view.
		if (GpsLocation.getInstance() != null) {

			if (GpsLocation.getInstance().getLastKnownLocation() != null) {

				Location loc = GpsLocation.getInstance().getLastKnownLocation();
				// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated:
				// a latitude of 52.2297 becomes 52229700.
				GeoPoint point = new GeoPoint((int) (loc.getLatitude() * 1E6),
						(int) (loc.getLongitude() * 1E6));

				mapView.getController().animateTo(point);
			}
		}

		cancelOrder.setOnClickListener(cancelOrderListener);
		mapButton.setOnCheckedChangeListener(mapButtonListener);

		activityStarted = (new Date()).getTime();
		infoAboutPendingOrder = false;

		Log.d("PolandTaxi", "ActivityOrder onCreate: " + activityStarted);
	}

	@Override
	protected void onResume() {

		// Reloading before super.onResume makes the screen show the stored status each time it
		// comes back to the foreground.
		loadOrdersFromDB();

		super.onResume();

	}

	@Override
	protected void onStart() {

		// A fresh receiver is registered for both actions here and unregistered in onStop, so
		// broadcasts are handled only while the screen is started.
		serviceReceiver = new ServiceReceiver();
		registerReceiver(
				serviceReceiver,
				new IntentFilter(
						"com.velvarex.velvarex.backgroundworkers.PassengerService.NEW_ORDERS"));
		registerReceiver(
				serviceReceiver,
				new IntentFilter(
						"com.velvarex.velvarex.backgroundworkers.RIDE_INFORMATION"));

		super.onStart();
	}

	@Override
	public void onBackPressed() {

		// Back goes to the hosting group instead of finishing this activity.
		MenuGroupPassenger.group.back();
	}

	@Override
	protected void onStop() {

		unregisterReceiver(serviceReceiver);
		serviceReceiver = null;

		try {
			// Leaving the screen also stops the ride service that a running order starts; any
			// error from stopService is ignored.
			stopService(new Intent(this, RidePassengerService.class));

		} catch (Exception e) {

		}

		super.onStop();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public View getView(final Context c) {

		// Inflated with no parent; setContentView attaches it.
		View myView = LayoutInflater.from(c).inflate(
				R.layout.menu_passenger_active_order_layout, null);

		return myView;
	}

	/**
	 * Reads every order whose status is not 4 or 5, refilling one Order per row, so after the loop
	 * it holds the last row. A row back in pending while the previous order was accepted, on the
	 * way or arrived triggers the driver-cancelled dialog. A switch to no drivers, or no drivers
	 * on the first read, triggers the cancel-only dialog. The screen is then redrawn.
	 */
	public void loadOrdersFromDB() {

		// Database and dialogs use getParent(), the activity that embeds this one.
		DatabaseAdapter da = new DatabaseAdapter(getParent());
		da.open();
		Cursor c = da.getEntries("ms_velvarex_orders",
				DatabaseAdapter.ORDERS_COLUMNS, "OrderStatus != 4 and "
						+ "OrderStatus != 5");

		Order tmpOrder = new Order();

		if (c.moveToFirst()) {
			do {
				tmpOrder.fetchCursor(c);
				if (order != null && tmpOrder != null
						&& tmpOrder.getOrderStatus() == Constants.STATUS_PENDING) {
					// jeœli uleg³o zmianie status rezerwacji na "cancel"
					// (drivera anulowal, albo user sam .. u usera to niemozliwe)
					if ((order.getOrderStatus() == Constants.STATUS_ACCEPTED)
							|| (order.getOrderStatus() == Constants.STATUS_DRIVER_ON_HIS_WAY)
							|| (order.getOrderStatus() == Constants.STATUS_DRIVER_ARRIVED)) {

						AlertDialog.Builder alert = new AlertDialog.Builder(
								getParent());
						alert.setTitle(getString(R.string.driver_canceled_course_title));
						alert.setMessage(getString(R.string.driver_canceled_course_message));
						alert.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								});

						alert.create().show();
						infoAboutPendingOrder = false;
						// Restarting the clock and clearing the flag gives the reopened pending
						// order a new 60-second grace and lets its warning show again.
						activityStarted = (new Date()).getTime();
					}
				} else {
					if ((order == null) && (tmpOrder != null)) {
						// user przed chwila wysyla zamówienie
						if (tmpOrder.getOrderStatus() == Constants.STATUS_NO_DRIVERS) {
							showInfoDriversNotFound(false);
						}

					}

					// jeo taocudrivers not faund .. a wczeœniej inny by³
					// status!!
					else {

						if ((order != null && tmpOrder != null)
								&& (order.getOrderStatus() != Constants.STATUS_NO_DRIVERS)
								&& (tmpOrder.getOrderStatus() == Constants.STATUS_NO_DRIVERS)) {

							showInfoDriversNotFound(false);

						}

					}

				}
			} while (c.moveToNext());
		} else {
			// With no rows, order becomes null and the views keep what they showed.
			tmpOrder = null;
		}

		c.close();
		da.close();

		order = tmpOrder;

		if (order != null) {
			loadOrderInformations();

			if (order.getOrderStatus() == Constants.STATUS_PENDING) {
				// Example: the screen has been open 90 s (90000 > 60000) and the order starts in
				// 10 minutes (600000 < 1260000), so the full dialog with a wait button appears. A
				// start time already past gives a negative difference and also qualifies.
				long diff = (new Date()).getTime() - activityStarted;

				if (diff > 60 * 1000) {
					long start = order.getOrderStartTime();
					long now = (new Date()).getTime();

					if (!infoAboutPendingOrder && start - now < 1000 * 60 * 21) {
						showInfoDriversNotFound(true);
					}
				}
			}
		}
	}

	/**
	 * Loads the current order's ride and its stored locations, shows the price, and moves the taxi
	 * marker to the newest location. It uses order, so it expects an order to be loaded, and it
	 * runs when the ride broadcast arrives.
	 */
	private void loadRideFromDB() {
		DatabaseAdapter da = new DatabaseAdapter(getApplicationContext());
		try {

			da.open();
			Cursor c = da.getEntries("ms_velvarex_rides",
					DatabaseAdapter.RIDES_COLUMNS, "OrderID = "
							+ order.getOrderID());

			// Only the first matching ride row is read.
			if (c.moveToFirst()) {
				Ride tmpRide = new Ride();
				tmpRide.fetchCursor(c);

				if (tmpRide != null)
					ride = tmpRide;
			}

			c.close();

			// zaladuj zmienne ride .. polozenia i cene
			ride.setLocations(da.getLocationsByRideId(ride.getRideID()));
			double price;

			// A ride price of 0 falls back to the driver's start cost, or to 0 while the driver is
			// not downloaded yet. Any exception in this block is swallowed and only the database
			// is closed.
			if (ride.getRidePrice() != 0)
				price = ride.getRidePrice();
			else if (driver != null)
				price = driver.getStartRideCost();
			else
				price = 0;

			// A price of 25.0 shows as "25.0" followed by a space and the currency string.
			priceValue.setText(price + " " + getString(R.string.currency));

			if (ride != null && ride.getLocations() != null
					&& ride.getLocations().size() > 0) {
				// The location with the latest time becomes the single taxi marker, and the map is
				// re-centered on it.
				com.velvarex.velvarex.objects.Location loc = ride.getLocations().getLastLocationByTime();
				OverlayItem oi = new OverlayItem(loc.getGeoPoint(),
						getString(R.string.taxi), "");

				mapView.getOverlays().clear();
				myItemizedOverlay.clearAll();

				myItemizedOverlay.addOverlay(oi);
				if (myItemizedOverlay.size() > 0)
					mapView.getOverlays().add(myItemizedOverlay);

				mapView.getController().animateTo(loc.getGeoPoint());
			}

		} catch (Exception e) {
		} finally {
			da.close();
		}
	}

	/**
	 * Fills the views from order and chooses countdown, price and map behaviour by status. The
	 * arrived, on-the-way and running branches start worker threads that fetch the driver.
	 */
	private void loadOrderInformations() {
		this.timeStart.setText(DateFormat.format("MMM dd, yyyy kk:mm",
				new Date(order.getOrderStartTime())));

		String from = "", to = "";

		// Address parts that are null or the literal text "null" are skipped: city "Krakow" with
		// street "null" gives "Krakow " as the from text.
		if (order.getOrderStartCity() != null
				&& !order.getOrderStartCity().equals("null")) {
			from += order.getOrderStartCity() + " ";
		}

		if (order.getOrderStartStreet() != null
				&& !order.getOrderStartStreet().equals("null")) {

			from += order.getOrderStartStreet();
		}

		if (order.getOrderEndCity() != null
				&& !order.getOrderEndCity().equals("null")) {
			to += order.getOrderEndCity() + " ";
		}

		if (order.getOrderEndStreet() != null
				&& !order.getOrderEndStreet().equals("null")) {

			to += order.getOrderEndStreet();
		}

		this.fromText.setText(from);
		this.toText.setText(to);

		// Cancel is enabled for pending, accepted, on the way, no drivers and arrived; running and
		// any other status disable the button.
		boolean cancelEnable = false;
		int status = order.getOrderStatus();

		if ((status == Constants.STATUS_PENDING) || (status == Constants.STATUS_ACCEPTED) || (status == Constants.STATUS_DRIVER_ON_HIS_WAY) || (status == Constants.STATUS_NO_DRIVERS)
				|| status == Constants.STATUS_DRIVER_ARRIVED)
			cancelEnable = true;

		// Default layout shows the countdown and hides the price; the running branch swaps them.
		priceTitle.setVisibility(View.GONE);
		priceValue.setVisibility(View.GONE);
		countdownTitle.setVisibility(View.VISIBLE);
		countdownText.setVisibility(View.VISIBLE);

		// The status is an index into the order_status array, so it must lie within that array's
		// bounds.
		this.statusText.setText(this.getResources().getStringArray(
				R.array.order_status)[status]);
		this.statusText.setTextColor(Color.RED);

		if (status == Constants.STATUS_DRIVER_ARRIVED) {
			// ustaw mi taxuejr na mapie
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {

						GeoPoint gPoint = new GeoPoint(
								(int) (driver.getLat() * 1E6),
								(int) (driver.getLng() * 1E6));
						OverlayItem oi = new OverlayItem(gPoint,
								getString(R.string.taxi), "");

						mapView.getOverlays().clear();
						myItemizedOverlay.clearAll();

						myItemizedOverlay.addOverlay(oi);
						if (myItemizedOverlay.size() > 0)
							mapView.getOverlays().add(myItemizedOverlay);

						mapView.getController().animateTo(gPoint);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The network fetch stays off the main thread; the handler is messaged only when a
			// driver came back.
			new Thread(new Runnable() {

				@Override
				public void run() {
					driver = WebService.minDriverInfo(
							"orderId", order.getOrderID());

					if (driver != null) {
						h.sendEmptyMessage(0);
					}
				}
			}).start();

		}

		if (status == Constants.STATUS_RUNNING) {
			statusText.setTextColor(Color.GREEN);
			countdownTitle.setVisibility(View.GONE);
			countdownText.setVisibility(View.GONE);

			priceTitle.setVisibility(View.VISIBLE);
			priceValue.setVisibility(View.VISIBLE);

			// The driver's start cost stands in for a ride price of 0, so the driver is fetched
			// here too.
			if (driver == null) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						driver = WebService.minDriverInfo(
								"orderId", order.getOrderID());
					}
				}).start();
			}

			// tutaj można wlaczyc ride
			Log.i("Melrora", "run ride service? : "
					+ (!Tools.isServiceRunning(
							this,
							"com.velvarex.velvarex.backgroundworkers.RidePassengerService")));

			// The ride service is started only if it is not already running, with the order ID as
			// extra; onStop stops it again.
			if (!Tools.isServiceRunning(this,
					"com.velvarex.velvarex.backgroundworkers.RidePassengerService")) {

				Intent intent = new Intent(this, RidePassengerService.class);
				intent.putExtra("order_id", order.getOrderID());
				startService(intent);
			}

		} else {
			if (status == Constants.STATUS_DRIVER_ARRIVED) {
				countdownTitle.setTextColor(Color.RED);
				countdownText.setTextColor(Color.RED);

				countdownTitle
						.setText(getString(R.string.driver_waiting_time));
				// Waiting time is now minus the status-change time; the int cast applies to the
				// millisecond difference before dividing, so 90000 ms gives 90 seconds.
				countdownText.setText(Units.secondsToString((int) ((new Date())
						.getTime() - order.getStatusChangedAt()) / 1000));
			} else {
				if (status == Constants.STATUS_DRIVER_ON_HIS_WAY) {
					countdownTitle.setTextColor(Color.WHITE);
					countdownText.setTextColor(Color.GREEN);
					countdownTitle.setText(getString(R.string.eta));
					countdownText.setText("");

					// Origin is the driver position and destination the order start point, each as
					// "lat,lng" text.
					final DistanceMatrix distanceMatrix = new DistanceMatrix();
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								if (distanceMatrix != null) {
									// The first element of the first row holds the single
									// origin–destination pair, and its duration text becomes the
									// countdown; any exception in this handler is ignored.
									Element element = distanceMatrix.getRows()
											.get(0).get(0);
									ElementInformation duration = element
											.getDuration();

									countdownText.setText(duration.getText());

									GeoPoint gPoint = new GeoPoint(
											(int) (driver.getLat() * 1E6),
											(int) (driver.getLng() * 1E6));
									OverlayItem oi = new OverlayItem(gPoint,
											getString(R.string.taxi), "");

									mapView.getOverlays().clear();
									myItemizedOverlay.clearAll();

									myItemizedOverlay.addOverlay(oi);
									if (myItemizedOverlay.size() > 0)
										mapView.getOverlays().add(
												myItemizedOverlay);

									mapView.getController().animateTo(gPoint);
								}

							} catch (Exception e) {
							}
						}
					};

					new Thread(new Runnable() {

						@Override
						public void run() {
							driver = WebService.minDriverInfo(
									"orderId", order.getOrderID());

							if (driver != null) {
								distanceMatrix.setOriginRequest(driver.getLat()
										+ "," + driver.getLng());
								distanceMatrix.setDestinationRequest(order
										.getOrderStartLat()
										+ ","
										+ order.getOrderStartLng());
								distanceMatrix
										.updateDistanceMatrix(handler);

								// The handler is both passed to updateDistanceMatrix and messaged
								// directly; each message rereads the matrix and redraws the
								// marker.
								handler.sendEmptyMessage(0);
							}
						}
					}).start();
				} else {
					countdownTitle.setTextColor(Color.WHITE);
					countdownTitle.setText(getString(R.string.eta));
					countdownText.setText("");
				}
			}
		}

		cancelOrder.setEnabled(cancelEnable);
	}

	private CompoundButton.OnCheckedChangeListener mapButtonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// INVISIBLE hides the map but keeps its space in the layout.
			mapView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		}
	};

	private View.OnClickListener cancelOrderListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			cancelOrder();
		}

	};

	/**
	 * Asks for confirmation, then cancels on a worker thread; the handler gets 1 on success and 0
	 * on failure.
	 */
	private void cancelOrder() {
		final QuestionDialog qd = new QuestionDialog(getParent());
		qd.setTitle(getString(R.string.cancel_order));
		qd.setMessage(getString(R.string.cancel_order_question));
		qd.setAcceptButtonText(getString(R.string.yes));
		qd.setCancelButtonText(getString(R.string.no));

		qd.setOnAcceptClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ProgressDialog progress = ProgressDialog.show(
						getParent(), getString(R.string.please_wait),
						getString(R.string.please_wait_description), true);
				final Handler handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// On success the group switches to the simple search screen. On failure
						// the toast shows the offline error when there is no connection and the
						// not-cancelled message otherwise.
						if (msg.what > 0) { // usunialem wiec doooobreee
							MenuGroupPassenger.group.goToTaxiSimpleSearch();
						} else {

							if (!Tools.isOnline(getParent()))
								Toast.makeText(
										getParent(),
										getResources().getStringArray(
												R.array.errors)[9],
										Toast.LENGTH_LONG).show();
							else
								Toast.makeText(
										getParent(),
										getString(R.string.order_not_canceled),
										Toast.LENGTH_LONG).show();
						}
					}
				};

				new Thread(new Runnable() {

					@Override
					public void run() {
						// The local row is deleted only after the server confirms, matching the
						// order table's first column to the order ID.
						boolean cancelled = WebService.passengerCancelOrder(order.getOrderID());
						if (cancelled) {
							DatabaseAdapter da = new DatabaseAdapter(getParent());
							da.open();
							da.deleteEntries(order.getTableName(),
									order.getTableColumns()[0] + " = "
											+ order.getOrderID());
							da.close();

						}

						handler.sendEmptyMessage(cancelled ? 1 : 0);
						// The progress dialog is dismissed after the result message is posted.
						progress.dismiss();
					}
				}).start();

				qd.dismiss();
			}
		});

		qd.show();

	}

	/**
	 * Ride-information broadcasts reload the ride; any other action is handled as a new-orders
	 * notice.
	 */
	private class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.velvarex.velvarex.backgroundworkers.RIDE_INFORMATION")) {

				loadRideFromDB();
			} else {
				int count = intent
						.getIntExtra(
								"com.velvarex.velvarex.backgroundworkers.PassengerService.NEW_ORDERS_COUNT",
								-1);

				// -1 is the default for a missing count extra, so such broadcasts are ignored.
				if (count != -1) {
					loadOrdersFromDB();
				}
			}
		}
	}

	/**
	 * With fullMessage true it adds a wait button and uses the pending texts; with false it uses
	 * the cancel-only texts. Either way the negative button calls cancelOrder, and setting the
	 * flag first stops the timed warning from repeating.
	 */
	private void showInfoDriversNotFound(boolean fullMessage) {
		infoAboutPendingOrder = true;
		AlertDialog.Builder alert = new AlertDialog.Builder(getParent());
		alert.setTitle(fullMessage ? getString(R.string.pending_order_info_title)
				: getString(R.string.pending_order_info_title_only_cancel));
		alert.setMessage(fullMessage ? getString(R.string.pending_order_info_message)
				: getString(R.string.pending_order_info_message_only_cancel));

		if (fullMessage) {
			alert.setPositiveButton(R.string.pending_order_info_wait,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
		}

		alert.setNegativeButton(R.string.pending_order_info_cancel,
				cancelOrderListenerDialog);

		// A failure to show the dialog is printed, not rethrown.
		try {
			alert.create().show();
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog's cancel button uses this listener, which runs the same confirmation as the
	 * screen button.
	 */
	private DialogInterface.OnClickListener cancelOrderListenerDialog = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancelOrder();

		}

	};
}
