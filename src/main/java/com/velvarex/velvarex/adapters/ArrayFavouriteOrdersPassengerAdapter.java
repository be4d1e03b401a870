/*
 * Lists favourite orders for a passenger, each row showing the start time, a "from" line and a
 * "to" line. getView inflates the constructor's layout only when no recycled view arrives, caching
 * the three TextViews in a ViewHolder tag. The address lines are rebuilt from city and street on
 * every bind, so a recycled row never keeps the previous order's text.
 */
package com.velvarex.velvarex.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.views.R;

import java.util.Date;
import java.util.List;

public class ArrayFavouriteOrdersPassengerAdapter extends ArrayAdapter<Order> {

/**
 * Layout id inflated for every row, not a single TextView id as the constructor parameter name
 * suggests.
 */
private int resource;
	
	public ArrayFavouriteOrdersPassengerAdapter(Context context,
			int textViewResourceId, List<Order> objects) {
		super(context, textViewResourceId, objects);
		resource = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder;
		Order order = getItem(position);
		
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(resource, null, true);
			
			holder = new ViewHolder();
			holder.timeStart = (TextView) v.findViewById(R.id.orders_favourites_passenger_list_item_layout_timeStart);
			holder.fromText = (TextView) v.findViewById(R.id.orders_favourites_passenger_list_item_layout_from);
			holder.toText = (TextView) v.findViewById(R.id.orders_favourites_passenger_list_item_layout_to);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		holder.timeStart.setText(DateFormat.format("MMM dd, yyyy kk:mm", new Date(order.getOrderStartTime())));
		
		// Each line is "city street": city "Gdansk" with street "Main St" gives "Gdansk Main St",
		// a missing street leaves "Gdansk " with its trailing space, and a null or literal "null"
		// value for both gives "".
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
		
		// Always set, even when empty, so a reused view is cleared.
		holder.fromText.setText(from);
		holder.toText.setText(to);
		
		return v;
	}
	
	/**
	 * Holds the row's three TextViews, filled once at inflation and read back from the view tag.
	 */
	static class ViewHolder{

		  public TextView timeStart;
		  public TextView fromText;
		  public TextView toText;
		
	}
}
