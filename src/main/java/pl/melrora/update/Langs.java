/*
 * Loads one language file from the app's assets into a static key-to-text map and answers text
 * lookups from it. loadLang picks an asset by index, reads it line by line as UTF-8, and splits
 * each line at "#" into a key and its text. The map and the chosen index are static state shared
 * by every caller. getTranslation and the other getters read whatever the most recent loadLang
 * left, which is an empty map before the first load.
 */
package pl.melrora.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class Langs {
	

	/**
	 * These are indexes into langs; LANG_PL and LANG_DEFAULT both select the first file.
	 */
	public static int LANG_DEFAULT = 0;
	public static int LANG_PL = 0;
	public static int LANG_EN = 1;
	
	private static final String splitKey = "#";
	private static int lang = -1;
	private static HashMap<String, String> dictionary = new HashMap<String, String>();
	/**
	 * The order must match the LANG_ constants: index 0 is Polish, index 1 is English.
	 */
	private static final String[] langs = { "langPL.lang" , "langEN.lang"};
	
	public static void loadLang( Context context, int lang ){		
		
		Date timeStart = new Date();
		Langs.lang = lang;
		// A fresh map is made before reading, so a load that fails part way leaves only what was
		// read so far, never the previous language.
		dictionary = new HashMap<String, String>();
		String line;
		InputStream in = null;
		BufferedReader br = null;
		InputStreamReader insr = null;
		
        AssetManager assetManager = context.getAssets();
        
        try {
            // An index past the end of the list falls back to the default. For example, lang 5
            // with two files becomes 0, and getLang then reports 0.
            if( Langs.lang >= Langs.langs.length ){
            	Langs.lang = LANG_DEFAULT;
            }
			in = assetManager.open( langs[ Langs.lang]);
			insr = new InputStreamReader( in, "UTF-8" );
		    br = new BufferedReader(insr);			
            
		    try{
		    	while( (line = br.readLine() ) != null ){		    	
		    		String[] parts = line.split( Langs.splitKey );
		    		// Text after a second "#" is dropped; a later duplicate key overwrites the
		    		// earlier value. A line without the separator is skipped.
		    		if( parts.length > 1 )
		    			dictionary.put( parts[0], parts[1] );		    		
		    	}
		    }catch( Exception e ){
		    	Log.e("Melrora", e.toString() + " " + e.getMessage() );
		    }
		    
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if( in != null ){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( insr != null ){
				try {
					insr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( br != null ){
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
		Log.i("Melrora", "Zaladowano "+dictionary.size()+ " słów w " + ( new Date().getTime() - timeStart.getTime() ) + "ms");
	}
	
	public static String getTranslation( String key ){
		String value = dictionary.get(key);
		if( value == null ){
			// A missing key gives back this placeholder with the key appended, so callers get a
			// visible marker instead of null.
			value = "No traslation found: "+key;
		}
		return value;
	}
	
	public static Set<String> getKeySet(){
		// The set is a view of the current map; a later loadLang installs a new map, so this view
		// keeps showing the old language.
		return dictionary.keySet();
	}
	
	public static Collection<String> getValues(){
		return dictionary.values();
	}
	
	public static int getSize(){
		return dictionary.size();
	}
	public static int getLang(){
		return lang;
	}
}
