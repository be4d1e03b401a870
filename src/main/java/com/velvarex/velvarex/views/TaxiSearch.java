/*
 * Drives the passenger's taxi order form: a pick-up and destination address, pickup time,
 * passenger count, filters and notes are collected, then submitted through WebService once the
 * user confirms. Each address comes from the last GPS fix, an address history dialog or typed
 * text. Lookups run on worker threads that write into the two shared Place objects and post
 * display text back through a Handler. Submission also runs on a worker thread, saves an accepted
 * order to the local database, and reports the result code to a UI-thread Handler that opens the
 * active order or shows an error. The activity lives inside a parent activity, so dialogs,
 * inflation and back navigation go through getParent() and MenuGroupPassenger.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.R;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.dialogs.AddressHistoryDialog;
import com.velvarex.velvarex.dialogs.CalendarPickerDialog;
import com.velvarex.velvarex.dialogs.ManualOverrideAddress;
import com.velvarex.velvarex.dialogs.QuestionDialog;
import com.velvarex.velvarex.gpslocation.GpsLocation;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Place;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.GoogleMapsApiConnector;
import com.velvarex.velvarex.util.OnAddressClickListener;
import com.velvarex.velvarex.webservice.WebService;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Screen for composing and sending one taxi order; most of its state sits in view fields read back
 * when the order is built.
 */
public class TaxiSearch extends Activity {

	// displays info to user
	private TextView info;
	// button which sends order
	private ImageView buttonGetTaxi;
	// driver rating filter (position 0 is any rating)
	private Spinner ratingSpinner;
	// price limit spinner
	private Spinner tariffCostSpinner;
	// air condition check box
	private CheckBox acWorking;
	// disabled person accommodating check box
	private CheckBox disablePerson;
	/**
	 * Shows either the "now" text or "in N minutes" for the seek bar position.
	 */
	private TextView dateText;
	// displays the pick-up address
	private TextView textFromValue;
	// displays the destination address
	private TextView textToValue;
	/**
	 * Start and end places are created once in onCreate and passed to the address listeners, which
	 * fill in coordinates, street and city; the order builder later reads the same instances.
	 */
	private Place placeStart;
	private Place placeEnd;
	
	// passengers amount
	private TextView passengersAmountText;
	/**
	 * Its progress is both an index into the passengers_count string array and, plus three, the
	 * passenger count sent in the order.
	 */
	private SeekBar passengersAmount;
	// additional information for taxi driver
	private EditText orderInfo;
	// in how much minutes to get taxi
	private GregorianCalendar dateCalendar;
	private EditText dateEdit;
	private SeekBar dateSeekBar;

	// whether the date was set with the seek bar rather than the date dialog
	private boolean dateBySeekBar = true;
	
	// re-draw of passenger amount text
	private SeekBar.OnSeekBarChangeListener onPassengersAmountChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Progress indexes passengers_count directly, so the array needs at least max progress
			// plus one entries.
			passengersAmountText.setText(getResources().getStringArray(
					R.array.passengers_count)[progress]);

		}
	};
	
	private ImageButton gpsStartBtn;
	private ImageButton gpsEndBtn;
	private ImageButton historyBtn;
	private ImageButton historyEndBtn;
	private ImageButton dateEditButton;

	private EditText manualStartAddress;
	private EditText manualEndAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated with the parent activity's context, matching the dialogs and
		// toasts that also use getParent().
		setContentView(getView(getParent()));

		// Lets the form show over the lock screen, wake the display and keep it on while this
		// screen is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// With no passenger_id extra the activity is told to finish; otherwise the id is copied
		// into each submitted order.
		int passengerID = getIntent().getIntExtra("passenger_id", -1);
		if (passengerID == -1)
			finish();
		final DecimalFormat twoDForm = new DecimalFormat("0.00");

		info = (TextView) findViewById(R.id.taxiSearchTextInfo);
		info.setText("");
		// The info line stays hidden until a failed submission puts an error text in it.
		info.setVisibility(View.GONE);
		
		// Empty places until a lookup runs; zero coordinates here are what the submit step treats
		// as "no start address".
		placeStart = new Place();
		placeEnd = new Place();

		textFromValue = (TextView) findViewById(R.id.taxiSearchTextFromValue);
		textToValue = (TextView) findViewById(R.id.taxiSearchTextToValue);

		orderInfo = (EditText) findViewById(R.id.taxiSearchNotesKurs);
		disablePerson = (CheckBox) findViewById(R.id.taxiSearchDisabled);
		acWorking = (CheckBox) findViewById(R.id.taxiSearchACWorking);
		// Passenger Amount
		passengersAmountText = (TextView) findViewById(R.id.taxiSearchTaxiSearchPassengersAmountText);
		passengersAmount = (SeekBar) findViewById(R.id.taxiSearchTaxiSearchPassengersAmount);
		// Keeps the passenger label in step with the seek bar.
		passengersAmount.setOnSeekBarChangeListener(onPassengersAmountChange);

		// region Get Taxi Button

		buttonGetTaxi = (ImageView) findViewById(R.id.taxiSearchButtonGetTaxi);
		buttonGetTaxi.setEnabled(true);
		// Confirmation flow: empty pick-up text gives a toast; otherwise a yes/no dialog whose
		// accept button starts the submission.
		buttonGetTaxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Compares the pick-up text view's contents with the empty string; only when they
				// differ is the confirmation dialog built.
				if (textFromValue.getText().equals("")) { // address haven't
															// been set yet
					/*
					 * Display a Toast to manually set addresses if there is no
					 * address set from Google Maps and GPS
					 */
					Toast.makeText(getParent(),
							getString(R.string.no_start_location_given),
							Toast.LENGTH_LONG).show();
					
				} else { // address was already set
					// Ask the user if he/she is sure about this order
					final QuestionDialog questionDialog = new QuestionDialog(getParent());
					// The dialog is created with the parent activity, like the other dialogs of
					// this screen.
					questionDialog.setTitle(getString(R.string.order_confirmation));
					
					questionDialog.setMessage(
							getString(R.string.order_question)
					);
					questionDialog.setAcceptButtonText(getString(R.string.yes));
					questionDialog.setCancelButtonText(getString(R.string.no));
					questionDialog
							.setOnAcceptClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {

									// An indeterminate progress dialog is shown on the UI thread
									// before the worker starts and is dismissed by the worker when
									// it finishes.
									final ProgressDialog progress = ProgressDialog
											.show(getParent(),
													getString(R.string.please_wait),
													getString(R.string.please_wait_description),
													true);

									// Created inside the click handler on the UI thread, so
									// handleMessage runs there and may touch views; msg.what
									// carries the submit result code.
									final Handler handler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											// A positive code is a new order id; otherwise its
											// negation indexes the errors array, e.g. a result of
											// -3 shows errors[3].
											if (msg.what > 0) {
												MenuGroupPassenger.group
														.goToActiveOrder();
											} else {
												info.setText(getResources()
														.getStringArray(R.array.errors)[-msg.what]);
												info.setVisibility(View.VISIBLE);
											}
										}
									};

									// The network call and database write run off the UI thread;
									// views are only read here, and results return through the
									// handler.
									new Thread(new Runnable() {
										@Override
										public void run() {
											String notes = orderInfo.getText()
													.toString();
											// Stays the result when the start place has no
											// coordinates, so the user gets that error instead of
											// a request being sent.
											int ret = Constants.ERROR_MISSING_PARAMETER;
											Order order = null;
											
											// Both start coordinates must be nonzero; the end
											// place is not checked and goes out with whatever it
											// holds, zeros included.
											if(placeStart.getPlaceLat()!=0 && placeStart.getPlaceLng()!=0){
												// start address has been entered
												float rating = 3.5f;
												int ratingType;
												// The rating value is fixed at 3.5; only the
												// comparison changes: spinner position 0 gives
												// MORE_AND_EQUAL, any other position LESS_AND_EQUAL.
												if (ratingSpinner.getSelectedItemPosition() == 0)
													ratingType = Order.MORE_AND_EQUAL;
												else
													ratingType = Order.LESS_AND_EQUAL;
												
												// The tariff spinner position maps to a two-element
												// array; element 1 goes in after the notes and
												// element 0 is the last constructor argument.
												double[] tariffCost = Order
														.getOrderTariffCost(tariffCostSpinner
																.getSelectedItemPosition());

												// The id starts as -1 and is replaced with the
												// server's id on success; passengers are progress
												// plus three, so progress 2 sends 5.
												order = new Order(
														-1,
														dateCalendar
																.getTimeInMillis(),
														placeStart.getPlaceCity(),
														placeStart.getPlaceStreet(),
														placeStart.getPlaceLat(),
														placeStart.getPlaceLng(),
														placeEnd.getPlaceCity(),
														placeEnd.getPlaceStreet(),
														placeEnd.getPlaceLat(),
														placeEnd.getPlaceLng(),
														acWorking.isChecked(),
														disablePerson.isChecked(),
														passengersAmount
																.getProgress() + 3,
														notes, tariffCost[1],
														rating,
														Constants.STATUS_PENDING,
														passengerID, -1L,
														ratingType,
														tariffCost[0]);
												
												// The flag is true only when the seek bar is at 0
												// ("now") and no date was later picked in the
												// calendar dialog.
												ret = WebService
														.passengerSubmitOrder(
																order,
																dateSeekBar
																		.getProgress() == 0
																		&& dateBySeekBar);
											}
										
											// A positive result is the server-assigned order id;
											// only then is the order stored locally, and the
											// adapter is opened and closed around the single
											// write.
											if (ret > 0) {
												order.setOrderID(ret);
												DatabaseAdapter dbAdapter = new DatabaseAdapter(
														getParent());
												dbAdapter.open();
												dbAdapter
														.insertOrUpdateDatabaseObject(order);
												dbAdapter.close();
											}

											// Sent on success and failure alike, so the UI always
											// either moves on or shows an error.
											handler.sendEmptyMessage(ret);
											progress.dismiss();
										}
									}).start();
									
									// The question dialog closes right away while the worker keeps
									// running behind the progress dialog.
									questionDialog.dismiss();
								}
							});

					questionDialog.show();
				}
			}
		});

		// endregion
		// region Additional Information

		// text view
		dateText = (TextView) findViewById(R.id.taxiSearchWhenTimeText);
		dateSeekBar = (SeekBar) findViewById(R.id.taxiSearchWhenTime);
		dateEdit = (EditText) findViewById(R.id.taxiSearchDateEdit);
		dateEditButton = (ImageButton) findViewById(R.id.taxiSearchDateEditButton);

		// The default pickup time is the moment the screen was created, shown in the date field
		// until the seek bar or dialog changes it.
		dateCalendar = new GregorianCalendar();
		CharSequence date = DateFormat.format("MMM dd, yyyy kk:mm",
				dateCalendar.getTime());
		dateEdit.setText(date);

		// Each seek bar step is 15 minutes counted from the time of the change, not from the
		// previously chosen date.
		dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// changes the Text Display Minutes (only)
				if (progress == 0) // touches Now
					dateText.setText(getString(R.string.now));
				else // changes structure
					dateText.setText(getString(R.string.in) + " "
							+ (progress * 15) + " " + getString(R.string.minutes));

				// Marks the time as seek-bar chosen, which lets a 0 position be submitted as an
				// immediate order.
				dateBySeekBar = true;
				GregorianCalendar temp = new GregorianCalendar();
				// For example progress 4 sets the pickup time to 60 minutes from now.
				temp.add(Calendar.MINUTE, progress * 15);
				dateCalendar = temp;

				CharSequence date = DateFormat.format("MMM dd, yyyy kk:mm",
						dateCalendar.getTime());
				dateEdit.setText(date);

			}
		});
		// Opens a calendar picker; its set button replaces the pickup time with the picked date.
		dateEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CalendarPickerDialog calendarDialog = new CalendarPickerDialog(
						getParent());
				calendarDialog
						.setOnSetClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dateCalendar = calendarDialog.getDate();
								CharSequence date = DateFormat.format(
										"MMM dd, yyyy kk:mm",
										dateCalendar.getTime());
								dateEdit.setText(date);
								calendarDialog.dismiss();
								// A picked date clears the seek-bar flag, so the order is never
								// sent as immediate even if the seek bar stays at 0.
								dateBySeekBar = false;
							}
						});
				calendarDialog.show();
			}
		});

/*
 * 		Buttons, EditTexts, and TextViews
 */
		gpsStartBtn = (ImageButton) findViewById(R.id.taxiSearchButtonGPS);
		gpsEndBtn = (ImageButton) findViewById(R.id.taxiSearchButtonGPS_END);

		historyBtn = (ImageButton) findViewById(R.id.taxiSearchButtonHistory);
		historyEndBtn = (ImageButton) findViewById(R.id.taxiSearchButtonHistory_END);
		
		manualStartAddress = (EditText) findViewById(R.id.taxiSearchManualAddress);
		manualEndAddress = (EditText) findViewById(R.id.taxiSearchManualAddress_END);

		// The GPS and history buttons for each end get their own listener, each bound to that
		// end's text view and shared Place.
		gpsStartBtn.setOnClickListener(new LocationButtonListener(textFromValue, LocationButtonListener.TYPE_GPS, placeStart));
		gpsEndBtn.setOnClickListener(new LocationButtonListener(textToValue, LocationButtonListener.TYPE_GPS, placeEnd));
		
		historyBtn.setOnClickListener(new LocationButtonListener(textFromValue, LocationButtonListener.TYPE_HISTORY, placeStart));
		historyEndBtn.setOnClickListener(new LocationButtonListener(textToValue, LocationButtonListener.TYPE_HISTORY, placeEnd));

		// set up listeners for from and to addresses
		manualStartAddress.setOnKeyListener(new LocationButtonListener(textFromValue, LocationButtonListener.TYPE_MANUAL_FROM, placeStart));
		// The key listener and text watcher are separate instances, each with its own handler,
		// both writing into the same Place and text view.
		manualStartAddress.addTextChangedListener(new LocationButtonListener(textFromValue, LocationButtonListener.TYPE_MANUAL_FROM, placeStart));
		manualEndAddress.setOnKeyListener(new LocationButtonListener(textToValue, LocationButtonListener.TYPE_MANUAL_TO, placeEnd));
		manualEndAddress.addTextChangedListener(new LocationButtonListener(textToValue, LocationButtonListener.TYPE_MANUAL_TO, placeEnd));

		// Set onClickListeners using OnAddressClickListener in the current Context
		textFromValue.setOnClickListener(new OnAddressClickListener(textFromValue, manualStartAddress, this));
		textToValue.setOnClickListener(new OnAddressClickListener(textToValue, manualEndAddress, this));

		// endregion
		
		// get ratings and limits
		ratingSpinner = (Spinner) findViewById(R.id.taxiSearchRatingSpinner);
		// Both spinners are looked up here and given their saved selections in onResume, which
		// runs after onCreate.
		tariffCostSpinner = (Spinner) findViewById(R.id.taxiSearchPriceLimitSpinner);
	}

	@Override
	public void onResume() {
		// The context must be set before any getter below reads the stored choices.
		Preferences.setContext(this);  //Associate any preferences
		int tariffType = Preferences.getTarrifType();
		int ratingType = Preferences.getRatingType();
		boolean acChecked = Preferences.getAirCondition();
		boolean isdisabledPerson = Preferences.getIsDisabledPerson();
		
		//change to what it was last selected
		tariffCostSpinner.setSelection(tariffType);
		// Restores the last rating, tariff and checkbox choices each time the screen comes back
		// into view.
		ratingSpinner.setSelection(ratingType);
		acWorking.setChecked(acChecked);
		disablePerson.setChecked(isdisabledPerson);

		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation is handed to the enclosing passenger menu group instead of finishing
		// this activity.
		MenuGroupPassenger.group.back();
	}

	/**
	 * Inflates the search layout with no parent view, using the given context.
	 */
	public View getView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.taxisearch,
				null);
		return v;
	}

	// Utilities Class
	private class LocationButtonListener implements View.OnClickListener, EditText.OnKeyListener, TextWatcher {

		/**
		 * Bundle key the lookup threads use to pass the address text to the handler.
		 */
		private static final String ADDRESS = "address";

		/**
		 * The type picks the behaviour of every callback: GPS and history act on clicks, the
		 * manual types drive lookups from key and text events.
		 */
		public static final int TYPE_GPS = 0;
		public static final int TYPE_MANUAL = 1;
		public static final int TYPE_HISTORY = 2;
		public static final int TYPE_MANUAL_FROM = 3;
		public static final int TYPE_MANUAL_TO = 4;
		/**
		 * Fixed at construction; the manual-from and manual-to types also choose which address
		 * field findLocation reads.
		 */
		private int type;

		private TextView textView;
		private Place place;
		
		// shows the looked-up address in the text view
		private Handler handler = new Handler() {
			// Runs on the UI thread and shows whatever text the lookup thread produced, including
			// an empty string after a failed lookup.
			public void handleMessage(Message msg) {
				if (textView != null)
					textView.setText(msg.getData().getString(ADDRESS));
			}
		};

		/**
		 * The view shows the resolved address, and the place receives its coordinates, street and
		 * city.
		 */
		public LocationButtonListener(TextView view, int type, Place place) {
			textView = view;
			this.type = type;
			this.place = place;
		}
		
		/**
		 * Click handling covers the manual dialog, the history dialog and the GPS lookup; other
		 * types do nothing on click.
		 */
		public void onClick(View v) {
			if (type == TYPE_MANUAL) {
				ManualOverrideAddress dialog = new ManualOverrideAddress(
						getParent(), textView, place);
				dialog.show();
			} else if (type == TYPE_HISTORY) {
				AddressHistoryDialog addressDialog = new AddressHistoryDialog(
						getParent(), textView, place);
				// The history dialog is shown only when it has entries; otherwise a toast says
				// there is no address history.
				if (addressDialog.getSize() > 0)
					addressDialog.show();
				else
					Toast.makeText(getApplicationContext(),
						getString(R.string.you_dont_have_address_history),
							Toast.LENGTH_LONG).show();

			} else if (type == TYPE_GPS
					&& GpsLocation.getInstance().getLastKnownLocation() != null) {

				// Coordinates are taken from the last known fix and stored at once, before reverse
				// geocoding finishes.
				final double lat = GpsLocation.getInstance()
						.getLastKnownLocation().getLatitude();
				final double lng = GpsLocation.getInstance()
						.getLastKnownLocation().getLongitude();
				place.setPlaceLat(lat);
				place.setPlaceLng(lng);

				// Reverse geocoding is a blocking call, so it runs on its own thread and reports
				// through the handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Geocoder geocoder = new Geocoder(getParent());
						List<Address> list = null;
						String address = "";

						try {
							list = geocoder.getFromLocation(lat, lng, 1);
							// Only the first match is used; an empty or null result is turned into
							// an exception so the finally block still posts.
							if (list != null && list.size() != 0) {
								Address addr = list.get(0);
								for (int i = 0; i <= addr
										.getMaxAddressLineIndex(); i++) {
									address += addr.getAddressLine(i) + ", ";
									if(i==0){
										place.setPlaceStreet(addr.getAddressLine(i));
									} else if (i == 1){
										place.setPlaceCity(addr.getAddressLine(i));
									}
								}
								// Coordinates are shown with up to four decimals, e.g. 52.123456
								// shows as 52.1235.
								DecimalFormat df = new DecimalFormat("#.####");
								address += "\n" + "lat: " + df.format(lat)
										+ ", " + "lng: " + df.format(lng);
								Log.i("Melrora", address);
							} else {
								// Thrown so the catch below logs the empty result; the empty
								// address is still posted afterwards.
								throw new NullPointerException(
										"No address found");
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Always posts, so the text view is updated with the full, partial or
							// empty address whatever happened above.
							Message msg = handler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString(ADDRESS, address);
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					}
				}).start();

			} else if (type == TYPE_GPS
					&& GpsLocation.getInstance().getLastKnownLocation() == null) {
				Toast.makeText(TaxiSearch.this,
						getString(R.string.location_not_found),
						Toast.LENGTH_SHORT).show();
			}
		}		
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			// Stays false for everything except Enter, so the field still handles other keys.
			boolean consumed = false;

			// only interested in action down events
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// determine which key has been pressed
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
					// if Enter key has been pressed - report that event has
					// been consumed
					findLocation();
					// Enter starts a lookup and consumes the key, so it is not also handled by the
					// field itself.
					return true;
				}

			}

			return consumed;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		/**
		 * A lookup runs when exactly one character was typed or deleted and at least two remain,
		 * e.g. typing "Ma" triggers it but pasting "Main" at once does not.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// look up the address when a single character was typed or deleted
			if ((before == 1 || count == 1) && s.length() >= 2)
				findLocation();

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
		/**
		 * Each call starts a new thread, so fast typing can run several lookups at once; the last
		 * message to arrive sets the text.
		 */
		private void findLocation() {			

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Get Address (street and number as String)
					Geocoder geocoder;
					List<Address> list = null;
					String address = "";

					// GoogleMapsApiConnector
					try {

						geocoder = new Geocoder(getParent());
						// Reads the field matching this listener's type; for any other type the
						// list stays null and the lookup fails.
						if(type == TYPE_MANUAL_FROM){
							list = geocoder.getFromLocationName(
								manualStartAddress.getText().toString(), 1);
						} else if(type == TYPE_MANUAL_TO){
							list = geocoder.getFromLocationName(
									manualEndAddress.getText().toString(), 1);
						}

						// No match is turned into an exception so the finally block still posts an
						// empty address.
						if (list == null || list.size() == 0)
							throw new NullPointerException("No address found");

						Address addr = list.get(0);

						// The geocoder's coordinates are resolved a second time through
						// GoogleMapsApiConnector, whose result supplies the stored coordinates and
						// address parts.
						GoogleMapsApiConnector gMaps = new GoogleMapsApiConnector();
						gMaps.getLocationAddress(addr.getLatitude(), addr.getLongitude());
						if (!gMaps.isValide()) {
							throw new NullPointerException("Address not found");
						} else{
							// Coordinates come from the connector's answer, not from the geocoder
							// match.
							place.setPlaceLat(gMaps.getLat());
							place.setPlaceLng(gMaps.getLon());
							for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
								address = gMaps.getFormattedAddress();
								
								// segregate into different strings for db insertion or display
								place.setPlaceStreet(gMaps.getRouteAndStreetNumber());
								place.setPlaceCity(gMaps.getLocality());
							}

							// Appends the connector's coordinates to the formatted address,
							// rounded to four decimals.
							DecimalFormat df = new DecimalFormat("#.####");
							address += "\n" + "lat: " + df.format(gMaps.getLat())
									+ ", " + "lng: " + df.format(gMaps.getLon());

						}
					} 
					catch (Exception e) {
						Log.e("Melrora", "ManualOverrideAddress: " + e.toString());
						e.printStackTrace();
					}
					finally {
						// Posted in every case, so a failed lookup clears the displayed address
						// while the Place keeps any earlier values.
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString(ADDRESS, address);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}).start();
		
		}
		
	}
		
}
