/*
 * Driver's order list tab. It shows orders from the local database in a ListView through
 * ArrayOrdersAdapter, reloading on every resume and every NEW_ORDERS broadcast, and passes each
 * GPS fix to the adapter. Orders returned by getOrdersDOHWorAccepptedOrRunning take priority;
 * pending orders are shown only when there are none of those, with a sound when hasAnyNewObject
 * reports a change.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velvarex.velvarex.adapters.ArrayOrdersAdapter;
import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.gpslocation.GpsLocation;
import com.velvarex.velvarex.gpslocation.IGpsLocationListener;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.util.NotificationHandler;

import java.util.ArrayList;

public class OrdersList extends Activity implements IGpsLocationListener
{
	private ListView ordersListView;
	private ArrayOrdersAdapter arrayOrdersAdapter;
	/**
	 * Backing collection of the adapter; it is changed in place and then notifyDataSetChanged is
	 * called.
	 */
	private Orders list;

	private TextView emptyListTextView;

	private ServiceReceiver serviceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.orders_list_layout);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		ordersListView = (ListView)this.findViewById(R.id.ordersListLayoutListView);
		emptyListTextView = (TextView)this.findViewById(R.id.ordersListLayout_emptyListTV);

		list = new Orders();
		arrayOrdersAdapter = new ArrayOrdersAdapter(this, R.layout.orders_list_item_layout, null, list);
		ordersListView.setAdapter(arrayOrdersAdapter);

		// The listener and the receiver registered here are both removed in onDestroy.
		GpsLocation.getInstance().addListener(this);

		serviceReceiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter("com.velvarex.velvarex.NEW_ORDERS");
		registerReceiver(serviceReceiver, filter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.loadOrdersFromDB();
	}

	@Override
	protected void onDestroy()
	{
		GpsLocation.getInstance().removeListener(this);
		unregisterReceiver(serviceReceiver);
		super.onDestroy();
	}

	public void loadOrdersFromDB()
	{
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
		databaseAdapter.open();

		ArrayList<Order> notPendingOrders = databaseAdapter.getOrdersDOHWorAccepptedOrRunning();

		// Example: 2 such orders and 5 pending ones means only the 2 are shown, and no sound
		// plays.
		if(notPendingOrders.size() > 0)
		{
			list.clear();
			list.addAll(notPendingOrders);
			arrayOrdersAdapter.notifyDataSetChanged();
		}
		else
		{

			ArrayList<Order> newList = databaseAdapter.getOrdersPending();
			// Checked before the list is replaced, so the fresh pending list is compared with what
			// was on screen.
			if(list.hasAnyNewObject(newList))
			{
				NotificationHandler.startSoundNotification(getApplicationContext(), 234234);
			}

			list.clear();
			list.addAll(newList);
			arrayOrdersAdapter.notifyDataSetChanged();
		}

		databaseAdapter.close();

		// The empty-list text shows only when both queries returned nothing.
		if(list.size() > 0)
		{
			emptyListTextView.setVisibility(View.GONE);
		}
		else
		{
			emptyListTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void locationEvent(Location location)
	{
		arrayOrdersAdapter.setLocation(location);
	}

	@Override
	public void onBackPressed()
	{
		// Back ends the whole driver session through MenuTaxi rather than closing just this tab.
		MenuTaxi.destroyApp();
	}

	private class ServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("Melrora", "OrdersList onReceive");

			loadOrdersFromDB();
		}
	}
}
