/*
 * Entry screen where the user picks driver or passenger registration. The chosen registration
 * activity is started for a result, and this screen finishes itself when that activity reports
 * ACTION_FINISH, as RegisterTaxi does after a successful registration.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvarex.velvarex.R;

public class RoleChooser extends Activity
{
	/**
	 * Value 1 differs from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so a plain back press
	 * from a registration screen leaves this chooser open.
	 */
	public static final int ACTION_FINISH = 1;
	
	private ImageView taxiDriver;
	private ImageView passenger;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roleselect);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
        					 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |  
        					 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        taxiDriver = (ImageView)findViewById(R.id.taxiDriver);
        passenger = (ImageView)findViewById(R.id.passenger);

        taxiDriver.setOnClickListener(new StartRegisterActivity(true));
        passenger.setOnClickListener(new StartRegisterActivity(false));
    } 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Only the result code is checked; 0 is the only request code this activity uses.
    	switch(resultCode)
    	{
    		case ACTION_FINISH:
    			finish();
    			break;
    	}
    }
    
    private class StartRegisterActivity implements View.OnClickListener
    {
    	private boolean isDriver;
    	
    	public StartRegisterActivity(boolean isDriver)
    	{
    		this.isDriver = isDriver;
    	}
    	
		@Override
		public void onClick(View v)
		{
			Intent intent;
			if(isDriver)
				intent = new Intent(RoleChooser.this, RegisterTaxi.class);
			else
				intent = new Intent(RoleChooser.this, RegisterPassenger.class);
			startActivityForResult(intent, 0);  
		}    	
    }
}
