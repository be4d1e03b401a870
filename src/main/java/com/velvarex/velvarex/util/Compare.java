/*
 * Holds comparators for sorting Order objects. CompareStartTime is a non-static inner class, so it
 * must be created from a Compare instance.
 */
package com.velvarex.velvarex.util;

import com.velvarex.velvarex.objects.Order;

import java.util.Comparator;

public class Compare {
	public class CompareStartTime implements Comparator<Order> {
		private boolean descending=true;
		public CompareStartTime(boolean desc){
			descending=desc;
		}
	    public int compare(Order order1, Order order2) {
	        int results;
	        if (order1.getOrderStartTime()> order2.getOrderStartTime()) results=1;
	        else if (order1.getOrderStartTime()== order2.getOrderStartTime()) results=0;
	        else results=-1;
	        // Negating only nonzero results puts later start times first when descending is set.
	        if(descending&&results!=0) results=results*-1;
	        return results;
	    }
	}
}
