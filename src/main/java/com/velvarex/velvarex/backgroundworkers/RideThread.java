package com.velvarex.velvarex.backgroundworkers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velvarex.velvarex.arrays.Locations;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Location;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.views.VirtualTaximeter;
import com.velvarex.velvarex.webservice.WebService;

import java.util.Date;

/**
 * Every 2 s it reprices the ride and reports to the handler. Every 5th pass (10 s) it sends new
 * locations to the server and saves them.
 */
public class RideThread extends MelroraThread {
	private static final int TIMER_SERVER_COUNT = 5;
	private static final int TIMER_INTERVAL = 1000 * 2;
	private int count = 0;
	
	private Handler handler;
	private Locations locations;
	private Driver driver;
	private Ride ride;
	
	private int lastSize = 0;
	
	public RideThread(Context context, Handler handler, Driver driver, Ride ride) {
		super();

		setContext(context);
		
		this.handler = handler;
		this.driver = driver;
		this.ride = ride;
		this.locations = ride.getLocations();
		// A resumed ride's locations came from the server and are stored already: only later ones are new.
		this.lastSize = locations.size();
	}
	
	@Override
	public void run() {
		setRunning(true);
		
		try {
			// Ends only on interrupt.
			while(true) {
				try {
					/*
					 * Recalculate the ride price on every loop pass.
					 */
					calculateRidePrice();
					
					count++;
					if (count >= TIMER_SERVER_COUNT) {
						count = 0;

						/*
						 * Every TIMER_SERVER_COUNT passes send information to Server.
						 */
						sendInformationToServer();
						
						/*
						 * Update database
						 */
						updateDatabase();
					}	

					/*
					 * On every pass send information to UIThread and update textviews.
					 */
					sendInformationToHandler();
					
					/*
					 * Sleep for given TIMER_INTERVAL.
					 */
					sleep(TIMER_INTERVAL);
				} catch (Exception e) {
					e.printStackTrace();
					
					// Other exceptions are logged and the loop goes on. An interrupt, which
					// usually comes from sleep(), is rethrown to leave the loop.
					if (e instanceof InterruptedException) {
						throw new InterruptedException(e.getMessage());
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			setRunning(false);
		}
	}

	/**
	 * Saves new Locations to database and updates ride duration.
	 */
	private void updateDatabase() {
		DatabaseAdapter da = new DatabaseAdapter(getContext());
		da.open();
		
		/*
		 * Save locations
		 */
		for (int i = lastSize; i < locations.size(); i++) {
			da.insertDatabaseObject(locations.get(i));
		}
		da.close();
		
		// Advanced after saving, so the next save and the next send start at the first new
		// location.
		lastSize = locations.size();
		
		/*
		 * Update ride duration time
		 */
		ride.setRideTimeDuration(new Date().getTime() - ride.getRideTimeStart());
	}

	/**
	 * Send new information to handler.
	 */
	private void sendInformationToHandler() {
		if (handler != null) {
			try {
				long time = new Date().getTime() - ride.getRideTimeStart();
				double distance = locations.getTotalDistance();
	
				Message msg = handler.obtainMessage();
				Bundle data = new Bundle();
				
				data.putLong("VirtualTaximeter.TIME", time);
				data.putDouble("VirtualTaximeter.DISTANCE", distance);
				data.putDouble("VirtualTaximeter.COST", ride.getRidePrice());
				
				msg.setData(data);
				
				handler.sendMessage(msg);
			} catch (Exception e) {
				Log.e("Melrora", e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Send locations to Server.
	 */
	private void sendInformationToServer() {	
		/*
		 * Recalculate the ride price here.
		 */
		calculateRidePrice();

		if (locations.size() > 0) {
			/*
			 * Send only new items to Server.
			 */
			WebService.tripUpdateLocations(locations, lastSize, ride.getOrderID());
			
			/*
			 * Update ride duration time
			 */
			ride.setRideTimeDuration(locations.get(locations.size() - 1).getLocationTime() - new Date().getTime());
		}
	}
	
	/**
	 * Do calculation.
	 * 
	 * @return ride price
	 */
	private double calculateRidePrice() {
		// The price is rebuilt from the start cost on every call, so the repeated call in
		// sendInformationToServer() does not add to it. Each charge unit is tariff * factor / 2.
		// For example, tariff 4 and factor 1 give 2 per unit.
		double ride_startRideCost = driver.getStartRideCost();
		long ride_startTime = ride.getRideTimeStart();
		double ride_price = ride_startRideCost;
		double tempDist = 0;
		long tempTime = 0;
		long time = 0;
		int counts = 0;
		
		Location firstLocation = null;
		Location lastLocation = null;
		
		if (locations.size() > 0) {
			firstLocation = locations.get(0);
			lastLocation = locations.get(locations.size() - 1);
		}
				
		if (firstLocation != null) {
			time = firstLocation.getLocationTime() - ride_startTime;
		} else if (firstLocation == null) {
			/*
			 * No locations yet: measure from ride start until now.
			 */
			time = new Date().getTime() - ride_startTime;
		}

		/*
		 * Count full 90 second intervals.
		 */
		counts = (int) (time / 90000);
		
		/*
		 * Add first time price.
		 */
		if (firstLocation != null) {
			// The location's tariff must be a valid index into TARIFF_FACTOR.
			ride_price += ((double) counts) * driver.getDriverTariffCost() * VirtualTaximeter.TARIFF_FACTOR[firstLocation.getLocationTariff()] / 2;
			firstLocation.setPrice(ride_price);
		} else if (firstLocation == null) {
			// Without locations no tariff factor is applied.
			ride_price += ((double) counts) * driver.getDriverTariffCost() / 2;
		}
		
		/*
		 * Time left over after the full intervals.
		 */
		tempTime = time % 90000;
		
		Log.e("PolandTaxi", "first: " + time + " counts: " + counts);
		
		/*
		 * Count all locations.
		 */
		if (locations.size() > 0) {
			for (int i = 1; i < locations.size(); i++) {
				Location loc1 = locations.get(i - 1);
				Location loc2 = locations.get(i);
	
				tempTime += loc2.getLocationTime() - loc1.getLocationTime();
				tempDist += (double) loc2.getLocation().distanceTo(loc1.getLocation());

				//TariffMinute
				if (tempTime >= 90000) {
		    		
					int counteer = (int) (tempTime / (double) 90000);
					
					Log.e("PolandTaxi", tempTime + " / " + 90000 + " = " + counteer);
		    		
		    		if (counteer == 0)
		    			counteer = 1;
		    		
		    		ride_price += ((double) counteer) * 
							driver.getDriverTariffCost() *
							VirtualTaximeter.TARIFF_FACTOR[loc2.getLocationTariff()] / 2;
		    		
		    		// Remainders carry into the next step. For example, 200 s charges 2 units and
		    		// keeps 20 s.
		    		tempTime = tempTime % 90000;
		    		tempDist = 0;
				} 
				//TariffDistance
				else if (tempDist >= 500) {
					int counteer = (int) (tempDist / (double) 500);
					
		    		ride_price += ((double) counteer) * 
						driver.getDriverTariffCost() *
						VirtualTaximeter.TARIFF_FACTOR[loc2.getLocationTariff()] / 2;
		    		
		    		tempDist = tempDist % 500;
					tempTime = 0;
				}
				
				// Each location records the running price at that point.
				loc2.setPrice(ride_price);
			}
		}
		
		if (lastLocation != null) {
			/*
			 * Calc last location.
			 */
			time = (new Date().getTime() - lastLocation.getLocationTime()) + tempTime;
			counts = (int) (time / 90000);
			
			ride_price += ((double) counts) * driver.getDriverTariffCost() * VirtualTaximeter.TARIFF_FACTOR[lastLocation.getLocationTariff()] / 2;
			lastLocation.setPrice(ride_price);
		}

		ride.setRidePrice(ride_price);
		
		return ride_price;
	}
}
