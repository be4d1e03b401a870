/*
 * Registers a driver with a car, or a passenger with preferences and tariffs, on a background
 * thread and reports the server's answer to a Handler. The constructor chosen fixes register_type,
 * and run uses it to pick the web call and the id key put in the Bundle.
 */
package com.velvarex.velvarex.backgroundworkers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Passenger;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.webservice.WebService;

public class RegisterThread extends MelroraThread {
	private Handler handler;
	private Driver driver;
	private Car car;
	private Passenger passenger;
	private String password;
	private String disableInfo;
	private float rating;
	private int ratingType;
	private boolean ac;
	private double[] tariffCost;
	/**
	 * Set only by the constructors; the fields of the other profile stay null or zero.
	 */
	private int register_type;

	public RegisterThread(Handler handler, Driver driver, Car car, String password) {
		super();

		this.handler = handler;
		this.driver = driver;
		this.car = car;
		this.password = password;

		register_type = Constants.PROFILE_DRIVER;
	}
	
	public RegisterThread(Handler handler, Passenger passenger, String password, String disableInfo, float rating, int ratingType, boolean ac, double[] tariffCost) {
		super();

		this.handler = handler;
		this.passenger = passenger;
		this.password = password;
		this.disableInfo = disableInfo;
		this.rating = rating;
		this.ratingType = ratingType;
		this.ac = ac;
		this.tariffCost = tariffCost;

		register_type = Constants.PROFILE_PASSENGER;
	}

	@Override
	public void run() {
		// If a web call throws, status stays STATUS_FAILED and no id is put in the Bundle.
		int result = Constants.STATUS_FAILED;
		setRunning(true);

		Bundle data = new Bundle();

		try {
			if (register_type == Constants.PROFILE_DRIVER) {
				int id = WebService.registerDriver(driver, car, password);
				// Only ids above zero count as success; otherwise the non-positive id itself
				// becomes the status, and the id is stored either way.
				if (id > 0) {
					result = Constants.STATUS_OK;
					data.putInt("profile", register_type);
				} else {
					result = id;
				}
				data.putInt("driver_id", id);
			} else if (register_type == Constants.PROFILE_PASSENGER) {
				int id = WebService.registerPassenger(passenger, password, disableInfo, rating, ratingType, ac, tariffCost);
				if (id > 0) {
					result = Constants.STATUS_OK;
					data.putInt("profile", register_type);
				} else {
					result = id;
				}
				data.putInt("passenger_id", id);
			}
		} catch (Exception e) {}

		if (handler != null) {
			Message msg = handler.obtainMessage();
			data.putInt("status", result);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		setRunning(false);
	}
}
