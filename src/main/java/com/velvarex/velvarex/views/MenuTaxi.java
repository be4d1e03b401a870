/*
 * Driver's main screen. onCreate reads the driver id, starts and binds TaxiService, registers a
 * NEW_ORDERS receiver and runs an automatic update check. The four tabs (orders, history, rating,
 * settings) are built only when the binding connects, not in onCreate. onDestroy unregisters the
 * receiver, unbinds and stops the service, and sets the result. The back key, the logout menu item
 * and the static destroyApp all finish through logout with Login.ACTION_LOGOUT as the result.
 */
package com.velvarex.velvarex.views;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TabHost;

import com.velvarex.velvarex.backgroundworkers.TaxiService;
import com.velvarex.velvarex.util.Tools;

import pl.melrora.update.Langs;
import pl.melrora.update.Update;

public class MenuTaxi extends TabActivity
{
    /**
     * Static fields are shared across instances and overwritten whenever onCreate or setupTabHost
     * runs.
     */
    private static TabHost mTabHost;

    private static Update update;

    private static Intent ordersListIntent         = null;
    private static Intent historyIntent            = null;
    private static Intent driverRatingIntent       = null;
    private static Intent settingsIntent           = null;

    private static TabHost.TabSpec tabSpecOrdersList   = null;
    private static TabHost.TabSpec tabSpecHistory      = null;
    private static TabHost.TabSpec tabSpecDriverRating = null;
    private static TabHost.TabSpec tabSpecSettings     = null;

    /**
     * Set in onCreate so the static destroyApp can reach the current instance through a cast.
     */
    private static Context context = null;

    private int driverId;

    /**
     * Stays ACTION_FINISH unless logout sets ACTION_LOGOUT; onDestroy passes it to setResult as
     * well.
     */
    private int result = Login.ACTION_FINISH;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_taxi_layout);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        context = this;

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        try
        {
            Log.i("Melrora", "MenuTaxi: onCreate");

            // -1 is the default when the caller passed no driver_id.
            driverId = getIntent().getIntExtra("driver_id", -1);

            if (driverId == -1)
                finish();

            Log.i("Melrora", "MenuTaxi: " + driverId);
            // Logs whether TaxiService is already running before it is started below.
            Log.i("Melrora", "MenuTaxi is Service running: " + Tools.isServiceRunning(this, "com.velvarex.velvarex.backgroundworkers.TaxiService"));

            // The same id is passed to the service under driver_id.
            startTaxiService(driverId);

            serviceReceiver = new ServiceReceiver();
            // Listens for the same action as OrdersList; this receiver only logs.
            registerReceiver(serviceReceiver, new IntentFilter("com.velvarex.velvarex.NEW_ORDERS"));

            if (update == null)
            {
                update = new Update(MenuTaxi.this, MenuTaxi.this.getString(R.string.updateurl));
            }

            // A null savedInstanceState limits the automatic check to fresh launches, and
            // isUpdateChecked on the shared static Update keeps it from repeating.
            if (!update.isUpdateChecked() && savedInstanceState == null)
            {
                update.setLang(MenuTaxi.this, Langs.LANG_EN);
                update.setOption(Update.ALL_DIALOGS, false);
                update.setOption(Update.UPDATE_DIALOG, true);

                update.updateApp();
            }
        }
        catch (Exception e)
        {
            // Any exception during setup finishes the activity.
            e.printStackTrace();
            finish();
        }
    }

    private void logout()
    {
        result = Login.ACTION_LOGOUT;

        setResult(result);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        Log.i("PolandTaxi", "MenuTaxi onBackPressed onlyBack");
        logout();
    }

    @Override
    protected void onStop()
    {
        Log.i("PolandTaxi", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.i("PolandTaxi", "onDestroy");

        // Unregistering, unbinding and stopping each undo a step taken in onCreate.
        unregisterReceiver(serviceReceiver);
        stopTaxiService();

        setResult(result);
        super.onDestroy();
    }

    /**
     * Static hook that OrdersList.onBackPressed uses to end the driver session through the back
     * path, which calls logout.
     */
    public static void destroyApp()
    {
        Log.i("Melrora", "MenuTaxi : destroyApp()");

        ((MenuTaxi) context).onBackPressed();
    }

    private void setupTabHost()
    {
        // onServiceConnected can run again after the service reconnects, so existing tabs are
        // cleared before they are rebuilt.
        mTabHost.clearAllTabs();

        ordersListIntent = new Intent(this, OrdersList.class);
        historyIntent = new Intent(this, HistoryTaxi.class);
        driverRatingIntent = new Intent(this, DriverRating.class);
        settingsIntent = new Intent(this, SettingsTaxi.class);

        // Only the rating and settings tabs get the driver id, under the key driverId.
        driverRatingIntent.putExtra("driverId", this.driverId);
        settingsIntent.putExtra("driverId", this.driverId);

        tabSpecOrdersList = mTabHost.newTabSpec("orders")
                .setIndicator(getString(R.string.tab_orders), getResources().getDrawable(android.R.drawable.ic_menu_more))
                .setContent(ordersListIntent);

        tabSpecHistory = mTabHost.newTabSpec("history")
                .setIndicator(getString(R.string.tab_history), getResources().getDrawable(android.R.drawable.ic_menu_recent_history))
                .setContent(historyIntent);

        tabSpecDriverRating = mTabHost.newTabSpec("driverRating")
                .setIndicator(getString(R.string.tab_ratings), getResources().getDrawable(android.R.drawable.star_big_on))
                .setContent(driverRatingIntent);

        tabSpecSettings = mTabHost.newTabSpec("settings")
                .setIndicator(getString(R.string.tab_settings), getResources().getDrawable(android.R.drawable.ic_menu_preferences))
                .setContent(settingsIntent);

        mTabHost.addTab(tabSpecOrdersList);
        mTabHost.addTab(tabSpecHistory);
        mTabHost.addTab(tabSpecDriverRating);
        mTabHost.addTab(tabSpecSettings);
    }

    private class ServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("Melrora", "MenuTaxi onReceive");
        }
    }

    private ServiceReceiver serviceReceiver;

    /**
     * startService keeps the service alive on its own; bindService with flags 0 does not create
     * the service, which is why startService comes first.
     */
    private void startTaxiService(int driverID)
    {
        Log.i("Melrora", "MenuTaxi : startService(" + driverID + ")");

        Intent serviceIntent = new Intent(this, TaxiService.class);
        serviceIntent.putExtra("driver_id", driverID);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, 0);
    }

    /**
     * The service stops only once it is both unbound and told to stop, so both calls are needed.
     */
    private void stopTaxiService()
    {
        Log.i("Melrora", "MenuTaxi : stopService()");

        Intent serviceIntent = new Intent(this, TaxiService.class);
        unbindService(serviceConnection);
        stopService(serviceIntent);
    }

    /**
     * onServiceDisconnected does nothing, so the tabs built on connection stay in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected (ComponentName name)
        {

        }

        // Tabs are built once the taxi service is bound
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder)
        {
            setupTabHost();
        }
    };

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.loginmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            // The check from the menu turns on all update dialogs, unlike the automatic check in
            // onCreate.
            case R.id.update:
                update.setContext(MenuTaxi.this);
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
