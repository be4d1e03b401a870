/*
 * Wraps the app's default SharedPreferences. The static save methods write one group of keys each
 * and commit synchronously, returning commit's success flag. The no-argument getters read values
 * back through getAll() using the context stored by setContext, so setContext must run before any
 * of them. Each getter returns 0, 0.0f or false when its key is absent, and casts the stored value
 * to the type its save method wrote.
 */
package com.velvarex.velvarex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Map;

public class Preferences {
	public static final String PREFERENCES_LOGIN="PolandTaxiLogin";
	public static final String PREFERENCES_PASSWORD="PolandTaxiPassword";
	public static final String PREFERENCES_AUTO_LOGIN="PolandTaxiAutoLogin";
	
	public static final String PREFERENCES_TARRIF_TYPE="PolandTaxiMaxTarrifCost";
	public static final String PREFERENCES_RATING="PolandTaxiRating";
	public static final String PREFERENCES_RATING_TYPE="PolandTaxiRatingType";
	public static final String PREFERENCES_AIR_CONDITION="PolandTaxiAirCondition";
	public static final String PREFERENCES_IS_DISABLED_PERSON="PolandTaxiIsDisabledPerson";
	/**
	 * Shared by every no-argument getter. It stays null until setContext is called.
	 */
	private static Context context;
	
	/**
	 * Builds the map of every stored entry. Each getter below calls this and looks up a single
	 * key, so every read fetches the whole store.
	 */
	public static Map<String, ?> getPreferences(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getAll();
	}
	
	/**
	 * A null argument leaves that key's existing value untouched. For example,
	 * savePreferences(ctx, "name", null, null) changes only the login and keeps the stored
	 * password and auto-login flag. Returns false when commit fails to write.
	 */
	public static boolean savePreferences(Context context, String userName, String userPassword, Boolean autoLogin){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preferencesEditor = preferences.edit();
		if (userName!=null)
			preferencesEditor.putString(PREFERENCES_LOGIN, userName);
		if (userPassword!=null)
			preferencesEditor.putString(PREFERENCES_PASSWORD, userPassword);
		if (autoLogin!=null)
			preferencesEditor.putBoolean(PREFERENCES_AUTO_LOGIN, autoLogin);
		return preferencesEditor.commit();
	}

	/**
	 * Writes all three values through one editor, so they are committed together in a single
	 * write.
	 */
	public static boolean savedMaxTarrifCostAndMinRating(Context context,
			int tariffType, float rating, int ratingType) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preferencesEditor = preferences.edit();
		preferencesEditor.putInt(PREFERENCES_TARRIF_TYPE, tariffType);
		preferencesEditor.putFloat(PREFERENCES_RATING, rating);
		preferencesEditor.putInt(PREFERENCES_RATING_TYPE, ratingType);
		return preferencesEditor.commit();
	}
	
	public static boolean saveAirCondidationPreference(Context context, boolean airCondidation){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(PREFERENCES_AIR_CONDITION, airCondidation);
		return preferencesEditor.commit();
	}
	
	public static boolean saveIsDisabledPerson(Context context, boolean isDisabledPerson){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean(PREFERENCES_IS_DISABLED_PERSON, isDisabledPerson);
		return preferencesEditor.commit();
	}
	
	/**
	 * Must be called before getUsername and the other no-argument getters, because they all read
	 * this static context.
	 */
	public static void setContext(Context context){
		Preferences.context = context;
	}
	
	public static Context getContext(){
		return context;
	}
	
	/**
	 * Returns null when no login has been saved yet.
	 */
	public static String getUsername(){
		return (String) getPreferences(context).get(Preferences.PREFERENCES_LOGIN);
	}
	
	public static String getPassword(){
		return (String) getPreferences(context).get(Preferences.PREFERENCES_PASSWORD);
	}
	
	/**
	 * Unboxes through a null check, so a missing key yields false instead of failing.
	 */
	public static boolean isAutoLogin(){
		Boolean autoLogin = (Boolean) getPreferences(context).get(Preferences.PREFERENCES_AUTO_LOGIN);
		return autoLogin==null?false:autoLogin;
	}
	
	/**
	 * Looks the key up twice. A missing key gives 0, and the Integer cast matches the putInt in
	 * savedMaxTarrifCostAndMinRating.
	 */
	public static int getTarrifType(){
		Map<String, ?> pref = getPreferences(context);
		return pref.get(Preferences.PREFERENCES_TARRIF_TYPE)==null?0:(Integer)pref.get(Preferences.PREFERENCES_TARRIF_TYPE);
	}
	
	/**
	 * Defaults to 0.0f. The Float cast matches the putFloat used when saving.
	 */
	public static float getRating(){
		Map<String, ?> pref = getPreferences(context);
		return pref.get(Preferences.PREFERENCES_RATING)==null?0.0f:(Float)pref.get(Preferences.PREFERENCES_RATING);
	}
	
	public static int getRatingType(){
		Map<String, ?> pref = getPreferences(context);
		return pref.get(Preferences.PREFERENCES_RATING_TYPE)==null?0:(Integer)pref.get(Preferences.PREFERENCES_RATING_TYPE);
	}
	/**
	 * A missing key gives false. Otherwise returns the value written by
	 * saveAirCondidationPreference.
	 */
	public static boolean getAirCondition(){
		Map<String, ?> pref = getPreferences(context);
		return pref.get(Preferences.PREFERENCES_AIR_CONDITION)==null?false:(Boolean)pref.get(Preferences.PREFERENCES_AIR_CONDITION);
	}
	
	public static boolean getIsDisabledPerson(){
		Map<String, ?> pref = getPreferences(context);
		return pref.get(Preferences.PREFERENCES_IS_DISABLED_PERSON)==null?false:(Boolean)pref.get(Preferences.PREFERENCES_IS_DISABLED_PERSON);
	}
}
