package com.velvarex.velvarex.gpslocation;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Klasa do pobierania współrzędnych z GPS
 * 
 */
public class GpsLocation implements LocationListener, GpsStatus.Listener {
	/**
	 * Last status passed to onStatusChanged; stays 0 until the first callback arrives.
	 */
	private static int providerStatus = 0;
	private static boolean gpsRunning = false;
	private static Context context;
	private static LocationManager locationManager;
	private static GpsLocation instance;
	private static long minTime = 1000;
	private static float minDistance = 20;
	private static ArrayList<IGpsLocationListener> listeners;

	/**
	 * Each createInstance call runs this, replacing the shared listener list with an empty one and
	 * resetting gpsRunning to false.
	 */
	private GpsLocation(Context context) {
		setContext(context);
		listeners = new ArrayList<IGpsLocationListener>();
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		gpsRunning = false;
	}

	/**
	 * 
	 * @return GpsLocation
	 */
	public static GpsLocation getInstance() {
		// Returns null until createInstance has been called at least once.
		return instance;
	}

	/**
	 * 
	 * @param context
	 * @return GpsLocation
	 */
	public static GpsLocation createInstance(Context context) {
		instance = new GpsLocation(context);
		return getInstance();
	}

	private void setContext(Context context) {
		GpsLocation.context = context;

	}

	/**
	 * 
	 * @return Context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Sprawdza czy GPS jest włączony
	 * 
	 * @return boolean
	 */
	public boolean isGpsRunning() {
		// Reports false while no instance has been created.
		if (getInstance() == null)
			return false;
		else
			return gpsRunning;
	}

	private void setGpsRunning(boolean gpsRunning) {
		GpsLocation.gpsRunning = gpsRunning;
	}

	/**
	 * Pobiera ostatnie znane współrzędne od dostawcy GPS
	 * 
	 * @return Location
	 */
	public Location getLastKnownLocation() {
		return locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Pobiera informacje o dostawcy lokalizacji
	 * 
	 * @return ostatni status dostawcy zgłoszony w onStatusChanged - int
	 */
	public int getProviderStatus() {
		return providerStatus;
	}

	/**
	 * Włącza GPS
	 * 
	 */
	public void start() {
		// The guard makes a repeated start a no-op, so the location and status listeners are not
		// registered a second time.
		if (!gpsRunning) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minTime, minDistance, this);
			locationManager.addGpsStatusListener(this);
			setGpsRunning(true);
		}
	}

	/**
	 * Włącza GPS z ustawieniem czasowym i przy minimalnej odległości
	 * 
	 * @param minTime
	 * @param minDistance
	 */
	public void start(long minTime, float minDistance) {
		// The new interval (ms) and distance (m) are taken only while stopped. While running, the
		// call is ignored and the previous values stay. The defaults are 1000 ms and 20 m.
		if (!gpsRunning) {
			GpsLocation.minTime = minTime;
			GpsLocation.minDistance = minDistance;
			start();
		}
	}

	/**
	 * Zatrzymuje GPS
	 * 
	 */
	public void stop() {
		if (gpsRunning) {
			// Removes updates and the status listener for the instance held in the static field,
			// which is the one most recently created.
			locationManager.removeUpdates(instance);
			locationManager.removeGpsStatusListener(instance);
			setGpsRunning(false);
		}
	}

	/**
	 * Zatrzymuje GPS i usuwa wszystkie słuchacze
	 * 
	 */
	public void stopAll() {
		stop();
		removesAllListeners();
	}

	private void notifyListeners(Location location) {
		for (IGpsLocationListener igl : listeners) {
			// Each listener is wrapped on its own, so one throwing listener does not stop the rest
			// from being notified.
			try {
				igl.locationEvent(location);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Melrora Mobile", "notifyListeners " + e.toString());
			}
		}
	}

	/**
	 * Dodaje słuchacza
	 * 
	 * @param listener
	 */
	public void addListener(IGpsLocationListener listener) {
		// Duplicates are ignored, so each listener is notified once per fix.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public int indexOf(IGpsLocationListener listener) {
		return listeners.indexOf(listener);
	}

	/**
	 * Usuwa słuchacza
	 * 
	 * @param index
	 */
	public void removeListener(int index) {
		// An index out of range is ignored silently.
		try {
			listeners.remove(index);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	/**
	 * Usuwa słuchacza
	 * 
	 * @param listener
	 */
	public void removeListener(IGpsLocationListener listener) {
		int index = indexOf(listener);
		if (index != -1)
			removeListener(index);
	}

	/**
	 * Usuwa wszystkie słuchacze
	 * 
	 */
	public void removesAllListeners() {
		// Removing at index 0 until the list is empty clears it without index shifting problems.
		while (listeners.size() > 0)
			removeListener(0);
	}

	@Override
	public void onLocationChanged(Location location) {
		notifyListeners(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		providerStatus = status;
	}

	@Override
	public void onGpsStatusChanged(int event) {
	}
}
