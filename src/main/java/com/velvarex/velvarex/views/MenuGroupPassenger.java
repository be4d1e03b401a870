/*
 * Shows the passenger's ordering screens inside one activity. Each screen is started as an
 * embedded activity, its window's decor view is shown, and the history list serves as a back
 * stack. onCreate reads the passenger id, opens simple search, starts PassengerService and
 * registers a receiver for its broadcasts. Each broadcast that carries an order count reloads the
 * orders whose status is neither 4 nor 5 from the database. The reload then switches between the
 * simple search and active order screens, and opens RateRide when the active order disappears
 * while this activity is visible. The static group field lets embedded screens reach the current
 * instance.
 */
package com.velvarex.velvarex.views;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velvarex.velvarex.backgroundworkers.PassengerService;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;

import java.util.ArrayList;

public class MenuGroupPassenger extends ActivityGroup
{
	private static final int SIMPLE_SEARCH = 0;
	private static final int ADVANCED_SEARCH = 1;
	private static final int ACTIVE_ORDER = 2;

	/**
	 * Records which screen kind was last opened, as one of the three constants above;
	 * loadOrdersFromDB compares it to decide whether a screen switch is needed.
	 */
	private int activedView;

	/**
	 * Back stack of shown views; the last entry is the one on screen.
	 */
	private ArrayList<View> history;
	public static MenuGroupPassenger group;

	private int passengerId;

	ServiceReceiver serviceReceiver;

	/**
	 * Set true in onCreate and onResume and false in onStop; its only use is deciding whether
	 * RateRide may be launched.
	 */
	private boolean activityVisible = false;

	/**
	 * Order found by the previous loadOrdersFromDB call, or null; it is read before being
	 * overwritten, so RateRide gets the id of the order that just left the table.
	 */
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		history = new ArrayList<View>();
		group = this;

		this.passengerId = this.getIntent().getIntExtra("passenger_id", -1);

		Log.i("Melrora", "PassengerId: " + passengerId);

		goToTaxiSimpleSearch();

		// The receiver registered next is unregistered in stopPassengerService, which onDestroy
		// calls together with stopping the service.
		startPassengerService(this.passengerId);

		serviceReceiver = new ServiceReceiver();
		registerReceiver(serviceReceiver, new IntentFilter("com.velvarex.velvarex.backgroundworkers.PassengerService.NEW_ORDERS"));

		activityVisible = true;
	}

	@Override
	public void onResume()
	{
		activityVisible = true;

		if(TaxiSimpleSearch.instance != null)
		{
			TaxiSimpleSearch.instance.onResume();
		}

		super.onResume();
	}

	@Override
	protected void onStop()
	{
		activityVisible = false;

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		stopPassengerService();
		super.onDestroy();
	}

	/**
	 * With clear true the stack restarts with v as its only entry, so pressing back there leaves
	 * the app; with false, v is pushed on top.
	 */
	public void replaceView(View v, boolean clear)
	{
		if(clear)
		{
			this.history.clear();
		}

		this.history.add(v);
		setContentView(v);
	}

	/**
	 * Pops the top view and shows the one beneath it; for example, with [simple, advanced], back
	 * removes advanced and shows simple. With one entry or none, it hands control to
	 * MenuTabPassenger.destroyApp, which logs out.
	 */
	public void back()
	{
		Log.i("Melrora", "MenuGroupPassenger back(), history.size() = " + history.size());

		if(history.size() > 1)
		{
			history.remove(history.size() - 1);
			setContentView(history.get(history.size() - 1));
		}
		else
		{
			MenuTabPassenger.destroyApp();
		}
	}

	private void startPassengerService(int passengerID)
	{
		Intent serviceIntent = new Intent(this, PassengerService.class);
		serviceIntent.putExtra("passenger_id", passengerID);
		startService(serviceIntent);
	}

	private void stopPassengerService()
	{
		Intent serviceIntent = new Intent(this, PassengerService.class);
		unregisterReceiver(serviceReceiver);
		stopService(serviceIntent);
	}

	public void goToTaxiSimpleSearch()
	{
		Log.i("Melrora", "goToTaxiSimpleSearch");

		activedView = SIMPLE_SEARCH;
		Intent intent = new Intent(getContext(), TaxiSimpleSearch.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("passenger_id", this.passengerId);

		final View view = getView("Taxi Simple Search", intent);
		this.replaceView(view, true);
	}

	/**
	 * The only screen opened without clearing the stack, so it is the one back() can return from.
	 */
	public void goToTaxiAdvancedSearch(int passengerId)
	{
		Log.i("Melrora", "goToAdvancedTaxiSearch");

		activedView = ADVANCED_SEARCH;
		Intent intent = new Intent(getContext(), TaxiSearch.class);
		intent.putExtra("passenger_id", passengerId);

		final View view = getView("Taxi Advanced Search", intent);
		this.replaceView(view, false);
	}

	public void goToActiveOrder()
	{
		Log.i("Melrora", "goToActiveOrder");

		activedView = ACTIVE_ORDER;
		Intent intent = new Intent(this, ActiveOrder.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("passenger_id", this.passengerId);

		final View view = getView("Active Order", intent);
		this.replaceView(view, true);
	}

	@Override
	public void onBackPressed()
	{
		Log.i("PolandTaxi", "MenuGroupPassenger onBackPressed");

		group.back();
	}

	/**
	 * Returns the hosting tab activity when this runs inside one, otherwise this activity.
	 */
	public Context getContext()
	{
		return getParent() != null ? getParent() : this;
	}

	/**
	 * The title is the id under which the local activity manager keeps the embedded activity.
	 */
	public View getView(String title, Intent intent)
	{
		return getLocalActivityManager().startActivity(title, intent).getDecorView();
	}

	public void loadOrdersFromDB()
	{
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
		databaseAdapter.open();
		// Orders whose status is neither 4 nor 5
		Cursor cursor = databaseAdapter.getEntries(
				"ms_velvarex_orders",
				DatabaseAdapter.ORDERS_COLUMNS, 
				"OrderStatus != 4 and OrderStatus != 5"
				);

		// Every matching row is parsed, but tempOrder ends up holding only the last one; below,
		// only whether any row matched drives the branch.
		Order tempOrder = null;

		if(cursor.moveToFirst())
		{
			do
			{
				Order order = new Order();
				order.fetchCursor(cursor);

				tempOrder = order;
			}
			while(cursor.moveToNext());
		}

		cursor.close();
		databaseAdapter.close();

		// Example: a matching order appears while simple search is shown, so the active order
		// screen opens; if none remain while the active order screen is shown, simple search
		// returns.
		if(tempOrder != null && activedView != ACTIVE_ORDER)
		{
			goToActiveOrder();
		}
		else if(tempOrder == null && activedView == ACTIVE_ORDER)
		{
			goToTaxiSimpleSearch();

			if(activityVisible)
			{
				Intent intent = new Intent(this, RateRide.class);

				// The field order still holds the previous call's result here, because it is
				// updated only at the end of this method.
				intent.putExtra("order_id", order.getOrderID());

				startActivity(intent);
			}
		}

		this.order = tempOrder;
	}

	private class ServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int ordersCount = intent.getIntExtra("com.velvarex.velvarex.backgroundworkers.PassengerService.NEW_ORDERS_COUNT", -1);

			// -1 is the default for a missing extra, so broadcasts without a count do not trigger
			// a reload.
			if(ordersCount != -1)
			{
				loadOrdersFromDB();
			}
		}
	}
}
