/*
 * Runs one taxi order on the driver's device, from acceptance through travel, pickup and the
 * metered ride to the end or a cancellation. onCreate loads the driver, order and ride on a worker
 * thread, stores them in the local database, then hands off to a UI-thread Handler that sets up
 * tariffs, buttons and the meter. Each status button asks for confirmation, calls the web service
 * on a worker thread, and passes the reply to a UI-thread Handler that updates ride and order,
 * saves both and moves the button state machine on. While the ride runs, GPS fixes are appended as
 * tariffed locations and a RideThread reports time, distance and cost for display. A broadcast
 * receiver rereads the order and tells the driver when the passenger has canceled.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.R;
import com.velvarex.velvarex.arrays.Locations;
import com.velvarex.velvarex.backgroundworkers.RideThread;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.dialogs.QuestionDialog;
import com.velvarex.velvarex.gpslocation.GpsLocation;
import com.velvarex.velvarex.gpslocation.IGpsLocationListener;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Location;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.util.Units;
import com.velvarex.velvarex.webservice.WebService;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class VirtualTaximeter extends Activity implements IGpsLocationListener
{	
	private ImageView declineBtn;
	private ImageView onHisWayBtn;
	private ImageView arrivedBtn;
	private ImageView startBtn;
	private ImageView finishBtn;
	
	private Button tariff1Btn;
	private Button tariff2Btn;
	
	private TextView tvInformations;
	
	/**
	 * Multipliers applied to the driver's base tariff cost; only the first two are used here, for
	 * the two tariff button labels.
	 */
	public static final double[] TARIFF_FACTOR = {1.0, 1.5, 2.0, 3.0};

	/**
	 * Bundle keys the meter handler reads from each message it receives; RideThread gets that
	 * handler.
	 */
	public static final String DISTANCE = "VirtualTaximeter.DISTANCE";
	public static final String TIME = "VirtualTaximeter.TIME";
	public static final String COST = "VirtualTaximeter.COST";
	
	/**
	 * The current order status as this screen sees it; locationEvent records positions only while
	 * it is STATUS_RUNNING, and switchStatus overwrites it.
	 */
	private int status;

	/**
	 * Taken from the "order_id" intent extra; -1 means it was missing.
	 */
	private int orderID;

	private Driver driver;

	private Order order;
	private Ride ride;
	
	/**
	 * Selected tariff with any weekend offset removed; onStateRunning refuses to start while it
	 * lies outside TARIFF_1..TARIFF_4.
	 */
	private int tariff;
	
	private RideThread rideThread;

	private ServiceReceiver serviceReceiver;
	
	/**
	 * Holds the list ride.getLocations() returned after loading; locationEvent appends new fixes
	 * to it.
	 */
	private Locations locations;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.virtual_taximeter_layout);
		
		// Lets the screen appear over the lock screen, wake the display and stay on during a ride.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
	            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The GPS source is a shared singleton, created on first use; registering this activity
		// routes fixes to locationEvent.
		if(GpsLocation.getInstance() == null)
			GpsLocation.createInstance(this);
		GpsLocation.getInstance().addListener(this);
		GpsLocation.getInstance().start();
		
		if(Preferences.getContext() == null)
			Preferences.setContext(this);
		
		tariff1Btn = (Button) findViewById(R.id.tariff_btn1);
		tariff2Btn = (Button) findViewById(R.id.tariff_btn2);
		
		tariff1Btn.setOnClickListener(new TariffOnClickListener(Constants.TARIFF_1));
		tariff2Btn.setOnClickListener(new TariffOnClickListener(Constants.TARIFF_2));	
		
		declineBtn = (ImageView) findViewById(R.id.VT_declineImg);
		onHisWayBtn = (ImageView) findViewById(R.id.VT_onHisWayImg);
		arrivedBtn = (ImageView) findViewById(R.id.VT_arrivedImg);
		startBtn = (ImageView) findViewById(R.id.VT_startImg);
		finishBtn = (ImageView) findViewById(R.id.VT_finishImg);
		
		// each button requests the order status it stands for
		declineBtn.setOnClickListener(new OnDriverStateChangedListener(Constants.STATUS_CANCELED));
		onHisWayBtn.setOnClickListener(new OnDriverStateChangedListener(Constants.STATUS_DRIVER_ON_HIS_WAY));
		arrivedBtn.setOnClickListener(new OnDriverStateChangedListener(Constants.STATUS_DRIVER_ARRIVED));
		startBtn.setOnClickListener(new OnDriverStateChangedListener(Constants.STATUS_RUNNING));
		finishBtn.setOnClickListener(new OnDriverStateChangedListener(Constants.STATUS_FINISHED));
		
		tvInformations = (TextView) findViewById(R.id.virtual_taximeter_informations);	
		setInformationText(0, 0, 0);		
		Log.i("TaxiLog", "VirtualTaximeter");
		if (getIntent() != null)
		{
			orderID = getIntent().getIntExtra("order_id", -1);
		}
		if (orderID == -1)
			finish();

		// Stays up until the background load below finishes; the load thread or createHandler
		// dismisses it.
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.please_wait_description), true);
		// Created on the UI thread in onCreate, so its handleMessage can touch views after the
		// worker thread signals that loading is done.
		final Handler createHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (driver == null)
				{
					Log.e("TaxiLog", "driver == null");
					progress.dismiss();
					finish();
				}
				else
				{
				String tariff1Text = getResources().getString(R.string.tariff1);
				String tariff2Text = getResources().getString(R.string.tariff2);
				DecimalFormat df = new DecimalFormat("###.##");
				// Label is the tariff name plus base cost times factor; for a base cost of 4 the
				// buttons read 4 and 6, because "###.##" drops trailing zeros.
				tariff1Btn.setText(tariff1Text + df.format(driver.getDriverTariffCost() * VirtualTaximeter.TARIFF_FACTOR[0]) + " " + getString(R.string.currency));
				tariff2Btn.setText(tariff2Text + df.format(driver.getDriverTariffCost() * VirtualTaximeter.TARIFF_FACTOR[1]) + " " + getString(R.string.currency));
				
				if (ride != null)
				{
					// A ride without recorded locations has no tariff yet (-1), so the driver is
					// asked to choose one before the start.
					if (ride.getLocations().size() > 0)
						setTariff(ride.getLocations().get(ride.getLocations().size() - 1).getLocationTariff());
					else
						setTariff(Constants.TARIFF_NONE);
				
				}
				else
				{
					if (ride.getLocations().size() > 0)
						setTariff(ride.getLocations().get(ride.getLocations().size() - 1).getLocationTariff());
					else
						setTariff(Constants.TARIFF_NONE);
				}
				// Reapplies the tariff from the last recorded location, then sets the buttons for
				// the loaded status.
				setOptions();
				
				// When the screen reopens on a ride already running, the meter thread is restarted
				// so the informations text updates again; the check keeps a second thread from
				// starting.
				if (order.getOrderStatus() == Constants.STATUS_RUNNING && (rideThread == null || !rideThread.isRunning()))
				{
					rideThread = new RideThread(getApplicationContext(), handler, driver, ride);
					rideThread.start();
				}
				
				// Registered only after order is loaded, because onReceive reads order; onDestroy
				// unregisters it only if it was set.
				serviceReceiver = new ServiceReceiver();
		        IntentFilter filter = new IntentFilter("com.velvarex.velvarex.NEW_ORDERS");
		        registerReceiver(serviceReceiver, filter);
				}
			}
		};
		
		// Network and database work runs off the UI thread; results reach the UI only through
		// createHandler.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				driver = WebService.minDriverInfo("orderId", orderID);
				if (driver == null)
				{
					Log.e("TaxiLog", "driver == null");
					createHandler.sendEmptyMessage(0);
				}
				else
				{
					order = new Order();
					DatabaseAdapter databaseAdapter = new DatabaseAdapter(getApplicationContext());
					databaseAdapter.open();
					databaseAdapter.insertOrUpdateDatabaseObject(driver);
					// Looks up the local order row whose first column equals orderID; with no row,
					// order keeps the values of a new Order.
					Cursor cursor = databaseAdapter.getEntries(order.getTableName(), order.getTableColumns(), order.getTableColumns()[0] + " = " + orderID);
					if (cursor.moveToFirst())
						order.fetchCursor(cursor);
					cursor.close();
					// When the server knows the trip, its status overrides the order's and its
					// locations are stored locally. Otherwise an empty ride is built from the
					// order's status and id.
					ride = WebService.tripInfo(orderID);
					if (ride != null)
					{
						databaseAdapter.insertOrUpdateDatabaseObject(ride);
						order.setOrderStatus(ride.getRideStatus());
						databaseAdapter.insertOrUpdateDatabaseObject(order);

						for (Location location : ride.getLocations())
						{
							databaseAdapter.insertDatabaseObject(location);
						}
					}
					else
					{
						ride = new Ride();
						ride.setRideStatus(order.getOrderStatus());
						ride.setOrderID(orderID);
					}
					databaseAdapter.close();
					Log.i("TaxiLog", "order status: " + order.getOrderStatus());
					// status 1 is handled as status 2 on this screen
					if(order.getOrderStatus() == Constants.STATUS_PENDING)
					{
						order.setOrderStatus(Constants.STATUS_ACCEPTED);
						Log.i("TaxiLog", "order status: " + order.getOrderStatus());
					}
					locations = ride.getLocations();
					status = order.getOrderStatus();
					// The UI update is queued before the progress dialog is dismissed. On the
					// driver == null path, the handler dismisses the dialog before it finishes the
					// activity.
					createHandler.sendEmptyMessage(0);
					progress.dismiss();
				}
			}
		}).start();
		
	}
	@Override
	protected void onDestroy(){
		if (serviceReceiver != null)
			unregisterReceiver(serviceReceiver);
		super.onDestroy();
	}
	@Override
	public void onBackPressed(){
		// Rereads the order from the database so a status written elsewhere, such as a
		// cancellation stored before the receiver fires, decides whether back is allowed.
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(getApplicationContext());
		databaseAdapter.open();
		Cursor cursor = databaseAdapter.getEntries(order.getTableName(), order.getTableColumns(), order.getTableColumns()[0] + " = " + orderID);
		if (cursor.moveToFirst()){
			order.fetchCursor(cursor);
			Log.i("TaxiLog", "order status: " + order.getOrderStatus());
			}
		cursor.close();
		databaseAdapter.close();
		// leaving is only allowed for canceled or finished orders
		if (order.getOrderStatus() == Constants.STATUS_CANCELED|| order.getOrderStatus() == Constants.STATUS_FINISHED)
		super.onBackPressed();
	}
	/**
	 * Maps a tariff value, possibly carrying the weekend offset of 2, to the base tariff and
	 * selects it. Out-of-range values are ignored and the previous tariff stays.
	 */
	private void setTariff(int i)
	{
		// Undoes the +2 that locationEvent adds on weekends; for example, a stored 3 becomes 1.
		if (i > 1)
			i -= 2;
		if (i < Constants.TARIFF_NONE || i > Constants.TARIFF_4)
			return;
		dissableButton(i);
		tariff = i;
	}

	/**
	 * Re-enables both tariff buttons, then disables the one for the active tariff so it cannot be
	 * chosen again; any other value leaves both enabled.
	 */
	private void dissableButton(int i)
	{
		tariff1Btn.setEnabled(true);
		tariff2Btn.setEnabled(true);
		switch (i)
		{
		case Constants.TARIFF_1:
			tariff1Btn.setEnabled(false);
			break;
		case Constants.TARIFF_2:
			tariff2Btn.setEnabled(false);
			break;
		}
	}
	/**
	 * Only overrides the tariff when locations exist, so a tariff the driver picked before the
	 * start is kept.
	 */
	private void setOptions()
	{		
		if(ride.getLocations().size()>0)
		{
			setTariff(ride.getLocations().get(ride.getLocations().size()-1).getLocationTariff());
		}
		switchStatus(status);
	}
	
	/**
	 * Resets all five step buttons to disabled and black, then enables only the next step allowed
	 * from the given status. Accepted leads to on his way, then arrived, then running, then
	 * finish.
	 */
	private void switchStatus(int status)
	{
		this.status = status;
		Log.i("TaxiLog", "switchStatus: " + this.status);
		declineBtn.setEnabled(false);
		onHisWayBtn.setEnabled(false);
		arrivedBtn.setEnabled(false);
		startBtn.setEnabled(false);
		finishBtn.setEnabled(false);

		declineBtn.setBackgroundResource(R.drawable.blackbutton);
		onHisWayBtn.setBackgroundResource(R.drawable.blackbutton);
		arrivedBtn.setBackgroundResource(R.drawable.blackbutton);
		startBtn.setBackgroundResource(R.drawable.blackbutton);
		finishBtn.setBackgroundResource(R.drawable.blackbutton);

		// Decline is offered in each state before the ride runs. Canceled and finished leave every
		// button disabled, and any unlisted status enables only decline.
		switch (this.status)
		{
		case Constants.STATUS_RUNNING:
			declineBtn.setEnabled(false);
			finishBtn.setEnabled(true);

			finishBtn.setBackgroundResource(R.drawable.redbutton);
			break;
		case Constants.STATUS_ACCEPTED:
			declineBtn.setEnabled(true);
			onHisWayBtn.setEnabled(true);

			declineBtn.setBackgroundResource(R.drawable.redbutton);
			onHisWayBtn.setBackgroundResource(R.drawable.orangebutton_drier);
			break;
		case Constants.STATUS_DRIVER_ARRIVED:
			declineBtn.setEnabled(true);
			startBtn.setEnabled(true);

			declineBtn.setBackgroundResource(R.drawable.redbutton);
			startBtn.setBackgroundResource(R.drawable.greenbutton);
			break;
		case Constants.STATUS_DRIVER_ON_HIS_WAY:
			declineBtn.setEnabled(true);
			arrivedBtn.setEnabled(true);

			declineBtn.setBackgroundResource(R.drawable.redbutton);
			arrivedBtn.setBackgroundResource(R.drawable.orangebutton_drier);
			break;
		case Constants.STATUS_CANCELED:
		case Constants.STATUS_FINISHED:
			break;
		default:
			declineBtn.setEnabled(true);
		}
	}

	/**
	 * Callers pass the negated web-service reply, so a reply of -3 shows errors[3]. An index
	 * outside the array throws inside the try, and no toast is shown.
	 */
	private void showToast(int errorId)
	{
		try
		{
			String[] errors = getResources().getStringArray(R.array.errors);
			String error = errors[errorId];
			Toast toast = Toast.makeText(VirtualTaximeter.this, error, Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Every step follows one pattern: a confirmation dialog, then a web call on a worker thread
	 * whose reply becomes msg.what on a UI-thread Handler. A positive reply updates ride and
	 * order, saves both and advances the buttons; anything else shows an error toast.
	 */
	private class OnDriverStateChangedListener implements View.OnClickListener
	{

		int state;
		/**
		 * Resolved when the listener is built, which happens in onCreate after setContentView, so
		 * the resources are available.
		 */
		private final String PLEASE_WAIT = getString(R.string.please_wait);
		private final String PLEASE_WAIT_DESCRIPTION = getString(R.string.please_wait_description);

		public OnDriverStateChangedListener(int state)
		{
			this.state = state;
		}

		@Override
		public void onClick(View v)
		{
			switch (state)
			{
			case Constants.STATUS_CANCELED:
				onStateCanceled();
				break;
			case Constants.STATUS_DRIVER_ON_HIS_WAY:
				onStateDriverOnHisWay();
				break;
			case Constants.STATUS_DRIVER_ARRIVED:
				onStateDriverArrived();
				break;
			case Constants.STATUS_RUNNING:
				onStateRunning();
				break;
			case Constants.STATUS_FINISHED:
				onStateFinished();
				break;
			}
		}
		
		/**
		 * On success the status becomes finished, the meter thread is interrupted, the ride is
		 * saved and the activity closes.
		 */
		private void onStateFinished()
		{
			final QuestionDialog questionDialog = new QuestionDialog(VirtualTaximeter.this);
			questionDialog.setTitle(getString(R.string.exit));
			questionDialog.setMessage(getString(R.string.exit_question));
			questionDialog.setOnAcceptClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					final ProgressDialog progress = ProgressDialog.show(VirtualTaximeter.this, PLEASE_WAIT, PLEASE_WAIT_DESCRIPTION, true);
					final Handler handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (msg.what > 0)
							{
								status = Constants.STATUS_FINISHED;
								ride.setRideStatus(status);
								order.setOrderStatus(Constants.STATUS_FINISHED);
								rideThread.interrupt();
								saveRideToDatabase();
								
								questionDialog.dismiss();
								switchStatus(status);
								questionDialog.dismiss();
								Toast.makeText(getApplicationContext(), getString(R.string.course_completed), Toast.LENGTH_LONG).show();
								finish();
							}
							else
							{
								showToast(-msg.what);
							}
						}
					};
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							final int response = WebService.driverEndTrip(ride, orderID);
							handler.sendEmptyMessage(response);
							// Runs after the reply is queued, so the dialog closes from the worker
							// thread while the handler works on the UI thread.
							progress.dismiss();
						}
					}).start();
					questionDialog.dismiss();
					
				}
			});
			questionDialog.show();	
		}

		private void onStateRunning()
		{
			// Starting requires a chosen tariff; TARIFF_NONE, set when a ride has no locations,
			// falls outside this range and triggers the hint toast.
			if (tariff < Constants.TARIFF_1 || tariff > Constants.TARIFF_4)
			{
				Toast toast = Toast.makeText(VirtualTaximeter.this, getString(R.string.set_tariff_info), Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			final QuestionDialog questionDialog = new QuestionDialog(VirtualTaximeter.this);
			questionDialog.setTitle(getString(R.string.running));
			questionDialog.setMessage(getString(R.string.running_question));
			questionDialog.setOnAcceptClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					final ProgressDialog progress = ProgressDialog.show(VirtualTaximeter.this, PLEASE_WAIT, PLEASE_WAIT_DESCRIPTION, true);
					final Handler runningHandler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							Log.e("PolandTaxi", "msg.what: " + msg.what);
							// a positive reply is the id of the new trip
							if (msg.what > 0)
							{
								ride.setRideID(msg.what);
								// The start time set here is what locationEvent subtracts to
								// compute each location's duration.
								ride.setRideTimeStart(new Date().getTime());
								ride.setRideStatus(Constants.STATUS_RUNNING);
								order.setOrderStatus(Constants.STATUS_RUNNING);
								saveRideToDatabase();
								
								// The meter thread reports to the activity-wide handler, which
								// updates the informations text.
								if (rideThread == null || !rideThread.isRunning())
								{
									rideThread = new RideThread(VirtualTaximeter.this.getApplicationContext(), handler, driver, ride);
									rideThread.start();
								}
								switchStatus(Constants.STATUS_RUNNING);
							}
							else
							{
								showToast(-msg.what);
							}
						}
					};
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							final int tripID = WebService.driverStartTrip(orderID);
							runningHandler.sendEmptyMessage(tripID);
							progress.dismiss();
						}
					}).start();
					questionDialog.dismiss();
				}
			});
			questionDialog.show();
		}

		/**
		 * Unlike the other steps it does not assign status directly; switchStatus stores the new
		 * value.
		 */
		private void onStateDriverArrived()
		{
			final QuestionDialog questionDialog = new QuestionDialog(VirtualTaximeter.this);
			questionDialog.setTitle(getString(R.string.driver_arrived));
			questionDialog.setMessage(getString(R.string.driver_arrived_question));
			questionDialog.setOnAcceptClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					final ProgressDialog progress = ProgressDialog.show(VirtualTaximeter.this, PLEASE_WAIT, PLEASE_WAIT_DESCRIPTION, true);
					final Handler handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (msg.what > 0)
							{
								ride.setRideStatus(Constants.STATUS_DRIVER_ARRIVED);
								order.setOrderStatus(Constants.STATUS_DRIVER_ARRIVED);
								saveRideToDatabase();
								
								switchStatus(Constants.STATUS_DRIVER_ARRIVED);
							}
							else
							{
								showToast(-msg.what);
							}
						}
					};
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							final int response = WebService.driverArrived(orderID);
							handler.sendEmptyMessage(response);
							progress.dismiss();
						}
					}).start();
					questionDialog.dismiss();
				}
			});
			questionDialog.show();
		}

		private void onStateDriverOnHisWay()
		{
			final QuestionDialog questionDialog = new QuestionDialog(VirtualTaximeter.this);
			questionDialog.setTitle(getString(R.string.driver_on_his_way));
			questionDialog.setMessage(getString(R.string.driver_on_his_way_question));
			questionDialog.setOnAcceptClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					final ProgressDialog progress = ProgressDialog.show(VirtualTaximeter.this, PLEASE_WAIT, PLEASE_WAIT_DESCRIPTION, true);
					final Handler handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (msg.what > 0)
							{
								status = Constants.STATUS_DRIVER_ON_HIS_WAY;
								ride.setRideStatus(status);
								order.setOrderStatus(status);
								saveRideToDatabase();
								
								switchStatus(status); 
							}
							else
							{
								showToast(-msg.what);
							}
						}
					};
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							final int response = WebService.driverOnMyWay(orderID);
							handler.sendEmptyMessage(response);
							progress.dismiss();
						}
					}).start();
					questionDialog.dismiss();
				}
			});
			questionDialog.show();
		}

		/**
		 * On success the order is saved as canceled and the activity closes; a failure keeps the
		 * screen and shows the error.
		 */
		private void onStateCanceled()
		{
			final QuestionDialog questionDialog = new QuestionDialog(VirtualTaximeter.this);
			questionDialog.setTitle(getString(R.string.cancel_order));
			questionDialog.setMessage(getString(R.string.cancel_order_question));
			questionDialog.setOnAcceptClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					final ProgressDialog progress = ProgressDialog.show(VirtualTaximeter.this, PLEASE_WAIT, PLEASE_WAIT_DESCRIPTION, true);
					final Handler handler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (msg.what > 0)
							{
								status = Constants.STATUS_CANCELED;
								ride.setRideStatus(status);
								order.setOrderStatus(status);
								saveRideToDatabase();
								
								questionDialog.dismiss();
								switchStatus(status);
								finish();
							}
							else
							{
								showToast(-msg.what);
							}
						}
					};
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							final int response = WebService.driverCancelOrder(orderID);
							handler.sendEmptyMessage(response);
							progress.dismiss();
						}
					}).start();
					questionDialog.dismiss();
				}
			});
			questionDialog.show();
		}
	}

	/**
	 * Passes its constant to setTariff, which ignores values outside the allowed range.
	 */
	private class TariffOnClickListener implements View.OnClickListener
	{
		int tariff;

		public TariffOnClickListener(int i)
		{
			this.tariff = i;
		}

		@Override
		public void onClick(View v)
		{
			VirtualTaximeter.this.setTariff(tariff);

		}
	}
	
	@Override
	public void locationEvent(android.location.Location location)
	{
		// positions are only recorded while the ride is running
		if(status == Constants.STATUS_RUNNING)
		{
			// Each fix becomes a location tied to the current ride id, with its coordinates,
			// wall-clock time and milliseconds elapsed since the ride started.
			Location loc = new Location();
			loc.setRideID(this.ride.getRideID());
			loc.setLocationLat(location.getLatitude());
			loc.setLocationLng(location.getLongitude());
			loc.setLocationTime(new Date().getTime());
			loc.setDuration(new Date().getTime()-ride.getRideTimeStart());			
			GregorianCalendar gc = new GregorianCalendar();

			// On a weekend tariff the stored value is offset by 2; for example, tariff 1 is saved
			// as 3, and setTariff subtracts the 2 again when it reads it back.
			if (Tools.isWeekendTariff(gc)){
				loc.setLocationTariff(tariff+2);
			} else {
				loc.setLocationTariff(tariff);
			}
			
			
			this.locations.add(loc);
		}
		
	}
	/**
	 * Builds "time distance cost currency" for the informations line, with time in milliseconds
	 * and distance in meters.
	 */
	private void setInformationText(long time, double distance, double cost)
	{
		// The cast applies before the division, so 125000 ms becomes 125 seconds.
		String informations = Units.secondsToString((int) time / 1000);
		informations += " " + Units.metersToString((int) distance);
		// Two decimals, with any comma from the locale turned into a dot; for example, 12.5 gives
		// "12,50" in such a locale and is shown as "12.50".
		informations += " " + String.format("%.2f", cost).replace(",", ".") + " " + getString(R.string.currency);
		tvInformations.setText(informations);
	}
	
	/**
	 * Writes the current ride and order to the local database. A failure is caught and ignored,
	 * and the caller goes on with the in-memory values already changed.
	 */
	private void saveRideToDatabase()
	{
		try
		{
			DatabaseAdapter databaseAdapter = new DatabaseAdapter(getApplicationContext());
			databaseAdapter.open();
			
			databaseAdapter.insertOrUpdateDatabaseObject(ride);
			databaseAdapter.insertOrUpdateDatabaseObject(order);
			
			databaseAdapter.close();
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Reacts to the NEW_ORDERS broadcast by rereading this order; only a canceled status produces
	 * a dialog.
	 */
	private class ServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("TaxiLog", "VirtualTaximeter ServiceReciver onReceive");
			DatabaseAdapter databaseAdapter = new DatabaseAdapter(getApplicationContext());
			databaseAdapter.open();
			Cursor cursor = databaseAdapter.getEntries(order.getTableName(), order.getTableColumns(), order.getTableColumns()[0] + " = " + orderID);

			if (cursor.moveToFirst())
			{
				order.fetchCursor(cursor);
				Log.i("TaxiLog", "order status: " + order.getOrderStatus());
			}
			
			cursor.close();
			databaseAdapter.close();
		   		
			// Names the order by start time, city and street. OK and dismissing both call
			// onBackPressed, which rereads the status and leaves because the order is canceled.
			if(order.getOrderStatus()==Constants.STATUS_CANCELED)
			{
				AlertDialog.Builder orderCanceled = new AlertDialog.Builder(VirtualTaximeter.this);
				orderCanceled.setTitle(getString(R.string.order_canceled));
				String message = getString(R.string.order)+":\n";
				
				CharSequence date  = DateFormat.format("MMM dd, yyyy kk:mm", new Date(order.getOrderStartTime()));
				message += date;
				
				message += " "+order.getOrderStartCity()+" "+order.getOrderStartStreet()+" "+getString(R.string.was_terminated_by_passenger);
				orderCanceled.setMessage(message);
				orderCanceled.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				});
				orderCanceled.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						onBackPressed();		
					}
				});
				orderCanceled.create().show();
			}
			
		}
	}
	
	/**
	 * Created when the activity is constructed, on the UI thread, so RideThread's messages update
	 * the view safely.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();

			// Missing keys default to zero, so an empty message shows zero time, distance and
			// cost.
			double distance = bundle.getDouble(DISTANCE, 0);
			long time = bundle.getLong(TIME, 0);
			double cost = bundle.getDouble(COST, 0);

			setInformationText(time, distance, cost);
		}
	};
}
