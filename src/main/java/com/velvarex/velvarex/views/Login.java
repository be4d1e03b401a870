/*
 * Signs a user in and sends them to the driver or passenger menu. startLogin shows a progress
 * dialog and runs a LoginThread with the entered credentials. Its handler, on the main thread,
 * reads status, profile and id from the reply, resets the local database when the username
 * changed, saves the credentials and starts the matching menu for a result. The menu's result code
 * then decides whether to close, stay or log in again. Saved credentials are loaded in onCreate
 * and start a login at once when both are non-empty.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvarex.velvarex.backgroundworkers.LoginThread;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.util.Constants;

public class Login extends Activity {

    /* Public static data - messages. */
    public static final int ACTION_FINISH = 0;
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_LOGOUT = 2;
    private static final int REQUEST_MENU_TAXI = 2;
    private static final int REQUEST_MENU_PASSENGER = 3;

    /* Define private variables. */
    private EditText editLogin;
    private EditText editPassword;
    private Button btnLogin;
    private Button btnRegister;
    private boolean autoLogin = true;

    private boolean isDriver;

    String login;
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.loginview);
	
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	// Preferences gets its context before loadPreferences below reads the saved values.
	Preferences.setContext(this);
	
	isDriver = false;
	autoLogin = false;

	/* Initializing elements from LoginView. */
	editLogin = (EditText) findViewById(R.id.valueLogin);
	editPassword = (EditText) findViewById(R.id.valuePassword);
	editPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
	editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		if (actionId == EditorInfo.IME_ACTION_GO) {
		    startLogin();
		    handled = true;
		}

		return handled;
	    }
	});
	
	/* Login Button handle method. */
	btnLogin = (Button) findViewById(R.id.buttonLogin);
	btnLogin.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		startLogin();
	    }

	});

	/* Register Button handle method. */
	btnRegister = (Button) findViewById(R.id.buttonRegister);
	btnRegister.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {

		Intent intent = new Intent(Login.this, RoleChooser.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	    }

	});

	/* Loading saved preferences. */
	loadPreferences();

	// autoLogin is true at this point because loadPreferences sets it last, so a login starts
	// whenever both saved fields are non-empty.
	if (autoLogin && login != null && !login.equals("")
		&& password != null && !password.equals("")) {
	    startLogin();
	}
    }

    private void startLogin() {
	final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.please_wait_description), true);

	LoginThread loginThread = new LoginThread(new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
		// A reply without a status counts as STATUS_FAILED, and a reply without a profile counts
		// as a passenger.
		int status = msg.getData().getInt("status", Constants.STATUS_FAILED);

		if (status == Constants.STATUS_OK) {

		    if (msg.getData().getInt("profile", Constants.PROFILE_PASSENGER) == Constants.PROFILE_DRIVER) {
			isDriver = true;
		    } else {
			isDriver = false;
		    }

		    int userID = msg.getData().getInt("id", -1);
		    
		    // With status OK but no id, nothing happens beyond dismissing the progress dialog.
		    if(userID != -1) {

			// A username that differs from the saved one drops and recreates the local database,
			// so the previous account's cached orders and rides are not shown to this one.
			if (!editLogin.getText().toString().equals(Preferences.getUsername())) {
			    DatabaseAdapter databaseAdapter = new DatabaseAdapter(Login.this);
			    databaseAdapter.open();
			    databaseAdapter.dropAndCreate();
			    databaseAdapter.close();
			}
			
			Preferences.savePreferences(Login.this, editLogin.getText().toString(), editPassword.getText().toString(), autoLogin);
			
			if(isDriver) {
			    Intent intent = new Intent(Login.this, MenuTaxi.class);
			    intent.putExtra("driver_id", userID);
			    startActivityForResult(intent, REQUEST_MENU_TAXI);
			} else {
			    Intent intent = new Intent(Login.this, MenuTabPassenger.class);
			    intent.putExtra("passenger_id", userID);
			    startActivityForResult(intent, REQUEST_MENU_PASSENGER);
			}
		    }
		} else {
		    Log.i("TaxiClient", "status: " + status);

		    // Negative status codes index the errors array after negation, e.g. -5 shows
		    // errors[5].
		    Toast.makeText(Login.this,
			    getResources().getStringArray(R.array.errors)[status * -1], Toast.LENGTH_LONG).show();
		}

		progress.dismiss();

	    }

	}, editLogin.getText().toString(), editPassword.getText().toString());

	loginThread.start();
    }

    private void loadPreferences() {
	login = Preferences.getUsername();
	password = Preferences.getPassword();
	autoLogin = Preferences.isAutoLogin();

	editLogin.setText(login);
	editPassword.setText(password);
	
	autoLogin = true;
	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	// The switch is on resultCode, not requestCode. ACTION_FINISH is 0, equal to
	// Activity.RESULT_CANCELED, so a menu closed without setResult also finishes this activity;
	// ACTION_LOGOUT, like any unlisted code, just leaves the login form showing.
	switch (resultCode) {
	case ACTION_FINISH:
	    finish();
	    break;

	case ACTION_LOGOUT:
	    break;

	case ACTION_LOGIN:
	    startLogin();
	    break;
	}
    }
    

}
