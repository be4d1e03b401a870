/*
 * Drives passenger sign-up. When the register button is clicked, the form values are collected,
 * checked in order, and handed to a RegisterThread whose Handler reply is processed on the UI
 * thread. On success the passenger is stored in the local database, login and preference values
 * are saved, and the Login screen is brought forward before this activity finishes; on failure an
 * error text is shown. A second path prefills the form from a Google profile: a button opens
 * PrepareRequestTokenActivity, and each onResume looks in the default preferences for a stored
 * OAuth token. If one is there, it fetches the userinfo JSON on a worker thread, fills the email,
 * family name and sex fields, and then deletes the token so the fetch is not repeated.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.google.userinfo.GoogleUser;
import com.velvarex.google.userinfo.PrepareRequestTokenActivity;
import com.velvarex.velvarex.R;
import com.velvarex.velvarex.backgroundworkers.RegisterThread;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Passenger;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RegisterPassenger extends Activity {

	private TextView registerInfo;
	private Button register;
	private EditText editLogin;
	private EditText editPassword1;
	private EditText editPassword2;
	private CheckBox disablePerson;
	private EditText disabilityInformation;
	private RadioButton sexFemale;
	private RadioButton sexMale;
	private CheckBox acWorking;
	private EditText birthYear;
	private EditText industry;
	private Spinner ratingTaxi;
	private EditText lastname;
	private Spinner priceLimit;
	private Button googleInfo;
	/**
	 * Default shared preferences, read again in onResume through performApiCall to find the OAuth
	 * token left by the Google authorization flow.
	 */
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerpassenger);
		// The keyboard stays hidden on entry, and the window flags let the screen show over the
		// lock screen and switch the display on.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		registerInfo = (TextView) findViewById(R.id.registerPassengerRegisterInfo);
		// The info text starts empty and takes no layout space until something makes it visible.
		registerInfo.setText("");
		registerInfo.setVisibility(View.GONE);
		register = (Button) findViewById(R.id.registerPassengerRegisterPassenger);
		editLogin = (EditText) findViewById(R.id.registerPassengerLogin);
		editPassword1 = (EditText) findViewById(R.id.registerPassengerPassword1);
		editPassword2 =  (EditText) findViewById(R.id.registerPassengerPassword2);
		disablePerson = (CheckBox) findViewById(R.id.registerPassengerDisabledPerson);
		disabilityInformation =  (EditText) findViewById(R.id.registerPassengerDisabiltyInfo);
		sexFemale = (RadioButton) findViewById(R.id.registerPassengerSexFemale);
		sexMale = (RadioButton) findViewById(R.id.registerPassengerSexMale);
		acWorking = (CheckBox) findViewById(R.id.registerPassengerACWorking);
		birthYear =  (EditText) findViewById(R.id.registerPassengerBirthYear);
		industry =  (EditText) findViewById(R.id.registerPassengerIndustry);
		ratingTaxi = (Spinner) findViewById(R.id.registerPassengerRatingTaxi);
		lastname = (EditText) findViewById(R.id.registerPassengerLastname);
		priceLimit = (Spinner) findViewById(R.id.registerPassengerPrizeLimit);
		
		disablePerson.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// we show/hide the disability information if the user checks/unchecks the disabled person box
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// we show the disability information
					disabilityInformation.setVisibility(View.VISIBLE);			
				} else {
					// we hide the disability information
					disabilityInformation.setVisibility(View.GONE);	
				}
			}
		});
		
		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The dialog cannot be cancelled, so it stays up until the register Handler
				// dismisses it, which is its first step for both success and failure.
				final ProgressDialog progressDialog = new ProgressDialog(RegisterPassenger.this);
				progressDialog.setCancelable(false);
				progressDialog.setTitle(getString(R.string.register_description));
				progressDialog.setMessage(getString(R.string.please_wait_description));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
				final String login = editLogin.getText().toString();
				final String passw1 = editPassword1.getText().toString();
	    		final String passw2 = editPassword2.getText().toString();
	    		final boolean disable = disablePerson.isChecked();
	    		final String disableInfo = disabilityInformation.getText().toString();
	    		final char sex;
	    		if (sexFemale.isChecked()) {
	    			sex = 'W';
	    		} else {
	    			sex = 'M';
	    		}
	    		// 1970 is kept whenever the birth year field is empty or not an integer; for
	    		// example, "19x0" makes parseInt throw and birth stays 1970.
	    		int birth = 1970;
	    		try {
	    			birth = Integer.parseInt(birthYear.getText().toString());
	    		} catch (NumberFormatException e) { }
	    		final String indust = industry.getText().toString();
	    		final float rating = 3.5f;
	    		final int ratingType;
	    		// it can be only 0, 1 as ordinal value is used
	    		if (ratingTaxi.getSelectedItemPosition() == 0) {
	    			// Spinner position 0 maps to 0 and any other position maps to 1.
	    			ratingType = 0;
	    		} else {
	    			ratingType = 1;
	    		}
	    		final boolean ac = acWorking.isChecked();
	    		final String surname = lastname.getText().toString();
	    		// The same spinner position both picks the tariff cost array sent with the
	    		// registration and is saved later as the price limit preference.
	    		final int tariffType = priceLimit.getSelectedItemPosition();
	    		final double[] tariffCost = Order.getOrderTariffCost(tariffType);
	    		
	    		Log.i("Melrora","Register Taxi: "+login);
	    		final Passenger passenger = new Passenger();
	    		// nextInt(256)+1 gives an id from 1 to 256 for the request; on success it is
	    		// replaced by the id the server returns.
	    		passenger.setPassengerID(new Random().nextInt(256)+1);	// random passenger id
	    		passenger.setPassengerLogin(login);
	    		passenger.setDissablePassenger(disable);
	    		passenger.setSex(sex);
	    		passenger.setBithYear(birth);
	    		passenger.setIndustry(indust);
	    		passenger.setLastname(surname);
	    		passenger.setAcWorking(ac);
	    		
	    		
	    		
	    		// The Handler is created on the UI thread inside the click listener, so
	    		// handleMessage runs there and may touch views, start activities and show Toasts.
	    		RegisterThread registerThread = new RegisterThread(new Handler() {
	    			@Override  
	    			public void handleMessage(Message msg) {
	    				progressDialog.dismiss();
	    				
	    				// A reply with no "status" key is treated as STATUS_FAILED.
	    				int status = msg.getData().getInt("status", Constants.STATUS_FAILED);
	    				Log.i("Melrora","status: "+status);
	    				if (status == Constants.STATUS_OK) {
	    					// everything was correct
	    					passenger.setPassengerID(msg.getData().getInt("passenger_id"));
	    					// we insert the data into the database
	    					DatabaseAdapter databaseAdapter = new DatabaseAdapter(RegisterPassenger.this);
	    					databaseAdapter.open();
	    					// The database is reset through dropAndCreate before the new passenger
	    					// is inserted.
	    					databaseAdapter.dropAndCreate();
	    					databaseAdapter.insertDatabaseObject(passenger);
	    					databaseAdapter.close();
	    					
	    					// Login and password are saved together with the tariff, minimum
	    					// rating, air-conditioning and disability choices, all taken from the
	    					// same form values sent with the request.
	    					Preferences.savePreferences(RegisterPassenger.this, login, passw1, false);
	    					Preferences.savedMaxTarrifCostAndMinRating(RegisterPassenger.this, tariffType, rating, ratingType);
	    					Preferences.saveAirCondidationPreference(RegisterPassenger.this, passenger.isAcWorking());
	    					Preferences.saveIsDisabledPerson(RegisterPassenger.this, passenger.isDissablePassenger());
	    					// we make brief information for the user
	    					Toast.makeText(RegisterPassenger.this, getString(R.string.registration_success), Toast.LENGTH_LONG).show();
	    					// we go back to the login screen
	    					Intent intent = new Intent(RegisterPassenger.this, Login.class);      
	    					// With CLEAR_TOP, if a Login activity is already in the task, the
	    					// activities above it are removed and that instance is brought forward
	    					// instead of stacking a new one.
	    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    					RegisterPassenger.this.startActivity(intent);
	    									
	    					
							// we finish the register passenger activity
	    					RegisterPassenger.this.setResult(Activity.RESULT_FIRST_USER);
							// The result code is set before finish so the calling activity
							// receives it.
							finish();
	    				} else {
	    					// On failure the "passenger_id" field carries the error code, and its
	    					// negation picks the message, so a code of -3 shows entry 3 of the
	    					// errors array.
	    					int errorCode = msg.getData().getInt("passenger_id");
	    					Toast.makeText(RegisterPassenger.this, getResources().getStringArray(R.array.errors)[-errorCode], Toast.LENGTH_LONG).show();
	    				}
	    				
	    				
	    			}        
	    		}, passenger, passw1, disableInfo, rating, ratingType, ac, tariffCost);
	    		
	    		// The thread is built above but only started once every check passes: online,
	    		// login not empty, login a valid email, password not empty, both passwords equal.
	    		// The first check that fails shows its own Toast and nothing is sent.
	    		if (Tools.isOnline(RegisterPassenger.this)) {
	    			if (!login.equals("")) {
	    				if (Tools.isValidEmail(login)) {
	    					if (!passw1.equals("")) {
	    						if (passw1.equals(passw2)) {
	    							progressDialog.show();
	    							registerThread.start();
	    						} else {
	    							Toast.makeText(RegisterPassenger.this, getString(R.string.passwords_not_the_same), Toast.LENGTH_LONG).show();
	    						}
	    					} else {
	    						Toast.makeText(RegisterPassenger.this, getString(R.string.no_password_given), Toast.LENGTH_LONG).show();
	    					}
	    				} else {
	    					Toast.makeText(RegisterPassenger.this, getString(R.string.login_incorrect), Toast.LENGTH_LONG).show();
	    				}
	    			} else {
	    				Toast.makeText(RegisterPassenger.this, getString(R.string.no_login_given), Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			// The offline case shows a fixed entry of the errors array.
	    			Toast.makeText(RegisterPassenger.this, getResources().getStringArray(R.array.errors)[9], Toast.LENGTH_LONG).show();
	    		}
	    		
			}
		});
		
		googleInfo = (Button) findViewById(R.id.registerPassengerGetGoogleInfo);
		googleInfo.setOnClickListener(launchOauth);
		googleInfo.setVisibility(Button.VISIBLE);
		
		
	}
	
	/* when we are back from the google authorization screen
	 * the onResume method is called, in this case we 
	 * fetch the google user information
	 * @see android.app.Activity#onResume()
	 */
	 @Override
	 public void onResume() {
	    super.onResume();
	    Log.d("PolandTaxi", "RegisterPassenger: onResume");
	        
        // onResume also runs on first start, but performApiCall only works when a token is stored,
        // and it clears the token afterwards, so later resumes do nothing until a new
        // authorization.
        performApiCall();
        
	 }
	 
	/* launch the api call to google
	 * it forwards to the PrepareRequestTokenActivity.class
	 * to authorizate the application
	 */
	private View.OnClickListener launchOauth = new View.OnClickListener() {
		public void onClick(View v) {
			// PrepareRequestTokenActivity handles the authorization; when control comes back here,
			// onResume picks up the stored token.
			startActivity(new Intent().setClass(v.getContext(), PrepareRequestTokenActivity.class));
		}
	};
	 
	/**
	 * Does nothing when the stored token is empty. Otherwise it shows a progress dialog and
	 * fetches the profile on a background thread, and the Handler, created on the calling UI
	 * thread, applies the result.
	 */
	private void performApiCall() {
		OAuthConsumer consumer = getConsumer(prefs);
		Log.i("PolandTaxi","Token present: "+!consumer.getToken().equals(""));
		if (!consumer.getToken().equals("")) {
			final GoogleUser user = new GoogleUser();
			final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.please_wait_description));
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					// we fill directly login data
					if (user.isValid()) {
						editLogin.setText(user.getEmail());
						lastname.setText(user.getFamilyName());
						// The gender is turned into a string and compared with "W", the same code
						// registration uses for female; any other value selects male.
						if ((user.getGender()+"").equals("W")) {
							sexFemale.setChecked(true);
						} else {
							sexMale.setChecked(true);
						}
						
					} 
					
					// we clear the token and secret
					clearCredentials();
					// we stop the progress dialog
					progress.dismiss();
				}
			};
			
			new Thread(new Runnable() {
				
				public void run() {
					try {
						// we retrieve information from google
						String jsonOutput = doGet("https://www.googleapis.com/oauth2/v1/userinfo?alt=json",getConsumer(prefs));
						// we fill the object with data
						user.parse(jsonOutput);
					} catch (Exception e) {
						Log.e("PolandTaxi","Error executing request",e);
					} finally {
						// Sending from finally means the UI Handler always runs, so the dialog
						// closes and the token is cleared even when the request or parsing throws.
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
			
		} 
		
	}
	
	/**
	 * Builds a consumer with the fixed "anonymous" key and secret and the stored token and secret;
	 * missing entries default to "", which is what performApiCall tests to decide whether a token
	 * exists.
	 */
	private OAuthConsumer getConsumer(SharedPreferences prefs) {			
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
		consumer.setTokenWithSecret(token, secret);
		
		return consumer;
	}
	
	/**
	 * commit writes the removal synchronously, so a following onResume already sees no token.
	 */
	private void clearCredentials() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = prefs.edit();
		
		edit.remove("oauth_token");		
		edit.remove("oauth_token_secret");
		edit.commit();
		
	}
	
	/**
	 * Signs a GET request with the given OAuth consumer and returns the response body as one
	 * string. Lines are joined without separators, so line breaks in the body are dropped. The
	 * status is only logged, so an error response body is returned the same way as a success.
	 */
	private String doGet(String url, OAuthConsumer consumer) throws Exception  {
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		  
		HttpGet request = new HttpGet(url);
	
		Log.i("PolandTaxi","Requesting URL : " +url);
	
		// Signing must happen before execute, because it adds the OAuth authorization data to the
		// request.
		consumer.sign(request);
	
		try {
			HttpResponse response = httpclient.execute(request);
		
			Log.i("PolandTaxi","Statusline : " +response.getStatusLine());
			
			InputStream data = response.getEntity().getContent();
		
			 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(data));
			    String responeLine;
			    StringBuilder responseBuilder = new StringBuilder();
			    while ((responeLine = bufferedReader.readLine()) != null) {
			      responseBuilder.append(responeLine);
			    }
		    
			    return responseBuilder.toString();
		} finally {
			// Shutting the client down closes its connection and the response stream with it.
			httpclient.getConnectionManager().shutdown();
		}
		    
	}
	
	
}
