/*
 * Shows a list of addresses taken from past orders, and lets the user pick one to fill a shared
 * Place and a caller-supplied TextView. The constructor binds an adapter to an empty Orders list
 * and then calls getAddresses, which fills that list from two grouped queries on the orders table,
 * sorts it and refreshes the adapter. A click on a row copies that order's start fields into the
 * Place, writes a formatted summary into the TextView and closes the dialog, so the caller reads
 * its result from the objects it passed in.
 */
package com.velvarex.velvarex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvarex.velvarex.adapters.ArrayAddressHistoryAdapter;
import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Place;
import com.velvarex.velvarex.util.Compare;
import com.velvarex.velvarex.views.R;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;

public class AddressHistoryDialog extends Dialog {

	private Orders orders;
	private ListView addressList;
	private ArrayAddressHistoryAdapter addressAdapter;
	
	private TextView displayInformation;
	private Place place;
	
	private TextView emptyListTextView;
	
	public AddressHistoryDialog(final Context context, TextView displayInfo, Place place){
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_history_layout);
		
		this.place = place;
		
		this.displayInformation = displayInfo;
		
		emptyListTextView = (TextView) findViewById(R.id.addressHistoryLayout_emptyListTV);
		
		orders = new Orders();
		addressList = (ListView) findViewById(R.id.addressHistoryLayoutListView);
		// The adapter wraps the same Orders instance that getAddresses later fills, so
		// notifyDataSetChanged is enough to show the loaded rows.
		addressAdapter = new ArrayAddressHistoryAdapter(context, R.layout.address_history_item_layout, orders);
		addressList.setAdapter(addressAdapter);
		
		addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Order order = (Order) parent.getItemAtPosition(position);
				AddressHistoryDialog.this.place.setPlaceCity(order.getOrderStartCity());
				AddressHistoryDialog.this.place.setPlaceStreet(order.getOrderStartStreet());
				AddressHistoryDialog.this.place.setPlaceLat(order.getOrderStartLat());
				AddressHistoryDialog.this.place.setPlaceLng(order.getOrderStartLng());
				String addressText = "";
				// Both a Java null and the literal text "null" count as missing, so neither ends
				// up in the summary; with city "Riga", street "Main 1" and lat 56.94651234 the
				// text becomes "Riga, Main 1  \nlat: 56.9465, lng: ...", since "#.####" keeps at
				// most four decimals.
				if(order.getOrderStartCity() != null && !order.getOrderStartCity().equals("null"))
					addressText = addressText + order.getOrderStartCity() + ", ";
				if(order.getOrderStartStreet() != null && !order.getOrderStartStreet().equals("null"))
					addressText = addressText + order.getOrderStartStreet();
				DecimalFormat df = new DecimalFormat("#.####");
				addressText = addressText + "  \nlat: " + df.format(order.getOrderStartLat()) + ", lng: " + df.format(order.getOrderStartLng());
				AddressHistoryDialog.this.displayInformation.setText(addressText);
				AddressHistoryDialog.this.dismiss();
			}
		});
		
		// Must run after emptyListTextView is looked up, because getAddresses sets its visibility.
		getAddresses();
	}
	
	/**
	 * Row count after loading; callers can check it for zero to see that there are no past
	 * addresses.
	 */
	public int getSize(){
		return addressAdapter.getCount();
	}
	
	private void getAddresses(){
		Date start = new Date();
		
		// One row per distinct pair of ORDERS_COLUMNS[2] and [3]; the second query groups on [6]
		// and [7] instead, and both sort on [1] descending.
		String groupBy = DatabaseAdapter.ORDERS_COLUMNS[2] + ", " 
				+ DatabaseAdapter.ORDERS_COLUMNS[3];
		String endGroupBy = DatabaseAdapter.ORDERS_COLUMNS[6] + ", " 
				+ DatabaseAdapter.ORDERS_COLUMNS[7];
		String orderBy = DatabaseAdapter.ORDERS_COLUMNS[1] + " DESC";
		
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(getContext());
		databaseAdapter.open();
		Cursor cursor = databaseAdapter.getEntries("ms_velvarex_orders", DatabaseAdapter.ORDERS_COLUMNS, null, null,
				groupBy, null, orderBy);
		if (cursor.moveToFirst()) {
			do {
				Order order = new Order();
				order.fetchCursor(cursor);
				orders.add(order);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		//end addresses
		cursor = databaseAdapter.getEntries("ms_velvarex_orders", DatabaseAdapter.ORDERS_COLUMNS, null, null,
				endGroupBy, null, orderBy);
		if (cursor.moveToFirst()) {
			do {
				Order order = new Order();
				order.fetchCursor(cursor);
				// An end address is added only if containsStartAddress reports no match in the
				// rows loaded so far and both its city and street are present and not "null".
				if(!orders.containsStartAddress(order.getOrderEndCity(), order.getOrderEndStreet()) && order.getOrderEndCity() != null &&
						!order.getOrderEndCity().equals("null") && order.getOrderEndStreet() != null && !order.getOrderEndStreet().equals("null")){
					// The end fields are copied into the start fields because the click handler
					// and the sort both read only the start fields.
					order.setOrderStartCity(order.getOrderEndCity());
					order.setOrderStartStreet(order.getOrderEndStreet());
					order.setOrderStartLat(order.getOrderEndLat());
					order.setOrderStartLng(order.getOrderEndLng());
					orders.add(order);
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		databaseAdapter.close();
		
		// The merged start and end rows are sorted again, because the database ordering applied to
		// each query separately.
		Collections.sort(orders, new Compare().new CompareStartTime(true));
		
		if(orders.size() > 0)
			emptyListTextView.setVisibility(View.GONE);
		else
			emptyListTextView.setVisibility(View.VISIBLE);

		Log.i("Melrora", "getAddresses: " + orders.size() + " in " + ((new Date()).getTime() - start.getTime()) + " s");
		addressAdapter.notifyDataSetChanged();
	}
}
