/*
 * Formats whole seconds and meters as display strings, and shortens text to a fixed length with an
 * ellipsis. secondsToString adds unit suffixes (s, min, h, dni), while secondsToString2 joins the
 * fields with colons. Both choose the largest unit by range and pad every field after the first to
 * two digits.
 */
package com.velvarex.velvarex.util;

public class Units {
	
	public static String secondsToString(int seconds) {
		String czas = "";
		
		// Negative input also lands here, for example -5 gives "-5s".
		if (seconds < 60) {
			czas = seconds + "s";
		} else if (seconds >= 60 && seconds < 3600) {
			// For example, 125 gives min=2 and sek=5, so the result is "2min 05s".
			int min = seconds/60;
			int sek = seconds%60;
			
			if (sek < 10) {
				czas = min+"min 0"+sek+"s";
			} else {
				czas = min+"min "+sek+"s";
			}	
		} else if (seconds >= 3600 && seconds < 86400) {
			int h = seconds/3600;
			// Subtracting whole hours leaves the remainder. For example, 3725 gives h=1, min=2,
			// sek=5 and the result "1h 02min 05s".
			int min = (seconds-h*3600)/60;
			int sek = (seconds-h*3600)%60;
			czas = "";
			czas += h+"h ";
			
			if (min < 10) {
				czas += "0"+min+"min ";
			} else {
				czas += min+"min ";
			}
			
			if (sek < 10) {
				czas += "0"+sek+"s";
			} else {
				czas += sek+"s";
			}
		} else if (seconds >= 86400) {
			// For example, 90061 gives d=1, h=1, min=1, sek=1 and the result "1dni 01h 01min 01s".
			int d = seconds/86400;
			int h = (seconds-d*86400)/3600;
			int min = (seconds-d*86400-h*3600)/60;
			int sek = (seconds-d*86400-h*3600)%60;
			czas = "";
			czas += d+"dni ";
			
			if (h < 10) {
				czas += "0"+h+"h ";
			} else {
				czas += h+"h ";
			}
			
			if (min < 10) {
				czas += "0"+min+"min ";
			} else {
				czas += min+"min ";
			}
			
			if (sek < 10) {
				czas += "0"+sek+"s";
			} else {
				czas += sek+"s";
			}
		}
		
		return czas;
	}

	public static String secondsToString2(int seconds) {
		String czas = "";
		
		// For example, 7 gives "0:07" and 45 gives "0:45".
		if (seconds < 10) {
			czas = "0:0"+seconds;
		} else if (seconds < 60) {
			czas = "0:"+seconds;
		} else if (seconds >= 60 && seconds < 3600) {
			// Minutes are not padded, so 125 gives "2:05".
			int min = seconds/60;
			int sek = seconds%60;
			
			if (sek < 10) {
				czas = min+":0"+sek;
			} else {
				czas = min+":"+sek;
			}	
		} else if (seconds >= 3600 && seconds < 86400) {
			// For example, 3725 gives "1:02:05".
			int h = seconds/3600;
			int min = (seconds-h*3600)/60;
			int sek = (seconds-h*3600)%60;
			czas = "";
			czas += h+":";
			
			if (min < 10) {
				czas += "0"+min+":";
			} else {
				czas += min+":";
			}
			
			if (sek < 10) {
				czas += "0"+sek;
			} else {
				czas += sek;
			}
		} else if (seconds >= 86400) {
			// Days lead with no unit, so 90061 gives "1:01:01:01".
			int d = seconds/86400;
			int h = (seconds-d*86400)/3600;
			int min = (seconds-d*86400-h*3600)/60;
			int sek = (seconds-d*86400-h*3600)%60;
			czas = "";
			czas += d+":";
			
			if (h < 10) {
				czas += "0"+h+":";
			} else {
				czas += h+":";
			}
			
			if (min < 10) {
				czas += "0"+min+":";
			} else {
				czas += min+":";
			}
			
			if (sek < 10) {
				czas += "0"+sek;
			} else {
				czas += sek;
			}
		}
		
		return czas;
	}
	
	public static String metersToString(int meters) {
		String odleglosc;
		
		if (meters < 1000) {
			odleglosc = meters+"m";
		} else {
			// The meter remainder is not padded, so 1050 gives "1km 50m" and 2000 gives "2km 0m".
			int km = meters/1000;
			int m = meters%1000;
			
			odleglosc = km+"km "+m+"m";
		}
		
		return odleglosc;
	}
	
	//metoda zwraca np. fragment ogłoszenia
	public static String getTextTeaser (String text, int length) 
	{
		if (text == null) {
			return null;
		}
		
		// When the text is longer than the limit, the first length-3 characters are kept and "..."
		// is added, so the result is exactly length characters. For example, "abcdefgh" with 5
		// gives "ab...". Text at or under the limit is returned unchanged.
		StringBuffer bufferDescription = new StringBuffer(text);
		int bufferLength = bufferDescription.length();
		
		if (bufferLength > length) {
			bufferDescription.delete(length-3, bufferLength);
			bufferDescription.append("...");
		}
		
		return bufferDescription.toString();
	}

}
