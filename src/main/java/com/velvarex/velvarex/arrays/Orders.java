package com.velvarex.velvarex.arrays;

import com.velvarex.velvarex.objects.Order;

import java.util.ArrayList;
import java.util.Collection;

public class Orders extends ArrayList<Order> {

	private static final long serialVersionUID = -3606433153452910766L;

	/**
	 * Check whether the given collection has any order not in this list.
	 * 
	 * @param orders orders to check
	 * @return true if at least one order is not in this list
	 */
	public boolean hasAnyNewObject(Collection<? extends Order> orders) {
		// An empty collection returns false.
		boolean result = false;
		
		for (Order m : orders) {
			if (!contains(m)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * This overloads ArrayList.contains(Object) and matches by order ID rather than equals(). It
	 * is chosen only when the argument's static type is Order.
	 */
	public boolean contains(Order order) {
		boolean result = false;
		
		for (Order m : this) {
			if (m.getOrderID() == order.getOrderID()) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Get all pending orders.
	 * 
	 * @return array of all pending orders
	 */
	public ArrayList<Order> getOrdersPending() {
		// Status 1 is counted as pending, here and in getOrdersCount().
		ArrayList<Order> list = new ArrayList<Order>();
		
		for (Order order : this) {
			if (order.getOrderStatus() == 1) {
				list.add(order);
			}
		}
		
		return list;
	}
	
	/**
	 * Get all not pending orders.
	 * 
	 * @return array of all not pending orders
	 */
	public ArrayList<Order> getOrdersNotPending() {
		ArrayList<Order> list = new ArrayList<Order>();
		
		for (Order order : this) {
			if (order.getOrderStatus() != 1) {
				list.add(order);
			}
		}
		
		return list;
	}
	
	/**
	 * Index i holds the count for status i+1: pending, accepted, running, finished, canceled,
	 * DontOfferHw, NoDrivers. Statuses outside 1..7 are not counted.
	 */
	public int[] getOrdersCount() {
		int counterPending = 0;
		int counterAccepted = 0;
		int counterRunning = 0;
		int counterFinished = 0;
		int counterCanceled = 0;
		int counterDontOfferHw = 0;
		int counterNoDrivers = 0;
		
		for (Order order : this) {
			switch(order.getOrderStatus()) {
			case 1: counterPending++;
					break;
			case 2: counterAccepted++;
					break;
			case 3: counterRunning++;
					break;
			case 4: counterFinished++;
					break;
			case 5: counterCanceled++;
					break;
			case 6: counterDontOfferHw++;
					break;
			case 7: counterNoDrivers++;
					break;
			}
		}
		
		return new int[]{
			counterPending,
			counterAccepted,
			counterRunning,
			counterFinished,
			counterCanceled,
			counterDontOfferHw,
			counterNoDrivers
		};
	}
	
	public boolean containsStartAddress(String city, String street) {
		boolean result = false;
		
		for (Order order : this) {
			// An order that throws, for example on a null start city, is logged and skipped. The
			// search then continues.
			try {
				if (order.getOrderStartCity().equals(city)) {
					if (order.getOrderStartStreet().equals(street)) {
						result = true;
						break;
					}
				}	
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
