/*
 * Drives the passenger side of the app end to end under Robolectric. Each test registers accounts
 * on the stub server through post, fakes the device's geocoder and GPS, logs in through the login
 * screen and clicks through the passenger menu, while the driver's side is played by direct
 * web-service calls through drive. logIn must run before anything that uses tab, current or poll:
 * it sets tab and passengerService and cancels the service's timer, so the test ticks the poll by
 * hand. Server state is read back through serverOrder and post, and every service started with
 * startService is destroyed after each test.
 */
package com.velvarex.velvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.velvarex.velvarex.adapters.ArrayAddressHistoryAdapter;
import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.backgroundworkers.PassengerService;
import com.velvarex.velvarex.backgroundworkers.RidePassengerService;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.dialogs.QuestionDialog;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.util.Constants;
import com.velvarex.velvarex.views.ActiveOrder;
import com.velvarex.velvarex.views.FavouriteOrdersPassenger;
import com.velvarex.velvarex.views.HistoryPassenger;
import com.velvarex.velvarex.views.Login;
import com.velvarex.velvarex.views.MenuGroupPassenger;
import com.velvarex.velvarex.views.MenuTabPassenger;
import com.velvarex.velvarex.views.RateRide;
import com.velvarex.velvarex.views.SettingsPassenger;
import com.velvarex.velvarex.views.TaxiSearch;
import com.velvarex.velvarex.views.TaxiSimpleSearch;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The passenger's jobs, from views.Login onward, against the stub server; the driver acts through the web service. */
public class PassengerJobsTest extends AppTestBase {

    /**
     * Controllers of every service started through startService; stopServices destroys each one
     * after a test, so no service outlives it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Set by logIn; poll runs its timerTask directly, so poll needs a test that has logged in.
     */
    private PassengerService passengerService;
    /**
     * The passenger menu opened by logIn; its tabs 1, 2 and 3 hold the favourites, history and
     * settings screens, which the tests look up by name.
     */
    private MenuTabPassenger tab;

    @After
    public void stopServices() {
        // Destroying through the controller runs each service's onDestroy; the service test below
        // shows that this cancels the passenger service's timer.
        for (ServiceController<?> service : services) service.destroy();
    }

    // ---- order now ----

    @Test
    public void orderNowFromGpsSubmitsTheOrderAndOpensTheActiveOrder() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");

        ActiveOrder active = orderFromGps();

        // The screen shows city and street joined by a space, while the server keeps the street
        // alone in startStreet and the raw latitude.
        assertEquals("Warszawa Marszalkowska 1", active.fromText.getText().toString());
        assertEquals("Pending", active.statusText.getText().toString());
        JSONObject order = serverOrder(1);
        assertEquals("Marszalkowska 1", order.getString("startStreet"));
        assertEquals(52.2297, order.getDouble("startLat"), 1e-9);
    }

    @Test
    public void orderNowWithoutStartAddressAsksForOneAndATypedAddressIsGeocodedByTheMapsService() throws Exception {
        accounts();
        // The server's place and the device's match differ in spelling and coordinates, so the
        // assertions below show which one the app used: the label and the order carry the server's
        // values.
        StubServer.addPlace("Nowy Świat 5, 00-029 Warszawa", 52.2330, 21.0190, "Warszawa", "Nowy Świat", "5");
        Address typedPlace = new Address(Locale.US); // the device's match has a single line
        typedPlace.setAddressLine(0, "Nowy Swiat 5");
        typedPlace.setLatitude(52.2331);
        typedPlace.setLongitude(21.0188);
        DeviceGeocoder.places.add(typedPlace);
        logIn("anna");
        TaxiSimpleSearch search = (TaxiSimpleSearch) current();

        // Ordering before any start is set must not submit anything; it only raises the no-start
        // toast.
        search.findViewById(R.id.taxiSimpleSearchOrderBtn).performClick();
        assertEquals(search.getString(R.string.no_start_location_given), ShadowToast.getTextOfLatestToast());

        EditText typed = search.findViewById(R.id.taxiSimpleSearchManualAddress);
        typed.setText("Nowy Swiat 5");
        // Enter in the manual field starts the lookup, and the label fills in later, hence the
        // waitUntil.
        typed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TextView from = search.findViewById(R.id.taxiSimpleSearchTextFromValue);
        // 52.2330 prints as 52.233 and 21.0190 as 21.019: these are the server's coordinates, not
        // the device's 52.2331 and 21.0188.
        waitUntil(() -> from.getText().toString().equals("Nowy Świat 5, 00-029 Warszawa\nlat: 52.233, lng: 21.019"));
        submit(search.findViewById(R.id.taxiSimpleSearchOrderBtn));

        // Order ids count from 1 on a fresh stub server, so the first order is 1 and the next is
        // 2.
        JSONObject order = serverOrder(1);
        assertEquals("Nowy Świat 5", order.getString("startStreet"));
        assertEquals("Warszawa", order.getString("startCity"));
        assertEquals(52.2330, order.getDouble("startLat"), 1e-9);
    }

    @Test
    public void orderNowFromTheAddressHistoryOfAnEarlierRide() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        orderFromGps();
        // Moving the phone to a second place changes the GPS label, so the history pick below can
        // be seen replacing it.
        DeviceGeocoder.places.add(address("Grojecka 10", 52.2100, 20.9800));
        gpsFix(52.2100, 20.9800);
        // finishRide leaves the test back on the simple search form, with the first order in the
        // address history.
        finishRide(1, 20.0);

        TaxiSimpleSearch search = (TaxiSimpleSearch) current();
        waitUntil(() -> text(search, R.id.taxiSimpleSearchTextFromValue).startsWith("Grojecka 10, "));
        search.findViewById(R.id.taxiSimpleSearchButtonHistory).performClick();
        Dialog history = ShadowDialog.getLatestDialog();
        ListView list = history.findViewById(R.id.addressHistoryLayoutListView);
        // A single row, holding the start of the one earlier order.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // A history entry is labelled city first and with trailing spaces, unlike the GPS label,
        // and carries the first order's coordinates.
        assertEquals("Warszawa, Marszalkowska 1  \nlat: 52.2297, lng: 21.0122",
                ((TextView) search.findViewById(R.id.taxiSimpleSearchTextFromValue)).getText().toString());
        submit(search.findViewById(R.id.taxiSimpleSearchOrderBtn));

        // The second order proves that the history start was submitted, not the current GPS fix.
        JSONObject order = serverOrder(2);
        assertEquals("Marszalkowska 1", order.getString("startStreet"));
        assertEquals(52.2297, order.getDouble("startLat"), 1e-9);
    }

    // ---- advanced order ----

    @Test
    public void advancedOrderCarriesRouteTimePassengersRequirementsAndNotes() throws Exception {
        accounts();
        atMarszalkowska();
        StubServer.addPlace("Nowy Świat 5, 00-029 Warszawa", 52.2330, 21.0190, "Warszawa", "Nowy Świat", "5");
        DeviceGeocoder.places.add(address("Nowy Swiat 5", 52.2331, 21.0188));
        logIn("anna");
        // The advanced button replaces the simple form inside the menu group, so current() now
        // returns TaxiSearch.
        current().findViewById(R.id.taxiSimpleSearchAdvancedOrder).performClick();
        TaxiSearch search = (TaxiSearch) current();

        search.findViewById(R.id.taxiSearchButtonGPS).performClick();
        // The GPS label is the device address's three lines joined with commas, followed by the
        // coordinates.
        waitUntil(() -> text(search, R.id.taxiSearchTextFromValue).startsWith("Marszalkowska 1, Warszawa, Polska, "));
        EditText to = search.findViewById(R.id.taxiSearchManualAddress_END);
        to.setText("Nowy Swiat 5");
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TextView toText = search.findViewById(R.id.taxiSearchTextToValue);
        // The destination, like the typed start in the earlier test, takes the server's spelling.
        waitUntil(() -> toText.getText().toString().startsWith("Nowy Świat 5, 00-029 Warszawa"));
        ((SeekBar) search.findViewById(R.id.taxiSearchWhenTime)).setProgress(4);
        // Progress 4 is expected to read one hour ahead, and the expected startTime below is built
        // from that same hour.
        assertEquals("in 60 minutes", ((TextView) search.findViewById(R.id.taxiSearchWhenTimeText)).getText().toString());
        ((SeekBar) search.findViewById(R.id.taxiSearchTaxiSearchPassengersAmount)).setProgress(2);
        // Progress 2 is expected to show five passengers, and the order carries that five.
        assertEquals("5", ((TextView) search.findViewById(R.id.taxiSearchTaxiSearchPassengersAmountText)).getText().toString());
        ((CheckBox) search.findViewById(R.id.taxiSearchACWorking)).setChecked(true);
        ((CheckBox) search.findViewById(R.id.taxiSearchDisabled)).setChecked(true);
        ((EditText) search.findViewById(R.id.taxiSearchNotesKurs)).setText("Two suitcases");
        // Taken just before submitting; the one-minute tolerance below absorbs the time the submit
        // takes and any rounding of the chosen time.
        long inAnHour = System.currentTimeMillis() + 60 * 60 * 1000;
        submit(search.findViewById(R.id.taxiSearchButtonGetTaxi));

        JSONObject order = serverOrder(1);
        assertEquals("Marszalkowska 1", order.getString("startStreet"));
        assertEquals("Warszawa", order.getString("endCity"));
        assertEquals("Nowy Świat 5", order.getString("endStreet"));
        assertEquals(52.2330, order.getDouble("endLat"), 1e-9);
        assertEquals(inAnHour, order.getLong("startTime"), 60 * 1000);
        assertEquals(5, order.getInt("passengersAmount"));
        assertTrue(order.getBoolean("acWorking"));
        assertTrue(order.getBoolean("disablePerson"));
        assertEquals("Two suitcases", order.getString("extraInfo"));
    }

    @Test
    public void advancedOrderTakesTheTimeFromTheCalendarPicker() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        current().findViewById(R.id.taxiSimpleSearchAdvancedOrder).performClick();
        TaxiSearch search = (TaxiSearch) current();
        search.findViewById(R.id.taxiSearchButtonGPS).performClick();
        waitUntil(() -> text(search, R.id.taxiSearchTextFromValue).startsWith("Marszalkowska 1, Warszawa, Polska, "));

        // The date button opens the calendar picker dialog, and its Set button writes the chosen
        // moment back into the form.
        search.findViewById(R.id.taxiSearchDateEditButton).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Two days ahead at 10:30; the calendar keeps the current seconds, which the one-minute
        // tolerance covers.
        GregorianCalendar when = new GregorianCalendar();
        when.add(Calendar.DAY_OF_MONTH, 2);
        ((android.widget.DatePicker) picker.findViewById(R.id.calendarPickerDatePicker))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        android.widget.TimePicker time = picker.findViewById(R.id.calendarPickerTimePicker);
        time.setCurrentHour(10);
        time.setCurrentMinute(30);
        picker.findViewById(R.id.calendarPickerSet).performClick();
        // The expected moment gets the same hour and minute that were entered in the picker.
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 30);
        submit(search.findViewById(R.id.taxiSearchButtonGetTaxi));

        assertEquals(when.getTimeInMillis(), serverOrder(1).getLong("startTime"), 60 * 1000);
    }

    // ---- follow the active order ----

    @Test
    public void activeOrderFollowsTheDriverWithStatusEtaTaxiMarkerAndPrice() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        ActiveOrder active = orderFromGps();

        // Each driver step changes only the server; the screen moves on only after poll runs one
        // tick of the passenger service.
        drive("driver/accept-order", new JSONObject().put("orderId", 1));
        poll();
        assertEquals("Accepted", active.statusText.getText().toString());

        drive("driver/on-my-way", new JSONObject().put("orderId", 1));
        poll();
        assertEquals("Driver on his way", active.statusText.getText().toString());
        assertEquals("Estimated arrival", active.countdownTitle.getText().toString());
        // The countdown fills in after the status does, so it is awaited rather than asserted at
        // once.
        waitUntil(() -> active.countdownText.getText().toString().equals("3 mins"));
        // Until trip locations arrive, the taxi marker stands at the position the driver reported
        // at registration.
        assertTaxiAt(active, 52.2400, 21.0200);

        drive("driver/arrived", new JSONObject().put("orderId", 1));
        poll();
        assertEquals("Driver arrived", active.statusText.getText().toString());
        assertEquals("Driver waiting time", active.countdownTitle.getText().toString());

        drive("driver/start-trip", new JSONObject().put("orderId", 1));
        // One location that carries a price; the price text expects it with the currency appended.
        drive("trip/update-location", new JSONObject().put("orderId", 1).put("locations", new JSONArray().put(new JSONObject()
                .put("lat", 52.2350).put("lng", 21.0150).put("time", System.currentTimeMillis()).put("price", 12.5).put("duration", 60000))));
        poll();
        assertEquals("Running", active.statusText.getText().toString());
        assertEquals(View.VISIBLE, active.priceValue.getVisibility());
        // Prices come from the ride service, which the running status queued; starting it here
        // makes it fetch the location just posted.
        startService(RidePassengerService.class);
        waitUntil(() -> active.priceValue.getText().toString().equals("12.5 PLN"));
        // The marker has moved from the registration position to the trip location.
        assertTaxiAt(active, 52.2350, 21.0150);
    }

    @Test
    public void aRideStartedStraightAfterAcceptingShowsTheDriversStartCostAndTheTaxi() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        ActiveOrder active = orderFromGps();
        // Accept then start, with no on-my-way or arrived step, followed by a location that has no
        // price.
        drive("driver/accept-order", new JSONObject().put("orderId", 1));
        drive("driver/start-trip", new JSONObject().put("orderId", 1));
        drive("trip/update-location", new JSONObject().put("orderId", 1).put("locations", new JSONArray().put(new JSONObject()
                .put("lat", 52.2340).put("lng", 21.0140).put("time", System.currentTimeMillis()))));
        poll();
        startService(RidePassengerService.class);
        // With no price in the location, the 6.0 shown is the startTripCost of 6 given at driver
        // registration.
        waitUntil(() -> active.priceValue.getText().toString().equals("6.0 PLN"));
        assertTaxiAt(active, 52.2340, 21.0140);
    }

    @Test
    public void cancellingThePendingOrderRemovesItAndBringsBackTheOrderForm() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        ActiveOrder active = orderFromGps();

        // Cancelling asks for confirmation first; once accepted, the form returns and the server
        // marks the order cancelled.
        active.cancelOrder.performClick();
        accept();
        waitUntil(() -> current() instanceof TaxiSimpleSearch);
        assertEquals(Constants.STATUS_CANCELED, serverOrder(1).getInt("status"));
    }

    @Test
    public void aDriverDroppingTheOrderShowsTheDriverCancelledDialog() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        ActiveOrder active = orderFromGps();
        drive("driver/accept-order", new JSONObject().put("orderId", 1));
        poll();

        // Cancelled after acceptance, the order goes back to Pending rather than being closed, and
        // an alert tells the passenger.
        drive("driver/cancel-order", new JSONObject().put("orderId", 1));
        poll();

        assertEquals("Pending", active.statusText.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(active.getString(R.string.driver_canceled_course_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void noDriversPromptForStatusSevenOffersToCancelTheOrder() throws Exception {
        // Only the passenger is registered, so no driver exists and the first poll finds the order
        // in status seven, shown as No drivers.
        registerPassenger("anna");
        atMarszalkowska();
        logIn("anna");
        ActiveOrder active = orderFromGps();

        poll();

        assertEquals("No drivers", active.statusText.getText().toString());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(active.getString(R.string.pending_order_info_title_only_cancel), shadowOf(prompt).getTitle().toString());
        // The negative button of that prompt leads to cancelling, which still asks for
        // confirmation.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        accept();
        waitUntil(() -> current() instanceof TaxiSimpleSearch);
        assertEquals(Constants.STATUS_CANCELED, serverOrder(1).getInt("status"));
    }

    // ---- rate the ride ----

    @Test
    public void finishedRideOpensRateRideWhoseRatingsReachTheDriverAndWhoseOrderJoinsTheFavourites() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        orderFromGps();
        // The second poll in finishRide sees the order gone and ends back at the order form.
        finishRide(1, 23.4);

        // The finished ride also starts an activity from the menu, with the order's id in
        // order_id.
        assertEquals(1, nextStarted(tab).getIntExtra("order_id", -1));
        NotificationManager notifications = (NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the order's id: 1 here, and 2 for the second ride
        // below.
        Notification finished = shadowOf(notifications).getNotification(1);
        // Launching the notification's saved intent reproduces what tapping the notification would
        // open.
        RateRide rate = launch(shadowOf(finished.contentIntent).getSavedIntent());
        TextView price = rate.findViewById(R.id.rate_ride_layout_price);
        waitUntil(() -> price.getText().toString().equals("23.4 PLN"));
        assertEquals("Warszawa Marszalkowska 1", ((TextView) rate.findViewById(R.id.rate_ride_layout_from)).getText().toString());
        // The date on the screen is the server's trip start time, formatted with the pattern the
        // screen is expected to use.
        long started = post("anna", "trip/info", new JSONObject().put("orderId", 1)).getJSONObject("trip").getLong("startTime");
        assertEquals(DateFormat.format("MMM dd, yyyy kk:mm", started).toString(), text(rate, R.id.rate_ride_layout_date));
        // Opening the rating screen has cleared the notification.
        assertEquals(null, shadowOf(notifications).getNotification(1));

        ((RatingBar) rate.findViewById(R.id.rate_ride_layout_rating_driver)).setRating(5);
        ((RatingBar) rate.findViewById(R.id.rate_ride_layout_rating_cleanliness)).setRating(3);
        ((CheckBox) rate.findViewById(R.id.rate_ride_layout_add_to_favourites)).setChecked(true);
        rate.findViewById(R.id.rate_ride_layout_send_rating).performClick();
        // Sending the rating finishes the screen once the server accepts it.
        waitUntil(rate::isFinishing);

        assertEquals(rate.getString(R.string.ratings_sent), ShadowToast.getTextOfLatestToast());
        // The ratings of 5 and 3 come back unchanged, being the only ones the driver has received
        // so far.
        JSONObject driver = post("anna", "driver-info", new JSONObject().put("driverId", 2)).getJSONObject("driver");
        assertEquals(5.0, driver.getDouble("rating_driver"), 1e-9);
        assertEquals(3.0, driver.getDouble("rating_cleanliness"), 1e-9);
        // Ticking the favourites box added order 1 to the server's favourites.
        assertEquals(1, post("anna", "favourite-get", new JSONObject()).getJSONArray("orders").getInt(0));

        // A second ride's notification opens its own order, not the first one's.
        ((Spinner) current().findViewById(R.id.taxiSimpleSearchRatingSpinner)).setSelection(1); // the driver now averages 1.6
        orderFromGps();
        finishRide(2, 18.0);
        assertEquals(2, shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent().getIntExtra("order_id", -1));
    }

    // ---- favourites ----

    @Test
    public void reorderingAFavouriteSubmitsItAgainAndAFailureShowsTheTextOfItsErrorCode() throws Exception {
        accounts();
        atMarszalkowska();
        logIn("anna");
        ((Spinner) current().findViewById(R.id.taxiSimpleSearchRatingSpinner)).setSelection(1); // "Rating at most 3.5"
        orderFromGps();
        finishRide(1, 20.0);
        // The order is marked favourite directly on the server, not through the rating screen.
        post("anna", "favourite-add", new JSONObject().put("orderId", 1));

        // Tab 1 is the favourites screen, which loads its list from the server asynchronously.
        tab.getTabHost().setCurrentTab(1);
        FavouriteOrdersPassenger favourites = (FavouriteOrdersPassenger) tab.getLocalActivityManager().getActivity("favourites");
        ListView list = favourites.findViewById(R.id.ordersPassengerListLayoutListView);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // getView with no convert view builds a fresh row from which the item's labels can be
        // read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Warszawa Marszalkowska 1",
                ((TextView) row.findViewById(R.id.orders_favourites_passenger_list_item_layout_from)).getText().toString());

        // Picking a favourite asks for confirmation, then submits a new order and switches back to
        // tab 0.
        shadowOf(list).performItemClick(0);
        accept();
        waitUntil(() -> current() instanceof ActiveOrder);
        assertEquals(0, tab.getTabHost().getCurrentTab());
        JSONObject again = serverOrder(2);
        assertEquals(52.2297, again.getDouble("startLat"), 1e-9);
        // The reorder carries the rating filter chosen before the first order, position 1, as
        // ratingType 1, together with a minimum tariff of 2.4.
        assertEquals(1, again.getInt("ratingType"));
        assertEquals(2.4, again.getDouble("minTariffCost"), 1e-9);

        StubServer.reset(); // the account is gone: the server answers 401, code -13
        shadowOf(list).performItemClick(0);
        accept();
        // The failure toast is entry 13 of the errors array, the magnitude of the server's code.
        String[] errors = favourites.getResources().getStringArray(R.array.errors);
        waitUntil(() -> errors[13].equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- history ----

    @Test
    public void historyShowsThePassengersRidesAfterSynchronizing() throws Exception {
        accounts();
        // The whole ride is made on the server before the login, so the app learns of it only by
        // synchronizing.
        post("anna", "submit-order", new JSONObject().put("startLat", 52.2297).put("startLng", 21.0122).put("startCity", "Warszawa")
                .put("startStreet", "Marszalkowska 1").put("endCity", "Warszawa").put("endStreet", "Nowy Świat 5"));
        drive("driver/accept-order", new JSONObject().put("orderId", 1));
        drive("driver/start-trip", new JSONObject().put("orderId", 1));
        drive("driver/end-trip", new JSONObject().put("orderId", 1).put("price", 23.4));
        logIn("anna");

        tab.getTabHost().setCurrentTab(2);
        HistoryPassenger history = (HistoryPassenger) tab.getLocalActivityManager().getActivity("history");
        ListView list = history.findViewById(R.id.historyPassengerListLayoutListView);
        View empty = history.findViewById(R.id.historyPassengerListLayout_emptyListTV);
        // The empty-list text shows until synchronizing fills the list, and is hidden after that.
        assertEquals(View.VISIBLE, empty.getVisibility());
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Warszawa Marszalkowska 1", text(row, R.id.history_passenger_list_item_layout_from));
        assertEquals("Warszawa Nowy Świat 5", text(row, R.id.history_passenger_list_item_layout_to));
        // The price is shown with two decimals, so 23.4 appears as 23.40.
        assertEquals("23.40", text(row, R.id.history_passenger_list_item_layout_ridePrize));
    }

    @Test
    public void rideQueriesReopenTheDatabaseAfterItWasClosed() {
        // Opened and then closed at once, so every query below starts against a closed database.
        DatabaseAdapter database = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        database.close();
        // Each query must reopen the database itself, and closing again before the next one checks
        // every query on its own. No rides or locations exist, so each returns an empty list.
        assertEquals(0, database.getRidesListByPassengerID(1).size());
        database.close();
        assertEquals(0, database.getRidesListByDriverID(1).size());
        database.close();
        assertEquals(0, database.getLocationsByRideId(1).size());
        database.close();
    }

    @Test
    public void aRecycledAddressHistoryRowShowsNoCityOrStreetOfTheOrderBefore() {
        // The bare order's city is the literal text null and it has no street; both must show as
        // empty.
        Order full = new Order(), bare = new Order();
        full.setOrderStartCity("Warszawa");
        full.setOrderStartStreet("Marszalkowska 1");
        bare.setOrderStartCity("null");
        Orders orders = new Orders();
        orders.add(full);
        orders.add(bare);
        ArrayAddressHistoryAdapter adapter = new ArrayAddressHistoryAdapter(RuntimeEnvironment.getApplication(),
                R.layout.address_history_item_layout, orders);
        // Row 0 is filled with the full order first, so stale text would remain if the bare order
        // left its fields unset.
        View row = adapter.getView(0, null, null);
        // Passing the row back as the convert view checks that the adapter reuses it rather than
        // inflating a new one.
        assertEquals(row, adapter.getView(1, row, null));
        assertEquals("", text(row, R.id.address_history_item_layout_city));
        assertEquals("", text(row, R.id.address_history_item_layout_street));
    }

    // ---- the passenger service ----

    @Test
    public void aRepeatedStartKeepsOneTimerThatStopsWithTheServiceAndARestartWithoutIntentIsIgnored() {
        // Started with a passenger id; a second start command then goes to the same instance.
        ServiceController<PassengerService> controller = Robolectric.buildService(PassengerService.class,
                new Intent().putExtra("passenger_id", 1)).create().startCommand(0, 1);
        // The timer after the first start; the end of the test proves that this very timer was
        // cancelled.
        Timer first = controller.get().timer;
        // A repeated start must not leave an extra timer running beside the first one.
        controller.startCommand(0, 2);
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 3)); // the system restarts it
        controller.destroy();
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this shows that
        // destroy cancelled the first timer.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {}
        }, 1000)); // cancelled
    }

    // ---- settings ----

    @Test
    public void settingsLoadTheAccountSaveAChangeThatTheOrderFormsUseAndShowAbout() throws Exception {
        // The passenger is registered with surname, birth year and sex so the settings screen has
        // fields to load; W is expected to check the female button.
        post(null, "register-passenger", new JSONObject().put("passengerLogin", "anna").put("passengerPassword", "secret")
                .put("passengerSurname", "Nowak").put("passengerBirth", 1985).put("passengerSex", "W"));
        registerDriver("dan");
        atMarszalkowska();
        logIn("anna");

        // Tab 3 is the settings screen, whose fields fill in once the account arrives from the
        // server.
        tab.getTabHost().setCurrentTab(3);
        SettingsPassenger settings = (SettingsPassenger) tab.getLocalActivityManager().getActivity("settings");
        EditText lastname = settings.findViewById(R.id.registerPassengerLastname);
        waitUntil(() -> lastname.getText().toString().equals("Nowak"));
        assertEquals("1985", text(settings, R.id.registerPassengerBirthYear));
        assertEquals("anna", text(settings, R.id.registerPassengerLogin));
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.registerPassengerSexFemale)).isChecked());

        lastname.setText("Kowalska");
        ((Spinner) settings.findViewById(R.id.registerPassengerPrizeLimit)).setSelection(2);
        ((CheckBox) settings.findViewById(R.id.registerPassengerACWorking)).setChecked(true);
        // Saving sends the edited surname, the chosen price limit and the AC option to the server.
        settings.findViewById(R.id.registerPassengerRegisterPassenger).performClick();
        waitUntil(() -> settings.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server now holds the new surname and the AC option.
        JSONObject account = post("anna", "passenger-info", new JSONObject().put("passengerId", 1)).getJSONObject("passenger");
        assertEquals("Kowalska", account.getString("passengerSurname"));
        assertTrue(account.getBoolean("passengerACWorking"));

        settings.findViewById(R.id.registerPassengerAbout).performClick();
        assertEquals(settings.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Back on the order tab, the form starts from the saved price limit, position 2.
        tab.getTabHost().setCurrentTab(0);
        assertEquals(2, ((Spinner) current().findViewById(R.id.taxiSimpleSearchPriceLimitSpinner)).getSelectedItemPosition());
        orderFromGps();
        JSONObject order = serverOrder(1);
        assertTrue(order.getBoolean("acWorking"));
        // The saved price limit reaches the order as these tariff limits, and the AC option
        // reaches it as acWorking.
        assertEquals(1.4, order.getDouble("minTariffCost"), 1e-9);
        assertEquals(1.9, order.getDouble("tariffCost"), 1e-9);
    }

    // ---- the app's own flow ----

    /** Logs in through views.Login, opens the passenger menu and runs the passenger service it starts. */
    private void logIn(String user) {
        // Each login builds a fresh login activity; the password is always secret, matching every
        // registration in this class.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.valueLogin)).setText(user);
        ((EditText) login.findViewById(R.id.valuePassword)).setText("secret");
        login.findViewById(R.id.buttonLogin).performClick();
        // The login click starts the passenger menu, and launching that intent makes it the tab
        // host the tests use.
        tab = launch(nextStarted(login));
        // The menu starts the passenger service; starting it through a controller lets the test
        // reach its timer and task.
        passengerService = startService(PassengerService.class);
        // Waiting for the first NEW_ORDERS broadcast makes sure the service's first tick has run
        // before the timer is cancelled.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> PassengerService.NEW_ORDERS.equals(i.getAction())));
        // From here the test ticks the 15-second poll itself.
        passengerService.timer.cancel();
    }

    /** One tick of the passenger service's poll. */
    private void poll() {
        // Runs the task directly on the test thread instead of through the cancelled timer; idling
        // the main looper then runs the UI updates it posted, so assertions after poll see them.
        passengerService.timerTask.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends android.app.Service> T startService(Class<T> type) {
        Intent started;
        do {
            // Takes queued service starts in order, dropping those for other services, until one
            // for the requested type appears.
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(type.getName()));
        ServiceController<T> controller = Robolectric.buildService(type, started);
        // One start command with start id 1; the controller is kept so that stopServices can
        // destroy the service.
        T service = controller.create().startCommand(0, 1).get();
        services.add(controller);
        return service;
    }

    private static Activity current() {
        // Reads the static group of the passenger menu, which holds whichever screen the order tab
        // shows, so it works only after logIn.
        return MenuGroupPassenger.group.getLocalActivityManager().getCurrentActivity();
    }

    private ActiveOrder orderFromGps() {
        TaxiSimpleSearch search = (TaxiSimpleSearch) current();
        // Uses the GPS fix set up beforehand, whose geocoded label the wait below expects.
        search.findViewById(R.id.taxiSimpleSearchButtonGPS).performClick();
        TextView from = search.findViewById(R.id.taxiSimpleSearchTextFromValue);
        waitUntil(() -> from.getText().toString().equals("Marszalkowska 1, Warszawa, Polska, \nlat: 52.2297, lng: 21.0122"));
        return submit(search.findViewById(R.id.taxiSimpleSearchOrderBtn));
    }

    /** Presses an order button, confirms, and waits for the active order screen. */
    private static ActiveOrder submit(View orderButton) {
        // Every order button asks for confirmation before it submits.
        orderButton.performClick();
        accept();
        // Once the server takes the order, the active order screen replaces the form in the group.
        waitUntil(() -> current() instanceof ActiveOrder);
        return (ActiveOrder) current();
    }

    /** The driver takes, runs and ends the order; the passenger service sees it running, then gone. */
    private void finishRide(int orderId, double price) throws Exception {
        // The first poll runs after the trip starts and before it ends, so the service sees the
        // ride running before it disappears.
        drive("driver/accept-order", new JSONObject().put("orderId", orderId));
        drive("driver/start-trip", new JSONObject().put("orderId", orderId));
        poll();
        drive("driver/end-trip", new JSONObject().put("orderId", orderId).put("price", price));
        poll();
        // The second poll sees the order ended, and the app then returns the order tab to the
        // form.
        waitUntil(() -> current() instanceof TaxiSimpleSearch);
    }

    /** Confirms the question dialog that the last action opened. */
    private static void accept() {
        // The dialog may open only after a server reply, so it is awaited before its accept button
        // is clicked.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof QuestionDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.questionDialogAccept).performClick();
    }

    private static void assertTaxiAt(ActiveOrder active, double lat, double lng) {
        // The taxi overlay is added only once the screen has a position; until then the overlay
        // list is empty.
        waitUntil(() -> !((MapView) active.findViewById(R.id.mapview)).getOverlays().isEmpty());
        // The first item of the first overlay is taken to be the taxi.
        GeoPoint taxi = ((ItemizedOverlay<?>) ((MapView) active.findViewById(R.id.mapview)).getOverlays().get(0)).getItem(0).getPoint();
        // GeoPoint stores microdegrees, so 52.24 is compared as 52240000, within 1 to allow for
        // rounding.
        assertEquals(lat * 1e6, taxi.getLatitudeE6(), 1);
        assertEquals(lng * 1e6, taxi.getLongitudeE6(), 1);
    }

    private static String text(Object holder, int id) {
        // Accepts an activity or a row view; anything else fails with a ClassCastException.
        View view = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    // ---- device ----

    private static Address address(String street, double lat, double lng) {
        // Three lines, street, city and country, which the GPS label joins with commas.
        Address a = new Address(Locale.US);
        a.setAddressLine(0, street);
        a.setAddressLine(1, "Warszawa");
        a.setAddressLine(2, "Polska");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** The phone stands at Marszalkowska 1 and its geocoder knows the place. */
    private static void atMarszalkowska() {
        // The geocoder entry and the GPS fix share coordinates, so the fix resolves to this place.
        DeviceGeocoder.places.add(address("Marszalkowska 1", 52.2297, 21.0122));
        gpsFix(52.2297, 21.0122);
    }

    private static void gpsFix(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so location listeners on the GPS
        // provider can receive it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    // ---- the server side: accounts, the driver, and what the server holds ----

    private static void accounts() throws Exception {
        // Passenger first, then driver; tests that need no driver call registerPassenger alone.
        registerPassenger("anna");
        registerDriver("dan");
    }

    private static void registerPassenger(String login) throws Exception {
        // No user is passed, so no auth header is sent: the registration calls are the only ones
        // made that way.
        post(null, "register-passenger", new JSONObject().put("passengerLogin", login).put("passengerPassword", "secret"));
    }

    /** A driver with an 8-seat car with AC, 2.50 a km, standing near Marszalkowska (and so active). */
    private static void registerDriver(String login) throws Exception {
        // The startTripCost of 6 is the price shown when a trip location carries none.
        post(null, "register-driver", new JSONObject().put("driverLogin", login).put("driverPassword", "secret")
                .put("name", "Dan").put("driverTariffCost", 2.5).put("startTripCost", 6)
                .put("car", new JSONObject().put("passengersAmount", 8).put("acWorking", true)));
        // Reporting a position right after registration places the driver near the passenger's
        // fix.
        drive("driver/update-position", new JSONObject().put("lat", 52.2400).put("lng", 21.0200));
    }

    private static void drive(String path, JSONObject data) throws Exception {
        // Every driver action is sent under the driver's login.
        post("dan", path, data);
    }

    private static JSONObject serverOrder(int id) throws Exception {
        // Lists all of the passenger's orders and picks the one with the wanted id; an absent id
        // fails the test and prints the whole list.
        JSONArray orders = post("anna", "passenger/orders", new JSONObject()).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++)
            if (orders.getJSONObject(i).getInt("orderId") == id) return orders.getJSONObject(i);
        throw new AssertionError("no order " + id + " in " + orders);
    }

    private static JSONObject post(String user, String path, JSONObject data) throws Exception {
        // Each call is a POST of a single form field, data, holding the JSON URL-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/webservice/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Basic auth with the given login and the shared password; a null user sends no header.
        if (user != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(("data=" + URLEncoder.encode(data.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A reply without success set to true fails the test with the path and the reply, so
            // callers can assume success.
            assertTrue(path + ": " + reply, reply.getBoolean("success"));
            return reply;
        }
    }
}
