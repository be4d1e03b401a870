/*
 * Reverse-geocodes a coordinate through the Google Maps geocoding web service and keeps the first
 * result in foundAddress. getLocationAddress builds the request, getData fetches and parses it,
 * and the getters then read the last parsed result. Each lookup replaces the stored result, and a
 * failed lookup clears it, so the getters then return 0 or null.
 */
package com.velvarex.velvarex.util;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleMapsApiConnector {

	
	private Address foundAddress;

	private String getData(String connectionString) {
		

	    String dataToReturn = null;

	    InputStream inputStream = StreamUtils.getInputStreamFromUrl(connectionString);

	    // If the request failed, the stream is null and this gives an empty string. The JSONObject
	    // constructor rejects it, which sends control to the catch block.
	    String JSONString = StreamUtils.convertStreamToString(inputStream);

	    foundAddress = new Address();
	    try {
	      JSONObject jsonObject = new JSONObject(JSONString);
	      JSONArray results = jsonObject.getJSONArray("results");
	      // Only the first result is used, and an empty results array throws, which counts as a
	      // failed lookup.
	      JSONObject resultsZero = results.getJSONObject(0);
	      String address = resultsZero.getString("formatted_address");
	      foundAddress.formattedAddress = address;
	      JSONObject geometry = resultsZero.getJSONObject("geometry");
	      JSONObject location = geometry.getJSONObject("location");
	      foundAddress.lat = location.getDouble("lat");
	      foundAddress.lon = location.getDouble("lng");
	      JSONArray components = resultsZero.getJSONArray("address_components");
	      for(int i = 0;i<components.length();i++){
	    	  JSONObject component = components.getJSONObject(i);
	    	  String name = component.getString("long_name");
	    	  JSONArray types = component.getJSONArray("types");
	    	  // A component can carry several types, and each matching type sets its field. A
	    	  // later component with the same type overwrites an earlier one.
	    	  for(int j=0;j<types.length();j++){
	    		  String type = types.getString(j);
	    		  if(type.equals(TYPE_COUNTRY)){
	    			  foundAddress.country = name;
	    		  }else if(type.equals(TYPE_LOCALITY)){
	    			  foundAddress.locality = name;
	    		  }else if(type.equals(TYPE_ROUTE)){
	    			  foundAddress.route = name;
	    		  }else if(type.equals(TYPE_STREET_NUMBER)){
	    			  foundAddress.streetNumber = name;
	    		  }
	    	  }
	      }
	      
	      dataToReturn = address;


	    } catch (Exception e) {
	      dataToReturn = null;
	      // Clearing foundAddress makes every getter return 0 or null, even if parsing had filled
	      // some fields.
	      foundAddress = null;
	      e.printStackTrace();
	    }

	    return dataToReturn;

	  }
	
	  public static final int GEOPOINT = 1;
	  public static final int ADDRESS = 2;

	  private class Address{
		  
		  public double lat;
		  public double lon;
		  
		  public String formattedAddress = null;
		  public String country = null;
		  public String locality = null;
		  public String route = null;
		  public String streetNumber = null;
		  
	  }
	  
	public String getLocationAddress(double latitude,double longitude) {
		
		// Coordinates go into latlng as decimal text with any comma turned into a dot, and
		// language=pl asks for Polish results.
		return getData(
				String.format("http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&language=pl&sensor=false",
						(""+latitude).replace(',', '.'), (""+longitude).replace(',', '.')));
		
	}
	
	
	public static final String TYPE_COUNTRY = "country";
	public static final String TYPE_LOCALITY = "locality";
	public static final String TYPE_ROUTE = "route";
	public static final String TYPE_STREET_NUMBER = "street_number";
	
	public double getLat(){
		
		return foundAddress != null ? foundAddress.lat : 0;
		
	}
	
	public double getLon(){
		return foundAddress != null ? foundAddress.lon : 0; 
	}
	
	
	public String getCountry(){
		return foundAddress != null ? foundAddress.country : null;
	}
	
	
	public String getLocality(){
		return foundAddress != null ? foundAddress.locality : null;
	}
	
	public String getRoute(){
		return foundAddress != null ? foundAddress.route : null;
	}
	
	public String getStreetNumber(){
		return foundAddress != null ? foundAddress.streetNumber : null;
	}
	
	public String getRouteAndStreetNumber(){
		// Returns an empty string when neither part is known. With a route but no street number,
		// the result keeps a trailing space, for example "Main ".
		String str = "";
		if(getRoute()!=null)
			str += getRoute()+" ";
		if(getStreetNumber()!=null)
			str += getStreetNumber();
		return str;
	}
	
	public String getFormattedAddress(){
		return foundAddress != null ? foundAddress.formattedAddress : null;
	}
	
	
	
	/**
	 * A result is valid only with a formatted address and nonzero coordinates, so a point at
	 * exactly latitude or longitude 0 is rejected.
	 */
	public boolean isValide(){
		return (foundAddress != null && foundAddress.formattedAddress != null && foundAddress.lat!=0 && foundAddress.lon !=0);
	}

}
