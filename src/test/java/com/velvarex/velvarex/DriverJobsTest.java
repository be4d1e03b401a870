/*
 * Robolectric end-to-end tests of the driver's side of the taxi app. Each test logs in through the
 * Login screen and opens the driver menu with its taxi service. Direct web-service calls play the
 * passenger and a second driver. Before each test two driver accounts and one passenger account
 * are registered, and afterwards every screen opened with show is closed in reverse order. Helpers
 * find list rows by order id, tap a button and confirm the question dialog, wait on the service's
 * slow timers with waitLong, and query the server to check what it holds.
 */
package com.velvarex.velvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvarex.velvarex.backgroundworkers.TaxiGetListThread;
import com.velvarex.velvarex.backgroundworkers.TaxiService;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.util.Tools;
import com.velvarex.velvarex.views.HistoryTaxi;
import com.velvarex.velvarex.views.Login;
import com.velvarex.velvarex.views.MenuTaxi;
import com.velvarex.velvarex.views.OrdersList;
import com.velvarex.velvarex.views.Preferences;
import com.velvarex.velvarex.views.SettingsTaxi;
import com.velvarex.velvarex.views.VirtualTaximeter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.priraro.utils.http.HttpTool;

/** The driver's jobs, from the login screen on, against the stub server (a tall screen shows three orders at once). */
@Config(qualifiers = "h1000dp")
public class DriverJobsTest extends AppTestBase {

    /**
     * Every account shares one password, so call can authenticate any user with PW.
     */
    private static final String DRIVER = "jan@taxi.pl", OTHER = "ewa@taxi.pl", PASSENGER = "anna@mail.pl", PW = "secret1";
    /**
     * Rating keys in the order the ratings screen shows its bars; finishedRide pairs its arguments
     * with them by index.
     */
    private static final String[] RATINGS = {"rating_driver", "rating_overall_comfort", "rating_cleanliness",
            "rating_car_condition", "rating_price_accuracy"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened through show; closeScreens ends them, and close removes each one so
     * no screen is torn down twice.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set by open; tab reads its LocalActivityManager, and tests pause and resume it to make the
     * orders list reload.
     */
    private ActivityController<MenuTaxi> menuScreen;
    private MenuTaxi menu;
    /**
     * Taken from the intent that Login starts; -1 if that intent had no driver_id extra.
     */
    private int driverId;
    /**
     * Elapsed-realtime clock in milliseconds for fix: each fix moves it 5000 forward, so the first
     * two fixes carry 5000 and 10000 ms.
     */
    private long fixTime;

    @Before
    public void registerAccounts() throws Exception {
        // Both drivers get identical data; the second one lets a test take an order away from this
        // driver and show what another driver is still offered.
        for (String driver : new String[] {DRIVER, OTHER}) {
            call(null, "register-driver", new JSONObject().put("driverLogin", driver).put("driverPassword", PW)
                    .put("name", "Jan").put("surname", "Nowak").put("licenseNo", "AB123").put("driverStatus", 0)
                    .put("driverTariffCost", 2.0).put("startTripCost", 5.0).put("car", new JSONObject()
                            .put("carBrand", "Skoda").put("carModel", "Octavia").put("carColor", "black")
                            .put("licensePlateNo", "WA 12345").put("passengersAmount", 4).put("acWorking", true)));
        }
        call(null, "register-passenger", new JSONObject().put("passengerLogin", PASSENGER).put("passengerPassword", PW));
    }

    @After
    public void closeScreens() {
        // Walking backwards closes the screens opened last, such as a taximeter, before the
        // screens that started them; close removes entries, which only shortens the list past the
        // index.
        for (int i = screens.size() - 1; i >= 0; i--) close(screens.get(i));
    }

    @Test
    public void ordersArriveAreListedWithSoundAndThePositionIsSent() throws Exception {
        OrdersList list = ordersTab(logIn());
        ListView rows = list.findViewById(R.id.ordersListLayoutListView);
        assertEquals(0, rows.getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.ordersListLayout_emptyListTV).getVisibility());

        // The fix comes before the order, so the distance to the client is measured from latitude
        // 52.19.
        fix(52.19, 21.0);
        long start = new GregorianCalendar(2030, Calendar.MARCH, 3, 14, 5).getTimeInMillis();
        int order = call(PASSENGER, "submit-order", order(52.2, 21.0, 52.3).put("startTime", start)
                .put("extraInfo", "Wheelchair in the boot").put("disablePerson", true)).getInt("orderId");
        // Up to 45 s, since the service fetches orders on a 30 s timer.
        waitLong(() -> row(list, order) != null, 45);

        View row = row(list, order);
        assertEquals(View.GONE, list.findViewById(R.id.ordersListLayout_emptyListTV).getVisibility());
        // The expected texts assume an English locale and the JVM's time zone, in which start was
        // built.
        assertEquals("Mar 03, 2030 14:05", text(row, R.id.orders_list_item_layout_date));
        assertEquals("Warszawa Marszałkowska 1", text(row, R.id.orders_list_item_layout_from));
        assertEquals("Łomianki Warszawska 2", text(row, R.id.orders_list_item_layout_to));
        // Both distances lie along the 21st meridian because order() reuses startLng as endLng.
        // For example, 52.2 to 52.3 is about 11 km and shows as km followed by m.
        assertEquals(meters(52.19, 52.2), text(row, R.id.orders_list_item_layout_distanceToClient));
        assertEquals(meters(52.2, 52.3), text(row, R.id.orders_list_item_layout_rideDistance));
        assertEquals("Wheelchair in the boot", text(row, R.id.orders_list_item_layout_extra_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.orders_list_item_layout_extra_layout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.orders_list_item_layout_is_disable_layout).getVisibility());
        // getNotification gives null if nothing was posted under that id, so a missing
        // notification fails on the next line.
        Notification sound = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(234234);
        assertTrue((sound.defaults & Notification.DEFAULT_SOUND) != 0);

        // min-driver-info gains lat only after the position has been uploaded; the expected values
        // are those of the earlier fix.
        waitLong(() -> driverOnServer().has("lat"), 45);
        assertEquals(52.19, driverOnServer().getDouble("lat"), 1e-9);
        assertEquals(21.0, driverOnServer().getDouble("lng"), 1e-9);
    }

    @Test
    public void ordersAreAcceptedRemovedContinuedAndCancelled() throws Exception {
        Intent menuIntent = logIn();
        // All three orders exist on the server before the orders tab opens.
        int taken = submitOrder(), removed = submitOrder(), mine = submitOrder();
        OrdersList list = ordersTab(menuIntent);
        waitUntil(() -> row(list, mine) != null && row(list, taken) != null && row(list, removed) != null);
        // The other driver takes this order on the server only, so it is still listed here and
        // accepting it must fail.
        call(OTHER, "driver/accept-order", order(taken));

        tap(row(list, removed), R.id.orders_list_item_layout_deny, R.string.remove);
        waitUntil(() -> app.getString(R.string.order_rejected).equals(ShadowToast.getTextOfLatestToast()));
        tap(row(list, taken), R.id.orders_list_item_layout_accept, R.string.accept);
        waitUntil(() -> app.getString(R.string.order_already_accepted_by_some_else).equals(ShadowToast.getTextOfLatestToast()));
        // After the removal and the failed accept, only mine is left in the list.
        assertEquals(1, ((ListView) list.findViewById(R.id.ordersListLayoutListView)).getCount());
        tap(row(list, mine), R.id.orders_list_item_layout_accept, R.string.accept);
        // Accepting mine starts the taximeter with its id, and the accepted order leaves the list
        // until it reloads.
        assertEquals(mine, taximeterStarted(list));
        assertEquals(0, ((ListView) list.findViewById(R.id.ordersListLayoutListView)).getCount());
        // Accepting makes the order DRIVER's alone. The other driver has taken because he accepted
        // it, and is still offered removed, since removing it here only hides it from this driver.
        assertEquals("[" + mine + "]", offeredTo(DRIVER));
        assertEquals("[" + taken + ", " + removed + "]", offeredTo(OTHER));

        // Back from the taximeter the list, reloaded on resume, holds the accepted order: continue or cancel.
        menuScreen.pause().resume();
        waitUntil(() -> row(list, mine) != null);
        // For an accepted order, the accept button reads continueS and reopens the taximeter.
        tap(row(list, mine), R.id.orders_list_item_layout_accept, R.string.continueS);
        assertEquals(mine, taximeterStarted(list));
        // Cancelling the accepted order drops it from the list, and the server offers it to the
        // other driver again.
        tap(row(list, mine), R.id.orders_list_item_layout_deny, R.string.cancel);
        waitUntil(() -> row(list, mine) == null);
        assertEquals("[]", offeredTo(DRIVER));
        assertEquals("[" + taken + ", " + removed + ", " + mine + "]", offeredTo(OTHER));
    }

    @Test
    public void taximeterRunsAnOrderFromOnMyWayToFinish() throws Exception {
        Intent menuIntent = logIn();
        int mine = submitOrder();
        VirtualTaximeter meter = taximeterFor(mine, ordersTab(menuIntent)).get();
        // Before any step only decline and onHisWay are enabled; steps lists the enabled buttons
        // in a fixed order.
        assertEquals("decline onHisWay", steps(meter));
        // With tariff cost 2.0 the labels show 2 PLN and 3 PLN, so tariff 2 is 1.5 times tariff 1.
        assertEquals("Tariff 1: 2 PLN", text(meter, R.id.tariff_btn1));
        assertEquals("Tariff 2: 3 PLN", text(meter, R.id.tariff_btn2));
        step(meter, R.id.VT_onHisWayImg, "decline arrived");
        step(meter, R.id.VT_arrivedImg, "decline start");
        assertTrue(meter.findViewById(R.id.tariff_btn1).isEnabled()); // no tariff chosen yet
        assertTrue(meter.findViewById(R.id.tariff_btn2).isEnabled());
        // Starting without a tariff is refused with a toast, and no step advances.
        meter.findViewById(R.id.VT_startImg).performClick();
        assertEquals(app.getString(R.string.set_tariff_info), ShadowToast.getTextOfLatestToast());
        // Choosing tariff 2 disables only its own button, marking it as the choice.
        meter.findViewById(R.id.tariff_btn2).performClick();
        assertTrue(meter.findViewById(R.id.tariff_btn1).isEnabled());
        assertFalse(meter.findViewById(R.id.tariff_btn2).isEnabled());
        // Once the ride has started, only finish stays enabled, so decline is no longer possible.
        step(meter, R.id.VT_startImg, "finish");

        // Two fixes 5 s apart in elapsed time, moving north along the meridian; their distance is
        // what the information line must show.
        fix(52.2, 21.0);
        fix(52.205, 21.0);
        // Start cost 5 plus one 500 m unit of tariff 2 (2 x 1.5 / 2), or of the night and weekend tariff (2 x 3 / 2).
        GregorianCalendar now = new GregorianCalendar();
        // For example, 21:59 on a Friday gives 6.50, while 22:00 on a Friday or any hour on a
        // Sunday gives 8.00.
        boolean night = now.get(Calendar.HOUR_OF_DAY) >= 22 || now.get(Calendar.HOUR_OF_DAY) < 8
                || now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        String cost = night ? "8.00" : "6.50";
        // The line shows elapsed seconds, then the distance as meters formats it, then the cost
        // with two decimals.
        waitUntil(() -> text(meter, R.id.virtual_taximeter_informations).matches("\\d+s " + meters(52.2, 52.205) + " " + cost + " PLN"));
        // Waits until the server's trip holds both fixes as locations.
        waitLong(() -> trip(mine).optJSONArray("locations").length() == 2, 30);

        // Finishing leaves no step enabled, and the taximeter then finishes itself.
        step(meter, R.id.VT_finishImg, "");
        waitUntil(meter::isFinishing);
        assertEquals(app.getString(R.string.course_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.STATUS_FINISHED, trip(mine).getInt("status"));
        // The server's price is formatted to two decimals to compare it with the cost the meter
        // showed.
        assertEquals(cost, String.format("%.2f", trip(mine).getDouble("price")));
    }

    @Test
    public void taximeterDeclinesBeforeTheStartAndShowsThePassengersCancel() throws Exception {
        Intent menuIntent = logIn();
        int declined = submitOrder(), cancelled = submitOrder();
        OrdersList list = ordersTab(menuIntent);
        ActivityController<VirtualTaximeter> first = taximeterFor(declined, list);
        step(first.get(), R.id.VT_onHisWayImg, "decline arrived");
        // Declining after onHisWay but before start is allowed, and it closes the taximeter.
        step(first.get(), R.id.VT_declineImg, "");
        waitUntil(first.get()::isFinishing);
        // Closed at once so this screen ends before the next taximeter opens.
        close(first);
        // The declined order leaves this driver's offers and goes back to the other driver.
        assertEquals("[" + cancelled + "]", offeredTo(DRIVER));
        assertEquals("[" + declined + ", " + cancelled + "]", offeredTo(OTHER));

        // Pause and resume make the list reload, so the remaining order can be accepted.
        menuScreen.pause().resume();
        VirtualTaximeter meter = taximeterFor(cancelled, list).get();
        // The passenger cancels from their side while the taximeter is open.
        call(PASSENGER, "passenger/cancel-order", order(cancelled));
        // A ProgressDialog is also an AlertDialog, so it is excluded in order to wait for the
        // actual cancel notice; up to 70 s is allowed.
        waitLong(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 70);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.order_canceled), shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // Only the end of the message is checked: the pickup address followed by the cancel text.
        assertTrue(message, message.endsWith(" Warszawa Marszałkowska 1 " + app.getString(R.string.was_terminated_by_passenger)));
        // Confirming the notice closes the taximeter.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(meter::isFinishing);
    }

    @Test
    public void historyListsTheFinishedRidesAfterSynchronizing() throws Exception {
        Intent menuIntent = logIn();
        // The ride is finished through the server before the menu opens, so only synchronizing can
        // bring it to this device.
        finishedRide();
        ordersTab(menuIntent);
        HistoryTaxi history = tab("history");
        // The history tab starts empty and announces synchronizing with a toast before its
        // download.
        assertEquals(View.VISIBLE, history.findViewById(R.id.historyTaxiListLayout_emptyListTV).getVisibility());
        assertEquals(app.getString(R.string.synchronizing), ShadowToast.getTextOfLatestToast());
        ListView rides = history.findViewById(R.id.historyTaxiListLayoutListView);
        waitUntil(() -> rides.getChildCount() == 1);
        View row = rides.getChildAt(0);
        assertEquals("Mar 03, 2030 14:05", text(row, R.id.history_taxi_list_item_layout_date));
        assertEquals("Warszawa Marszałkowska 1", text(row, R.id.history_taxi_list_item_layout_from));
        assertEquals("Łomianki Warszawska 2", text(row, R.id.history_taxi_list_item_layout_to));
        // The price shows with two decimals, so 12.5 appears as 12.50.
        assertEquals("12.50", text(row, R.id.history_taxi_list_item_layout_ridePrize));
        assertEquals(View.GONE, history.findViewById(R.id.historyTaxiListLayout_emptyListTV).getVisibility());
    }

    @Test
    public void ratingsShowTheAveragesOfThePassengersRatings() throws Exception {
        Intent menuIntent = logIn();
        finishedRide(5, 4, 3, 2, 1);
        finishedRide(4, 4, 2, 2, 2);
        ordersTab(menuIntent);
        Activity ratings = tab("driverRating");
        // Per-bar averages of the two rides. For example, driver is (5+4)/2 = 4.5, cleanliness
        // (3+2)/2 = 2.5 and price accuracy (1+2)/2 = 1.5.
        float[] expected = {4.5f, 4f, 2.5f, 2f, 1.5f};
        int[] bars = {R.id.driver_rating_driver, R.id.driver_rating_overall_comfort, R.id.driver_rating_cleanliness,
                R.id.driver_rating_car_condition, R.id.driver_rating_price_accuracy};
        // Waits on the first bar only, then reads all five as set by the same load.
        waitUntil(() -> ((RatingBar) ratings.findViewById(bars[0])).getRating() > 0);
        for (int i = 0; i < bars.length; i++) {
            assertEquals(RATINGS[i], expected[i], ((RatingBar) ratings.findViewById(bars[i])).getRating(), 0.01f);
        }
    }

    @Test
    public void settingsLoadSaveAndReadBackTheAccountAndCar() throws Exception {
        ordersTab(logIn());
        SettingsTaxi settings = tab("settings");
        waitUntil(() -> text(settings, R.id.registerTaxiDriverName).equals("Jan"));
        // form joins login, surname, licence number, plate, brand, model and colour with single
        // spaces; the name is waited on separately.
        assertEquals(DRIVER + " Nowak AB123 WA 12345 Skoda Octavia black", form(settings));
        assertTrue(((CheckBox) settings.findViewById(R.id.registerTaxiACWorking)).isChecked());
        assertEquals("8 10 1", bars(settings)); // tariff 2.0, start 5.0, 4 passengers

        ((EditText) settings.findViewById(R.id.registerTaxiCarColor)).setText("silver");
        ((SeekBar) settings.findViewById(R.id.registerTaxiTariffCost)).setProgress(14); // 2.6
        ((SeekBar) settings.findViewById(R.id.registerTaxiPassengersAmount)).setProgress(2); // 5 passengers
        // Seek bars are raw steps. The tariff moves 0.1 per step, so 8 is 2.0 and 14 is 2.6.
        // Passengers move one per step, so 1 is 4 and 2 is 5.
        settings.findViewById(R.id.registerTaxiRegister).performClick();
        waitUntil(() -> app.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));

        // A second settings screen, which must read the saved data back from the server.
        ActivityController<SettingsTaxi> nextScreen = show(SettingsTaxi.class, new Intent(app, SettingsTaxi.class).putExtra("driverId", driverId));
        nextScreen.recreate(); // turned while the data downloads
        SettingsTaxi next = nextScreen.get();
        // The saved colour appearing shows that the download reached the recreated screen.
        waitUntil(() -> text(next, R.id.registerTaxiCarColor).equals("silver"));
        assertEquals(DRIVER + " Nowak AB123 WA 12345 Skoda Octavia silver", form(next));
        // Tariff and passengers keep their new values, and the start cost keeps its old one.
        assertEquals("14 10 2", bars(next));

        ((EditText) next.findViewById(R.id.registerTaxiDriverName)).setText("");
        // With the name cleared, the save is refused locally with an immediate toast, without any
        // server round trip.
        next.findViewById(R.id.registerTaxiRegister).performClick();
        assertEquals(app.getString(R.string.no_all_fields_completed), ShadowToast.getTextOfLatestToast());
        next.findViewById(R.id.registerTaxiAbout).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.about), shadowOf(about).getTitle().toString());
        assertEquals(app.getString(R.string.aboutInfo), shadowOf(about).getMessage().toString());
        about.dismiss();

        // A new photo whose update the server refused is the one sent again on the retry.
        ((EditText) next.findViewById(R.id.registerTaxiDriverName)).setText("Jan");
        // The folder button starts a picker; nextStarted takes its intent, and receiveResult
        // answers it with a gallery uri whose content is a 20 by 15 PNG.
        next.findViewById(R.id.buttonFolder).performClick();
        Uri gallery = Uri.parse("content://media/external/images/media/8");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gallery, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(next).receiveResult(nextStarted(next), Activity.RESULT_OK, new Intent().setData(gallery));
        // The app's saved credentials are given a wrong password so that the next update is
        // refused; restoring PW before the retry lets it succeed.
        Preferences.savePreferences(app, DRIVER, "wrong", null);
        next.findViewById(R.id.registerTaxiRegister).performClick();
        String refused = app.getResources().getStringArray(R.array.errors)[13];
        waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        Preferences.savePreferences(app, DRIVER, PW, null);
        next.findViewById(R.id.registerTaxiRegister).performClick();
        waitUntil(() -> app.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));
        // driver-info returns the car image in Base64; a decoded width of 20 shows that the picked
        // photo was the one sent on the retry.
        byte[] sent = Base64.getDecoder().decode(call(DRIVER, "driver-info", new JSONObject().put("driverId", driverId))
                .getJSONObject("driver").getJSONObject("currentCar").getString("image"));
        assertEquals(20, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void theTaxiServiceKeepsOneTimerWhenStartedAgainAndPollsAgainOnAWifiOnlyTablet() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network, only a connected Wi-Fi network, as on a tablet without a SIM;
        // isOnline must still report online.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Tools.isOnline(app));
        logIn();
        startTaxiService(driverId);
        TaxiService service = taxiService.get();
        // The timer is kept from before the second start, to check at the end that it was
        // cancelled.
        Timer timer = ReflectionHelpers.getField(service, "ordersTimer");
        // A second onStartCommand on the same instance, as when the menu starts the service again.
        taxiService.startCommand(0, 2);
        TaxiGetListThread[] first = new TaxiGetListThread[1];
        // Waits for the first poll thread to exist and to finish.
        waitUntil(() -> (first[0] = ReflectionHelpers.getField(service, "ordersThread")) != null && !first[0].isRunning());

        ReflectionHelpers.<TimerTask>getField(service, "ordersTask").run(); // the timer's next tick
        // Each tick makes a new thread rather than reusing the finished one.
        assertNotSame(first[0], ReflectionHelpers.getField(service, "ordersThread"));
        stopTaxiService();
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this shows that
        // destroying the service cancelled the timer read before the second start.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {}
        }, 1000)); // cancelled with the service
    }

    @Test
    public void aRunningOrderCannotBeCancelledAndContinuesMeteringWithoutResendingItsTrip() throws Exception {
        Intent menuIntent = logIn();
        int running = submitOrder();
        // The order is accepted, started and given two locations on the server, so the device
        // first meets it already running.
        call(DRIVER, "driver/accept-order", order(running));
        call(DRIVER, "driver/start-trip", order(running));
        long time = System.currentTimeMillis();
        call(DRIVER, "trip/update-location", order(running).put("locations", new JSONArray()
                .put(new JSONObject().put("lat", 52.2).put("lng", 21.0).put("time", time).put("tariff", 1))
                .put(new JSONObject().put("lat", 52.205).put("lng", 21.0).put("time", time + 1).put("tariff", 1))));
        OrdersList list = ordersTab(menuIntent);
        waitUntil(() -> row(list, running) != null);
        // Cancelling a started ride is refused with a toast.
        tap(row(list, running), R.id.orders_list_item_layout_deny, R.string.cancel);
        waitUntil(() -> app.getString(R.string.cancel_order_error).equals(ShadowToast.getTextOfLatestToast()));

        tap(row(list, running), R.id.orders_list_item_layout_accept, R.string.continueS);
        // The reopened taximeter rebuilds distance and cost from the two locations stored on the
        // server.
        VirtualTaximeter meter = show(VirtualTaximeter.class, nextStarted(list)).get();
        waitUntil(() -> text(meter, R.id.virtual_taximeter_informations).matches("\\d+s " + meters(52.2, 52.205) + " 6.50 PLN"));
        // Only finish is enabled, since the trip has already started.
        assertEquals("finish", steps(meter));
        assertFalse(meter.findViewById(R.id.tariff_btn2).isEnabled());
        fix(52.21, 21.0);
        waitLong(() -> trip(running).optJSONArray("locations").length() > 2, 30);
        // Exactly 3 locations shows that the new fix was added and the two stored ones were not
        // sent again.
        assertEquals(3, trip(running).getJSONArray("locations").length());
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private <T extends Activity> T tab(String tag) {
        ((TabHost) menu.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Switching tabs makes the LocalActivityManager start that tab's activity under the same
        // tag; the unchecked cast fails only where the caller assigns the result.
        return (T) menu.getLocalActivityManager().getActivity(tag);
    }

    /** Accepts the order on the list and opens the taximeter that this starts, once it has loaded the order. */
    private ActivityController<VirtualTaximeter> taximeterFor(int orderId, OrdersList list) {
        // Waits for the row first, since rows appear only after the list loads.
        waitUntil(() -> row(list, orderId) != null);
        tap(row(list, orderId), R.id.orders_list_item_layout_accept, R.string.accept);
        Intent intent = nextStarted(list);
        // Checks that the taximeter opened for this order; the value is -1 if the extra is
        // missing.
        assertEquals(orderId, intent.getIntExtra("order_id", -1));
        ActivityController<VirtualTaximeter> meter = show(VirtualTaximeter.class, intent);
        // A first tariff label ending in PLN shows that the order and its tariffs have loaded.
        waitUntil(() -> text(meter.get(), R.id.tariff_btn1).endsWith("PLN"));
        return meter;
    }

    /** Taps a taximeter step, confirms it and waits for the steps it then allows. */
    private static void step(VirtualTaximeter meter, int button, String next) {
        meter.findViewById(button).performClick();
        // Each step first asks a question, and confirm accepts it.
        confirm();
        waitUntil(() -> steps(meter).equals(next));
    }

    private static String steps(Activity meter) {
        // For example, if decline and start are enabled the result is "decline start"; it is empty
        // when no button is enabled.
        String[] names = {"decline", "onHisWay", "arrived", "start", "finish"};
        int[] ids = {R.id.VT_declineImg, R.id.VT_onHisWayImg, R.id.VT_arrivedImg, R.id.VT_startImg, R.id.VT_finishImg};
        StringBuilder enabled = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (meter.findViewById(ids[i]).isEnabled()) enabled.append(enabled.length() > 0 ? " " : "").append(names[i]);
        }
        return enabled.toString();
    }

    private static String form(Activity settings) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.registerTaxiLoginTaxi, R.id.registerTaxiDriverSurname, R.id.registerTaxiDriverLicenseNo,
                R.id.registerTaxiCarPlate, R.id.registerTaxiCarBrand, R.id.registerTaxiCarModel, R.id.registerTaxiCarColor}) {
            text.append(text.length() > 0 ? " " : "").append(text(settings, id));
        }
        return text.toString();
    }

    private static String bars(Activity settings) {
        // Raw progress values joined by spaces, not the amounts they stand for.
        return ((SeekBar) settings.findViewById(R.id.registerTaxiTariffCost)).getProgress() + " "
                + ((SeekBar) settings.findViewById(R.id.registerTaxiStartCost)).getProgress() + " "
                + ((SeekBar) settings.findViewById(R.id.registerTaxiPassengersAmount)).getProgress();
    }

    /** A ride that the driver finished for 12.50 (on his other device) and the passenger rated, if ratings are given. */
    private void finishedRide(int... ratings) throws Exception {
        long start = new GregorianCalendar(2030, Calendar.MARCH, 3, 14, 5).getTimeInMillis();
        int id = call(PASSENGER, "submit-order", order(52.2, 21.0, 52.3).put("startTime", start)).getInt("orderId");
        call(DRIVER, "driver/accept-order", order(id));
        call(DRIVER, "driver/start-trip", order(id));
        // Price 12.5 and a duration of 600000 ms, which is ten minutes.
        call(DRIVER, "driver/end-trip", order(id).put("price", 12.5).put("duration", 600000));
        if (ratings.length > 0) {
            JSONObject rating = order(id);
            // Ratings pair with RATINGS by index, so at most five may be given.
            for (int i = 0; i < ratings.length; i++) rating.put(RATINGS[i], ratings[i]);
            call(PASSENGER, "trip/rate", rating);
        }
    }

    private static JSONObject trip(int orderId) {
        try {
            // Exceptions become AssertionError so this can run inside waitUntil lambdas.
            return call(PASSENGER, "trip/info", order(orderId)).getJSONObject("trip");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as the driver on the login screen; returns the driver screen's intent that Login starts. */
    private Intent logIn() {
        // A fresh Login screen on each call; it is not added to screens, so closeScreens does not
        // end it.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.valueLogin)).setText(DRIVER);
        ((EditText) login.findViewById(R.id.valuePassword)).setText(PW);
        login.findViewById(R.id.buttonLogin).performClick();
        Intent menuIntent = nextStarted(login);
        // Later calls that use driverId depend on logIn having run first.
        driverId = menuIntent.getIntExtra("driver_id", -1);
        return menuIntent;
    }

    /** Opens the driver screen with its taxi service (started and bound as Android would) and returns the orders tab. */
    private OrdersList ordersTab(Intent menuIntent) {
        menu = open(menuIntent);
        // Waits for the tab host to start the activity of the orders tab.
        waitUntil(() -> menu.getLocalActivityManager().getActivity("orders") != null);
        return (OrdersList) menu.getLocalActivityManager().getActivity("orders");
    }

    private MenuTaxi open(Intent menuIntent) {
        // The service must exist before the menu binds to it, so it is started here unless the
        // test already started it.
        if (taxiService == null) startTaxiService(driverId);
        menuScreen = show(MenuTaxi.class, menuIntent);
        MenuTaxi menuTaxi = menuScreen.get();
        // getNextStartedService consumes the menu's request to start TaxiService, which must name
        // this driver.
        Intent started = shadowOf((Activity) menuTaxi).getNextStartedService();
        assertEquals(TaxiService.class.getName(), started.getComponent().getClassName());
        assertEquals(driverId, started.getIntExtra("driver_id", -1));
        return menuTaxi;
    }

    private <T extends Activity> ActivityController<T> show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Ends a screen as Android does once it is left or finished. */
    private void close(ActivityController<?> controller) {
        // remove returns false for a screen already closed, as in the decline test, so it is never
        // destroyed twice.
        if (screens.remove(controller)) controller.pause().stop().destroy();
    }

    private int taximeterStarted(Activity from) {
        Intent intent = nextStarted(from);
        assertEquals(VirtualTaximeter.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("order_id", -1);
    }

    /** Taps a row's button, checks its label and confirms the question that follows. */
    private static void tap(View row, int button, int label) {
        TextView view = row.findViewById(button);
        // The label is checked before the click, so tapping a button in the wrong state, such as
        // accept still reading continueS, fails first.
        assertEquals(view.getContext().getString(label), view.getText().toString());
        view.performClick();
        confirm();
    }

    private static void confirm() {
        // Clicks the accept button of the most recently shown dialog, which must be the question.
        ShadowDialog.getLatestDialog().findViewById(R.id.questionDialogAccept).performClick();
    }

    private static View row(OrdersList list, int orderId) {
        ListView rows = list.findViewById(R.id.ordersListLayoutListView);
        // Only rows on screen have views: child i shows the item at the first visible position
        // plus i, and the getCount bound stops at the list's end. Null is returned for an order
        // that is not listed or has scrolled out of view.
        for (int i = 0; i < rows.getChildCount() && rows.getFirstVisiblePosition() + i < rows.getCount(); i++) {
            if (((Order) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i)).getOrderID() == orderId) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The straight-line distance between two points on the 21st meridian, as the list shows it. */
    private static String meters(double lat1, double lat2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, 21.0, lat2, 21.0, d);
        // Under 1000 m it shows whole metres, so 556.7 gives 556m. Otherwise it shows kilometres
        // and the remaining metres, so 11119.5 gives 11km 119m.
        return d[0] < 1000 ? (int) d[0] + "m" : (int) d[0] / 1000 + "km " + (int) d[0] % 1000 + "m";
    }

    /** A GPS fix from the device's location provider. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // An accuracy of 5 m.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // fixTime advances first and is then turned from milliseconds to nanoseconds, so each fix
        // is 5 s past the previous one.
        location.setElapsedRealtimeNanos((fixTime += 5000) * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper runs any location callbacks posted to it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Like waitUntil, for the service's timers (orders every 30 s, position every 60 s). */
    private static void waitLong(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Tries waitUntil in 20 s rounds while at least 20 s of the budget remain, then makes one
        // last try. With 45, the failed tries end near 20 s and 40 s and the last runs to about 60
        // s. With fewer than 20, there is a single try.
        while (System.currentTimeMillis() < end - 20000) {
            try {
                waitUntil(condition);
                return;
            } catch (AssertionError notYet) {
                // go on waiting
            }
        }
        waitUntil(condition);
    }

    private JSONObject driverOnServer() {
        try {
            // Exceptions become AssertionError so this can run inside waitUntil lambdas.
            return call(PASSENGER, "min-driver-info", new JSONObject().put("driverId", driverId)).getJSONObject("driver");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The ids of the orders that the server offers to the driver (or that are his). */
    private static String offeredTo(String driver) throws Exception {
        // The orders object is keyed by order id; names() is null when it is empty, which gives
        // "[]".
        JSONObject orders = call(driver, "driver/active-orders", new JSONObject()).getJSONObject("orders");
        List<Integer> ids = new ArrayList<>();
        // ids.size() is the index of the next key, so each pass adds one key until every name is
        // taken.
        for (JSONArray names = orders.names(); names != null && ids.size() < names.length(); ) {
            ids.add(names.getInt(ids.size()));
        }
        return ids.toString();
    }

    private static JSONObject order(double startLat, double startLng, double endLat) throws Exception {
        // The end longitude equals the start longitude, so every trip runs along one meridian and
        // meters can compute the expected distances.
        return new JSONObject().put("startLat", startLat).put("startLng", startLng).put("startCity", "Warszawa")
                .put("startStreet", "Marszałkowska 1").put("endLat", endLat).put("endLng", startLng)
                .put("endCity", "Łomianki").put("endStreet", "Warszawska 2").put("passengersAmount", 2);
    }

    private static JSONObject order(int id) throws Exception {
        return new JSONObject().put("orderId", id);
    }

    private static int submitOrder() throws Exception {
        // A passenger order from (52.2, 21.0) to latitude 52.3, with no start time.
        return call(PASSENGER, "submit-order", order(52.2, 21.0, 52.3)).getInt("orderId");
    }

    /** A call to the web service as the named user (null: none), as the other devices make it. */
    private static JSONObject call(String user, String path, JSONObject data) throws Exception {
        // Each call uses its own HttpTool on port 443.
        HttpTool http = new HttpTool();
        http.setPort(443);
        http.setUri("https://api.example/webservice/" + path);
        // A null user sends no credentials, as registration needs.
        if (user != null) http.setCredentials(new UsernamePasswordCredentials(user, PW));
        List<NameValuePair> params = new ArrayList<>();
        // The whole JSON body travels as a single form parameter named data.
        params.add(new BasicNameValuePair("data", data.toString()));
        http.setParameters(params);
        JSONObject reply = new JSONObject(http.doPost());
        // A reply whose success is false fails with the path and the full reply; a reply with no
        // success key throws JSONException instead.
        assertTrue(path + ": " + reply, reply.getBoolean("success"));
        return reply;
    }
}
