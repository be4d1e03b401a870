/*
 * Loads a passenger's profile from the web service into an edit form and sends changes back, doing
 * the network calls on worker threads and handing results to the UI thread through one Handler.
 * onCreate binds the views and calls getPassengerInformations, whose worker fills oldPassenger and
 * a fresh newPassenger before sending an empty message. The Handler then copies oldPassenger into
 * the widgets and saves preferences. The Update button copies the widgets into newPassenger and
 * submits it with oldPassenger; the Handler shows the resulting toast and reloads from the server
 * after a success. Both passenger fields are shared between those worker threads and the UI
 * thread.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.R;
import com.velvarex.velvarex.dialogs.AboutInfoDialog;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Passenger;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.webservice.WebService;

public class SettingsPassenger extends Activity {

	/**
	 * Taken from the launching intent's "passengerId" extra, where -1 is the default for an absent
	 * extra.
	 */
	private int passengerId;
	private TextView registerInfo;
	private EditText editLogin;
	private CheckBox disablePerson;
	private EditText disabilityInformation, lastname;
	private RadioButton sexFemale, sexMale;
	private EditText birthYear;
	private EditText industry;
	private Spinner ratingTaxi, priceLimit;
	private CheckBox acWorking;
	private Button updateData;
	private Button about;

	/**
	 * oldPassenger holds the last profile fetched from the server and stays null until a fetch
	 * succeeds; newPassenger is the object the Update button fills from the form.
	 */
	private Passenger oldPassenger, newPassenger;

	/**
	 * One dialog serves both the download and the update; the Handler dismisses it after every
	 * worker message.
	 */
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingspassenger);
		// The keyboard stays hidden on open, and the window wakes the screen and shows above the
		// lock screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 	
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);



		this.passengerId = getIntent().getIntExtra("passengerId", -1);
		if(passengerId==-1){
			Log.e("Melrora","passengerId == -1");
			finish();
		}
		this.progressDialog = new ProgressDialog(this);

		registerInfo = (TextView)findViewById(R.id.registerPassengerRegisterInfo);
		registerInfo.setText("");
		registerInfo.setVisibility(View.GONE);

		updateData = (Button)findViewById(R.id.registerPassengerRegisterPassenger);

		editLogin = (EditText)findViewById(R.id.registerPassengerLogin);

		// The view ids belong to the registration form; here the login is read-only and the
		// password fields are hidden.
		editLogin.setEnabled(false);

		findViewById(R.id.registerPassengerPasswordsLayout).setVisibility(View.GONE);

		disablePerson = (CheckBox)findViewById(R.id.registerPassengerDisabledPerson);

		disabilityInformation = (EditText)findViewById(R.id.registerPassengerDisabiltyInfo);

		sexFemale = (RadioButton)findViewById(R.id.registerPassengerSexFemale);

		sexMale = (RadioButton)findViewById(R.id.registerPassengerSexMale);
		acWorking = (CheckBox)findViewById(R.id.registerPassengerACWorking);

		birthYear = (EditText)findViewById(R.id.registerPassengerBirthYear);

		industry = (EditText)findViewById(R.id.registerPassengerIndustry);

		ratingTaxi = (Spinner)findViewById(R.id.registerPassengerRatingTaxi);
		lastname = (EditText)findViewById(R.id.registerPassengerLastname);

		priceLimit = (Spinner)findViewById(R.id.registerPassengerPrizeLimit);

		// The disability text field is visible only while the box is checked; the Handler's
		// setChecked also fires this listener, so loaded data sets the visibility too.
		disablePerson.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					disabilityInformation.setVisibility(View.VISIBLE);
				else
					disabilityInformation.setVisibility(View.GONE);

			}
		});


		updateData = (Button)findViewById(R.id.registerPassengerRegisterPassenger);
		updateData.setText("Update");
		updateData.setOnClickListener(onUpdateListener);

		about = (Button)findViewById(R.id.registerPassengerAbout);
		about.setVisibility(View.VISIBLE);
		about.setOnClickListener(AboutInfoDialog.showAboutInfoDialogListener(this));

		// Starts the first download; the form is filled when the Handler receives its message.
		getPassengerInformations();
	}
	@Override
	public void onBackPressed(){
		// Back goes to MenuTabPassenger.destroyApp instead of the default behaviour.
		MenuTabPassenger.destroyApp();
	}
	private View.OnClickListener onUpdateListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			boolean disable = disablePerson.isChecked();
			String disableInfo = disabilityInformation.getText().toString();
			char sex;
			// Only a checked female button gives 'W'; any other state, including neither button
			// checked, gives 'M'.
			if(sexFemale.isChecked())
				sex = 'W';
			else
				sex = 'M';
			// 1970 stays when the field is empty or not a number, so "19x5" is sent as 1970.
			int birth = 1970;
			try{
				birth = Integer.parseInt(birthYear.getText().toString());
			}catch(NumberFormatException e){

			}
			String indust = industry.getText().toString();
			// The rating is fixed at 3.5 rather than read from the form.
			float rating =3.5f;

			// The first spinner entry maps to 0 and every other entry to 1.
			final int ratingType = (ratingTaxi.getSelectedItemPosition()==0?0:1);

			boolean ac = acWorking.isChecked();
			String surname = lastname.getText().toString();

			// Final copy so the worker thread below can read it.
			final int tariffType = priceLimit.getSelectedItemPosition();
			newPassenger.setDissablePassenger(disable);
			newPassenger.setSex(sex);
			newPassenger.setBithYear(birth);
			newPassenger.setIndustry(indust);
			newPassenger.setRating(rating);
			newPassenger.setRatingType(ratingType);
			newPassenger.setAcWorking(ac);
			// Per the setters below, index 0 of the returned pair is the minimum tariff and index
			// 1 the maximum for the chosen spinner position.
			double[] costs = Order.getOrderTariffCost(tariffType);
			newPassenger.setMaxTariff(costs[1]);
			newPassenger.setMinTariff(costs[0]);
			newPassenger.setDisableInfo(disableInfo);
			newPassenger.setLastname(surname);


			progressDialog.setTitle(getString(R.string.updating));
			progressDialog.setMessage(getString(R.string.updating_description));
			progressDialog.setCancelable(false);
			// Not cancelable, so the form cannot be resubmitted while the request runs.
			progressDialog.show();



			(new Thread(new Runnable(){

				@Override
				public void run() {


					boolean reload =false;

					// Any status other than STATUS_OK picks an error text by its negation, so
					// status -3 selects errors entry 3.
					int status = WebService.passengerAccountUpdate(newPassenger,oldPassenger);
					String toastInfo;
					if(status == Constants.STATUS_OK){ 
						// A success makes oldPassenger refer to the submitted object; the reload
						// then replaces both fields with fresh server data.
						oldPassenger = newPassenger;
						toastInfo = getString(R.string.update_success);
						reload = true;
						Preferences.savedMaxTarrifCostAndMinRating(SettingsPassenger.this, tariffType, rating, ratingType);

						Preferences.saveAirCondidationPreference(SettingsPassenger.this, newPassenger.isAcWorking());
						Preferences.saveIsDisabledPerson(SettingsPassenger.this, newPassenger.isDissablePassenger());
					}
					else
						toastInfo = getResources().getStringArray(R.array.errors)[-status];
					// The message carries the toast text and the reload flag for the Handler.
					Message msg = handler.obtainMessage();

					Bundle b = new Bundle();
					b.putString("info", toastInfo);
					b.putBoolean("reload", reload);
					msg.setData(b);

					handler.sendMessage(msg);

				}
			})).start();

		}

	};
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){

			// oldPassenger is null here when no fetch has succeeded, so the form is left unfilled.
			if(oldPassenger != null) {
				try{
					editLogin.setText(oldPassenger.getPassengerLogin());

					disablePerson.setChecked(oldPassenger.isDissablePassenger());
					disabilityInformation.setText(oldPassenger.getDisableInfo());

					if(oldPassenger.getSex()=='M')
						sexMale.setChecked(true);
					else
						sexFemale.setChecked(true);

					birthYear.setText(""+oldPassenger.getBithYear());
					industry.setText(oldPassenger.getIndustry());
					ratingTaxi.setSelection(oldPassenger.getRatingType());
					acWorking.setChecked(oldPassenger.isAcWorking());
					// Order.getSpinnerPosition maps the stored max and min tariff back to a
					// spinner position, the reverse of getOrderTariffCost in the update path.
					priceLimit.setSelection(Order.getSpinnerPosition(oldPassenger.getMaxTariff(), oldPassenger.getMinTariff()));
					lastname.setText(oldPassenger.getLastname());
					final float rating =3.5f;

					// The stored preferences are derived from the spinners just set, so they
					// follow the server copy rather than earlier edits.
					final int ratingType = (ratingTaxi.getSelectedItemPosition()==0?0:1);
					final int tariffType = priceLimit.getSelectedItemPosition();


					Preferences.savedMaxTarrifCostAndMinRating(SettingsPassenger.this, tariffType, rating, ratingType);

					Preferences.saveAirCondidationPreference(SettingsPassenger.this, oldPassenger.isAcWorking());
					Preferences.saveIsDisabledPerson(SettingsPassenger.this, oldPassenger.isDissablePassenger());
				}catch(Exception e){
					Log.e("Melrora",e.toString());
					e.printStackTrace();
				}
			}
			else{
				// Error entry 9 is shown only when Tools.isOnline reports no connection.
				if(!Tools.isOnline(SettingsPassenger.this))
					Toast.makeText(SettingsPassenger.this, getResources().getStringArray(R.array.errors)[9], Toast.LENGTH_LONG).show();
			}
			// The dialog is dismissed in both branches, whether or not data arrived.
			progressDialog.dismiss();
			String toastInfo = msg.getData().getString("info");

			// Download messages carry no bundle data, so they show no toast and read reload as
			// false, which ends the cycle after one reload.
			if(toastInfo!=null &&!toastInfo.equals(""))
				Toast.makeText(SettingsPassenger.this, toastInfo, Toast.LENGTH_LONG).show();

			if(msg.getData().getBoolean("reload", false))
				getPassengerInformations();
		}
	};
	private void getPassengerInformations(){

		progressDialog.setTitle(getString(R.string.downloading));
		progressDialog.setMessage(getString(R.string.downloading_description));
		progressDialog.setCancelable(false);
		progressDialog.show();

		(new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The finally block sends the message even when this call throws, so the
					// Handler still runs and the dialog is dismissed.
					oldPassenger = WebService.passengerInfo(passengerId);
					// Each load resets newPassenger to an empty Passenger; the Update handler then
					// sets only the form fields on it.
					newPassenger = new Passenger();

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					handler.sendEmptyMessage(0);
				}

			}
		})).start();
	}
}
