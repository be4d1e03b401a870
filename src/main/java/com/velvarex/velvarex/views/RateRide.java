/*
 * Shows the rating screen for one order, chosen by the "order_id" intent extra. On start it
 * cancels that order's notification and fills the date, route and price from the locally stored
 * ride and order rows. It then asks the web service for fresh ride data on a background thread and
 * redraws. Submitting copies five star ratings into the ride as whole numbers, sends them,
 * optionally adds the order to favourites and saves the rated ride locally. Results return to the
 * UI thread as a Handler message with a "status" value, and success closes the screen.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.backgroundworkers.ThreadWithHandler;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Date;

public class RateRide extends Activity {

	private RatingBar rating_driver, rating_overall_comfort, rating_cleanliness,
			rating_car_condition, rating_price_accuracy;
	private Button submit, cancel;
	private CheckBox add_to_favourites;
	private Ride ride;
	private int orderId;
	private TextView dateTV, fromTV, toTV, priceTV;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_ride_layout);
		// -1 is the default for a missing extra. In that case the activity closes at once, before
		// any view is looked up.
		orderId = getIntent().getIntExtra("order_id", -1);
		Log.i("Melrora", "RateRide onCreate: " + orderId);
		if (orderId == -1) {
			finish();
			return;
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The order id serves as the notification id, so this removes the notification that opened
		// the screen for this order.
		notificationManager.cancel(orderId);
		dateTV = (TextView) findViewById(R.id.rate_ride_layout_date);
		fromTV = (TextView) findViewById(R.id.rate_ride_layout_from);
		toTV = (TextView) findViewById(R.id.rate_ride_layout_to);
		priceTV = (TextView) findViewById(R.id.rate_ride_layout_price);

		add_to_favourites = (CheckBox) findViewById(R.id.rate_ride_layout_add_to_favourites);
		rating_driver = (RatingBar) findViewById(R.id.rate_ride_layout_rating_driver);
		rating_overall_comfort = (RatingBar) findViewById(R.id.rate_ride_layout_rating_overall_comfort);
		rating_cleanliness = (RatingBar) findViewById(R.id.rate_ride_layout_rating_cleanliness);
		rating_car_condition = (RatingBar) findViewById(R.id.rate_ride_layout_rating_car_condition);
		rating_price_accuracy = (RatingBar) findViewById(R.id.rate_ride_layout_rating_price_accuracy);
		submit = (Button) findViewById(R.id.rate_ride_layout_send_rating);
		cancel = (Button) findViewById(R.id.rate_ride_layout_close);

		submit.setOnClickListener(onSubmitListener);
		cancel.setOnClickListener(onCancelListener);
		loadRideInformation();
	}

	private void loadRideInformation() {
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
		databaseAdapter.open();
		// Ride rows are matched on column 8 of RIDES_COLUMNS and order rows on column 0 of
		// ORDERS_COLUMNS, both against orderId. Only the first match is used, and the field stays
		// null when nothing matches.
		Cursor cursor = databaseAdapter.getEntries("ms_velvarex_rides",
				DatabaseAdapter.RIDES_COLUMNS,
				DatabaseAdapter.RIDES_COLUMNS[8] + "=" + orderId);
		if (cursor.moveToFirst()) {
			ride = new Ride();
			ride.fetchCursor(cursor);
		}
		cursor.close();
		cursor = databaseAdapter.getEntries("ms_velvarex_orders",
				DatabaseAdapter.ORDERS_COLUMNS,
				DatabaseAdapter.ORDERS_COLUMNS[0] + "=" + orderId);
		if (cursor.moveToFirst()) {
			order = new Order();
			order.fetchCursor(cursor);
		}
		cursor.close();
		databaseAdapter.close();
		// First draw from local data only. Nothing is shown unless both the ride and the order
		// were found.
		setInformations();
		final ProgressDialog progress = ProgressDialog.show(RateRide.this,
				"Please wait ", "Please wait....", true);
		// The runnable replaces ride only when the web service returns one, so a failed lookup
		// keeps the local copy. The handler redraws the fields and dismisses the dialog.
		new ThreadWithHandler(new Handler() {

			@Override
			public void handleMessage(Message msg) {
				setInformations();
				progress.dismiss();
			}
		}, new Runnable() {
			public void run() {
				Ride r = WebService.tripInfo(orderId);
				if (r != null) {
					ride = r;
				}
			}
		}).start();
	}

	private void setInformations() {
		// Both objects are required, because the date and price come from ride and the addresses
		// come from order.
		if (ride!=null&&order!=null) {
			dateTV.setText(DateFormat.format("MMM dd, yyyy kk:mm",
					new Date(ride.getRideTimeStart())));
			// Parts that are null or the literal text "null" are skipped. For example, start city
			// "A" with street "null" gives from = "A ", and city "A" with street "B" gives "A B".
			String from = "";
			String to = "";
			try {
				if (order.getOrderStartCity() != null
						&& !order.getOrderStartCity().equals("null"))
					from += order.getOrderStartCity() + " ";
				if (order.getOrderStartStreet() != null
						&& !order.getOrderStartStreet().equals("null"))
					from += order.getOrderStartStreet();
				if (order.getOrderEndCity() != null
						&& !order.getOrderEndCity().equals("null"))
					to += order.getOrderEndCity() + " ";
				if (order.getOrderEndStreet() != null
						&& !order.getOrderEndStreet().equals("null"))
					to += order.getOrderEndStreet();
			} catch (Exception e) {
			}
			fromTV.setText(from);
			toTV.setText(to);
			priceTV.setText(ride.getRidePrice() + " " + getString(R.string.currency));
		}
	}

	private OnClickListener onSubmitListener = new OnClickListener() {

		public void onClick(View v) {
			final ProgressDialog progress = ProgressDialog.show(RateRide.this,
					"Please wait ", "Please wait....", true);
			// Created on the UI thread, so handleMessage runs there and can touch views and show
			// toasts. A missing "status" counts as STATUS_FAILED.
			final Handler onSubmitHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try{
					// Dismissal is wrapped in try so that a dismissal error cannot stop the result
					// toast.
					if (progress != null && progress.isShowing())
						progress.dismiss();}catch (Exception e) {
					}
					int status = msg.getData().getInt("status", Constants.STATUS_FAILED);
					if (status == Constants.STATUS_OK) {
						Toast.makeText(RateRide.this,
								getString(R.string.ratings_sent),
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						// On failure, the message depends on connectivity: offline shows an entry
						// from the errors array, and online shows the generic sending-failed text.
						if (!Tools.isOnline(RateRide.this))
							Toast.makeText(
									RateRide.this,
									getResources().getStringArray(R.array.errors)[9],
									Toast.LENGTH_LONG).show();
						else
							Toast.makeText(RateRide.this,
									getString(R.string.sending_failed),
									Toast.LENGTH_LONG).show();
					}
				}
			};
			new Thread(new Runnable() {
				public void run() {
					// ride is null when neither the local database nor the web service supplied
					// one, so failure is reported without contacting the server.
					if (ride == null) {
						Message msg = onSubmitHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("status", Constants.STATUS_FAILED);
						msg.setData(b);
						onSubmitHandler.sendMessage(msg);
					} else {
						// RatingBar values are truncated, so a 3.5-star rating is sent as 3.
						ride.setRatingDriver((int) (rating_driver.getRating()));
						ride.setRatingOverallComfort((int) (rating_overall_comfort
								.getRating()));
						ride.setRatingCleanliness((int) (rating_cleanliness
								.getRating()));
						ride.setRatingCarCondition((int) (rating_car_condition
								.getRating()));
						ride.setRatingPriceAccuracy((int) (rating_price_accuracy
								.getRating()));
						// Favourites and the local save run only after the rating is accepted. The
						// favourites result is ignored, and a local save error is only printed
						// while STATUS_OK is still sent.
						if (WebService.tripRate(orderId, ride)) {
							if (add_to_favourites.isChecked())
								WebService.addToFavourites(orderId);
							try {
								DatabaseAdapter databaseAdapter = new DatabaseAdapter(
										RateRide.this);
								databaseAdapter.open();
								databaseAdapter
										.insertOrUpdateDatabaseObject(ride);
								databaseAdapter.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							Message msg = onSubmitHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("status", Constants.STATUS_OK);
							msg.setData(b);
							onSubmitHandler.sendMessage(msg);
						} else {
							Message msg = onSubmitHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("status", Constants.STATUS_FAILED);
							msg.setData(b);
							onSubmitHandler.sendMessage(msg);
						}
					}
				}
			}).start();

		}
	};

	/**
	 * Closes the screen without sending anything. The notification was already cancelled in
	 * onCreate.
	 */
	private OnClickListener onCancelListener = new OnClickListener() {

		public void onClick(View v) {
			finish();
		}
	};

}
