/*
 * Shows a list of Order objects as rows with the order's start time, start city and start street.
 * getView inflates the row layout given to the constructor only when no recycled view is supplied,
 * and keeps the three TextViews in a ViewHolder stored as the view's tag. Recycled views take
 * their holder back from the tag and are simply refilled.
 */
package com.velvarex.velvarex.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.views.R;

import java.util.Date;

public class ArrayAddressHistoryAdapter extends ArrayAdapter<Order> {

	/**
	 * Although passed as textViewResourceId, this id is inflated as the whole row layout, so it
	 * must contain the three address_history TextViews.
	 */
	private int resource;
	
	public ArrayAddressHistoryAdapter(Context context, int textViewResourceId, Orders objects) {
		super(context, textViewResourceId, objects);
		resource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder;
		
		Order order = getItem(position);

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null root the attach flag has no effect and the inflated layout root is
			// returned as the row.
			v = inflater.inflate(resource, null, true);
			
			holder = new ViewHolder();

			holder.dateTV = (TextView) v.findViewById(R.id.address_history_item_layout_date);
			holder.cityTV = (TextView) v.findViewById(R.id.address_history_item_layout_city);
			holder.streetTV = (TextView) v.findViewById(R.id.address_history_item_layout_street);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The start time is read as epoch milliseconds and shown in the device time zone; "kk" is
		// the 1 to 24 hour, so midnight prints as 24:00.
		holder.dateTV.setText(DateFormat.format("MMM dd, yyyy kk:mm",
				new Date(order.getOrderStartTime())));
		
		// A null value and the literal text "null" both count as missing, and a missing field is
		// shown empty so a recycled TextView does not keep the previous row's text.
		if(order.getOrderStartCity() != null && !order.getOrderStartCity().equals("null"))
			holder.cityTV.setText(order.getOrderStartCity());
		else
			holder.cityTV.setText("");
		
		if(order.getOrderStartStreet() != null && !order.getOrderStartStreet().equals("null"))
			holder.streetTV.setText(order.getOrderStartStreet());
		else
			holder.streetTV.setText("");

		return v;
	}

	/**
	 * Caches the row's TextViews so findViewById runs once per inflated view rather than on every
	 * bind.
	 */
	static class ViewHolder{

		  public TextView dateTV;
		  public TextView cityTV;
		  public TextView streetTV;
	
		}
}
