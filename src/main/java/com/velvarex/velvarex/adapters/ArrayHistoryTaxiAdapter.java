/*
 * Shows the driver's past rides, each row with date, from and to addresses and the ride price. A
 * Ride holds only an order ID, so getView opens the database, reads that Order, and closes cursor
 * and database before building the row. Rows are reused through a ViewHolder tag and every
 * displayed field is rewritten on each bind, with the distance field always hidden.
 */
package com.velvarex.velvarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.views.R;

import java.util.Date;
import java.util.List;

public class ArrayHistoryTaxiAdapter extends ArrayAdapter<Ride> {

	/**
	 * Used to construct the per-row DatabaseAdapter; package-private, unlike resource.
	 */
	Context context;
	private int resource;

	public ArrayHistoryTaxiAdapter(Context context, int textViewResourceId,
			List<Ride> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		resource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder;
		Ride ride = getItem(position);

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(resource, null, true);
			
			holder = new ViewHolder();
			holder.dateText = (TextView) v.findViewById(R.id.history_taxi_list_item_layout_date);
			holder.fromText = (TextView) v.findViewById(R.id.history_taxi_list_item_layout_from);
			holder.toText = (TextView) v.findViewById(R.id.history_taxi_list_item_layout_to);
			holder.distanceText = (TextView) v.findViewById(R.id.history_taxi_list_item_layout_rideDistance);
			holder.prizeText = (TextView) v.findViewById(R.id.history_taxi_list_item_layout_ridePrize);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Opened fresh for each getView call and closed below before any view is touched.
		DatabaseAdapter databaseAdapter = new DatabaseAdapter(context);
		databaseAdapter.open();
		
		Order order = new Order();
		// When the lookup finds no row, the empty Order created above supplies the date and
		// address values.
		Cursor cursor = databaseAdapter.getOrderByOrderID(ride.getOrderID());
		if (cursor.moveToFirst()) {
			order.fetchCursor(cursor);
		}
		
		cursor.close();
		databaseAdapter.close();
		
		holder.dateText.setText(DateFormat.format("MMM dd, yyyy kk:mm",
				new Date(order.getOrderStartTime())));
		
		// Builds "city street" lines: a null or literal "null" part is skipped, so a city alone
		// leaves a trailing space and no parts at all leaves an empty line.
		String from = "";
		String to = "";
		
		if(order.getOrderStartCity() != null && !order.getOrderStartCity().equals("null")){
			from = from.concat(order.getOrderStartCity()).concat(" ");
		}

		if(order.getOrderStartStreet() != null && !order.getOrderStartStreet().equals("null")){
			from = from.concat(order.getOrderStartStreet());
		}
		
		if(order.getOrderEndCity() != null && !order.getOrderEndCity().equals("null")){
			to = to.concat(order.getOrderEndCity()).concat(" ");
		}

		if(order.getOrderEndStreet() != null && !order.getOrderEndStreet().equals("null")){
			to = to.concat(order.getOrderEndStreet());
		}		
		
		holder.fromText.setText(from);
		holder.toText.setText(to);
		
		// Reset to GONE on every bind so recycled rows stay consistent.
		holder.distanceText.setVisibility(View.GONE);
		
		// Two decimals in the default locale, with a decimal comma turned into a dot, so 7.0
		// prints as "7.00" whatever the locale.
		holder.prizeText.setText(String.format("%.2f", ride.getRidePrice()).replace(",", "."));

		return v;
	}

	/**
	 * Cached views for one row, set when the layout is inflated and read back from the tag
	 * afterwards.
	 */
	static class ViewHolder {
		public TextView dateText;
		public TextView fromText;
		public TextView toText;
		public TextView distanceText;
		public TextView prizeText;
		public TextView fromTitle;
		public TextView toTitle;
		public TextView distanceTitle;
		public TextView prizeTitle;
		public TextView ratingTitle;

	}
}
