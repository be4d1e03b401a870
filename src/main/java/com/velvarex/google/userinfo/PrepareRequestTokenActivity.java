/*
 * Runs the two-step OAuth exchange with the signpost library. The consumer and provider built in
 * onCreate are kept in fields, because the same pair must finish the exchange later, when the
 * callback arrives as a new intent. onCreate hands them to OAuthRequestTokenTask, and
 * RetrieveAccessTokenTask completes the exchange with them.
 */
package com.velvarex.google.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvarex.velvarex.util.Constants;

import java.net.URLEncoder;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Google OAuth sign-in. onCreate fetches a request token and opens the authorize page in a
 * browser; the browser returns to Constants.OAUTH_CALLBACK_URL, which reaches this (singleTask)
 * instance through onNewIntent. The verifier is exchanged for an access token, which is stored in
 * the default preferences under "oauth_token" and "oauth_token_secret" for the register screens.
 */
public class PrepareRequestTokenActivity extends Activity {

	final String TAG = "PolandTaxi";
	/**
	 * The consumer carries the request token between the two steps, so retrieveAccessToken must be
	 * given this same instance.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			consumer = new CommonsHttpOAuthConsumer(Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);
			// Google needs the scope on the request token call.
			provider = new CommonsHttpOAuthProvider(
					Constants.REQUEST_URL + "?scope=" + URLEncoder.encode(Constants.SCOPE, Constants.ENCODING),
					Constants.ACCESS_URL,
					Constants.AUTHORIZE_URL);
		} catch (Exception e) {
			Log.e(TAG, "Error creating consumer / provider", e);
			// With no provider there is nothing to authorize, so the activity closes and returns
			// before any task is started with null fields.
			finish();
			return;
		}

		Log.i(TAG, "Starting task to retrieve request token.");
		new OAuthRequestTokenTask(this, consumer, provider).execute();
	}

	/**
	 * Called when the browser returns to the callback URL.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Uri uri = intent.getData();
		// Intents with no data or another scheme are ignored, and the activity keeps waiting.
		if (uri != null && Constants.OAUTH_CALLBACK_SCHEME.equals(uri.getScheme())) {
			Log.i(TAG, "Callback received : " + uri);
			new RetrieveAccessTokenTask().execute(uri);
		}
	}

	/**
	 * Exchanges the verifier for an access token off the UI thread, stores it and closes the
	 * activity. On failure the error is logged and the activity closes without a token.
	 */
	private class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Void> {

		@Override
		protected Void doInBackground(Uri... params) {
			try {
				final String verifier = params[0].getQueryParameter("oauth_verifier");
				// On success the consumer now holds the access token and secret, which getToken
				// and getTokenSecret read next.
				provider.retrieveAccessToken(consumer, verifier);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrepareRequestTokenActivity.this);
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putString("oauth_token", consumer.getToken());
				edit.putString("oauth_token_secret", consumer.getTokenSecret());
				// commit writes synchronously, which is acceptable here off the UI thread and puts
				// the values in place before finish.
				edit.commit();

				Log.i(TAG, "OAuth - Access Token Retrieved");
			} catch (Exception e) {
				Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after either outcome, so the activity always closes and the
			// screen beneath resumes.
			finish();
		}
	}
}
