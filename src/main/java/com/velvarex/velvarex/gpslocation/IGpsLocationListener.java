package com.velvarex.velvarex.gpslocation;

import android.location.Location;

/**
 * Interfejs do słuchaczy klas GpsLocation
 * 
 */
public interface IGpsLocationListener {
	/**
	 * Obsługa zdarzenia klasy GpsLocation
	 * 
	 * @param location
	 *            Aktualna lokalizacja
	 */
	void locationEvent(Location location);
}
