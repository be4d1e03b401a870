/*
 * Holds a Google account profile read from userinfo JSON. parse fills the text fields and the
 * getters expose them. getGender maps the gender string to Passenger's sex codes.
 * getBitmapAndDownload fetches the picture URL and caches the image, which getBitmap then returns
 * without touching the network.
 */
package com.velvarex.google.userinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvarex.velvarex.objects.Passenger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google account profile, filled from the JSON of the userinfo API.
 */
public class GoogleUser {

	private String email;
	private String givenName;
	private String familyName;
	private String gender;
	private String picture;
	private Bitmap bitmap;

	/**
	 * Fills the user from the userinfo JSON. Only the email is required; the other keys may be
	 * missing.
	 */
	public void parse(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);

		// getString throws JSONException when "email" is absent, so parse stops before any later
		// field is set.
		email = jsonObject.getString("email");
		givenName = jsonObject.optString("given_name", "");
		familyName = jsonObject.optString("family_name", "");
		gender = jsonObject.optString("gender", "");
		// The default is null, not "", so a missing picture and an empty one both skip the
		// download.
		picture = jsonObject.optString("picture", null);
	}

	/**
	 * A user is valid once parse has read an email.
	 */
	public boolean isValid() {
		return email != null && !email.equals("");
	}

	public String getEmail() {
		return email;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	/**
	 * Google's "female" becomes the app's woman code; anything else is the man's code.
	 */
	public char getGender() {
		// A missing gender was stored as "", so it also falls to the man's code. The
		// constant-first equals gives the man's code before parse, too.
		if ("female".equals(gender)) {
			return Passenger.SEX_WOMAN;
		}
		return Passenger.SEX_MAN;
	}

	/**
	 * Downloads the profile picture and keeps it for getBitmap. Without a picture URL nothing is
	 * downloaded. Blocks, so it must not run on the UI thread.
	 */
	public Bitmap getBitmapAndDownload() throws IOException {
		if (picture != null && !picture.equals("")) {
			InputStream stream = new URL(picture).openStream();
			try {
				bitmap = BitmapFactory.decodeStream(stream);
			} finally {
				stream.close();
			}
		}
		// Without a URL this returns the earlier download, or null. decodeStream also yields null
		// for bytes it cannot decode.
		return bitmap;
	}

	/**
	 * The picture downloaded by getBitmapAndDownload, or null.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public String toString() {
		return "GoogleUser [email=" + email + ", givenName=" + givenName + ", familyName="
				+ familyName + ", gender=" + gender + ", picture=" + picture + "]";
	}
}
