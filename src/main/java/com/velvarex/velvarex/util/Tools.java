/*
 * Static helpers for Android code: checking whether a service class is running, whether a mobile
 * or wifi network is connected, validating an email string, and telling off-peak hours. It also
 * manages one temporary image folder on external storage. getTempImageUri creates that folder and
 * hands out file URIs in it, and deleteTempImageFolder removes it through the recursive
 * deleteDirectory. No state is kept between calls.
 */
package com.velvarex.velvarex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class Tools {
	
	public static boolean isServiceRunning(Context context, String classService) {
		
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, and the match is on the fully
	    // qualified class name, so callers pass a value such as SomeService.class.getName().
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (classService.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean isOnline(Context context) 
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile or wifi radio has no info for that type.
		if(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
			return true;
		} else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	//można użyć wyrażenia regularnego do walidacji adresu e-mailowego
	public static boolean isValidEmail(String emailAddress) {
		String patter = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(patter);
		
		return pattern.matcher(emailAddress).matches();
	}
	
	/**
	 * Returns true from 22:00 to 8:00 and all day on Saturday and Sunday.
	 */
	public static boolean isWeekendTariff(GregorianCalendar gc) {
		//określ godzinę
		int hour = gc.get(Calendar.HOUR_OF_DAY);
		
		//okreś dzień tygodnia wg kalendarza anglosaskiego
		int dayOfWeek = gc.get(Calendar.DAY_OF_WEEK);
		
		// Hour is checked before day. For example, Wednesday 23:00 gives true, Wednesday 12:00
		// gives false and Saturday 12:00 gives true.
		if ((hour >= 22) || (hour < 8)) { 
			return true;
		}
		
		if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
			return true;
		}
		
		return false;
		
	}
	
	public static void deleteDirectory(String path)
	{
		File file = new File(path);
		
		// Children are removed first by recursion, because File.delete only removes an empty
		// directory. A path that does not exist enters neither branch.
		if( file != null && file.isFile())
		{
			file.delete();
		}
		else if( file != null && file.isDirectory())
		{
			File[] files = file.listFiles();
			
	    	for(File currentFile : files)
	    	{
	    		deleteDirectory(currentFile.getAbsolutePath());
	    	}
		}
		
		// This runs for both files and directories. For a directory it succeeds only once the loop
		// above has emptied it.
		file.delete();		
	}
	
	public static Uri getTempImageUri(){
		File file = new File(Environment.getExternalStorageDirectory() + "/polandtaxi/");
		file.mkdirs();
		
		// The current milliseconds make a new name on each call, such as <millis>.jpg, so earlier
		// images are not overwritten.
		final Uri outputFileUri = 
    		Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/polandtaxi/", System.currentTimeMillis()+".jpg"));
		
		return outputFileUri;
	}
	
	public static void deleteTempImageFolder(){
		// This is the same folder getTempImageUri writes into, so every image it handed out is
		// deleted.
		deleteDirectory(Environment.getExternalStorageDirectory() + "/polandtaxi");
	}

}
