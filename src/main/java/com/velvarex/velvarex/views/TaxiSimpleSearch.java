/*
 * Lets a passenger set a start address and submit a taxi order to a web service. The start point
 * comes from GPS reverse geocoding, a history dialog or a typed address that is geocoded, and each
 * source writes into one shared Place and one text view. Address lookups run on background threads
 * and hand their text to the main thread through a Handler. The order button reads that Place, the
 * spinners and preferences, submits on a worker thread, stores a positive result locally and then
 * opens the active order.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.R;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.dialogs.AddressHistoryDialog;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TaxiSimpleSearch extends Activity{
	
	private TextView textFromValue;
	private ImageButton gpsStartBtn, historyBtn;

	private ImageView buttonGetTaxi;

	private Button buttonAdvancedOrder;

	/**
	 * placeStart is shared by every listener built in onCreate, so whichever source ran last
	 * decides the order's start point; placeEnd is created empty and nothing in this class fills
	 * it.
	 */
	private Place placeStart, placeEnd;
	// Numbers each start address lookup; only the newest one writes the start place and its text.
	private volatile int addressLookups;

	private Spinner ratingSpinner;

	private EditText manualStartAddress;
	
	private Spinner tariffCostSpinner;

	/**
	 * Set to the newest instance in onCreate and never cleared here.
	 */
	public static TaxiSimpleSearch instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated with the parent activity's context, so this screen is expected to
		// run inside a parent group.
		this.setContentView(this.getView(this.getParent()));
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );  
		instance = this;

		final int passengerID = getIntent().getIntExtra("passenger_id", -1);
		if (passengerID == -1) {
			finish();
		}

		DecimalFormat df = new DecimalFormat("0.00");

		placeStart = new Place();
		placeEnd = new Place();
		this.textFromValue = (TextView) findViewById(R.id.taxiSimpleSearchTextFromValue);
		this.buttonGetTaxi = (ImageView) findViewById(R.id.taxiSimpleSearchOrderBtn);
		this.buttonAdvancedOrder = (Button) findViewById(R.id.taxiSimpleSearchAdvancedOrder);

		this.buttonGetTaxi.setEnabled(true);
		this.buttonGetTaxi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty address text means no lookup has produced text yet; a failed lookup
				// also writes an empty string, so it lands here too.
				if(TaxiSimpleSearch.this.textFromValue.getText().length() == 0){
					Toast.makeText(MenuGroupPassenger.group.getContext(), TaxiSimpleSearch.this.getString(R.string.no_start_location_given), Toast.LENGTH_LONG).show();
				} else {
					final QuestionDialog qd = new QuestionDialog(MenuGroupPassenger.group.getContext());
					qd.setTitle(TaxiSimpleSearch.this.getString(R.string.order_confirmation));
					qd.setMessage(TaxiSimpleSearch.this.getString(R.string.order_question));
					qd.setAcceptButtonText(TaxiSimpleSearch.this.getString(R.string.yes));
					Log.e("PolandTaxi", "TaxiSearch onCreate");
					qd.setCancelButtonText(TaxiSimpleSearch.this.getString(R.string.no));
					qd.setOnAcceptClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							final ProgressDialog progress = ProgressDialog.show(TaxiSimpleSearch.this.getParent(), TaxiSimpleSearch.this.getString(R.string.please_wait), TaxiSimpleSearch.this.getString(R.string.please_wait_description), true);

							final Handler handler = new Handler(){

								@Override
								public void handleMessage(Message msg) 
								{ 
									// A positive result is the new order's ID; zero or a negative
									// value is negated and used as an index into the errors string
									// array.
									if (msg.what > 0){
										MenuGroupPassenger.group.goToActiveOrder();
									} else {
										Toast.makeText(MenuGroupPassenger.group.getContext(), getResources().getStringArray(R.array.errors)[-msg.what], Toast.LENGTH_LONG).show();
									}
								}
							};

							new Thread(new Runnable(){

								@Override
								public void run() {

									final int PASSENGERS_AMOUNT = 1;
									int result = Constants.ERROR_MISSING_PARAMETER;
									Order order = null;
									// Both coordinates must be nonzero; otherwise result stays
									// ERROR_MISSING_PARAMETER, order stays null and no request is
									// sent.
									if (TaxiSimpleSearch.this.placeStart.getPlaceLat() != 0.0 && TaxiSimpleSearch.this.placeStart.getPlaceLng() != 0.0){
										final String EXTRA_INFO = "";
										final float RATING = 3.5f;
										// Spinner position 0 gives MORE_AND_EQUAL; every other
										// position gives LESS_AND_EQUAL.
										final int RATING_TYPE = (TaxiSimpleSearch.this.ratingSpinner.getSelectedItemPosition() == 0) ? Order.MORE_AND_EQUAL : Order.LESS_AND_EQUAL;
										// Element 1 of the returned array is passed right after
										// EXTRA_INFO and element 0 as the last constructor
										// argument.
										final double[] tariffCost = Order.getOrderTariffCost(TaxiSimpleSearch.this.tariffCostSpinner.getSelectedItemPosition());
										Preferences.setContext(TaxiSimpleSearch.this.getParent());
										boolean airC = Preferences.getAirCondition();
										boolean disabled = Preferences.getIsDisabledPerson();
										order = new Order(-1, new Date().getTime(), TaxiSimpleSearch.this.placeStart.getPlaceCity(), 
												TaxiSimpleSearch.this.placeStart.getPlaceStreet(),
												TaxiSimpleSearch.this.placeStart.getPlaceLat(),TaxiSimpleSearch.this.placeStart.getPlaceLng(), TaxiSimpleSearch.this.placeEnd.getPlaceCity(),
												TaxiSimpleSearch.this.placeEnd.getPlaceStreet(),
												TaxiSimpleSearch.this.placeEnd.getPlaceLat(),TaxiSimpleSearch.this.placeEnd.getPlaceLng(), 
												airC, disabled, PASSENGERS_AMOUNT, EXTRA_INFO, tariffCost[1], RATING, Constants.STATUS_PENDING, passengerID, -1L, RATING_TYPE, tariffCost[0]);
										result = WebService.passengerSubmitOrder(order, false);
									}

									// Only a positive server result is taken as an order ID and
									// saved, so the null order is never used here.
									if (result > 0){
										order.setOrderID(result);
										DatabaseAdapter databaseAdapter  = new DatabaseAdapter(MenuGroupPassenger.group.getContext());
										databaseAdapter.open();
										databaseAdapter.insertOrUpdateDatabaseObject(order);
										databaseAdapter.close();
									}

									handler.sendEmptyMessage(result);

									progress.dismiss();
								}

							}).start();
							// The question dialog closes at once; the progress dialog stays until
							// the worker thread finishes.
							qd.dismiss();
						}
					});
					qd.show();
				}
			}
		});

		this.buttonAdvancedOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuGroupPassenger.group.goToTaxiAdvancedSearch(passengerID);
			}
		});

		this.gpsStartBtn = (ImageButton) findViewById(R.id.taxiSimpleSearchButtonGPS);
		this.historyBtn = (ImageButton) findViewById(R.id.taxiSimpleSearchButtonHistory);
		this.manualStartAddress = (EditText) findViewById(R.id.taxiSimpleSearchManualAddress);

		// Every listener gets the same text view and placeStart, so each source overwrites the
		// others' result.
		this.gpsStartBtn.setOnClickListener(new LocationButtonListener(this.textFromValue, LocationButtonListener.TYPE_GPS, this.placeStart));
		this.historyBtn.setOnClickListener(new LocationButtonListener(this.textFromValue, LocationButtonListener.TYPE_HISTORY, this.placeStart));

		// Two separate listener objects serve the manual field, one for Enter and one for typing;
		// both use the shared lookup counter.
		this.manualStartAddress.setOnKeyListener(new LocationButtonListener(this.textFromValue, LocationButtonListener.TYPE_MANUAL_FROM, this.placeStart));
		this.manualStartAddress.addTextChangedListener(new LocationButtonListener(this.textFromValue, LocationButtonListener.TYPE_MANUAL_FROM, this.placeStart));

		this.textFromValue.setOnClickListener(new OnAddressClickListener(this.textFromValue, this.manualStartAddress, this));

		ArrayList<HashMap<String, Float>> ratingStars = new ArrayList<HashMap<String,Float>>();

		for (int i=1; i <= 5; i++){
			HashMap<String, Float> map = new HashMap<String, Float>();
			map.put("rating", (float) i);
			ratingStars.add(map);
		}

		this.ratingSpinner = (Spinner) findViewById(R.id.taxiSimpleSearchRatingSpinner);
		this.tariffCostSpinner = (Spinner) findViewById(R.id.taxiSimpleSearchPriceLimitSpinner);
	}

	@Override
	public void onResume(){
		// Spinner choices are reset from stored preferences on every resume, dropping unsaved
		// picks made before the activity paused.
		Preferences.setContext(TaxiSimpleSearch.this);
		int tariffType = Preferences.getTarrifType();
		int ratingType = Preferences.getRatingType();

		this.tariffCostSpinner.setSelection(tariffType);
		this.ratingSpinner.setSelection(ratingType);

		super.onResume();
	}

	@Override
	protected void onStart() {
		// onStart runs before onResume and again after each restart, so a GPS lookup refreshes the
		// start address whenever the screen becomes visible.
		this.gpsStartBtn.performClick();
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		// Back navigation is left to the parent group instead of finishing this activity.
		MenuGroupPassenger.group.back();
	}

	public View getView (Context context) {
		return LayoutInflater.from(context).
				inflate(R.layout.taxi_simple_search, null);
	}

	/**
	 * Handles clicks, Enter keys and text edits for one address source, chosen by type, and writes
	 * results into the given Place and text view.
	 */
	private class LocationButtonListener implements View.OnClickListener, View.OnKeyListener, TextWatcher {

		public static final int TYPE_GPS = 0;
		public static final int TYPE_MANUAL = 1;
		public static final int TYPE_HISTORY = 2;
		public static final int TYPE_MANUAL_FROM = 3;

		private TextView textView;
		private Place place;
		private int type;

		private static final String ADDRESS = "address";

		/**
		 * Created when the listener is built in onCreate, so it is bound to the main thread's
		 * looper and its handleMessage can safely set text sent from worker threads.
		 */
		private Handler handler = new Handler(){
			public void handleMessage(Message msg) 
			{ 
				if (LocationButtonListener.this.textView != null)
				{
					LocationButtonListener.this.textView.setText(msg.getData().getString(ADDRESS));
				}
			}
		};

		public LocationButtonListener(TextView textView, int type, Place place){
			this.textView = textView;
			this.type = type;
			this.place = place;
		}

		@Override
		public void onClick(View v) {
			// Dispatches by type; TYPE_MANUAL_FROM matches no branch, so a click on such a
			// listener does nothing.
			if (this.type == TYPE_MANUAL)
			{
				new ManualOverrideAddress(MenuGroupPassenger.group.getContext(), this.textView,this.place).show();
			}
			else if (this.type == TYPE_HISTORY)
			{
				AddressHistoryDialog historyDialog = new AddressHistoryDialog(MenuGroupPassenger.group.getContext(), this.textView, this.place);

				// An empty history shows a toast instead of an empty dialog.
				if (historyDialog.getSize() > 0)
				{
					historyDialog.show();
				}
				else
				{
					Toast.makeText(TaxiSimpleSearch.this.getApplicationContext(), TaxiSimpleSearch.this.getString(R.string.you_dont_have_address_history), Toast.LENGTH_LONG).show();
				}
			}
			else if ( (this.type == TYPE_GPS) && (GpsLocation.getInstance() != null) && (GpsLocation.getInstance().getLastKnownLocation() != null) )
			{
				final double lat = GpsLocation.getInstance().getLastKnownLocation().getLatitude();
				final double lng = GpsLocation.getInstance().getLastKnownLocation().getLongitude();
				// Coordinates are stored before reverse geocoding, so an order can still be placed
				// with them if the street lookup fails, although the text is then cleared.
				this.place.setPlaceLat( lat);
				this.place.setPlaceLng(  lng);
				// Taking a new number here makes any lookup still running stale.
				final int lookup = ++addressLookups;
				Thread thread = new Thread(new Runnable(){

					@Override
					public void run() {
						Geocoder geoCoder = new Geocoder(MenuGroupPassenger.group.getContext());
						String result = "";
						try
						{
							// Blocking network call, hence the worker thread; at most one match is
							// requested.
							List<Address> addresses = geoCoder.getFromLocation(lat, lng, 1);
							// Returning here skips the finally block's send as well, because the
							// counter has already moved on.
							if (lookup != addressLookups)
								return;
							if (addresses == null || addresses.size() == 0){
								// Thrown only to reach the catch block; result is still empty, so
								// the text view is cleared.
								throw new NullPointerException("No address found");
							}

							Address addr = addresses.get(0);
							for (int i=0; i<=addr.getMaxAddressLineIndex(); i++){
								result += addr.getAddressLine(i) + ", ";
								if (i==0)
									LocationButtonListener.this.place.setPlaceStreet(addr.getAddressLine(i));
								else if (i==1)
									LocationButtonListener.this.place.setPlaceCity(addr.getAddressLine(i));
							}

							DecimalFormat df = new DecimalFormat("#.####");
							result += "\nlat: "+df.format(lat)+", lng: "+df.format(lng);
							Log.i("Melrora", result);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						finally
						{
							// Runs on success and on failure alike, so the text view is always
							// overwritten, unless a newer lookup has started.
							if (lookup == addressLookups) {
								Message msg = LocationButtonListener.this.handler.obtainMessage();
								Bundle b = new Bundle();
								b.putString(ADDRESS, result);
								msg.setData(b);
								LocationButtonListener.this.handler.sendMessage(msg);
							}
						}
					}
				});

				thread.start();
			}
			else if ( (this.type == TYPE_GPS) && ( (GpsLocation.getInstance() == null) || (GpsLocation.getInstance().getLastKnownLocation() == null) ) )
			{
				Toast.makeText(TaxiSimpleSearch.this, TaxiSimpleSearch.this.getString(R.string.location_not_found), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
			{
				result = true;
				findLocation();

			}
			return result;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Looks up only when one character was added or removed and at least two remain.
			// Typing "a" after "M" gives before 0, count 1, length 2, so it runs; pasting "Main"
			// into an empty field gives count 4 and does not.
			if ( ( before == 1 || count == 1) && s.length() >= 2){
				findLocation();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		private void findLocation(){
			// Each keystroke may start a thread; the counter lets only the latest one write the
			// Place and text.
			final int lookup = ++addressLookups;
			new Thread(new Runnable(){

				@Override
				public void run() {
					String result = "";
					try
					{
						Geocoder geoCoder = new Geocoder(MenuGroupPassenger.group.getContext());
						List<Address> addresses  = null;

						if (LocationButtonListener.this.type == TYPE_MANUAL_FROM)
						{
							// For any type other than TYPE_MANUAL_FROM, addresses stays null and
							// the exception below clears the text.
							addresses  = geoCoder.getFromLocationName(TaxiSimpleSearch.this.manualStartAddress.getText().toString(), 1);
						}

						if (addresses == null || addresses.size() == 0){
							throw new NullPointerException("No address found");
						}

						Address addr = addresses.get(0);
						// The geocoder match's coordinates are resolved a second time, and the
						// Place takes the connector's latitude and longitude, not the geocoder's.
						GoogleMapsApiConnector conn = new GoogleMapsApiConnector();
						conn.getLocationAddress(addr.getLatitude(), addr.getLongitude());

						if (!conn.isValide())
							throw new NullPointerException("Address not found");
						// Checked after both network calls and before touching the Place, so a
						// stale lookup changes nothing.
						if (lookup != addressLookups)
							return;

						place.setPlaceLat(conn.getLat());
						place.setPlaceLng(conn.getLon());

						// The body does not use i. When the match has no address line, street and
						// city are not set and result holds only the coordinate line.
						for (int i=0; i<=addr.getMaxAddressLineIndex(); i++){
							result = conn.getFormattedAddress();
							LocationButtonListener.this.place.setPlaceStreet(conn.getRouteAndStreetNumber());
							LocationButtonListener.this.place.setPlaceCity(conn.getLocality());
						}

						DecimalFormat df = new DecimalFormat("#.####");
						// For example 50.06143, 19.93658 becomes "lat: 50.0614, lng: 19.9366".
						result += "\nlat: "+df.format(conn.getLat())+", lng: "+df.format(conn.getLon());
					}
					catch (Exception ex)
					{
						// After a failure result is still empty, so the text view is cleared,
						// while the Place keeps what earlier lookups wrote.
						Log.e("Melrora", "ManualOverrideAddress: "+ ex.toString());
						ex.printStackTrace();
					}
					finally
					{
						// A lookup that a newer one replaced shows nothing.
						if (lookup == addressLookups) {
							Message msg = LocationButtonListener.this.handler.obtainMessage();
							Bundle b = new Bundle();
							b.putString(ADDRESS, result);
							msg.setData(b);
							LocationButtonListener.this.handler.sendMessage(msg);
						}
					}
				}
			}).start();
		}
	}
}
