/*
 * Opens a URL as a stream and reads a stream fully into a UTF-8 string. Failures come back as null
 * or empty results rather than exceptions.
 */
package com.velvarex.velvarex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

public class StreamUtils {
	
	/**
	 * method creates InputStream with parameter url
	 * @param url url
	 * @return InputStream
	 */
	public static InputStream getInputStreamFromUrl(String url){
		InputStream stream = null;
		try{
			URL openUrl;
			openUrl= new URL(url);
			// Any failure, such as a malformed URL or an unreachable host, returns null. The
			// caller must close a non-null stream.
			stream = openUrl.openStream();
				
		} catch (Exception e) {
			e.printStackTrace();
			stream = null;
		}
		return stream;
	}
	/**
	 * method convert InputStream to String, parameter InputStream
	 * @param stream InputStream
	 * @return String
	 */
	public static String convertStreamToString(InputStream stream){
		String JSONString = "";
		if (stream != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(
						stream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
				JSONString = writer.toString();
			} catch (Exception e) {
				JSONString = "";
				e.printStackTrace();
			} finally {
				try {
					// The stream is closed here whether or not reading succeeded, so callers must
					// not reuse it. An empty result can mean either an empty body or a failure.
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return JSONString;

	}

}
