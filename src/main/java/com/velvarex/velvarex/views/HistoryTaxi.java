/*
 * The driver's counterpart of the passenger history: lists rides cached in the local database and
 * resyncs them from the web service when the activity is created. A worker thread fetches the
 * driver's orders and the rides, upserts the orders, empties and refills the rides table, and
 * posts SUCCESS or an error text to the main-thread handler. The handler then reloads the list
 * from the database or shows a toast. onCreate does not read the database itself; the first list
 * comes from onResume, which always follows it.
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

import com.velvarex.velvarex.adapters.ArrayHistoryTaxiAdapter;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.webservice.WebService;

import java.util.ArrayList;

public class HistoryTaxi extends Activity {

    private ArrayHistoryTaxiAdapter adapter;
    private ArrayList<Ride> rides;
    private ListView listView;
    private TextView emptyListTextView;

    /**
     * Runs on the main thread; a true SUCCESS triggers a reload from the database rather than
     * using the downloaded lists.
     */
    private Handler handler = new Handler() {

	@Override
	public void handleMessage(Message msg) {

	    if (msg.getData().getBoolean("SUCCESS", false)) {
		loadFromDB();

		
	    } else {
		
		String s = (msg.getData().getString("ERROR_MESSAGE") != null) ? msg.getData().getString("ERROR_MESSAGE") : getString(R.string.synchronize_error);
		Toast.makeText(HistoryTaxi.this, s, Toast.LENGTH_LONG).show();
	    }
	}

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.history_taxi_list_layout);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	listView = (ListView) findViewById(R.id.historyTaxiListLayoutListView);
	rides = new ArrayList<Ride>();
	adapter = new ArrayHistoryTaxiAdapter(this,
		R.layout.history_taxi_list_item_layout, rides);
	listView.setAdapter(adapter);
	
	emptyListTextView = (TextView) findViewById(R.id.historyTaxiListLayout_emptyListTV);
	
	Toast.makeText(this, getString(R.string.synchronizing),
		Toast.LENGTH_LONG).show();

	new Thread(new Runnable() {

	    public void run() {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();

		try {
		    ArrayList<Order> orders = WebService.driverOrders();
		    ArrayList<Ride> rides = WebService.synchronizeOrder();

		    DatabaseAdapter da = new DatabaseAdapter(HistoryTaxi.this);
		    da.open();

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
		    // The rides table is cleared before any insert, so rides no longer on the server
		    // disappear; the loop below then rebuilds it row by row.
		    da.deleteAllEntries("ms_velvarex_rides");
		    
		    if (rides != null) {
			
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
		    // Negates the findException code into an errors index, e.g. -4 reads errors[4]; the
		    // handler shows this message instead of the generic synchronize_error text.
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
	loadFromDB();
    }

    /**
     * Reads every cached ride, swaps them into the list and shows the empty label only when none
     * are stored; any exception from the database is left to the caller, here onResume or the
     * handler.
     */
    private void loadFromDB() {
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
	
	adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
	// Back leaves through the taxi menu's destroyApp, and the default back behaviour is not run.
	MenuTaxi.destroyApp();
    }
}
