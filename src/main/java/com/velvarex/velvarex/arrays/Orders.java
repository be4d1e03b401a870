package com.velvarex.velvarex.arrays;

import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.util.Constants;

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
			if (order.getOrderStatus() == Constants.STATUS_PENDING) {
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
			if (order.getOrderStatus() != Constants.STATUS_PENDING) {
				list.add(order);
			}
		}
		
		return list;
	}
	
	/**
	 * Index i holds the count for status i+1: pending, accepted, running, finished, canceled,
	 * DriverOnHisWay, NoDrivers. Statuses outside 1..7 are not counted.
	 */
	public int[] getOrdersCount() {
		int counterPending = 0;
		int counterAccepted = 0;
		int counterRunning = 0;
		int counterFinished = 0;
		int counterCanceled = 0;
		int counterDriverOnHisWay = 0;
		int counterNoDrivers = 0;
		
		for (Order order : this) {
			switch(order.getOrderStatus()) {
			case Constants.STATUS_PENDING: counterPending++;
					break;
			case Constants.STATUS_ACCEPTED: counterAccepted++;
					break;
			case Constants.STATUS_RUNNING: counterRunning++;
					break;
			case Constants.STATUS_FINISHED: counterFinished++;
					break;
			case Constants.STATUS_CANCELED: counterCanceled++;
					break;
			case Constants.STATUS_DRIVER_ON_HIS_WAY: counterDriverOnHisWay++;
					break;
			case Constants.STATUS_NO_DRIVERS: counterNoDrivers++;
					break;
			}
		}
		
		return new int[]{
			counterPending,
			counterAccepted,
			counterRunning,
			counterFinished,
			counterCanceled,
			counterDriverOnHisWay,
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
