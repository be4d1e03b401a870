package com.velvarex.velvarex.arrays;

import com.velvarex.velvarex.objects.Location;

import java.util.ArrayList;

/**
 * A list of Location points kept in insertion order. Distance and optimize() treat neighbouring
 * elements as consecutive points.
 */
public class Locations extends ArrayList<Location> {

	private static final long serialVersionUID = 9054710804713916322L;

	/*
	 * Get total distance of all locations.
	 */
	public double getTotalDistance() {
		double distance = 0;
		
		/*
		 * Calculate distance only if list has more that 1 locations.
		 */
		if (this.size() > 0) {		
			// Each point is measured against the one before it, so an empty list or a single point
			// gives 0.
			for (int i = 1; i < this.size(); i++) {
				distance += (double) this.get(i).getLocation()
						.distanceTo(this.get(i - 1).getLocation());
			}
		}

		return distance;
	}

	/*
	 * Get last saved location by time.
	 */
	public Location getLastLocationByTime() {
		Location loc = null;

		if (this.size() > 0) {
			loc = this.get(0);
			for (int i = 1; i < this.size(); i++) {
				Location temp = this.get(i);
				// A strict comparison means that on equal times the earliest element in the list
				// wins. An empty list returns null.
				if (temp.getLocationTime() > loc.getLocationTime()) {
					loc = temp;
				}
			}
		}

		return loc;
	}
	
	/*
	 * Radius of square to group similar locations.
	 */
	private static final double RADIUS = 0.00000025;
	
	/*
	 * Optimize locations to reduce memory usage.
	 */
	public void optimize() {
		int counter = 0;
		double tempLat = 0;
		double tempLng = 0;

		for (int i = 0; i < this.size() - 1; i++) {
			Location loc1 = this.get(i);
			Location loc2 = this.get(i+1);
			
			double dist =	Math.pow(loc1.getLocationLat() - loc2.getLocationLat(), 2) + 
							Math.pow(loc1.getLocationLng() - loc2.getLocationLng(), 2);
					
			if (dist <= RADIUS) {
				tempLat += loc2.getLocationLat();
				tempLng += loc2.getLocationLng();
				counter++;
				
				// Removing shifts the next point into i+1. The i-- keeps loc1 at i so it is
				// compared with that point next.
				this.remove(i+1);
				
				i--;
			} else {
				tempLat += loc1.getLocationLat();
				tempLng += loc1.getLocationLng();
				counter++;
				
				// loc1 takes the average of the merged neighbours' coordinates plus its own. The
				// sums then restart for the next group.
				loc1.setLocationLat(tempLat/counter);
				loc1.setLocationLng(tempLng/counter);
				
				counter = 0;
				tempLat = 0;
				tempLng = 0;
			}
		}

		// Points merged into the last kept point are averaged with it here, as the loop ends first.
		if (counter > 0) {
			Location last = this.get(this.size() - 1);
			last.setLocationLat((tempLat + last.getLocationLat()) / (counter + 1));
			last.setLocationLng((tempLng + last.getLocationLng()) / (counter + 1));
		}
	}
}
