/*
 * Binds each Order in a list to a row that shows its start time, pickup and destination addresses,
 * two distances and an optional note, and wires the row's two buttons to order actions. The status
 * picks the actions: a pending order offers accept or remove, and any other status offers continue
 * or cancel. Each action asks for confirmation in a QuestionDialog first. Service calls then run
 * on a new thread, and their outcome goes to a Handler, which writes the new status to the local
 * database and drops the order from the list. Accepting or continuing opens VirtualTaximeter with
 * the passenger and order ids.
 */
package com.velvarex.velvarex.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.dialogs.QuestionDialog;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Units;
import com.velvarex.velvarex.views.R;
import com.velvarex.velvarex.views.VirtualTaximeter;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Date;
import java.util.List;

public class ArrayOrdersAdapter extends ArrayAdapter<Order> {

	/**
	 * Caches a row's child views in the row's tag, so a recycled row is bound without searching
	 * its view tree again. Only the fields looked up in getView are filled; the rest stay null.
	 */
	static class ViewHolder {
		public TextView dateText;
		public TextView fromTitle, fromText;
		public TextView toTitle, toText;
		public TextView distanceToClientTitle, distanceToClientText;
		public TextView driveDistanceTitle, driveDistanceText;
		public ViewGroup extraLayout;
		public TextView extraText;
		public Button accept;
		public Button deny;
		public ViewGroup disabledPersonLayout;
	}

	/**
	 * Layout resource id that is inflated for each new row.
	 */
	private int resource;
	private Context context;
	/**
	 * Driver's position, used to measure the distance to each pickup point. It may be null, and
	 * then rows show the no-data text.
	 */
	private Location location;
	private Resources res;

	/**
	 * The id passed to the superclass is also kept as the row layout to inflate, so it must name a
	 * layout that contains every view id looked up in getView.
	 */
	public ArrayOrdersAdapter(Context context, int textViewResourceId, Location location, List<Order> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.resource = textViewResourceId;
		this.location = location;
		res = this.context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		// Final so that the listeners and handlers below act on this position's order, even after
		// the row view is recycled for another position.
		final Order order = getItem(position);

		// A null convertView means no recycled row is available, so a new one is inflated and its
		// views cached; otherwise the holder stored in the tag is reused.
		if (rowView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, attachToRoot has no effect, and the row is returned unattached
			// for the list to place.
			rowView = inflater.inflate(this.resource, null, true);
			viewHolder = new ViewHolder();
			viewHolder.dateText = (TextView) rowView.findViewById(R.id.orders_list_item_layout_date);
			viewHolder.fromText = (TextView) rowView.findViewById(R.id.orders_list_item_layout_from);
			viewHolder.toText = (TextView) rowView.findViewById(R.id.orders_list_item_layout_to);
			viewHolder.distanceToClientText = (TextView) rowView.findViewById(R.id.orders_list_item_layout_distanceToClient);
			viewHolder.driveDistanceText = (TextView) rowView.findViewById(R.id.orders_list_item_layout_rideDistance);
			viewHolder.extraLayout = (ViewGroup)rowView.findViewById(R.id.orders_list_item_layout_extra_layout);
			viewHolder.extraText = (TextView) rowView.findViewById(R.id.orders_list_item_layout_extra_text);		
			viewHolder.accept = (Button) rowView.findViewById(R.id.orders_list_item_layout_accept);
			viewHolder.deny = (Button) rowView.findViewById(R.id.orders_list_item_layout_deny);
			viewHolder.disabledPersonLayout = (ViewGroup)rowView.findViewById(R.id.orders_list_item_layout_is_disable_layout);
			rowView.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ViewHolder) rowView.getTag();
		}

		// Labels and listeners are set on every bind, not only on inflation, because a recycled
		// row may last have shown an order of the other status.
		if(order.getOrderStatus() != Constants.STATUS_PENDING) {
			viewHolder.accept.setText(getContext().getString(R.string.continueS));
			// Continue only confirms and reopens the taximeter screen. It makes no service call
			// and leaves the order in the list.
			viewHolder.accept.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					final QuestionDialog questionDialog = new QuestionDialog(context);
					questionDialog.setTitle(res.getString(R.string.order_confirmation));
					questionDialog.setMessage(res.getString(R.string.continue_question));
					questionDialog.setAcceptButtonText(res.getString(R.string.yes));
					questionDialog.setCancelButtonText(res.getString(R.string.no));				
					
					questionDialog.setOnAcceptClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,VirtualTaximeter.class);	
							intent.putExtra("passenger_id", order.getPassengerID());					
							intent.putExtra("order_id",order.getOrderID());	
							context.startActivity(intent);							
							questionDialog.dismiss();						
						}
					});				
					questionDialog.show();
				}
			});
					
			viewHolder.deny.setText(res.getString(R.string.cancel));
			viewHolder.deny.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					final QuestionDialog questionDialog = new QuestionDialog(context);
					questionDialog.setTitle(res.getString(R.string.cancel_order));
					questionDialog.setMessage(res.getString(R.string.cancel_order_question));										
					questionDialog.setOnAcceptClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// Indeterminate progress dialog shown while the cancel request runs
							// off the UI thread.
							final ProgressDialog progress = ProgressDialog.show(getContext(), res.getString(R.string.please_wait), res.getString( R.string.please_wait_description), true);
							
							// The Handler is created inside a click callback, so it is bound to
							// the UI thread's looper, and handleMessage may touch views and the
							// adapter.
							final Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									// driverCancelOrder's integer result is passed straight
									// through as msg.what. Any positive value counts as success,
									// so zero or a negative code shows the error toast and keeps
									// the order listed.
									if(msg.what > 0) 
									{										
										order.setOrderStatus(Constants.STATUS_CANCELED);
	                                	
	                                    // The new status is stored before the order leaves the
	                                    // adapter, so the saved record reflects the cancellation
	                                    // even though the row disappears.
	                                    DatabaseAdapter db = new DatabaseAdapter(context);
	            	        			db.open();
	            	        			db.insertOrUpdateDatabaseObject(order);
	            	        			db.close();
	                                	
	                                	remove(order);
	            	        			notifyDataSetChanged();	                                	
	            	        			questionDialog.dismiss();						            	        			
	            		            }
	            		            else
	            		            {
	            		            	Toast.makeText(context,res.getString(R.string.cancel_order_error), Toast.LENGTH_LONG).show();		            		            	
	            		            }
								}
							};
							
							Runnable runnable = new Runnable() {								
								@Override
								public void run() {																			
									// Blocking network call, run on a separate thread so the UI
									// thread is not held while waiting.
									int result = WebService.driverCancelOrder(order.getOrderID());									
									handler.sendEmptyMessage(result);
									progress.dismiss();									
								}
							};
							// The thread is started before the question dialog is dismissed; the
							// progress dialog stays up until the runnable finishes.
							new Thread(runnable).start();
							questionDialog.dismiss();						
						}
					});				
					questionDialog.show();					
				}
			});
		}
		else{		
			
			viewHolder.accept.setText(res.getString(R.string.accept));
			viewHolder.accept.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					final QuestionDialog questionDialog = new QuestionDialog(context);
					questionDialog.setTitle(res.getString(R.string.order_confirmation));
					questionDialog.setMessage(res.getString(R.string.accept_order_question));
					questionDialog.setAcceptButtonText(res.getString(R.string.yes));
					questionDialog.setCancelButtonText(res.getString(R.string.no));				
					
					questionDialog.setOnAcceptClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							final ProgressDialog progress = ProgressDialog.show(getContext(), res.getString(R.string.please_wait), res.getString(R.string.please_wait_description), true);
							
							final Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									if(msg.what > 0) 
		      	                    {										
										// Reached only when driverAcceptOrder returned true, since
										// the boolean arrives as 1 or 0.
										order.setOrderStatus(Constants.STATUS_ACCEPTED);
	                                	
	                                    DatabaseAdapter db = new DatabaseAdapter(context);
	            	        			db.open();
	            	        			db.insertOrUpdateDatabaseObject(order);
	            	        			db.close();
	                                	
	                                	remove(order);
	            	        			notifyDataSetChanged();
	            	        			
	            	        			// The order is already removed from the list here, but the
	            	        			// captured object still supplies the ids for the taximeter
	            	        			// screen.
	            	        			Intent intent = new Intent(context,VirtualTaximeter.class);
	            	        			intent.putExtra("passenger_id", order.getPassengerID());
	            	        			intent.putExtra("order_id",order.getOrderID());
	            	        			context.startActivity(intent);
	            		            }
	            		            else
	            		            {
	            		            	// A refused accept is treated as the order being taken by
	            		            	// another driver. It is marked canceled locally and
	            		            	// removed just like a cancellation, with a toast giving
	            		            	// the reason.
	            		            	order.setOrderStatus(Constants.STATUS_CANCELED);
	                                	
	                                    DatabaseAdapter db = new DatabaseAdapter(context);
	            	        			db.open();
	            	        			db.insertOrUpdateDatabaseObject(order);
	            	        			db.close();
	                                	
	                                	remove(order);
	            	        			notifyDataSetChanged();
	            	        			Toast.makeText(context,res.getString(R.string.order_already_accepted_by_some_else), Toast.LENGTH_LONG).show();
	            		            }
								}
							};
							
							Runnable runnable = new Runnable() {								
								@Override
								public void run() {									
									boolean result = WebService.driverAcceptOrder(order.getOrderID());									
									// sendEmptyMessage carries only an int, so the boolean is
									// mapped to 1 for true and 0 for false, matching the
									// greater-than-zero test in the handler.
									handler.sendEmptyMessage(result ? 1 : 0);
									progress.dismiss();									
								}
							};
							new Thread(runnable).start();
							questionDialog.dismiss();						
						}
					});				
					questionDialog.show();										
				}
			});
					
			// For a pending order, the second button rejects the order through the service instead
			// of cancelling it.
			viewHolder.deny.setText(res.getString(R.string.remove));
			viewHolder.deny.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					final QuestionDialog questionDialog = new QuestionDialog(context);
					questionDialog.setTitle(res.getString(R.string.order_confirmation));
					questionDialog.setMessage(res.getString(R.string.remove_order_question));
					questionDialog.setAcceptButtonText(res.getString(R.string.yes));
					questionDialog.setCancelButtonText(res.getString(R.string.no));				
					
					questionDialog.setOnAcceptClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							final ProgressDialog progress = ProgressDialog.show(getContext(), res.getString(R.string.please_wait), res.getString(R.string.please_wait_description), true);
							
							final Handler handler = new Handler() {
								public void handleMessage(Message msg) {
									// On success a toast is shown first, then the order is marked
									// canceled, stored and removed. On failure the order stays
									// listed and only a toast is shown.
									if(msg.what > 0) 
		      	                    {										
	            	        			Toast.makeText(context,res.getString(R.string.order_rejected), Toast.LENGTH_LONG).show();	            	        			
	            	        			order.setOrderStatus(Constants.STATUS_CANCELED);
	                                	
	                                    DatabaseAdapter db = new DatabaseAdapter(context);
	            	        			db.open();
	            	        			db.insertOrUpdateDatabaseObject(order);
	            	        			db.close();
	                                	
	                                	remove(order);
	            	        			notifyDataSetChanged();
	            		            }
	            		            else
	            		            {
	            		            	Toast.makeText(context,res.getString(R.string.order_not_rejected), Toast.LENGTH_LONG).show();	            		            	
	            		            }
								}
							};
							
							Runnable runnable = new Runnable() {								
								@Override
								public void run() {																			
									boolean result = WebService.rejectOrder(order.getOrderID());									
									// Same boolean-to-int mapping as in accept, so rejectOrder
									// returning true gives what equal to 1.
									handler.sendEmptyMessage(result ? 1 : 0);
									progress.dismiss();									
								}
							};
							new Thread(runnable).start();
							questionDialog.dismiss();						
						}
					});				
					questionDialog.show();
					
				}
			});
		}	
		
		// getOrderStartTime is used as epoch milliseconds, the unit Date(long) expects.
		viewHolder.dateText.setText(DateFormat.format("MMM dd, yyyy kk:mm", new Date(order.getOrderStartTime())));
		String from = "";
		String to = "";
		
		// the service may send the literal text "null" for missing address parts
		if(order.getOrderStartCity() != null && !order.getOrderStartCity().equals("null")){
			// City and street are joined with a space. A missing street leaves a trailing space:
			// city "Rome" with street "null" gives "Rome ".
			from += order.getOrderStartCity() + " ";
		}

		if(order.getOrderStartStreet() != null && !order.getOrderStartStreet().equals("null")){
			// If the city was skipped, the street stands alone with no leading space; if both are
			// missing, the row shows an empty string.
			from += order.getOrderStartStreet();
		}
		
		if(order.getOrderEndCity() != null && !order.getOrderEndCity().equals("null")){
			to += order.getOrderEndCity() + " ";
		}
		
		if(order.getOrderEndStreet() != null && !order.getOrderEndStreet().equals("null")){
			to += order.getOrderEndStreet();
		}

		viewHolder.fromText.setText(from);
		viewHolder.toText.setText(to);
		
		// distance to client
		if(location != null && order.getStartLocation() != null){
			// distanceTo returns meters as a float, and the cast truncates, so 1534.8 m becomes
			// 1534 before Units formats it.
			int distance = (int) location.distanceTo(order.getStartLocation());
			viewHolder.distanceToClientText.setText(Units.metersToString(distance));
		}
		else{
			viewHolder.distanceToClientText.setText(res.getString(R.string.no_data));
		}
		
		// ride distance
		if(order.getStartLocation() != null && order.getEndLocation() != null){
			// Straight-line distance between pickup and drop-off, not a route length, truncated to
			// whole meters the same way.
			int distance = (int) order.getStartLocation().distanceTo(order.getEndLocation());
			viewHolder.driveDistanceText.setText(Units.metersToString(distance));
		}
		else{
			viewHolder.driveDistanceText.setText(res.getString(R.string.no_data));
		}
		
		// A null or empty note hides the whole extra block, so a recycled row never shows another
		// order's note.
		if(order.getExtraInfo() != null && !order.getExtraInfo().equals("")){
			viewHolder.extraLayout.setVisibility(View.VISIBLE);
			viewHolder.extraText.setText(order.getExtraInfo());
		}
		else{
			viewHolder.extraLayout.setVisibility(View.GONE);
		}
		
		// Visibility is set both ways for the same reason: a recycled row must not keep the
		// previous order's flag.
		viewHolder.disabledPersonLayout.setVisibility(order.isDisablePerson() ? View.VISIBLE : View.GONE);

		return rowView;
	}
	
	/**
	 * Rows read the location only when bound. Rows already on screen keep their old distance until
	 * the list redraws them, for example after notifyDataSetChanged.
	 */
	public void setLocation(Location location){
		this.location = location;
	}	
}
