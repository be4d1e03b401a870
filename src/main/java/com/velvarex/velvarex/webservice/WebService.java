/*
 * Static client for a remote JSON web service used by drivers and passengers: each public method
 * builds a JSON string with JSONConverter, sends it as a single POST form field (or issues a GET),
 * and decides the outcome from the reply's boolean "success" field. Every request gets a fresh
 * HttpTool aimed at HOST + WEB_SERVICE + function name on port 443, so no connection or session
 * state is shared between calls; the only inputs besides arguments are the username and password
 * read from Preferences. Most calls authenticate with those stored credentials, login uses the
 * credentials passed to it, and registration is sent without credentials. Failures are reported by
 * return type: int methods give an id, Constants.STATUS_OK, a server errorCode or a code from
 * Constants.findException; boolean methods give false; object methods give null (empty Orders for
 * the driver order lists); a few let HTTP exceptions reach the caller.
 */
package com.velvarex.velvarex.webservice;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.velvarex.velvarex.arrays.Locations;
import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.DatabaseObject;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Passenger;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.views.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import pl.priraro.utils.http.HttpTool;
import pl.priraro.utils.http.HttpToolException;

public class WebService {

    // Parameter key
    protected static final String PARAMETER = "data";

    /**
     * JSON field names that appear in request bodies or are looked up in replies; KEY_DRIVER_ID
     * and KEY_ORDER_ID are public so other classes can pass them, for example as the key argument
     * of minDriverInfo or driverInfo.
     */
    protected static final String KEY_ID = "id";
    protected static final String KEY_ACCOUNT_TYPE = "accountType";
    protected static final String KEY_DRIVER = "driver";
    protected static final String KEY_PASSENGER = "passenger";
    public static final String KEY_DRIVER_ID = "driverId";
    protected static final String KEY_PASSENGER_ID = "passengerId";
    protected static final String KEY_TRIP_ID = "tripId";
    public static final String KEY_ORDER_ID = "orderId";
    protected static final String KEY_TRIP = "trip";

    // Feed back
    private static final String SUCCESS = "success";
    /**
     * Read only when "success" is false; getIdOrErrorCode and getErrorCode fall back to -1 when
     * this field is absent.
     */
    private static final String ERROR_CODE = "errorCode";

	// Web service
	private static final int PORT = 443;
	private static final String HOST = "https://api.example/";
	private static final String WEB_SERVICE = "webservice/";
	
	// Web service functions
	private static final String WEB_SERVICE_TRIP_INFO = "trip/info";
	/**
	 * Function names are appended after WEB_SERVICE as they stand; names containing a slash add a
	 * deeper path segment.
	 */
	private static final String WEB_SERVICE_ACCOUNT_INFO = "account-info";
	private static final String WEB_SERVICE_PASSENGER_INFO = "passenger-info";
	private static final String WEB_SERVICE_MIN_DRIVER_INFO = "min-driver-info";
	private static final String WEB_SERVICE_DRIVER_INFO = "driver-info";
	private static final String WEB_SERVICE_SYNCHRONIZE_ORDER = "synchronize-order";
    private static final String WEB_SERVICE_DRIVER_ORDERS = "driver/orders";
    private static final String WEB_SERVICE_DRIVER_ACTIVE_ORDERS = "driver/active-orders";
    private static final String WEB_SERVICE_PASSENGER_ACTIVE_ORDERS = "passenger/active-orders";
	
	/**
	 * The two register functions are posted through doPostAnonymously, the only path that attaches
	 * no credentials, since the account does not exist yet.
	 */
	private static final String WEB_SERVICE_REGISTER_DRIVER = "register-driver";
	private static final String WEB_SERVICE_REGISTER_PASSENGER = "register-passenger";
	private static final String WEB_SERVICE_DRIVER_ACCOUNT_UPDATE = "driver/account-update";
	private static final String WEB_SERVICE_PASSENGER_ACCOUNT_UPDATE = "passenger/account-update";
	private static final String WEB_SERVICE_DRIVER_UPDATE_POSITION = "driver/update-position";
	private static final String WEB_SERVICE_TRIP_UPDATE_LOCATION = "trip/update-location";
	private static final String WEB_SERVICE_TRIP_RATING = "trip/rate";
	private static final String WEB_SERVICE_PASSENGER_SUBMIT_ORDER = "submit-order";
	private static final String WEB_SERVICE_DRIVER_ACCEPT_ORDER = "driver/accept-order";
	private static final String WEB_SERVICE_DRIVER_REJECT_ORDER = "driver/reject-order";
	private static final String WEB_SERVICE_DRIVER_ON_MY_WAY = "driver/on-my-way";
	private static final String WEB_SERVICE_DRIVER_ARRIVED = "driver/arrived";
	private static final String WEB_SERVICE_DRIVER_START_TRIP = "driver/start-trip";
	private static final String WEB_SERVICE_DRIVER_END_TRIP = "driver/end-trip";
	private static final String WEB_SERVICE_PASSENGER_CANCEL_ORDER = "passenger/cancel-order";
	private static final String WEB_SERVICE_DRIVER_CANCEL_ORDER = "driver/cancel-order";
	private static final String WEB_SERVICE_PASSENGER_ORDERS = "passenger/orders";
	private static final String WEB_SERVICE_FAVOURITE_ADD = "favourite-add";
    private static final String WEB_SERVICE_FAVOURITE_GET = "favourite-get";
	
	//TIMEOUT
	private static final int TIMEOUT = 5000;
	/**
	 * Passed to HttpTool.setTimeout: REGISTER_TIMEOUT for registration and both account updates,
	 * TIMEOUT for login and order submission; other POSTs pass 0 through the three-argument
	 * doPost, and doGet(query) sets no timeout at all.
	 */
	private static final int REGISTER_TIMEOUT = 20000;
	
    /**
     * Registering passenger or driver
     * @param query - selected web service function
     * @param data - JSON data
     * @param key - key of the returned id
     * @return Id or error
     */
	private static int register(String query, String data, String key) {
		// Stays -1 when the server answers with an empty string, because the reply is then not
		// parsed.
		int ret = -1;
		String response = null;
		
		try {
			// Sent with REGISTER_TIMEOUT and no credentials; the JSON travels as the single form
			// field named by PARAMETER.
			response = doPostAnonymously(query,PARAMETER, data);
			if (!response.equals("")) 
				ret = getIdOrErrorCode(response, key);
		
        } catch (Exception e) {
        	// Any failure, from the network or from parsing, is turned into whatever code
        	// Constants.findException gives for that exception.
        	ret = Constants.findException(e);
        }
		return ret;
	}
	
	/**
	 * Register driver
	 * @param driver
	 * @param car
	 * @param password
	 * @return Id or error
	 */
	public static int registerDriver(Driver driver, Car car, String password) {
		// When the converter yields null or an empty string no request is made and -1 is returned.
		int driverID = -1;
    	String data = JSONConverter.getRegisterDriverJSON(driver, car, password);    	
    	if(data != null && !data.equals(""))
    		driverID = register(WEB_SERVICE_REGISTER_DRIVER, data, KEY_DRIVER_ID);
		return driverID;
	}
	
	/**
	 * Register passenger
	 * @param passenger
	 * @param password
	 * @param disableInfo
	 * @param rating
	 * @param ratingType
	 * @param ac
	 * @param tariffCost
	 * @return Id or error
	 */
	public static int registerPassenger(Passenger passenger, String password, 
			String disableInfo, float rating, int ratingType, boolean ac, double[] tariffCost) {
		// Same flow as registerDriver, only the converter, the function and the id key differ.
		int passengerID = -1;
    	String data = JSONConverter.getRegisterPassengerJSON(passenger, password, disableInfo, rating, ratingType, ac, tariffCost);
    	if(data != null && !data.equals(""))
    		passengerID = register(WEB_SERVICE_REGISTER_PASSENGER, data, KEY_PASSENGER_ID);
		return passengerID;
	}

	/**
	 * Login driver or passenger
	 * @return account id (or error code) and account type
	 */
	public static int[] login(String username, String userpassword) {
		// Index 0 holds the account id or an error code, index 1 the account type; the defaults -1
		// and 0 survive an empty reply or one whose success flag is false or missing.
		int[] accountInfo = {-1, 0} ;
		String ret = null;
		
		try {
			// Uses the typed credentials instead of those stored in Preferences and applies
			// TIMEOUT.
			ret = doGet(WEB_SERVICE_ACCOUNT_INFO,
    				username, userpassword);
			if (!ret.equals("")) {
				JSONObject json = new JSONObject(ret);
				// The has() check lets a reply without "success" fall through to the defaults
				// instead of throwing.
				if (json.has(SUCCESS) && json.getBoolean(SUCCESS)) {
					accountInfo[0] = json.getInt(KEY_ID);
					accountInfo[1] = json.getInt(KEY_ACCOUNT_TYPE);
				}
			}
		}
		catch (Exception e) {
			// Only the first slot is overwritten, so the account type stays 0 after an exception.
			accountInfo[0] = Constants.findException(e);
		}

    	return accountInfo;
	}

	/**
	 * Update passenger account data
	 */
	public static int passengerAccountUpdate(Passenger newPassengerVO, Passenger oldPassengerVO) { 	
		// -1 is returned without a request when the converter gives null, and also when the reply
		// is not a success.
		int status = -1;	

		String data = JSONConverter.getPassengerAccountUpdateJSON(newPassengerVO, oldPassengerVO);
		String response = null;		
        if (data != null) {
			try {
				Log.i("Melrora", "passengerAccountUpdate: " + data);
				// Account updates use the longer REGISTER_TIMEOUT rather than the 0 passed by the
				// three-argument doPost.
				response = doPost(WEB_SERVICE_PASSENGER_ACCOUNT_UPDATE, PARAMETER, data, REGISTER_TIMEOUT);
				Log.i("Melrora", "passengerAccountUpdate: " + response);

				if (isSuccess(response))
					status = Constants.STATUS_OK;
			}
			catch (Exception e) {
				status = Constants.findException(e);
			}
        }
        return status;
	}

	/**
	 * Update driver account data
	 */
	public static int driverAccountUpdate(Driver newDriverVO, Driver oldDriverVO, Car newCar, Car oldCar) {		
		// Same flow as passengerAccountUpdate, with the car pair included in the update JSON.
		int status = -1;

        String data = JSONConverter.getDriverAccountUpdateJSON(newDriverVO, oldDriverVO, newCar, oldCar);
		String response = null;
        if (data != null) {
        	try {
				Log.i("Melrora", "driverAccountUpdate: " + data);
				response = doPost(WEB_SERVICE_DRIVER_ACCOUNT_UPDATE, PARAMETER, data, REGISTER_TIMEOUT);
				Log.i("Melrora", "driverAccountUpdate: " + response);

				if (isSuccess(response))
					status = Constants.STATUS_OK;
			}
			catch (Exception e) {
				status = Constants.findException(e);
			}
        }
        return status;
	}

	/**
	 * Submit order
	 */
	public static int passengerSubmitOrder(Order order, boolean forNow) {
		int ret;
		
		String data = JSONConverter.getPassengerSubmitOrderJSON(order, forNow);
		// A null converter result returns the literal -4 without contacting the server.
		if (data == null) ret = -4;
		else {
			String response = null;
			try {
				Log.e("PolandTaxi", "submit: " + data);
				// Posting data
				response = doPost(WEB_SERVICE_PASSENGER_SUBMIT_ORDER, PARAMETER, data, TIMEOUT);
				// Returns the new order id on success, otherwise the server's errorCode or -1 when
				// the reply cannot be read.
				ret = getIdOrErrorCode(response, KEY_ORDER_ID);

			}
			catch (Exception e) {
				e.printStackTrace();
				ret = Constants.findException(e);
			}	
		}
		return ret;
	}

	/**
	 * Update driver's position
	 */
	public static boolean driverUpdatePosition(Location lastLocation) {
		// Returns false on a null body, a non-success reply or any exception; exceptions are only
		// printed.
		boolean ret = false;

		String data = JSONConverter.getDriverUpdatePositionJSON(lastLocation);
		if (data != null) {
			String response = null;
			try {
				// Posting data
				response = doPost(WEB_SERVICE_DRIVER_UPDATE_POSITION, PARAMETER, data);
				ret = isSuccess(response);
			}
			catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return ret;
	}

	/**
	 * Receive passenger information
	 */
	public static Passenger passengerInfo(int passengerID) {
        Passenger passengerVO = null;

        // The body carries the passenger id under KEY_PASSENGER_ID together with a timestamp added
        // by the converter.
        String data = JSONConverter.getIdJSONWithTimestamp(KEY_PASSENGER_ID, passengerID);
		String response = null;
        if (data != null) {
        	try {
				// Posting data
				response = doPost(WEB_SERVICE_PASSENGER_INFO, PARAMETER, data);

                Log.i("PolandTaxi", "passengerInfo: " + response);

				// The whole reply string is handed to the converter, which extracts the passenger
				// from it.
				if (isSuccess(response)) {
					passengerVO = JSONConverter.getPassengerFromJSONString(response);
                }
			}
			catch (Exception e) {
				e.printStackTrace();
			}	
        }        
        return passengerVO;
	}

	/**
	 * Returns passenger's active orders or null on failure
	 */
	public static Orders passengerActiveOrders(Context context) {
		// Null is returned for a non-success reply or any exception, so callers must tell failure
		// from an empty result by null.
		Orders orders = null;
		
		try {
			// Authenticated GET with no body and no timeout set; the server identifies the
			// passenger from the stored credentials.
			String ret = doGet(WEB_SERVICE_PASSENGER_ACTIVE_ORDERS);
			
			if (isSuccess(ret)) {
				orders = JSONConverter.getOrdersFromJSONString(context, ret);
                Log.i("Melrora", "activeOrders: " + ret + " " + isSuccess(ret));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return orders;
	}

    /**
     * Returns passenger's orders from web service.
     * @param context
     * @param fromTime timestamp
     * @param toTime timestamp
     * @param orderType
     * @return ArrayList<Order> or null on failure
     * @throws ClientProtocolException
     * @throws HttpToolException
     * @throws IOException
     */
    public static ArrayList<Order> passengerOrders(Context context, long fromTime, long toTime, String orderType) throws ClientProtocolException, HttpToolException, IOException {
        // Unlike most methods here, HTTP and I/O exceptions are not caught and reach the caller;
        // null is returned when the converter gives null or the reply is not a success.
        ArrayList<Order> result = null;

        String data = JSONConverter.getPassengerOrdersJSON(fromTime, toTime, orderType);
        if (data != null) {
        	Log.i("Melrora", data);
			final String response = doPost(WEB_SERVICE_PASSENGER_ORDERS, PARAMETER, data);
      	  	Log.i("Melrora", "passengerOrders: " + response + " " + isSuccess(response));
      	  	
			if (isSuccess(response)) {
				result = new ArrayList<Order>();
				// The list returned by the converter replaces the one created on the previous line
				// and is what the caller gets.
				result = JSONConverter.getPassengerHistoryOrdersFROMJSON(response);
			}
        }
        return result;
    }

    /**
     * Returns favourite orders from web service.
     * @param context
     * @return Orders or null on failure
     */
    public static Orders getFavouritesOrders(final Context context) {
            	
    	Orders orders = null;
    	// The request body only holds a timestamp, so the favourites come from the authenticated
    	// account alone.
    	String data = JSONConverter.getJSONWithTimestamp();
        if (data != null) {
        	try {
        		String response = doPost(WEB_SERVICE_FAVOURITE_GET, PARAMETER, data);
        		Log.i("Melrora", "favourites: " + response);
                if (isSuccess(response)) {
	            	orders = JSONConverter.getFavouriteOrdersFromJSONString(context, response);
                }
        	}
        	catch(Exception e) {
				e.printStackTrace();
        	}
        }
        return orders;
    }

    /**
     * Adds order to favourites
     * @param orderID
     * @return true on success
     */
    public static boolean addToFavourites(final int orderID) {
        // Any exception is swallowed without logging, leaving false.
        boolean result = false;
        
    	String data = JSONConverter.getIdJSONWithTimestamp(KEY_ORDER_ID, orderID);
    	if (data != null) {
    		try {
    			result = isSuccess(doPost(WEB_SERVICE_FAVOURITE_ADD, PARAMETER, data));
    		}
    		catch (Exception e) {}
    	}
        return result;
    }

	/**
	 * Returns driver's orders
	 */
	public static Orders driverOrders() throws ClientProtocolException, HttpToolException, IOException {
		
		// Starts as an empty Orders, so a non-success reply yields an empty list rather than null;
		// network exceptions propagate to the caller.
		Orders orders = new Orders();		
		final String response = doGet(WEB_SERVICE_DRIVER_ORDERS);
  	  	Log.i("Melrora", "driverOrders: " + response);
		if (isSuccess(response)) {	
			orders = JSONConverter.getDriverOrdersFromJSONString(response);
		}
        return orders;
	}

	/**
	 * Returns driver's active orders
	 */
	public static Orders driverActiveOrders() {
		
		// Same empty-list default as driverOrders, but exceptions are caught and printed, so
		// callers always get an Orders back.
		Orders orders = new Orders();
	  	try {
			final String response = doGet(WEB_SERVICE_DRIVER_ACTIVE_ORDERS);
      	  	Log.i("Melrora", "driverActiveOrders: " + response);
			if (isSuccess(response)) {
				orders = JSONConverter.getDriverOrdersFromJSONString(response);
			}
	  	}
	  	catch (Exception e) {
	  		e.printStackTrace();
	  	}
        return orders;
	}

	/**
	 * The order id is wrapped by getAcceptRejectOrderJSON, the same body used by every order-id
	 * driver action and by tripInfo and passengerCancelOrder; false covers a null body, a
	 * non-success reply and any unlogged exception.
	 */
	public static boolean driverAcceptOrder(int orderID) {
		boolean ret = false;
		
        String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
        if (data != null) {
        	try {
				ret = isSuccess(doPost(WEB_SERVICE_DRIVER_ACCEPT_ORDER, PARAMETER, data));			
        	}
        	catch (Exception e) {}
        }
        return ret;
	}

	/**
	 * Identical to driverAcceptOrder apart from posting to the reject function.
	 */
	public static boolean rejectOrder(int orderID) {
		boolean ret = false;
		
        String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
        if (data != null) {
        	try {
				ret = isSuccess(doPost(WEB_SERVICE_DRIVER_REJECT_ORDER, PARAMETER, data));			
        	}
        	catch (Exception e) {}
        }         
        return ret;
	}

	/**
	 * Returns Constants.STATUS_OK on success, Constants.ERROR_INVALID_DATA without a request when
	 * the body is null, the server errorCode (or -1 when unreadable) on failure, or the
	 * findException code on an exception.
	 */
	public static int driverOnMyWay(int orderID) {
		int ret;
		
		 String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
		 if (data == null) ret = Constants.ERROR_INVALID_DATA;
		 else {
	    	 try {
	    		String response = doPost(WEB_SERVICE_DRIVER_ON_MY_WAY, PARAMETER, data);
	    		if (isSuccess(response)) ret = Constants.STATUS_OK;
	    		else ret = getErrorCode(response);
			} 
			catch (Exception e) {
				ret = Constants.findException(e);
			}
		 }
		 return ret;
	}

	/**
	 * Same four-way result as driverOnMyWay, posted to the arrived function.
	 */
	public static int driverArrived(int orderID) {
		int ret;
		
        String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
        if (data == null) ret = Constants.ERROR_INVALID_DATA;
        else {
	        try {
	    	   String response = doPost(WEB_SERVICE_DRIVER_ARRIVED, PARAMETER, data);
	    	   if (isSuccess(response)) ret = Constants.STATUS_OK;
	   		   else ret = getErrorCode(response);
	         
	        } 
	        catch (Exception e) {
	        	ret = Constants.findException(e);
	        }
        }
        return ret;
	}

	/**
	 * On success the reply's tripId is returned instead of Constants.STATUS_OK, so the caller gets
	 * the new trip's id or an error code from the same int.
	 */
	public static int driverStartTrip(int orderID) {
		int ret;
		
        String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
        if (data == null) ret = Constants.ERROR_INVALID_DATA;
        else {
        	try {
		    	String response = doPost(WEB_SERVICE_DRIVER_START_TRIP, PARAMETER, data);
		    	ret = getIdOrErrorCode(response, KEY_TRIP_ID);
	        } 
	        catch (Exception e) {
	        	ret = Constants.findException(e);
	        }
        }
        return ret;
	}

	/**
	 * Driver ends trip
	 * @param ride
	 * @param orderID
	 * @return 1 or error code
	 */
	public static int driverEndTrip(Ride ride, int orderID) {
		// Result follows the driverOnMyWay pattern: Constants.STATUS_OK, the server errorCode, or
		// the findException code.
		int ret;
        
		// Ride data and order id are combined by getEndTripJSON and posted as returned, without
		// the null check the other order actions make.
		String data = JSONConverter.getEndTripJSON(ride, orderID);
        
        try {
        	String response = doPost(WEB_SERVICE_DRIVER_END_TRIP, PARAMETER, data);
        	if (isSuccess(response)) ret = Constants.STATUS_OK;
    	    else ret = getErrorCode(response);
        } 
        catch (Exception e) {
        	ret = Constants.findException(e);
        }
        
        return ret;
	}

	/**
	 * Trip information
	 * @param orderID
	 * @return Ride or null on failure
	 */
	public static Ride tripInfo(int orderID) {
        // Null is returned for a null body, a non-success reply or any exception; on success the
        // converter builds the Ride from the whole reply.
        Ride ride = null;
        String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
        if (data != null) {
        	try {
				final String response = doPost(WEB_SERVICE_TRIP_INFO, PARAMETER, data);
				Log.i("Melrora", "tripInfo: " + response);
                if (isSuccess(response)) {
                	ride = JSONConverter.getRideFromJSONString(response);
                }
        	} 
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return ride;
	}

	/**
	 * Boolean result only: the server errorCode is not passed back, unlike driverCancelOrder.
	 */
	public static boolean passengerCancelOrder(int orderID) {
        boolean ret = false;

        String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
        if (data != null) {
        	try {
				final String  response = doPost(WEB_SERVICE_PASSENGER_CANCEL_ORDER, PARAMETER, data);
				Log.i("Melrora", response);
				ret = isSuccess(response);
        	} 
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return ret;
	}

	/**
	 * Driver cancel order
	 * @param orderID
	 * @return 1 or error code
	 */
	public static int driverCancelOrder(int orderID) {
		// Returns Constants.STATUS_OK, Constants.ERROR_INVALID_DATA, the server errorCode or the
		// findException code, following the driverOnMyWay pattern.
		int ret;

        String data = JSONConverter.getAcceptRejectOrderJSON(orderID);
        if (data == null) ret = Constants.ERROR_INVALID_DATA; 
        else { 
        	try { 
        		String response = doPost(WEB_SERVICE_DRIVER_CANCEL_ORDER, PARAMETER, data);
        		Log.i("Melrora", "driver/cancel-order:" + response);
        		if (isSuccess(response)) 
        			ret = Constants.STATUS_OK;
        		else 
        			ret = getErrorCode(response);
        	} 
        	catch (Exception e) {
        		ret = Constants.findException(e);
			} 
        }
        return ret;
	}

	/**
	 * Minimal driver information
	 * @param key
	 * @param id
	 * @return Driver or null on failure
	 */
	public static Driver minDriverInfo(String key, int id) {
        // key is the JSON field name under which id is sent, chosen by the caller; apart from the
        // function name this matches driverInfo.
        Driver driver = null;  

        String data = JSONConverter.getIdJSONWithTimestamp(key, id);
        if (data != null) {
        	try { 
        		String response = doPost(WEB_SERVICE_MIN_DRIVER_INFO, PARAMETER, data);
        		Log.i("Melrora", "minDriverInfo: " + response);        		
        		if (isSuccess(response)) {
        			driver = JSONConverter.getDriverFromJSONString(response);
        		}
        	} 
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }          
        return driver;
	}

	/**
	 * Driver information
	 * @param key
	 * @param id
	 * @return Driver or null on failure
	 */
	public static Driver driverInfo(String key, int id) {
        // Same request as minDriverInfo against the driver-info function, parsed with the same
        // converter method.
        Driver driver = null;

        String data = JSONConverter.getIdJSONWithTimestamp(key, id);
        if (data != null) {
        	try {
        		String response = doPost(WEB_SERVICE_DRIVER_INFO, PARAMETER, data);
        		Log.i("Melrora", "driverInfo: " + response);

        		if (isSuccess(response)) {
        			driver = JSONConverter.getDriverFromJSONString(response);
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return driver;
	}

	/**
	 * Full driver information
	 * @param key
	 * @param id
	 * @return DatabaseObject array or null on failure
	 */
	public static DatabaseObject[] driverFullInfo(String key, int id) throws ClientProtocolException, HttpToolException, IOException {
		// Posts to the same driver-info function as driverInfo but parses the reply into a
		// DatabaseObject array; exceptions are not caught and reach the caller.
		DatabaseObject[] driverFull = null;
		
		String data = JSONConverter.getIdJSONWithTimestamp(key, id);
		if (data != null) {
			final String response = doPost(WEB_SERVICE_DRIVER_INFO, PARAMETER, data);
            Log.i("Melrora", "driverInfo: " + response);
			if (isSuccess(response)) driverFull = JSONConverter.getDriverFullFromJSONString(response);
        }
        return driverFull;
	}

	/**
	 * Rate trip
	 * @param orderID
	 * @param ride
	 * @return true on success
	 */
	public static boolean tripRate(int orderID, Ride ride) {
        // Rating values taken from ride are sent with the order id; false on a null body,
        // non-success reply or exception.
        boolean ret = false;

        String data = JSONConverter.getRateJSON(orderID, ride);
        if (data != null) {
        	try {
        		Log.i("Melrora", data);
				final String response = doPost(WEB_SERVICE_TRIP_RATING, PARAMETER, data);
				Log.i("Melrora", response);

                ret = isSuccess(response);
        	} 
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return ret;
	}

	/**
	 * Sends one location; shares the trip update-location function with tripUpdateLocations.
	 */
	@Deprecated
	public static boolean tripUpdateLocation(com.velvarex.velvarex.objects.Location location, int orderID) {	
        boolean ret = false;

        String data = JSONConverter.getLocationUpdateJSON(location, orderID);
        if (data != null) { 
        	try { 
        		ret = isSuccess(doPost(WEB_SERVICE_TRIP_UPDATE_LOCATION, PARAMETER, data)); 
        	}
        	catch (Exception e) {
				e.printStackTrace();
        	}
        }
        return ret;
	}

	/**
	 * locationsStart is passed through to the converter together with the whole Locations
	 * collection and the order id.
	 */
	public static boolean tripUpdateLocations(Locations locations, int locationsStart, int orderID) {	
        boolean ret = false;

        String data = JSONConverter.getLocationsUpdateJSON(locations, locationsStart, orderID);
        if (data != null) { 
        	try { 
				final String response = doPost(WEB_SERVICE_TRIP_UPDATE_LOCATION, PARAMETER, data);
                Log.i("Melrora", "trip: " + data);
				ret = isSuccess(response);
        	}
        	catch (Exception e) {
				e.printStackTrace();
        	}
        }
        return ret;
	}

	/**
	 * Synchronize rides
	 * @return ride list or null on failure
	 */
	public static ArrayList<Ride> synchronizeOrder() {	
        // Null on a non-success reply or an exception, the parsed list on success, so a null
        // result always means failure.
        ArrayList<Ride> rides = new ArrayList<Ride>();
 	  	
 	  	try { 
 	  		final String response = doGet(WEB_SERVICE_SYNCHRONIZE_ORDER);
      	  	Log.i("Melrora", "synchronize_order: " + response);
      	  	
      	  	if (isSuccess(response)) {
      	  		rides = JSONConverter.getRidesFromJSONString(response);
      	  	} else {
      	  		rides = null;
      	  	}
 	  	}
 	  	catch (Exception e) {
 	  		e.printStackTrace();
 	  		rides = null;
 	  	}
 	  	
        return rides;
 	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//							                                                         		  //
//							    INTERNAL OPERATIONS                                    		  //
//																                          		  //
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
     * Check reply from webservice
     * @param response - string from web service
     * @return
     */
    private static boolean isSuccess(final String response) {
		// Returns true only when the reply parses as a JSON object whose "success" value reads as
		// true; null, unparseable text or a missing key all give false.
		boolean ret = false;
    	if (response != null) {
        	try {
        		JSONObject json = new JSONObject(response);
        		ret = json.getBoolean(SUCCESS);
        		
			} catch (Exception e) {}
        }
		return ret;
    }
	
    /**
     * Get ID (positive) or error code (negative) from response 
     * @param response
     * @param key 
     * @return
     */
	private static int getIdOrErrorCode(final String response, String key) {
		// Traces: {"success":true,"orderId":42} with key orderId returns 42;
		// {"success":false,"errorCode":5} returns 5; an unparseable reply, a missing errorCode, or
		// success true with the key missing all return -1.
		boolean success = false;
		int ret = -1, errorCode = -1;
    		
		try {
    		JSONObject json = new JSONObject(response);
    		success = json.getBoolean(SUCCESS);
    		
			if (success) 
				ret = json.getInt(key);
			else 
				errorCode = json.getInt(ERROR_CODE);
		} catch (Exception e) { e.printStackTrace();}
		
		// Copies errorCode into the result only when success stayed false, which also covers a
		// parse failure before success was read.
		if (!success) ret = errorCode;
		return ret;
	}
	
	private static int getErrorCode(final String response) {
		// Starts at -1, and -1 is kept whenever the reply can't be parsed, has no success flag or
		// has no errorCode, so such a reply is never read as the driver actions' success value 1.
		// Only a reply that parses and carries both fields returns the server's errorCode.
		int errCode = -1;
		
        try {
			JSONObject json = new JSONObject(response);
			// Throws when the success flag is missing
			json.getBoolean(SUCCESS);
			errCode = json.getInt(ERROR_CODE);
		} catch (Exception e) {}
        
        return errCode;
	}
	
	
	 /**
     * Create HttpTool
     * 
     * @param query - selected web service function
     * @return HttpTool
     * @throws HttpToolException 
     */
    private static HttpTool getHttpTool(final String query) throws HttpToolException {
    	// Authenticates with the username and password stored in Preferences, so these must be set
    	// before any call that goes through this helper.
    	Log.i("Melrora", "HTTP_QUERY: " + query);

        HttpTool http = new HttpTool();
        http.setPort(PORT);
        http.setUri(HOST + WEB_SERVICE + query);
        // The single-argument UsernamePasswordCredentials constructor splits its string at the
        // first colon into username and password, which is why the two are joined with ":".
        http.setCredentials(new UsernamePasswordCredentials(Preferences.getUsername() + ":" + Preferences.getPassword()));
        return http;
    }

    /**
     * Used only by the login GET, which needs the credentials being checked rather than the stored
     * ones.
     */
    private static HttpTool getHttpTool(final String query, String username, String userpassword) throws HttpToolException {
    	Log.i("Melrora", "HTTP_QUERY: " + query);

        HttpTool http = new HttpTool();
        http.setPort(PORT);
        http.setUri(HOST + WEB_SERVICE + query);
        http.setCredentials(new UsernamePasswordCredentials(username,
        													userpassword));
        return http;
    }
    
	/**
	 * No credentials are attached; only registration goes through this path.
	 */
	private static HttpTool getAnonymousHttpTool(final String query) throws HttpToolException {
		Log.i("Melrora", "HTTP_QUERY: " + query);

        HttpTool http = new HttpTool();
        http.setPort(PORT);
        http.setUri(HOST + WEB_SERVICE + query);

        return http;
	}
	
	/**
     * Get data from web service (GET method)
     * 
     * @param query - selected web service function
     * @return
     * @throws HttpToolException
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static String doGet(final String query) throws HttpToolException, ClientProtocolException, IOException {
    	// No timeout is set here, so the HttpTool default applies to every authenticated GET
    	// except login.
    	final HttpTool httpTool = getHttpTool(query);
    	return httpTool.doGet();
	}
    
    private static String doGet(final String query, final String username, final String password) throws HttpToolException, ClientProtocolException, IOException {
    	final HttpTool httpTool = getHttpTool(query, username, password);
    	// Login is the only GET given an explicit timeout, TIMEOUT.
    	httpTool.setTimeout(TIMEOUT);
    	
    	return httpTool.doGet();
	}
    
    /**
     * Send data to webservice (POST method)
     * 
     * @param httpTool
     * @param params
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     * @throws HttpToolException
     */
	private static String doPost(final HttpTool httpTool, final List<NameValuePair> params) throws ClientProtocolException, IOException, HttpToolException {
		// A null list leaves the tool's parameters unset and still posts.
		if (params != null) httpTool.setParameters(params);
		
		return httpTool.doPost();
	}

	/**
	 * 
	 * @param query - selected web service function
	 * @param params - POST parameters
	 * @param timeout
	 * @return
	 * @throws HttpToolException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private static String doPostWithTimeout(final String query, List<NameValuePair> params, int timeout) throws HttpToolException, ClientProtocolException, IOException {
		// Every authenticated POST funnels through here, so the timeout passed by the caller is
		// always applied, including 0.
		final HttpTool httpTool = getHttpTool(query);
    	
		httpTool.setTimeout(timeout);
    	
    	return doPost(httpTool, params);
    }

    private static String doPostAnonymously(final String query, final List<NameValuePair> params) throws HttpToolException, ClientProtocolException, IOException {
    	final HttpTool httpTool = getAnonymousHttpTool(query);
    	// Registration gets REGISTER_TIMEOUT regardless of the caller.
    	httpTool.setTimeout(REGISTER_TIMEOUT);
    	
    	return doPost(httpTool, params);
    }
	
	/**
     * Get reply from from web service (POST method) only ONE data object
     * 
     * @param query - selected web service function
     * @param parametr
     * @param data
     * @return
     * @throws HttpToolException
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static String doPost(final String query, final String parametr, final String data) throws ClientProtocolException, HttpToolException, IOException {
        // Passes 0 as the timeout, so these requests use whatever HttpTool does with 0 instead of
        // TIMEOUT or REGISTER_TIMEOUT.
        return doPost(query, parametr, data, 0);
    }
    private static String doPost(final String query, final String parametr, final String data, int timeout) throws ClientProtocolException, HttpToolException, IOException {
        // The body holds exactly one form field, PARAMETER set to the JSON text, for example
        // data={"orderId":42}.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(parametr, data));
        
        return doPostWithTimeout(query, params, timeout);
    }
    
    /**
     * Get reply from from web service (POST method) only ONE data object
     * 
     * @param query - selected web service function
     * @param parametr
     * @param data
     * @return
     * @throws HttpToolException
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static String doPostAnonymously(final String query, final String parametr, final String data) throws ClientProtocolException, HttpToolException, IOException {
    	// Builds the same one-field body as the authenticated doPost before the anonymous send.
    	final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(parametr, data));

        return doPostAnonymously(query, params);
    }
}
