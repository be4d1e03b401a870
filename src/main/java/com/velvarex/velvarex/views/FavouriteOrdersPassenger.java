package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.adapters.ArrayFavouriteOrdersPassengerAdapter;
import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.dialogs.QuestionDialog;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Date;

public class FavouriteOrdersPassenger extends Activity {

    private ArrayFavouriteOrdersPassengerAdapter adapter;
    private Orders orders;
    private ListView listView;
    private TextView emptyTV;
    
    /**
     * Created on the main thread, so handleMessage runs there; the download thread posts the
     * downloaded orders, and the adapter's list is refilled here.
     */
    private Handler onDownloadFavourites = new Handler() {
	
	@Override
	public void handleMessage(Message msg) {
	    
	    // A null result keeps the previous list.
	    if(msg.obj != null) {
		orders.clear();
		orders.addAll((Orders) msg.obj);
	    }
	    adapter.notifyDataSetChanged();
	    
	    // The empty-list label follows the list, so it shows again once the list is empty.
	    if(orders.size() > 0) {
		emptyTV.setVisibility(View.GONE);
	    } else
		emptyTV.setVisibility(View.VISIBLE);
	    
	    // The list is refreshed first, then the offline toast (errors[9]) is shown on top of
	    // whatever data is cached.
	    if(!Tools.isOnline(FavouriteOrdersPassenger.this.getParent()))
		Toast.makeText(FavouriteOrdersPassenger.this, getResources().getStringArray(R.array.errors)[9], Toast.LENGTH_LONG).show();
	    
	    
	}
	
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.orders_passenger_list_layout);
	
	orders = new Orders();
	listView = (ListView) findViewById(R.id.ordersPassengerListLayoutListView);
	adapter = new ArrayFavouriteOrdersPassengerAdapter(this, R.layout.orders_favourites_passenger_list_item_layout, orders);
	listView.setAdapter(adapter);
	
	emptyTV = (TextView) findViewById(R.id.ordersPassengerListLayout_emptyListTV);

	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    public void onItemClick(final AdapterView<?> parent, View view,
		    final int position, long id) {

		// The favourite is read at the tap, on the main thread, so a refresh of the list before
		// the worker runs does not change which order is submitted.
		final Order old = (Order) parent.getItemAtPosition(position);

		// Dialogs are attached to the group's context and the activity's parent, not to this
		// activity itself.
		final QuestionDialog questionDialog = new QuestionDialog(MenuGroupPassenger.group.getContext());
		questionDialog.setTitle(FavouriteOrdersPassenger.this.getString(R.string.order_confirmation));
		questionDialog.setMessage(FavouriteOrdersPassenger.this.getString(R.string.order_question));
		questionDialog.setAcceptButtonText(FavouriteOrdersPassenger.this.getString(R.string.yes));
		questionDialog.setCancelButtonText(FavouriteOrdersPassenger.this.getString(R.string.no));
		
		questionDialog.setOnAcceptClickListener(new View.OnClickListener() {

		    public void onClick(View v) {
			final ProgressDialog progress = ProgressDialog.show(FavouriteOrdersPassenger.this.getParent(), FavouriteOrdersPassenger.this.getString(R.string.please_wait), FavouriteOrdersPassenger.this.getString(R.string.please_wait_description), true);
			
			final Handler handler = new Handler() {

			    @Override
			    public void handleMessage(Message msg) {

				// what carries the passengerSubmitOrder result: positive is the new order ID,
				// otherwise it maps to errors[-what], e.g. -3 gives errors[3]. Being offline
				// takes priority and shows errors[9].
				if(msg.what > 0) {
				    MenuGroupPassenger.group.goToActiveOrder();
				    MenuTabPassenger.tab.getTabHost().setCurrentTab(0);
				} else {
				    if(!Tools.isOnline(FavouriteOrdersPassenger.this.getApplicationContext())) {
					Toast.makeText(FavouriteOrdersPassenger.this, getResources().getStringArray(R.array.errors)[9], Toast.LENGTH_LONG).show();
				    } else
					Toast.makeText(FavouriteOrdersPassenger.this, getResources().getStringArray(R.array.errors)[-msg.what], Toast.LENGTH_LONG).show();
				}
				
			    }
			    
			};
			
			new Thread(new Runnable() {
			    
			    public void run() {

				
				// A fresh order copies route, options, rating and tariff from the favourite; start
				// time is now and the ID is replaced by the server's value on success.
				Order order = new Order();
				order.setOrderID(-1);
				order.setOrderStartTime(new Date().getTime());
				order.setOrderStartCity(old.getOrderStartCity());
				order.setOrderStartStreet(old.getOrderStartStreet());
				order.setOrderStartLat(old.getOrderStartLat());
				order.setOrderStartLng(old.getOrderStartLng());
				order.setOrderEndCity(old.getOrderEndCity());
				order.setOrderEndStreet(old.getOrderEndStreet());
				order.setOrderEndLat(old.getOrderEndLat());
				order.setOrderEndLng(old.getOrderEndLng());
				order.setAcWorking(old.isAcWorking());
				order.setDisablePerson(old.isDisablePerson());
				order.setExtraInfo(old.getExtraInfo());
				order.setOrderStatus(Constants.STATUS_PENDING);
				order.setPassengerID(-1);
				order.setPassengersAmount(old.getPassengersAmount());
				order.setRating(old.getRating());
				order.setTariffCost(old.getTariffCost());
				order.setRatingType(old.getRatingType());
				order.setMinTariffCost(old.getMinTariffCost());
				order.setStatusChangedAt(-1L);
				
				int ret = WebService.passengerSubmitOrder(order, false);
				
				// The order is stored locally only when the server returned a positive ID.
				if(ret > 0) {
				    order.setOrderID(ret);
				    
				    DatabaseAdapter databaseAdapter = new DatabaseAdapter(FavouriteOrdersPassenger.this);
				    databaseAdapter.open();
				    databaseAdapter.insertOrUpdateDatabaseObject(order);
				    databaseAdapter.close();
				    
				}
				
				// The result is posted before the progress dialog is closed.
				handler.sendEmptyMessage(ret);
				progress.dismiss();
				
			    }
			    
			    
			}).start();
			
			// The question dialog closes at once; the submission continues in the background.
			questionDialog.dismiss();
		    }
		    
		});
		
		
		questionDialog.show();

	    }

	});

    }

    @Override
    protected void onResume() {

	// Favourites are downloaded on every resume. The handler keeps the previous list for a null
	// result, and the message is still sent so the offline check runs.
	new Thread(new Runnable() {
	    
	    public void run() {

		Orders newOrders = WebService.getFavouritesOrders(FavouriteOrdersPassenger.this);
		
		onDownloadFavourites.obtainMessage(0, newOrders).sendToTarget();
	    }
	}).start();
	
	super.onResume();
    }

    @Override
    public void onBackPressed() {
	// Back goes through MenuTabPassenger.destroyApp instead of just finishing this screen.
	MenuTabPassenger.destroyApp();
    }



}
