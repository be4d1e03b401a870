/*
 * Dialog in which the user types a city and an address, which are geocoded into a shared Place.
 * Accept starts a worker thread that looks up "city, address" with Geocoder, keeps the first match
 * and builds a summary text, then posts that text through a Handler that writes it into the
 * caller's TextView. The dialog closes right away without waiting for the lookup.
 */
package com.velvarex.velvarex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvarex.velvarex.objects.Place;
import com.velvarex.velvarex.views.R;

import java.text.DecimalFormat;
import java.util.List;

public class ManualOverrideAddress extends Dialog{
	
	private Place place;
	
	private static final String ADDRESS = "address";
	
	private TextView displayInformation;
	private EditText city;
	private EditText address;
	
	private static final String STRING_TITLE = "Enter location                                                                              ";

	public ManualOverrideAddress(final Context context, TextView displayInfo, Place place) {
		super(context);
		setContentView(R.layout.manual_override_dialog);
		
		this.place = place;
		
		setTitle(STRING_TITLE);
		
		city = (EditText) findViewById(R.id.manualCity);
		address = (EditText) findViewById(R.id.manualAddress);
		
		displayInformation = displayInfo;
		
		Button manualAccept = (Button) findViewById(R.id.manualAccept);
		manualAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String addressText = "";
						try{
							Geocoder geocoder = new Geocoder(context);
							// Asks for at most one match; the input is joined as "city, address".
							List<Address> list = geocoder.getFromLocationName(city.getText().toString() + ", "+address.getText().toString(), 1);
							if(list == null || list.size() == 0)
								throw new NullPointerException("No address found");
							Address addr = list.get(0);
							place.setPlaceLat(addr.getLatitude());
							place.setPlaceLng(addr.getLongitude());
							// getMaxAddressLineIndex() is the last valid index, not a count
							for(int i = 0; i <= addr.getMaxAddressLineIndex(); i++){
								addressText += addr.getAddressLine(i) + ", ";
								if(i == 0)
									place.setPlaceStreet(addr.getAddressLine(i));
								else if(i == 1)
									place.setPlaceCity(addr.getAddressLine(i));
							}
							DecimalFormat df = new DecimalFormat("#.####");
							addressText += "\nlat: " + df.format(addr.getLatitude()) + ", lng: " + df.format(addr.getLongitude());
							Log.i("Melrora", addressText);
						}catch(Exception e){
							Log.e("Melrora", "ManualOverrideAddress: " + e.toString());
							e.printStackTrace();
						}finally{
							// Runs on success and on failure, so the TextView is always updated,
							// with an empty string when nothing was found.
							Message msg = handler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString(ADDRESS, addressText);
				        	msg.setData(bundle);
				        	handler.sendMessage(msg);
						}
					}
				}).start();
				dismiss();
			}
		});
		
		Button manualDecline = (Button) findViewById(R.id.manualDecline);
		manualDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * Created as a field while the dialog is built, so it binds to the constructing thread's
	 * looper and setText runs there rather than on the worker thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(displayInformation != null)
				displayInformation.setText(msg.getData().getString(ADDRESS));
		}
	};

}
