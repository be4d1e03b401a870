/*
 * Collects a driver's account, personal and car details on one form and registers them through a
 * background RegisterThread, then stores the new driver locally and moves on to Login. Three seek
 * bars turn their progress into a tariff, a start price and a passenger count. The car photo comes
 * from the gallery, the camera or a Google profile picture. Google data arrives through onResume:
 * when an OAuth token is stored in preferences, performApiCall fetches the profile on a worker
 * thread, fills the form on the main thread and then removes the token. The chosen photo Uri and
 * the Google bitmap live in static fields shared across instances, so both are reset after a
 * successful registration and selectedImage is also reset on back press.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.google.userinfo.GoogleUser;
import com.velvarex.google.userinfo.PrepareRequestTokenActivity;
import com.velvarex.velvarex.R;
import com.velvarex.velvarex.backgroundworkers.RegisterThread;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.util.BitmapProcessing;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RegisterTaxi extends Activity
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
	 * pick from a camera capture.
	 */
	private static final int SELECT_PHOTO = 1;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 55;

	private EditText editLogin;
	private EditText editPassword1;
	private EditText editPassword2;

	private EditText driverName;
	private EditText driverSurname;
	private EditText driverLicense;

	private EditText carLicense;
	private EditText carBrand;
	private EditText carModel;
	private EditText carColor;
	private CheckBox carACWorking;

	private TextView tariffCostText;
	private TextView passengersAmountText;
	private TextView startPriceText;

	private SeekBar tariffCostBar;
	private SeekBar passengersAmountBar;
	private SeekBar startPriceBar;
	
	private RadioButton driverStatus;
	private ViewGroup statusLayout;

	private Button register;
	private Button choosePhoto;
	private Button takePhoto;
	private Button googleInfo;

	private ImageView picture;
	private TextView textPhotograph;
	private TextView registerInfo;

	/**
	 * Target Uri for a camera capture. It is set just before the capture intent starts and read
	 * back in onActivityResult, and it is also saved and restored with the instance state.
	 */
	private static Uri imageUri;
	
	private SharedPreferences prefs;
	
	/**
	 * Static, so these keep their values across instances of this activity. onCreate redisplays
	 * selectedImage, and registration turns selectedImage, or else googleBitmap, into the car
	 * photo bytes.
	 */
	private static Uri selectedImage;
	private static Bitmap googleBitmap;

    private SeekBar.OnSeekBarChangeListener onTariffCostChange = new SeekBar.OnSeekBarChangeListener()
    {
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        	DecimalFormat df = new DecimalFormat("0.00"); 
        	// Tariff is 1.2 plus progress tenths, so progress 5 gives 1.2 + 0.5, shown as 1.70.
        	// The register click handler repeats this formula, so the two must change together.
        	tariffCostText.setText(getString(R.string.tariff_cost) + " " + df.format(1.2+(double)progress/10));
        }
    };

    private SeekBar.OnSeekBarChangeListener onPassengersAmountChange = new SeekBar.OnSeekBarChangeListener()
    {
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        	// Progress indexes passengers_count directly, while registration stores progress + 3,
        	// so array entry 0 labels a stored value of 3. The array needs an entry for every
        	// progress value.
        	passengersAmountText.setText(getString(R.string.number_of_passengers) + " " + getResources().getStringArray(R.array.passengers_count)[progress]);
        }
    };
    
    private SeekBar.OnSeekBarChangeListener onStartPriceChange = new SeekBar.OnSeekBarChangeListener()
    {
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        	DecimalFormat df = new DecimalFormat("0.00"); 
        	// Start price is 4 plus progress tenths, so progress 12 gives 5.20. Only the number is
        	// shown here, unlike the tariff label, and registration uses the same formula.
        	startPriceText.setText(df.format(4 + (double)progress / 10));
        }
    };

    private OnClickListener launchOauth = new OnClickListener()
    {
		public void onClick(View view)
		{
			// Starts the OAuth sign-in activity. Its outcome is not read from an activity result;
			// onResume picks it up through performApiCall.
			startActivity(new Intent().setClass(view.getContext(), PrepareRequestTokenActivity.class));
		}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registertaxi);
        
        // Keeps the keyboard hidden on entry and lets the form show over the lock screen, waking
        // the display.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
        					 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |  
        					 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

        registerInfo = (TextView)findViewById(R.id.registerTaxiRegisterInfo);
        
        registerInfo.setText("");
        registerInfo.setVisibility(View.GONE);
        
        textPhotograph = (TextView)findViewById(R.id.textPhotograph);
        choosePhoto = (Button)findViewById(R.id.buttonFolder);
        takePhoto = (Button)findViewById(R.id.buttonCamera);

        editLogin = (EditText)findViewById(R.id.registerTaxiLoginTaxi);
        editPassword1 = (EditText)findViewById(R.id.registerTaxiPasswordTaxi1);
        editPassword2 = (EditText)findViewById(R.id.registerTaxiPasswordTaxi2);
        driverName = (EditText)findViewById(R.id.registerTaxiDriverName);
        driverSurname = (EditText)findViewById(R.id.registerTaxiDriverSurname);
        driverLicense = (EditText)findViewById(R.id.registerTaxiDriverLicenseNo);

        carLicense = (EditText)findViewById(R.id.registerTaxiCarPlate);
        carBrand = (EditText)findViewById(R.id.registerTaxiCarBrand);
        carModel = (EditText)findViewById(R.id.registerTaxiCarModel);
        carColor = (EditText)findViewById(R.id.registerTaxiCarColor);
        carACWorking = (CheckBox)findViewById(R.id.registerTaxiACWorking);
        
        tariffCostText = (TextView)findViewById(R.id.registerTaxiTariffCostText);
        tariffCostBar = (SeekBar)findViewById(R.id.registerTaxiTariffCost);
        startPriceText = (TextView)findViewById(R.id.registerTaxiStartCostTextValue);
        startPriceBar = (SeekBar)findViewById(R.id.registerTaxiStartCost);
        passengersAmountText = (TextView)findViewById(R.id.registerTaxiPassengersAmountText);
        passengersAmountBar = (SeekBar)findViewById(R.id.registerTaxiPassengersAmount);
        
        driverStatus = (RadioButton)findViewById(R.id.registerTaxiStatusTaxi);
        
        statusLayout = (LinearLayout)findViewById(R.id.registerTaxiStatusLayout);
        
        tariffCostBar.setOnSeekBarChangeListener(onTariffCostChange);
        passengersAmountBar.setOnSeekBarChangeListener(onPassengersAmountChange);
        startPriceBar.setOnSeekBarChangeListener(onStartPriceChange);

        picture = (ImageView)findViewById(R.id.taxiPhotograph);
        // Photo box fills the display width minus 10 pixels at a 4:3 ratio. On a 480-pixel-wide
        // display it becomes 470 by 352, since 470 * 0.75 = 352.5 is truncated by the int cast.
        picture.getLayoutParams().width = getWindowManager().getDefaultDisplay().getWidth() - 10;
        picture.getLayoutParams().height = (int)((getWindowManager().getDefaultDisplay().getWidth() - 10) * 0.75);
        picture.setScaleType(ScaleType.CENTER_INSIDE);

        GregorianCalendar day = new GregorianCalendar();
        // After Constants.STATUS_TAXI_END_DATE the status choice is hidden. driverStatus is still
        // read when registering, so its current checked state still decides the status.
        if(day.after(Constants.STATUS_TAXI_END_DATE))
        	statusLayout.setVisibility(View.GONE);
        	
        // A photo chosen by an earlier instance is shown again because selectedImage is static. If
        // the bitmap comes back null, the placeholder text stays.
        if(selectedImage != null)
        {
        	Bitmap photo = BitmapProcessing.getBitmapFromUri(this, selectedImage);
        	if(photo != null)
        	{
        		picture.setImageBitmap(photo);
        		textPhotograph.setText("");
        	}
        }

        choosePhoto.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Gallery pick; the chosen Uri comes back in onActivityResult as the result
                // intent's data.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });

        takePhoto.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fresh temp Uri is made for every capture and passed as EXTRA_OUTPUT, so the
                // camera writes the full image there.
                imageUri = Tools.getTempImageUri();

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        });

        register = (Button)findViewById(R.id.registerTaxiRegister);
        register.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is built on every click but shown only once validation passes. It
                // cannot be cancelled, so it stays until the result handler dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(RegisterTaxi.this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.register_description));
                progressDialog.setMessage(getString(R.string.please_wait_description));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                final String login = editLogin.getText().toString();
                final String passw1 = editPassword1.getText().toString();
                final String passw2 = editPassword2.getText().toString();

                String name = driverName.getText().toString();
                String surname = driverSurname.getText().toString();
                String license = driverLicense.getText().toString();

                String plate = carLicense.getText().toString();
                String brand = carBrand.getText().toString();
                String model = carModel.getText().toString();
                String color = carColor.getText().toString();
                boolean ac = carACWorking.isChecked();

                // Uses the same formulas as the seek bar labels: progress 2 on the passengers bar
                // gives 4 passengers, and progress 3 on the tariff bar gives 1.5.
                int passengersAmount = passengersAmountBar.getProgress() + 3;
                double startPrice = 4 + (double)startPriceBar.getProgress() / 10;
                double tariffCost = 1.2 + (double)tariffCostBar.getProgress() / 10;
                int statusTaxi;
                
                // A checked radio button records Constants.DRIVER_TAXI; an unchecked one records
                // Constants.DRIVER_TRANSPORT.
                if(driverStatus.isChecked())
                	statusTaxi = Constants.DRIVER_TAXI;
                else
                	statusTaxi = Constants.DRIVER_TRANSPORT;

                // Photo priority goes to bytes from selectedImage. googleBitmap is used only when
                // no Uri is set or its conversion returned null. If both are absent, the car photo
                // stays null.
                byte[] photoByte = null;
                if(selectedImage != null)
                	photoByte = BitmapProcessing.getByteFromUri(RegisterTaxi.this, selectedImage);
                if(photoByte == null && googleBitmap != null)
                	photoByte = BitmapProcessing.getByteFromBitmap(googleBitmap);
                
				Log.i("Melrora", "Register Taxi: " + login);

                final Driver driver = new Driver();
                driver.setDriverLogin(login);
                driver.setDriverTariffCost(tariffCost);
                driver.setName(name);
                driver.setSurname(surname);
                driver.setLicenseNo(license);
                driver.setDriverStatus(statusTaxi);
                driver.setStartRideCost(startPrice);
                
                final Car car = new Car();
                car.setDriverID(driver.getDriverID());
                car.setCarBrand(brand);
                car.setLicensePlateNo(plate);
                car.setCarModel(model);
                car.setCarColor(color);
                car.setAcWorking(ac);
                car.setPassengersAmount(passengersAmount);
                car.setCarPhoto(photoByte);

                // The Handler is created inside onClick on the UI thread, so handleMessage runs
                // there and may touch views and the database once RegisterThread posts its result
                // bundle. A missing status key counts as Constants.STATUS_FAILED.
                RegisterThread registerThread = new RegisterThread(new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        progressDialog.dismiss();
                        int status = msg.getData().getInt("status", Constants.STATUS_FAILED);

						Log.i("Melrora", "status: " + status);
						
                        if(status == Constants.STATUS_OK)
                        {
                        	// On success the local database is dropped and recreated, then holds
                        	// only this driver with the ID from the reply. The login and password
                        	// are saved through Preferences before leaving.
                        	driver.setDriverID(msg.getData().getInt("driver_id"));
                			DatabaseAdapter databaseAdapter = new DatabaseAdapter(RegisterTaxi.this);
                			databaseAdapter.open();
                			databaseAdapter.dropAndCreate();
                			databaseAdapter.insertOrUpdateDatabaseObject(driver);
                			databaseAdapter.close();
                			
                			Tools.deleteTempImageFolder();
                			Preferences.savePreferences(RegisterTaxi.this, login, passw1, false);
                			
                    		Toast.makeText(RegisterTaxi.this, getString(R.string.registration_success), Toast.LENGTH_LONG).show();
                			// Cleared so the next registration form starts without this photo or
                			// Google picture.
                			selectedImage = null;
                			googleBitmap = null;

                			// CLEAR_TOP brings back an existing Login instance from the back
                			// stack. The ACTION_FINISH result reaches RoleChooser, which started
                			// this activity for a result and finishes itself on that code.
                			Intent intent = new Intent(RegisterTaxi.this, Login.class);
        					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        					startActivity(intent);
                			setResult(RoleChooser.ACTION_FINISH);
                			finish();
                        }
                        else
                        {
                        	// On failure the server puts a negative error code into "driver_id"
                        	int errorCode = msg.getData().getInt("driver_id");

                    		// For example, a driver_id of -3 selects errors[3]. A missing key
                    		// reads as 0 and shows errors[0].
                    		Toast.makeText(RegisterTaxi.this, getResources().getStringArray(R.array.errors)[-errorCode], Toast.LENGTH_LONG).show();
                        }
                    }
                }, driver, car, passw1);

				// Checks run in order and stop at the first failure, each with its own toast:
				// connectivity, non-empty login, email format, non-empty password, matching
				// repeat, then all seven text fields. Only when all pass is the dialog shown and
				// the thread started. passw2 is only compared; passw1 is what the thread receives.
				if(Tools.isOnline(RegisterTaxi.this))
				{
				    if(!login.equals(""))
				    {
				    	if(Tools.isValidEmail(login))
				    	{
					    	if(!passw1.equals(""))
					    	{
					    		if(passw1.equals(passw2))
					    		{
					    			if(!name.equals("") && !surname.equals("") && !license.equals("") && 
					    			   !plate.equals("") && !brand.equals("") && !model.equals("") && !color.equals(""))
					    			{
										progressDialog.show();
										registerThread.start();
					    			}
					    			else
										Toast.makeText(RegisterTaxi.this, getString(R.string.no_all_fields_completed), Toast.LENGTH_LONG).show();
					    		}
					    		else
									Toast.makeText(RegisterTaxi.this, getString(R.string.passwords_not_the_same), Toast.LENGTH_LONG).show();
					    	}
					    	else
								Toast.makeText(RegisterTaxi.this, getString(R.string.no_password_given), Toast.LENGTH_LONG).show();
				    	}
				    	else
							Toast.makeText(RegisterTaxi.this, getString(R.string.login_incorrect), Toast.LENGTH_LONG).show();
				    }
				    else
						Toast.makeText(RegisterTaxi.this, getString(R.string.no_login_given), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(RegisterTaxi.this, getResources().getStringArray(R.array.errors)[9], Toast.LENGTH_LONG).show();
            }
        });

        googleInfo = (Button)findViewById(R.id.registerTaxiGetGoogleInfo);
        // The Google button is made visible here whatever its layout default is.
        googleInfo.setOnClickListener(launchOauth);
		googleInfo.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Lets onActivityResult still find the capture target if the activity is recreated while
        // the camera app is open.
        outState.putParcelable("imageUri", imageUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        imageUri = savedInstanceState.getParcelable("imageUri");
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onBackPressed()
	{
		// Only the gallery or camera choice is dropped here; googleBitmap keeps its value.
		selectedImage = null;
		super.onBackPressed();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Log.i("Melrora", "resultCode: " + resultCode);
        
        // Any result other than OK, whether cancelled or not, shows the same message and leaves
        // selectedImage as it was.
        if (resultCode == RESULT_OK)
        {
        	// Cleared first so only this result decides the photo. A gallery pick reads the
        	// returned intent's data, while a camera capture uses the stored imageUri because the
        	// image was written to EXTRA_OUTPUT.
        	selectedImage = null;
            if (requestCode == SELECT_PHOTO)
            	selectedImage = imageReturnedIntent.getData();
            else if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
            	selectedImage = imageUri;

        	Bitmap bitmap = BitmapProcessing.getBitmapFromUri(this, selectedImage);
            // A null bitmap means the Uri could not be decoded. The user is asked for another
            // photo, and the previously shown image stays in place.
            if(bitmap != null)
            {
                try
                {
                	picture.setImageBitmap(bitmap);
                	textPhotograph.setText("");
                }
                catch(Exception e)
                {
                	Log.e("Melrora", e.toString());
                    e.printStackTrace();
                }
            }
            else
            	textPhotograph.setText(getString(R.string.please_choose_correct_photo));
        }
        else if(resultCode == RESULT_CANCELED)
        	textPhotograph.setText(getString(R.string.photo_has_not_been_taken_choosen));
        else
        	textPhotograph.setText(getString(R.string.photo_has_not_been_taken_choosen));
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("PolandTaxi", "RegisterPassenger: onResume");
        // Runs on every resume, so returning from the OAuth activity with a stored token triggers
        // the profile fetch.
        performApiCall();
    }
	
    private void performApiCall()
    {
        OAuthConsumer consumer = getConsumer(prefs);
        
        // An empty token means no pending Google sign-in, and nothing runs.
        if(!consumer.getToken().equals(""))
        {
        	final GoogleUser user = new GoogleUser();
	        // The handler always gets a message because the worker sends it in finally, so this
	        // dialog is dismissed even after a failed request.
	        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.please_wait_description));
	        
	        final Handler handler = new Handler()
	        {
	            public void handleMessage(Message msg)
	            {
	            	// Runs on the UI thread and fills login, name and surname from the profile. A
	            	// profile picture replaces any gallery or camera choice by clearing
	            	// selectedImage. Credentials are removed either way, so the next resume does
	            	// not fetch again.
	            	if(user.isValid())
	            	{
	            		editLogin.setText(user.getEmail());
	            		driverName.setText(user.getGivenName());
	            		driverSurname.setText(user.getFamilyName());
	            		googleBitmap = user.getBitmap();
	            		if(googleBitmap != null)
	            		{
		            		selectedImage = null;
	                		textPhotograph.setText("");
	            			picture.setImageBitmap(googleBitmap);
	            		}
	            	}
	            	clearCredentials();
	            	progress.dismiss();
	            }
	        };
	
	        Thread t = new Thread(new Runnable()
	        {
	            public void run()
	            {
	                try
	                {
	                	// The network call stays off the UI thread. The consumer is rebuilt from
	                	// preferences, which still hold the token until the handler clears them.
	                	String jsonOutput = doGet("https://www.googleapis.com/oauth2/v1/userinfo?alt=json", getConsumer(prefs));
	                	Log.i("PolandTaxi", jsonOutput);
	                	
	                	user.parse(jsonOutput);

	                	Log.i("PolandTaxi", "GoogleUser: " + user.toString());
	                	
	                	// The picture is downloaded only for a valid profile, still on this worker
	                	// thread.
	                	if(user.isValid())
	                		user.getBitmapAndDownload();
	                }
	                catch (Exception e)
	                {
	                    Log.e("PolandTaxi", "Error executing request", e);
	                }
	                finally
	                {
	                    handler.sendEmptyMessage(0); 
	                }
	            }
	        });
	
	        t.start();
        }
    }

    /**
     * Builds a consumer from a fixed consumer key and secret plus the stored access token and
     * secret. Missing keys come back empty, which performApiCall treats as no token.
     */
    private OAuthConsumer getConsumer(SharedPreferences prefs)
    {
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");

		OAuthConsumer consumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
		consumer.setTokenWithSecret(token, secret);
		return consumer;
    }

	private void clearCredentials() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Editor edit = prefs.edit();
		edit.remove("oauth_token");
		edit.remove("oauth_token_secret");
		// commit writes synchronously, so the token is gone before any later onResume reads
		// preferences.
		edit.commit();
	}

    /**
     * Performs an OAuth-signed GET request and returns the response body.
     */
    private String doGet(String url, OAuthConsumer consumer)
    	throws Exception
    {
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(url);

	    Log.i("PolandTaxi", "Requesting URL : " + url);
	    // Signing must come before execute, because it adds the OAuth authorization to the
	    // request.
	    consumer.sign(request);

	    try {
		    HttpResponse response = httpclient.execute(request);

		    // The status line is only logged, so an error response body is returned just like a
		    // successful one.
		    Log.i("PolandTaxi", "Statusline : " + response.getStatusLine());

		    InputStream data = response.getEntity().getContent();

		    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(data));
		    String responeLine;
		    StringBuilder responseBuilder = new StringBuilder();
		    // Lines are joined without separators, which keeps a JSON body intact. Any HTTP or I/O
		    // exception propagates to the caller's catch.
		    while((responeLine = bufferedReader.readLine()) != null)
		    	responseBuilder.append(responeLine);

		    Log.i("PolandTaxi", "Response : " + responseBuilder.toString());

		    return responseBuilder.toString();
	    } finally {
	    	// Shutting the client down closes its connection and the response stream with it.
	    	httpclient.getConnectionManager().shutdown();
	    }
    }
}
