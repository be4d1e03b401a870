/*
 * Shows a taxi driver's stored account and car data for editing and sends changes back to the web
 * service. onCreate binds the form and, unless a saved state says a download already finished,
 * starts a background download of the driver and car. Background threads only set the static
 * old/new Driver and Car fields and post a message. The handler then fills the form from oldDriver
 * and oldCar on the main thread, shows any message text and, after a successful update, downloads
 * again. The chosen or captured photo is tracked in static URI fields that survive instance
 * recreation and are cleared on destroy or after a successful update.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.R;
import com.velvarex.velvarex.dialogs.AboutInfoDialog;
import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.DatabaseObject;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.util.BitmapProcessing;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.webservice.WebService;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;

public class SettingsTaxi extends Activity
{
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 55;
	private static final int SELECT_PHOTO = 1;
	/**
	 * Static, so the downloaded copies (old) and the edited copies (new) outlive a single
	 * instance; the update call receives both so it can compare them.
	 */
	private static Car oldCar, newCar;
	private static Driver oldDriver, newDriver;
	private ViewGroup statusLayout;
	private RadioButton driverStatusTransport;
	private RadioButton driverStatusTaxi;
	private TextView textPhotograph;
	private TextView registerInfo;
	private Button updateData;
	private Button choosePhoto;
	private Button takePhoto;
	private Button about;
	private ImageView picture;
	private EditText editLogin;
	private EditText driverName;
	private EditText driverSurname;
	private EditText driverLicense;
	private EditText carLicense;
	private EditText carBrand;
	private EditText carModel;
	private EditText carColor;
	private CheckBox carACWorking;
	private SeekBar tariffCostBar;
	private TextView tariffCostText;
	private TextView startPriceText;
	private SeekBar startPriceBar;
	private SeekBar passengersAmountBar;
	private TextView passengersAmountText;
	/**
	 * URI of the photo to upload; null means the update reuses the photo bytes already stored on
	 * oldCar.
	 */
	private static Uri selectedImage;
	/**
	 * Output target handed to the camera app, set just before the capture intent starts.
	 */
	private static Uri imageUri;
	/**
	 * Read from the launching intent; -1 means the extra was absent.
	 */
	private int driverId;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingstaxi);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Lets the screen show over the lock screen, turn the display on and stay on while this
		// form is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.driverId = getIntent().getIntExtra("driverId", -1);
		if(driverId == -1)
		{
			Log.e("Melrora", "driverId == -1");
			finish();
		}
		this.progressDialog = new ProgressDialog(this);
		this.registerInfo = (TextView) findViewById(R.id.registerTaxiRegisterInfo);
		this.registerInfo.setText("");
		this.registerInfo.setVisibility(View.GONE);
		this.textPhotograph = (TextView) findViewById(R.id.textPhotograph);
		this.choosePhoto = (Button) findViewById(R.id.buttonFolder);
		this.takePhoto = (Button) findViewById(R.id.buttonCamera);
		this.editLogin = (EditText) findViewById(R.id.registerTaxiLoginTaxi);
		this.editLogin.setEnabled(false);
		findViewById(R.id.registerTaxiPasswordsLayout).setVisibility(View.GONE);
		this.driverName = (EditText) findViewById(R.id.registerTaxiDriverName);
		this.driverSurname = (EditText) findViewById(R.id.registerTaxiDriverSurname);
		this.driverLicense = (EditText) findViewById(R.id.registerTaxiDriverLicenseNo);
		this.carLicense = (EditText) findViewById(R.id.registerTaxiCarPlate);
		this.carBrand = (EditText) findViewById(R.id.registerTaxiCarBrand);
		this.carModel = (EditText) findViewById(R.id.registerTaxiCarModel);
		this.carColor = (EditText) findViewById(R.id.registerTaxiCarColor);
		this.carACWorking = (CheckBox) findViewById(R.id.registerTaxiACWorking);
		this.tariffCostText = (TextView) findViewById(R.id.registerTaxiTariffCostText);
		this.tariffCostBar = (SeekBar) findViewById(R.id.registerTaxiTariffCost);
		this.startPriceText = (TextView) findViewById(R.id.registerTaxiStartCostTextValue);
		this.startPriceBar = (SeekBar) findViewById(R.id.registerTaxiStartCost);
		this.passengersAmountText = (TextView) findViewById(R.id.registerTaxiPassengersAmountText);
		this.passengersAmountBar = (SeekBar) findViewById(R.id.registerTaxiPassengersAmount);
		this.driverStatusTaxi = (RadioButton) findViewById(R.id.registerTaxiStatusTaxi);
		this.driverStatusTransport = (RadioButton) findViewById(R.id.registerTaxiPrzewozOsob);
		this.statusLayout = (LinearLayout) findViewById(R.id.registerTaxiStatusLayout);
		this.tariffCostBar.setOnSeekBarChangeListener(onTariffCostChange);
		this.passengersAmountBar.setOnSeekBarChangeListener(onPassengersAmountChange);
		this.startPriceBar.setOnSeekBarChangeListener(onStartPriceChange);
		this.picture = (ImageView) findViewById(R.id.taxiPhotograph);
		// Sizes the photo at 4:3 from the display width less 10 pixels; a 720-pixel display gives
		// 710 by 532, since 710 × 0.75 = 532.5 is truncated.
		picture.getLayoutParams().width = getWindowManager().getDefaultDisplay().getWidth() - 10;
		picture.getLayoutParams().height = (int)((getWindowManager().getDefaultDisplay().getWidth() - 10) * 0.75);
		picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The taxi/transport status choice is hidden once the current date is past
		// Constants.STATUS_TAXI_END_DATE.
		if(new GregorianCalendar().after(Constants.STATUS_TAXI_END_DATE))
		{
			statusLayout.setVisibility(View.GONE);
		}
	    // If the static imageUri already holds a URI when this instance is created, its photo is
	    // shown and adopted as the one to upload.
	    if(imageUri != null)
	    {
	    	selectedImage = imageUri;
    		Bitmap photo = BitmapProcessing.getBitmapFromUri(this, imageUri);
    		if(photo != null)
    		{
    			picture.setImageBitmap(photo);
    			textPhotograph.setText("");
    		}
	    }
	    choosePhoto.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
		        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		        photoPickerIntent.setType("image/*");
		        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			}
		});
	    takePhoto.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				imageUri = Tools.getTempImageUri();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// The capture intent carries imageUri as EXTRA_OUTPUT, so the result is read back
				// from that URI rather than from the returned intent.
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		});
	    updateData = (Button) findViewById(R.id.registerTaxiRegister);
	    updateData.setText(getString(R.string.update));
	    updateData.setOnClickListener(onUpdateListener);
		this.about = (Button) findViewById(R.id.registerTaxiAbout);
		about.setVisibility(View.VISIBLE);
		about.setOnClickListener(AboutInfoDialog.showAboutInfoDialogListener(this));
	    // The server is queried on a fresh start, and on a recreation that came while the download
	    // still ran, since its result goes to the old instance. Otherwise the views restore their
	    // own state.
	    if(savedInstanceState == null || !savedInstanceState.getBoolean("loaded"))
	    {
	    	getDriverInformations();
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable("imageUri", imageUri);
		// Records "loaded" as true only when no progress dialog is showing, which onCreate reads
		// to decide whether to download again.
		outState.putBoolean("loaded", !progressDialog.isShowing());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restores the camera target in case the process was recreated while the camera app was in
		// front.
		imageUri = savedInstanceState.getParcelable("imageUri");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void getDriverInformations()
	{
		this.progressDialog.setTitle(getString(R.string.downloading));
		this.progressDialog.setMessage(getString(R.string.downloading_description));
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
		// The request runs off the main thread; its results go into the static fields and only the
		// handler touches the views.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The response array is read as the Driver at index 0 and the Car at index 1.
					DatabaseObject data[] = WebService.driverFullInfo("driverId", driverId);
					oldDriver = (Driver) data[0];
					newDriver = new Driver();
					oldCar = (Car) data[1];
					newCar = new Car();
					handler.sendEmptyMessage(0);
				}
				catch(Exception e)
				{
					// Both copies are nulled so the handler fills no fields and the update button
					// falls back to the offline check.
					oldDriver = null;
					oldCar = null;
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					// The error text is picked from the errors string array by negating the code
					// that Constants.findException returns.
					b.putString("info", getResources().getStringArray(R.array.errors)[-(Constants.findException(e))]);
					b.putBoolean("reload", false);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy()
	{
		selectedImage = null;
		imageUri = null;
		// The dialog goes with this window; the old handler's later dismiss then does nothing.
		progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		selectedImage = null;
		// Replaces the default back behaviour with MenuTaxi.destroyApp after clearing the pending
		// photo.
		MenuTaxi.destroyApp();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Log.i("Melrora", "onActivityResutl: " + requestCode + " " + resultCode);
        if(resultCode == RESULT_OK)
        {
        	// Any successful result discards the previous choice before the new URI is taken.
        	selectedImage = null;
            if(requestCode == SELECT_PHOTO)
            {
	            // The gallery returns the picked image as the intent's data URI.
	            selectedImage = imageReturnedIntent.getData();
            }
            else if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
            {
            	selectedImage = imageUri;
            }
            // A null bitmap means the URI could not be read as an image, so the user is asked to
            // choose again.
            Bitmap bitmap = BitmapProcessing.getBitmapFromUri(this, selectedImage);
            if(bitmap != null)
            {
            	try
            	{
            		picture.setImageBitmap(bitmap);
                    textPhotograph.setText("");
            	}
            	catch(Exception error)
            	{
            		Log.e("Melrora", error.toString());
            		error.printStackTrace();
            	}
            }
            else
            {
            	textPhotograph.setText(getString(R.string.please_choose_correct_photo));
            }
        }
        else if(resultCode == RESULT_CANCELED)
        {
        	// Cancelled and any other result code show the same message and leave selectedImage as
        	// it was.
        	textPhotograph.setText(getString(R.string.photo_has_not_been_taken_choosen));
        }
        else
        {
        	textPhotograph.setText(getString(R.string.photo_has_not_been_taken_choosen));
        }
    }
	
	private View.OnClickListener onUpdateListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no downloaded data, an empty message runs the handler, whose only effect then
			// is the offline error toast when Tools.isOnline is false, plus dismissing the dialog.
			if(oldDriver == null && oldCar == null)
			{
				handler.sendEmptyMessage(0);
			}
			else
			{
				String	login = editLogin.getText().toString(),
						name = driverName.getText().toString(),
						surname = driverSurname.getText().toString(),
						license = driverLicense.getText().toString(),
						plate = carLicense.getText().toString(),
						brand = carBrand.getText().toString(),
						model = carModel.getText().toString(),
						color = carColor.getText().toString();
				boolean ac = carACWorking.isChecked();
				// Slider positions are offsets from the minimum values (3 passengers, 4.0 start price, 1.2 tariff)
				int	passengersAmount = passengersAmountBar.getProgress() + 3,
					statusTaxi;
				double	startPrice = 4 + (double)startPriceBar.getProgress() / 10,
						tariffCost = 1.2 + (double)tariffCostBar.getProgress() / 10;
				// The transport status is sent whenever the taxi radio button is not checked.
				if(driverStatusTaxi.isChecked())
					statusTaxi = Constants.DRIVER_TAXI;
				else
					statusTaxi = Constants.DRIVER_TRANSPORT;
				byte[] photoByte;
				if(selectedImage != null)
					photoByte = BitmapProcessing.getByteFromUri(SettingsTaxi.this, selectedImage);
				else
					photoByte = oldCar.getCarPhoto();
				newDriver = new Driver();
				newDriver.setDriverLogin(login);
				newDriver.setDriverTariffCost(tariffCost);
				newDriver.setName(name);
				newDriver.setSurname(surname);
				newDriver.setLicenseNo(license);
				newDriver.setDriverStatus(statusTaxi);
				newDriver.setStartRideCost(startPrice);
				newCar = new Car();
				newCar.setDriverID(newDriver.getDriverID());
				newCar.setCarBrand(brand);
				newCar.setLicensePlateNo(plate);
				newCar.setCarModel(model);
				newCar.setCarColor(color);
				newCar.setAcWorking(ac);
				newCar.setPassengersAmount(passengersAmount);
				newCar.setCarPhoto(photoByte);
				// The login field is disabled and filled from the server, so it is left out of the
				// required-field check.
				if(name.equals("") || surname.equals("") || license.equals("") || plate.equals("") || brand.equals("") || model.equals("") || color.equals(""))
					Toast.makeText(SettingsTaxi.this, getString(R.string.no_all_fields_completed), Toast.LENGTH_LONG).show();
				else
				{
					progressDialog.setTitle(getString(R.string.updating));
					progressDialog.setMessage(getString(R.string.updating_description));
					progressDialog.setCancelable(false);
					progressDialog.show();
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							boolean reload = false;
							// Blocks on the network in this thread; a non-OK status is a negative
							// code used, negated, as an index into the errors array.
							int status = WebService.driverAccountUpdate(newDriver, oldDriver, newCar, oldCar);
							String toastInfo;
							if(status == Constants.STATUS_OK)
							{
								// On success the edited objects become the baseline, so a later
								// update compares against what was just saved.
								oldDriver = newDriver;
								oldCar = newCar;
								toastInfo = getString(R.string.update_success);
								reload = true;
							}
							else
							{
								toastInfo = getResources().getStringArray(R.array.errors)[-(status)];
							}
							Message msg = handler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("info", toastInfo);
							b.putBoolean("reload", reload);
							msg.setData(b);
							handler.sendMessage(msg);
							// After a successful update the temporary camera files are removed and
							// both URIs are cleared, so the next update falls back to the stored
							// photo bytes. A failed update keeps the chosen photo for a retry.
							if(reload)
							{
								Tools.deleteTempImageFolder();
								selectedImage = null;
								imageUri = null;
							}
						}
					}).start();
				}
			}
		}
	};
	
	private SeekBar.OnSeekBarChangeListener onTariffCostChange = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			DecimalFormat df = new DecimalFormat("0.00");
			// Shows the tariff as 1.2 plus a tenth per step with two decimals; progress 8 displays
			// 2.00.
			tariffCostText.setText(getString(R.string.tariff_cost) + " " + df.format(1.2 + (double)progress / 10));
		}
	};
	
	private SeekBar.OnSeekBarChangeListener onPassengersAmountChange = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress is used directly as the index into the passengers_count array, so position
			// 0 shows its first entry.
			passengersAmountText.setText(getString(R.string.number_of_passengers) + " " + getResources().getStringArray(R.array.passengers_count)[progress]);
		}
	};
	
	private SeekBar.OnSeekBarChangeListener onStartPriceChange = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			DecimalFormat df = new DecimalFormat("0.00");
			// Shows the start price as 4 plus a tenth per step; progress 15 displays 5.50.
			startPriceText.setText(df.format(4 + (double)progress / 10));
		}
	};
	
	/**
	 * Created on the main thread, so its messages are handled there and may touch the views; every
	 * background path in this activity ends by sending to it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(oldDriver != null)
			{
				editLogin.setText(oldDriver.getDriverLogin());
				driverName.setText(oldDriver.getName());
				driverSurname.setText(oldDriver.getSurname());
				driverLicense.setText(oldDriver.getLicenseNo());
				// This inverts the 1.2 + progress / 10 mapping; for a tariff of 2.5, 25 - 12 gives
				// progress 13. Rounded, as a saved 1.2 + 14 / 10 is 2.5999999999999996.
				tariffCostBar.setProgress((int)Math.round(oldDriver.getDriverTariffCost() * 10 - 12));
				// This inverts the 4 + progress / 10 mapping; for a start price of 5.5, 55 - 40
				// gives progress 15. Rounded, as with the tariff.
				startPriceBar.setProgress((int)Math.round(oldDriver.getStartRideCost() * 10 - 40));
				if(oldDriver.getDriverStatus() == Constants.DRIVER_TAXI)
					driverStatusTaxi.setChecked(true);
				else
					driverStatusTransport.setChecked(true);
			}
			if(oldCar != null)
			{
				carLicense.setText(oldCar.getLicensePlateNo());
				carBrand.setText(oldCar.getCarBrand());
				carModel.setText(oldCar.getCarModel());
				carColor.setText(oldCar.getCarColor());
				carACWorking.setChecked(oldCar.isAcWorking());
				// Inverts the + 3 offset used on update; a car for 5 passengers sets progress 2.
				passengersAmountBar.setProgress(oldCar.getPassengersAmount() - 3);
				// A null photo array throws before decoding; a decode that yields null clears the
				// picture and then throws in the size log, so both cases end with the no-photo
				// text.
				try
				{
					Log.i("Melrora", "getCarPhoto: " + oldCar.getCarPhoto().length);
					Bitmap bitmap = BitmapFactory.decodeByteArray(oldCar.getCarPhoto(), 0, oldCar.getCarPhoto().length);
					picture.setImageBitmap(bitmap);
					textPhotograph.setText("");
					Log.i("Melrora", "getCarPhoto: " + bitmap.getWidth() + " x " + bitmap.getHeight() + " = " + bitmap.getRowBytes());
				}
				catch(Exception error)
				{
					textPhotograph.setText(getString(R.string.no_photo));
				}
			}
				
			if(oldDriver == null && oldCar == null && !Tools.isOnline(SettingsTaxi.this))
			{
				Toast.makeText(SettingsTaxi.this, getResources().getStringArray(R.array.errors)[9], Toast.LENGTH_LONG).show();
			}
			
			// The dialog is dismissed before any toast, and a reload below opens it again for the
			// new download.
			progressDialog.dismiss();
			String toastInfo = msg.getData().getString("info");
			if(toastInfo != null && !toastInfo.equals(""))
				Toast.makeText(SettingsTaxi.this, toastInfo, Toast.LENGTH_LONG).show();
			// Set only after a successful update, so the form is refilled from a fresh copy of the
			// server data.
			if(msg.getData().getBoolean("reload", false))
				getDriverInformations();
		}
	};
}
