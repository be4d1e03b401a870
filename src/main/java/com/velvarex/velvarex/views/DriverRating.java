/*
 * Shows five rating bars for a driver whose ID comes in the launching intent. On resume, while no
 * driver is loaded, a worker thread fetches the driver from the web service. A main-thread handler
 * then copies the five ratings into the bars, or zeroes them and shows an error toast. Only one
 * fetch runs at a time.
 */
package com.velvarex.velvarex.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RatingBar;
import android.widget.Toast;

import com.velvarex.velvarex.R;
import com.velvarex.velvarex.backgroundworkers.MelroraThread;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.webservice.WebService;

public class DriverRating extends Activity {

	private RatingBar  rating_driver, rating_overall_comfort, rating_cleanliness,rating_car_condition, rating_price_accuracy;
	private UpdateThread updateThread;
	private int driverId;
	private Driver driver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.driver_rating);
		
		rating_driver = (RatingBar)findViewById(R.id.driver_rating_driver);
		rating_overall_comfort = (RatingBar)findViewById(R.id.driver_rating_overall_comfort);
		rating_cleanliness = (RatingBar)findViewById(R.id.driver_rating_cleanliness);
		rating_car_condition = (RatingBar)findViewById(R.id.driver_rating_car_condition);
		rating_price_accuracy = (RatingBar)findViewById(R.id.driver_rating_price_accuracy);
		
		// -1 marks a missing extra, and the activity then finishes.
		driverId = getIntent().getIntExtra("driverId", -1);
		
		
		if (driverId == -1)
			finish();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		

		// The driver is fetched once; later resumes reuse it.
		if (driver == null)
			updateDriverInformation();
	}
	
	private void updateDriverInformation(){

		// A new thread starts only when there is none or the last one has finished, so overlapping
		// resumes never run two fetches.
		if (updateThread == null || !updateThread.isRunning()) {
			updateThread = new UpdateThread();
			updateThread.start();
		}
	}
	
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage can touch the
	 * views.
	 */
	private Handler onDriverInformationUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (driver != null) {

				// The driver's values are cast to float for the rating bars.
				rating_driver.setRating((float)driver.getRatingDriver());
				rating_cleanliness.setRating((float)driver.getRatingCleanliness());
				rating_overall_comfort.setRating((float)driver.getRatingOverallComfort());
				rating_price_accuracy.setRating((float)driver.getRatingPriceAccuracy());
				rating_car_condition.setRating((float)driver.getRatingCarCondition());

			} else {
				rating_driver.setRating(0);
				rating_cleanliness.setRating(0);
				rating_overall_comfort.setRating(0);
				rating_price_accuracy.setRating(0);
				rating_car_condition.setRating(0);
				
				String erroMessage = "";
				// The toast shows the offline error when there is no connection and the
				// update-problem text otherwise.
				if (!Tools.isOnline(DriverRating.this))
					erroMessage = getResources().getStringArray(R.array.errors)[9];
				else
					erroMessage = getString(R.string.problem_update_ratings);
				
				Toast.makeText(DriverRating.this, erroMessage,
						Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private class UpdateThread extends MelroraThread {
		@Override
		public void run() {
			setRunning(true);

			try {
				driver = WebService.minDriverInfo("driverId",
						driverId);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The flag is cleared and the handler messaged even when the fetch throws, so the
				// bars are always set.
				setRunning(false);
				onDriverInformationUpdateHandler.sendEmptyMessage(0);
			}

		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Back calls MenuTaxi.destroyApp instead of the default back handling.
		MenuTaxi.destroyApp();
	}
}
