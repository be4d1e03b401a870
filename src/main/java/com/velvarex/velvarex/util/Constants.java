/*
 * Gathers the app's shared constants: OAuth endpoints and callback parts, request-parameter keys,
 * and numeric order-status, profile, tariff and error codes. It also holds findException, which
 * logs an exception and maps it to an error code. Callers pass any caught exception to
 * findException and get back ERROR_NO_INTERNET_CONNECTION, ERROR_SERVER_NOT_RESPONDING or
 * ERROR_INCORRECT_USERNAME_OR_PASSWORD.
 */
package com.velvarex.velvarex.util;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.GregorianCalendar;

import javax.net.ssl.SSLPeerUnverifiedException;

import oauth.signpost.exception.OAuthCommunicationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

import pl.priraro.utils.http.HttpToolException;

public class Constants {

	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow";
	public static final String OAUTH_CALLBACK_HOST = "polandtaxi";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	
	// ********** for Google **********
	public static final String SCOPE = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
	public static final String CONSUMER_KEY = "anonymous";
	public static final String CONSUMER_SECRET = "anonymous";
	public static final String REQUEST_URL = "https://www.google.com/accounts/OAuthGetRequestToken";
	public static final String ACCESS_URL = "https://www.google.com/accounts/OAuthGetAccessToken";
	public static final String AUTHORIZE_URL = "https://www.google.com/accounts/OAuthAuthorizeToken";
	
	public static final String API_REQUEST = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json";
	
	/**
	 * These are string keys used as parameter and extra names. For example, ORDER_ID is the key
	 * RideFinishedNotification uses for the order id extra.
	 */
	public static final String PASSENGER_ID = "passenger_id";
	public static final String STATUS = "status";
	public static final String ORDER_ID = "order_id";
	public static final String DRIVER_ID= "driver_id";
	public static final String PASSENGER_LOGIN = "passenger_login";
	public static final String ID = "id";
	public static final String CAR_ID = "car_id";
	public static final String RIDE_ID = "ride_id";
	public static final String DRIVER_LOGIN = "driver_login";
	public static final String PROFILE = "profile";
	public static final String TARIFF = "tariff";
	
	
	public static final int STATUS_FAILED = -1;
	/**
	 * STATUS_OK shares the value 1 with STATUS_PENDING, so a status of 1 matches both constants.
	 */
	public static final int STATUS_OK =1;
	public static final int STATUS_PENDING =1;
	public static final int STATUS_ACCEPTED =2;
	public static final int STATUS_RUNNING =3;
	public static final int STATUS_FINISHED =4;
	public static final int STATUS_CANCELED =5;
	public static final int STATUS_DRIVER_ON_HIS_WAY =6;
	public static final int STATUS_NO_DRIVERS = 7;
	public static final int STATUS_DRIVER_ARRIVED = 8;
	
	public static final int DRIVER_TAXI = 0;
	public static final int DRIVER_TRANSPORT = 1;
	
	public static final int PROFILE_DRIVER = 1;
	public static final int PROFILE_PASSENGER = 2;
	
	public static final GregorianCalendar STATUS_TAXI_END_DATE = new GregorianCalendar(2012, 3, 1);
	public static final int TARIFF_NONE = -1;
	/**
	 * Tariffs are numbered from 0, and TARIFF_NONE is -1.
	 */
	public static final int TARIFF_1 = 0;
	public static final int TARIFF_2 = 1;
	public static final int TARIFF_3 = 2;
	public static final int TARIFF_4 = 3;
	
	public static final String ENCODING = "UTF-8";

	public static final char SEX_MAN='M';
	public static final char SEX_WOMAN='W';

	/**
	 * Error codes run from -1 to -13, but findException only ever returns -9, -11 or -13.
	 */
	public static final int ERROR_INVALID_ACCOUNT_TYPE = -1;
	public static final int ERROR_INVALID_DATA = -2;
	public static final int ERROR_MISSING_PARAMETER = -3;
	public static final int ERROR_OBJECT_NOT_FOUND = -4;
	public static final int ERROR_ORDER_NOT_FOUND_OR_ACCEPTED = -5;
	public static final int ERROR_ORDER_CANNOT_REJECT = -6;
	public static final int ERROR_DUPLICATE_DATA = -7;
	public static final int ERROR_EXPIRED_TIME = -8;
	public static final int ERROR_NO_INTERNET_CONNECTION = -9;
	public static final int ERROR_CODE_TO_EARLY_TO_START = -10;
	public static final int ERROR_SERVER_NOT_RESPONDING = -11;
	public static final int ERROR_OTHER = -12;
	public static final int ERROR_INCORRECT_USERNAME_OR_PASSWORD = -13;
	
	
	
	
	
	/**
	 * The checks run in order and the first match wins. ConnectTimeoutException,
	 * SocketTimeoutException, SSLPeerUnverifiedException and ClientProtocolException are all
	 * IOException subclasses, so they must stay above the IOException branch. For example, a
	 * SocketTimeoutException gives ERROR_SERVER_NOT_RESPONDING (-11) rather than
	 * ERROR_NO_INTERNET_CONNECTION (-9). Each branch logs the exception text under the same tag
	 * before mapping it.
	 */
	public static int findException(Exception e) {
		int result;
		if (e instanceof HttpToolException) {
			Log.e("Melrora", "HttpToolException: "
					+ e.toString());
			result = getNoInternetConnectionError();
		} else if (e instanceof ConnectTimeoutException) {
			Log.e("Melrora", "ConnectionTimeoutException: "
					+ e.toString());
			result = getTimeoutError();
		} else if (e instanceof SocketTimeoutException) {
			Log.e("Melrora", "SocketTimeoutException: "
					+ e.toString());
			result = getTimeoutError();
		} else if (e instanceof SSLPeerUnverifiedException) {
			Log.e("Melrora", "SSLPeerUnverifiedException: "
					+ e.toString());
			result = getTimeoutError();
		} else if (e instanceof ClientProtocolException) {
			Log.e("Melrora", "ClientProtocolException: "
					+ e.toString());
			result = getAuthorizationError();
		} else if (e instanceof IOException) {
			Log.e("Melrora", "IOException: "
					+ e.toString());
			result = getNoInternetConnectionError();
		} else if (e instanceof JSONException) {
			Log.e("Melrora", "JSONException: "
					+ e.toString());
			result = getAuthorizationError();
		} else if (e instanceof NullPointerException) {
			Log.e("Melrora", "NullPointerException: "
					+ e.toString());
			result = getAuthorizationError();	
		}else if (e instanceof OAuthCommunicationException) {
			Log.e("Melrora", "OAuthCommunicationException: "
					+ e.toString());
			result = getNoInternetConnectionError();
		} else {
			Log.e("Melrora", "Exception: " + e.toString());
			result = getAuthorizationError();
		}
		return result;
	}
	
	/**
	 * These helpers fix which constant each category maps to, so a category's code is changed in
	 * one place.
	 */
	private static int getNoInternetConnectionError() {
		return ERROR_NO_INTERNET_CONNECTION;
	}
	private static int getTimeoutError() {
		return ERROR_SERVER_NOT_RESPONDING;
	}
	private static int getAuthorizationError() {
		return ERROR_INCORRECT_USERNAME_OR_PASSWORD;
	}
}
