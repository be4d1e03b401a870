/*
 * String values for the travel mode, unit system and status fields of the distance matrix request
 * URL and JSON response; new objects take their defaults from these, and the parser compares
 * element statuses against them.
 */
package com.velvarex.google.api.distance;

/**
 * Constants for Distance Matrix Google API
 *  
 */
public class Constants {

	/**
	 * Same value as MODE_DRIVING; a new DistanceMatrix starts with this mode.
	 */
	public static final String MODE_DEFAULT="driving";
	
	public static final String MODE_DRIVING="driving";
	public static final String MODE_WALKING="walking";
	public static final String MODE_BICYCLING="bicycling";
	
	public static final String UNITS_METRIC="metric";
	public static final String UNITS_IMPERIAL="imperial";
	
	/**
	 * Values of the response's top-level status field; a DistanceMatrix holds TOP_UNKNOWN_ERROR
	 * until a parsed response sets it.
	 */
	public static final String TOP_STATUS_OK="OK";
	public static final String TOP_INVALID_REQUEST="INVALID_REQUEST";
	public static final String TOP_MAX_ELEMENTS_EXCEEDED="MAX_ELEMENTS_EXCEEDED";
	public static final String TOP_OVER_QUERY_LIMIT="OVER_QUERY_LIMIT";
	public static final String TOP_REQUEST_DENIED="REQUEST_DENIED";
	public static final String TOP_UNKNOWN_ERROR="UNKNOWN_ERROR";
	

	/**
	 * Per-element statuses; only ELEMENT_STATUS_OK makes the parser read distance and duration.
	 */
	public static final String ELEMENT_STATUS_OK="OK";
	public static final String ELEMENT_STATUS_NOT_FOUND="NOT_FOUND";
	public static final String ELEMENT_STATUS_ZERO_RESULTS="ZERO_RESULTS";
	
}
