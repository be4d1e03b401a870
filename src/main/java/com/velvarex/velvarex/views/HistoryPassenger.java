/*
 * Shows the passenger's ride history from the local database and refreshes it from the web service
 * each time the activity is created. onCreate fills the list from the cache at once. A worker
 * thread then downloads orders and rides, writes them to the database and posts a Bundle to the
 * main-thread handler. On SUCCESS the handler rereads the database, otherwise it shows an error
 * toast, so the list is filled from the database and never directly from the download.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.adapters.ArrayHistoryPassengerAdapter;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.webservice.WebService;

import java.util.ArrayList;
import java.util.Date;

public class HistoryPassenger extends Activity {

    private ArrayHistoryPassengerAdapter adapter;
    private ArrayList<Ride> rides;
    private ListView listView;
    private TextView emptyListTextView;

    /**
     * Built with the activity on the main thread, so it may touch the views; it reads the SUCCESS
     * and ERROR_MESSAGE keys that the worker puts in the Bundle.
     */
    private Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {

	    if (msg.getData().getBoolean("SUCCESS", false)) {
		loadFromDB();

	    } else {
		// ERROR_MESSAGE is set only by the worker's outer catch; the other failures fall back to
		// the generic synchronize_error text.
		String s = (msg.getData().getString("ERROR_MESSAGE") != null) ? msg
			.getData().getString("ERROR_MESSAGE") : getString(R.string.synchronize_error);
		Toast.makeText(HistoryPassenger.this, s, Toast.LENGTH_LONG)
			.show();
	    }
	}

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.history_passenger_list_layout);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	listView = (ListView) findViewById(R.id.historyPassengerListLayoutListView);
	rides = new ArrayList<Ride>();
	adapter = new ArrayHistoryPassengerAdapter(this,
		R.layout.history_passenger_list_item_layout, rides);
	listView.setAdapter(adapter);

	emptyListTextView = (TextView) findViewById(R.id.historyPassengerListLayout_emptyListTV);

	// Shows cached rides right away, before the slower download below finishes.
	loadFromDB();

	Toast.makeText(this, getString(R.string.synchronizing),
		Toast.LENGTH_LONG).show();

	new Thread(new Runnable() {

	    public void run() {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();

		try {
		    ArrayList<Order> orders = WebService.passengerOrders(HistoryPassenger.this, 0L, new Date().getTime(), "desc");
		    
		    ArrayList<Ride> rides = WebService.synchronizeOrder();

		    DatabaseAdapter da = new DatabaseAdapter(HistoryPassenger.this);
		    da.open();

		    // Each order is upserted; an exception stops the loop but only prints its trace and
		    // leaves SUCCESS alone, which depends on the rides alone.
		    if (orders != null) {
			try {
			    for (int i = 0; i < orders.size(); i++) {
				Order order = orders.get(i);
				da.insertOrUpdateDatabaseObject(order);
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		    
		    // The rides table is emptied before reinserting, so the list matches the server. If
		    // rides is null, the cached rides stay and SUCCESS is false.
		    if (rides != null) {
			da.deleteAllEntries("ms_velvarex_rides");
			
			try {

			    for (int i = 0; i < rides.size(); i++) {
				Ride ride = rides.get(i);
				da.insertOrUpdateDatabaseObject(ride);
			    }

			    bundle.putBoolean("SUCCESS", true);
			} catch (Exception e) {
			    e.printStackTrace();
			    bundle.putBoolean("SUCCESS", false);
			}
		    } else {
			bundle.putBoolean("SUCCESS", false);
		    }
		    
		    da.close();

		    
		} catch (Exception e) {
		    bundle.putBoolean("SUCCESS", false);
		    // The code from findException is negated to index the errors array, e.g. a code of -2
		    // reads errors[2].
		    bundle.putString("ERROR_MESSAGE", getResources().getStringArray(R.array.errors)[-Constants.findException(e)]);
		}

		msg.setData(bundle);
		handler.sendMessage(msg);
	    }
	}).start();
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Runs after onCreate too, so a first start reads the database twice; a later resume shows
	// whatever the last sync stored.
	loadFromDB();
    }
    
    @Override
    public void onBackPressed() {
	MenuTabPassenger.destroyApp();
    }
    
    private void loadFromDB() {

	try {
	    // If opening or reading throws, the catch leaves rides unchanged, and notifyDataSetChanged
	    // below still runs.
	    DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
	    databaseAdapter.open();
	    ArrayList<Ride> newRides = databaseAdapter.getRidesList();
	    databaseAdapter.close();

	    rides.clear();
	    rides.addAll(newRides);

	    if (newRides.size() > 0)
		emptyListTextView.setVisibility(View.GONE);
	    else
		emptyListTextView.setVisibility(View.VISIBLE);
	} catch(Exception e) {
	    
	}

	adapter.notifyDataSetChanged();

    }

}
