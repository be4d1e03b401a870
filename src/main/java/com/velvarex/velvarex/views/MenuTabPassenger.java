/*
 * Passenger's main screen: a tab host with four tabs, each running its own activity, where the
 * first tab hosts MenuGroupPassenger for ordering. onCreate keeps the window awake and shown over
 * the lock screen, builds the tabs and, on a fresh launch, runs an automatic update check through
 * a static Update object. The back key, the logout menu item and destroyApp all end in logout,
 * which finishes the activity with Login.ACTION_LOGOUT as its result.
 */
package com.velvarex.velvarex.views;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TabHost;

import pl.melrora.update.Langs;
import pl.melrora.update.Update;

public class MenuTabPassenger extends TabActivity
{
	/**
	 * These static fields are overwritten by each new instance in onCreate and setupTabHost.
	 */
	private static TabHost mTabHost;

	private static Context context = null;
	private static Update update;

	private static Intent menuIntent = null;
	private static Intent favouritesIntent = null;
	private static Intent historyIntent = null;
	private static Intent settingsIntent = null;

	private static TabHost.TabSpec tabSpecMenu = null;
	private static TabHost.TabSpec tabSpecFavourites = null;
	private static TabHost.TabSpec tabSpecHistory = null;
	private static TabHost.TabSpec tabSpecSettings = null;

	private int passengerId;

	/**
	 * Stays ACTION_FINISH unless logout runs.
	 */
	private int result = Login.ACTION_FINISH;

	public static MenuTabPassenger tab;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_tab_passenger_layout);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// destroyApp casts this static context back to MenuTabPassenger, so it must be set before
		// any embedded screen calls it.
		context = this;
		tab = this;

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		try
		{
			Log.i("Melrora", "MenuTabPassenger: onCreate");

			passengerId = getIntent().getIntExtra("passenger_id", -1);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			finish();
		}

		setupTabHost();

		// Being static, the Update object survives across instances and is created only once.
		if(update == null)
		{
			update = new Update(MenuTabPassenger.this, MenuTabPassenger.this.getString(R.string.updateurl));
		}

		// A null savedInstanceState excludes re-creation after a configuration change, so the
		// automatic check, with only the update dialog enabled, runs on a fresh launch until
		// isUpdateChecked reports true.
		if(!update.isUpdateChecked() && savedInstanceState == null)
		{
			update.setLang(MenuTabPassenger.this, Langs.LANG_EN);
			update.setOption(Update.ALL_DIALOGS, false);
			update.setOption(Update.UPDATE_DIALOG, true);

			update.updateApp();

		}
	}

	private void logout()
	{
		Log.i("PolandTaxi", "MenuTabPassenger logout");

		result = Login.ACTION_LOGOUT;

		setResult(result);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Log.i("PolandTaxi", "MenuTabPassenger onBackPressed");
		logout();
	}

	/**
	 * Static hook that lets embedded screens such as MenuGroupPassenger.back leave through the
	 * same logout path as the back key.
	 */
	public static void destroyApp()
	{
		Log.i("PolandTaxi", "MenuTabPassenger : destroyApp()");

		((MenuTabPassenger)context).onBackPressed();
	}

	private void setupTabHost()
	{
		// Clearing first keeps tabs from being added twice if setup runs again.
		mTabHost.clearAllTabs();

		menuIntent = new Intent(this, MenuGroupPassenger.class);
		favouritesIntent = new Intent(this, FavouriteOrdersPassenger.class);
		historyIntent = new Intent(this, HistoryPassenger.class);
		settingsIntent = new Intent(this, SettingsPassenger.class);

		// MenuGroupPassenger reads the id under passenger_id and treats a missing one as -1.
		menuIntent.putExtra("passenger_id", passengerId);
		settingsIntent.putExtra("passengerId", passengerId);

		tabSpecMenu = mTabHost.newTabSpec("menu")
				.setIndicator(getString(R.string.tab_order_taxi), getResources().getDrawable(android.R.drawable.ic_menu_compass))
				.setContent(menuIntent);
		tabSpecFavourites = mTabHost.newTabSpec("favourites")
				.setIndicator(getString(R.string.tab_favourites), getResources().getDrawable(android.R.drawable.btn_star))
				.setContent(favouritesIntent);
		tabSpecHistory = mTabHost.newTabSpec("history")
				.setIndicator(getString(R.string.tab_history), getResources().getDrawable(android.R.drawable.ic_menu_recent_history))
				.setContent(historyIntent);
		tabSpecSettings = mTabHost.newTabSpec("settings")
				.setIndicator(getString(R.string.tab_settings), getResources().getDrawable(android.R.drawable.ic_menu_preferences))
				.setContent(settingsIntent);

		// Adding all TabSpec to TabHost
		mTabHost.addTab(tabSpecMenu);
		mTabHost.addTab(tabSpecFavourites);
		mTabHost.addTab(tabSpecHistory);
		mTabHost.addTab(tabSpecSettings);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.loginmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.update:
			// The check from the menu turns all dialogs on, unlike the automatic check in
			// onCreate.
			update.setContext(MenuTabPassenger.this);
			update.setOption(Update.ALL_DIALOGS, true);

			update.updateApp();
			break;
		case R.id.logout:
			logout();
			break;
		default:
			break;
		}

		return true;
	}
}
