/*
 * Builds the JSON request bodies sent to the web service and parses its responses into Driver,
 * Car, Passenger, Order, Ride and Location objects. Every outgoing body is stamped with a
 * "timestamp" and an MD5 "checksum" over that timestamp, SEED and a login: the login being
 * registered for the two registration builders, and Preferences.getUsername() for all others, so
 * those must run only after the username preference is set. Builders return null when building
 * fails. Parsers differ: some return a partly filled object, some an empty list, some null. The
 * two order parsers that take a Context merge server data into rows from DatabaseAdapter, write
 * them back, and open and close the adapter themselves.
 */
package com.velvarex.velvarex.webservice;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import org.apache.commons.codec.binary.Base64;
import com.velvarex.velvarex.arrays.Locations;
import com.velvarex.velvarex.arrays.Orders;
import com.velvarex.velvarex.database.DatabaseAdapter;
import com.velvarex.velvarex.objects.Car;
import com.velvarex.velvarex.objects.DatabaseObject;
import com.velvarex.velvarex.objects.Driver;
import com.velvarex.velvarex.objects.Order;
import com.velvarex.velvarex.objects.Passenger;
import com.velvarex.velvarex.objects.Ride;
import com.velvarex.velvarex.util.Digest;
import com.velvarex.velvarex.views.Preferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConverter {

    /**
     * Joined between the timestamp and the login in every checksum this class produces, so
     * changing it changes every checksum at once.
     */
    private static final String SEED = "b42f54";

    /**
     * builds JSON for driver registration
     * @param d object driver
     * @param c object car
     * @param haslo hasło
     * @return JSON rejestracji kierowcy, lub null w razie błędu
     */
    protected static String getRegisterDriverJSON(Driver d, Car c, String haslo) {

        // The car goes into its own object, which is nested under "car" in the driver object
        // before serializing.
        JSONObject jsonDriver = new JSONObject();
        JSONObject jsonCar = new JSONObject();
        // Stays null unless every put below succeeds, so any exception makes the method return
        // null.
        String result = null;

        // Taken once so that the "timestamp" field and the checksum input use the same millisecond
        // value.
        long time = new Date().getTime();

        try {
            jsonDriver.put("driverLogin",               d.getDriverLogin());
            jsonDriver.put("driverPassword",            haslo);
            jsonDriver.put("name",                      d.getName());
            jsonDriver.put("surname",                   d.getSurname());
            jsonDriver.put("licenseNo",                 d.getLicenseNo());
            jsonDriver.put("driverStatus",              d.getDriverStatus());
            jsonDriver.put("driverTariffCost",          d.getDriverTariffCost());
            jsonDriver.put("startTripCost",             d.getStartRideCost());
            jsonDriver.put("timestamp",                 time);
            // The checksum input is the time, then SEED, then the new driver's login, e.g. time
            // 1000 and login "a" give String.valueOf(1000) + SEED + "a". It does not go through
            // addTimestampAndCheckSum, which would use Preferences.getUsername() instead.
            jsonDriver.put("checksum", Digest.generic(Digest.ALGORITHM_MD5, String.valueOf(time)+ SEED +d.getDriverLogin(), Digest.DEFAULT_ENCODING));

            jsonCar.put("carBrand",         c.getCarBrand());
            jsonCar.put("carModel",         c.getCarModel());
            jsonCar.put("carColor",         c.getCarColor());
            // A missing photo is sent as the literal text "null", not as an absent key or a JSON
            // null.
            if(c.getCarPhoto() == null){
                jsonCar.put("carPhoto", "null");
            } else {
                // Raw image bytes are carried as a Base64 string; getDriverFullFromJSONString
                // reverses this with decodeBase64 on the "image" key.
                jsonCar.put("carPhoto",         Base64.encodeBase64String(c.getCarPhoto()));
            }
            jsonCar.put("licensePlateNo",   c.getLicensePlateNo());
            jsonCar.put("passengersAmount", c.getPassengersAmount());
            jsonCar.put("acWorking",        c.isAcWorking());

            jsonDriver.put("car", jsonCar);

            Log.i("Melrora", "WebService RegisterTaxi: " + d.getDriverLogin());
            result = jsonDriver.toString();

        } catch (Exception e) {
            Log.e("Melrora", "error: " + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * builds JSON for passenger registration
     * @param p object passanger
     * @param haslo hasło
     * @return JSON rejestracji pasażera, lub null w razie błędu
     */
    protected static String getRegisterPassengerJSON(Passenger p, String haslo, String disablePassengerInfo, float passengerRating, int passengerRatingType, boolean passengerACWorking, double[] passengerTariffCost) {

        // Flat object with no nested parts; the checksum is built inline from the passenger's own
        // login, like the driver registration.
        JSONObject jsonPassenger = new JSONObject();
        String result = null;

        long time = new Date().getTime();

        try {
            jsonPassenger.put("passengerLogin",             p.getPassengerLogin());
            jsonPassenger.put("passengerPassword",          haslo);
            // Appending "" turns the sex value into a one-character string;
            // getPassengerFromJSONString reads it back with charAt(0).
            jsonPassenger.put("passengerSex",               p.getSex()+"");
            jsonPassenger.put("passengerBirth",             p.getBithYear());
            jsonPassenger.put("passengerIndustry",          p.getIndustry());
            jsonPassenger.put("passengerIsDisabled",        p.isDissablePassenger());
            // The disability description is sent only for a disabled passenger; otherwise the key
            // is left out entirely.
            if(p.isDissablePassenger()){
                jsonPassenger.put("passengerDisableInfo",       disablePassengerInfo);
            }
            jsonPassenger.put("passengerRating",            passengerRating);
            jsonPassenger.put("passengerRatingType",        passengerRatingType);
            jsonPassenger.put("passengerACWorking",         passengerACWorking);
            // Index 1 of the array is the maximum tariff and index 0 the minimum. An array shorter
            // than two elements throws here, which the catch turns into a null result.
            jsonPassenger.put("passengerTariffCost",        passengerTariffCost[1]);
            jsonPassenger.put("passengerMinTariffCost",     passengerTariffCost[0]);
            jsonPassenger.put("passengerSurname",           p.getLastname());
            jsonPassenger.put("timestamp",                  time);
            jsonPassenger.put("checksum", Digest.generic(Digest.ALGORITHM_MD5, String.valueOf(time)+ SEED +p.getPassengerLogin(), Digest.DEFAULT_ENCODING));

            Log.i("Melrora", "WebService RegisterPassenger: " + p.getPassengerLogin());
            result = jsonPassenger.toString();

        } catch (Exception e) {
            Log.e("Melrora", "error: " + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends only the fields where newPassenger differs from oldPassenger, so the server receives a
     * partial update; "passengerIsDisabled" is the one field always sent.
     */
    protected static String getPassengerAccountUpdateJSON(Passenger newPassenger, Passenger oldPassenger){

        JSONObject jsonPassenger = new JSONObject();

        // Called outside the try because the helper catches its own exceptions; the timestamp is
        // the moment this method runs.
        addTimestampAndChecksum(jsonPassenger);

        try {

            Log.i("Melrora", newPassenger.getSex() + " " + oldPassenger.getSex() + " " + (newPassenger.getSex() != oldPassenger.getSex()));

            // Compared with != rather than equals, so this and the other non-string fields change
            // on any difference in value.
            if(newPassenger.getSex() != oldPassenger.getSex())
                jsonPassenger.put("passengerSex",               newPassenger.getSex()+"");
            if(newPassenger.getBithYear() != oldPassenger.getBithYear())
                jsonPassenger.put("passengerBirth",             newPassenger.getBithYear());
            // A null new value never produces a key, so a string field cannot be cleared through
            // this method; null old values are fine because equals(null) is false.
            if(newPassenger.getIndustry() != null && !newPassenger.getIndustry().equals(oldPassenger.getIndustry()))
                jsonPassenger.put("passengerIndustry",          newPassenger.getIndustry());
            // Always included so the server can interpret "passengerDisableInfo" without the old
            // state.
            jsonPassenger.put("passengerIsDisabled",        newPassenger.isDissablePassenger());
            // Disability info is sent when the flag flipped or when the new text differs from the
            // old, e.g. flag true→false sends the key even if the text is unchanged.
            if(newPassenger.isDissablePassenger() != oldPassenger.isDissablePassenger() || (newPassenger.getDisableInfo() != null && !newPassenger.getDisableInfo().equals(oldPassenger.getDisableInfo()))) {
                if(!newPassenger.isDissablePassenger()){
                    // Clearing is signalled with the literal text "null";
                    // getPassengerFromJSONString maps that text back to an empty string.
                    jsonPassenger.put("passengerDisableInfo", "null");
                } else {
                    jsonPassenger.put("passengerDisableInfo", newPassenger.getDisableInfo());
                }
            }
            if(newPassenger.getRating() != oldPassenger.getRating())
                jsonPassenger.put("passengerRating",            newPassenger.getRating());
            if(newPassenger.getRatingType() != oldPassenger.getRatingType())
                jsonPassenger.put("passengerRatingType",        newPassenger.getRatingType());
            if(newPassenger.isAcWorking() != oldPassenger.isAcWorking())
                jsonPassenger.put("passengerACWorking",         newPassenger.isAcWorking());
            if(newPassenger.getMaxTariff() != oldPassenger.getMaxTariff())
                jsonPassenger.put("passengerTariffCost",        newPassenger.getMaxTariff());
            if(newPassenger.getMinTariff() != oldPassenger.getMinTariff())
                jsonPassenger.put("passengerMinTariffCost",     newPassenger.getMinTariff());
            if(newPassenger.getLastname() != null && !newPassenger.getLastname().equals(oldPassenger.getLastname()))
                jsonPassenger.put("passengerSurname",           newPassenger.getLastname());

        } catch (Exception e) {
            Log.e("Melrora", "error: " + e.toString());
            e.printStackTrace();
            return null;
        }

        return jsonPassenger.toString();
    }

    /**
     * Same diff approach as the passenger update, with driver fields at top level and changed car
     * fields in a nested "car" object.
     */
    protected static String getDriverAccountUpdateJSON(Driver newDriver, Driver oldDriver, Car newCar, Car oldCar){

        JSONObject jsonDriver = new JSONObject();
        JSONObject jsonCar = new JSONObject();

        try {

            // Inside the try here, unlike the passenger version; both work because the helper
            // swallows its own exceptions.
            addTimestampAndChecksum(jsonDriver);

            // String fields are sent only when the new value is non-null and differs from the old
            // one by equals.
            if(newDriver.getName() != null               && !newDriver.getName()             .equals(oldDriver.getName()))
                jsonDriver.put("name",                      newDriver.getName());
            if(newDriver.getSurname() != null            && !newDriver.getSurname()          .equals(oldDriver.getSurname()))
                jsonDriver.put("surname",                   newDriver.getSurname());
            if(newDriver.getLicenseNo() != null          && !newDriver.getLicenseNo()        .equals(oldDriver.getLicenseNo()))
                jsonDriver.put("licenseNo",                 newDriver.getLicenseNo());
            if(newDriver.getDriverStatus() != oldDriver.getDriverStatus())
                jsonDriver.put("driverStatus",              newDriver.getDriverStatus());
            if(newDriver.getDriverTariffCost() != oldDriver.getDriverTariffCost())
                jsonDriver.put("driverTariffCost",          newDriver.getDriverTariffCost());
            if(newDriver.getStartRideCost() != oldDriver.getStartRideCost())
                jsonDriver.put("startTripCost",             newDriver.getStartRideCost());

            if(newCar.getCarBrand() != null              && !newCar.getCarBrand()            .equals(oldCar.getCarBrand()))
                jsonCar.put("carBrand",                     newCar.getCarBrand());
            if(newCar.getCarModel() != null              && !newCar.getCarModel()            .equals(oldCar.getCarModel()))
                jsonCar.put("carModel",                     newCar.getCarModel());
            if(newCar.getCarColor() != null              && !newCar.getCarColor()            .equals(oldCar.getCarColor()))
                jsonCar.put("carColor",                     newCar.getCarColor());
            // A null new photo always sends "null", even when the old photo was also null.
            // Otherwise != compares array references, so the photo is resent whenever it is a
            // different array object, even with identical bytes.
            if(newCar.getCarPhoto() == null){
                jsonCar.put("carPhoto",                     "null");
            } else if(newCar.getCarPhoto() != oldCar.getCarPhoto())
                jsonCar.put("carPhoto",         Base64.encodeBase64String(newCar.getCarPhoto()));
            if(newCar.getLicensePlateNo() != null        && !newCar.getLicensePlateNo()      .equals(oldCar.getLicensePlateNo()))
                jsonCar.put("licensePlateNo",               newCar.getLicensePlateNo());
            if(newCar.getPassengersAmount() != oldCar.getPassengersAmount())
                jsonCar.put("passengersAmount",             newCar.getPassengersAmount());
            if(newCar.isAcWorking() != oldCar.isAcWorking())
                jsonCar.put("acWorking",                    newCar.isAcWorking());

            // "car" is always attached, even when no car field changed and the nested object is
            // empty.
            jsonDriver.put("car", jsonCar);

        } catch (Exception e) {
            Log.e("Melrora", "error: " + e.toString());
            e.printStackTrace();
            return null;
        }

        return jsonDriver.toString();
    }

    /**
     * builds JSON for submitting an order
     * @param zamowienie object order
     * @param zamowienieNaraz true = timestamp jest czasem startu zamówienia
     * @return JSON zamówienia, lub null w razie błędu
     */
    protected static String getPassengerSubmitOrderJSON(Order zamowienie, boolean zamowienieNaraz) {

        // Stays null unless building succeeds.
        String result = null;

        JSONObject jsonOrder = new JSONObject();

        long time;

        // When zamowienieNaraz is true the order start time is used as the request timestamp, and
        // so also inside the checksum; otherwise the current time is used.
        if(zamowienieNaraz) {
            time = zamowienie.getOrderStartTime();
        } else {
            time = new Date().getTime();
        }

        try{

            jsonOrder.put("startTime",          zamowienie.getOrderStartTime());
            jsonOrder.put("startLat",           zamowienie.getOrderStartLat());
            jsonOrder.put("startLng",           zamowienie.getOrderStartLng());
            jsonOrder.put("startCity",          zamowienie.getOrderStartCity());
            jsonOrder.put("startStreet",        zamowienie.getOrderStartStreet());

            jsonOrder.put("endLat",             zamowienie.getOrderEndLat());
            jsonOrder.put("endLng",             zamowienie.getOrderEndLng());
            jsonOrder.put("endCity",            zamowienie.getOrderEndCity());
            jsonOrder.put("endStreet",          zamowienie.getOrderEndStreet());

            jsonOrder.put("passsengerID",       zamowienie.getPassengerID());

            jsonOrder.put("acWorking",          zamowienie.isAcWorking());
            jsonOrder.put("disablePerson",      zamowienie.isDisablePerson());
            jsonOrder.put("passengersAmount",   zamowienie.getPassengersAmount());
            jsonOrder.put("extraInfo",          zamowienie.getExtraInfo());
            // The tariff is included only when it is above the minimum; putting null removes the
            // key in org.json, so the server sees no "tariffCost". E.g. tariff 3.0, minimum 2.5
            // sends 3.0; tariff 2.5, minimum 2.5 omits the key.
            jsonOrder.put("tariffCost",         (zamowienie.getTariffCost() > zamowienie.getMinTariffCost()) ? Double.valueOf(zamowienie.getTariffCost()) : null);
            jsonOrder.put("rating",             zamowienie.getRating());
            jsonOrder.put("ratingType",         zamowienie.getRatingType());
            jsonOrder.put("minTariffCost",      zamowienie.getMinTariffCost());

            // The chosen time is passed in so that "timestamp" and the checksum match; the login
            // part comes from Preferences.getUsername().
            addTimestampAndCheckSum(jsonOrder, time);

            result = jsonOrder.toString();

        } catch (Exception e){
            e.printStackTrace();
        }

        return result;

    }

    /**
     * builds JSON with the driver's position
     * @param lastLocation ostatnia lokalizacja kierowcy
     * @return JSON pozycji, lub null w razie błędu
     */
    protected static String getDriverUpdatePositionJSON(Location lastLocation) {

        // Any exception, e.g. a null lastLocation, is swallowed without logging and leaves this
        // null.
        String result = null;
        JSONObject jsonDriver = new JSONObject();

        try{

            // Only coordinates are sent; the driver is identified by the username inside the
            // checksum.
            jsonDriver.put("lat",               lastLocation.getLatitude());
            jsonDriver.put("lng",               lastLocation.getLongitude());

            addTimestampAndChecksum(jsonDriver);

            result = jsonDriver.toString();

        } catch (Exception e){

        }

        return result;

    }

    /**
     * The same body, orderId plus timestamp and checksum, serves both accepting and rejecting; the
     * endpoint chosen by the caller tells them apart.
     */
    protected static String getAcceptRejectOrderJSON(int orderID) {

        return getIdJSONWithTimestamp("orderId", orderID);

    }

    /**
     * Reports the end of a ride with the final recorded point plus the ride's total duration and
     * price.
     */
    protected static String getEndTripJSON(Ride aktualnyKurs, int orderID) {

        JSONObject jsonValues = new JSONObject();

        try{
            jsonValues.put("orderId",   orderID);
            // With no recorded locations, lat, lng, time and tariff are left out while duration
            // and price are still sent; the last element is at index size() - 1.
            if(aktualnyKurs.getLocations().size() > 0) {
                jsonValues.put("lat",       aktualnyKurs.getLocations().get(aktualnyKurs.getLocations().size() - 1).getLocationLat());
                jsonValues.put("lng",       aktualnyKurs.getLocations().get(aktualnyKurs.getLocations().size() - 1).getLocationLng());
                jsonValues.put("time",      aktualnyKurs.getLocations().get(aktualnyKurs.getLocations().size() - 1).getLocationTime());
                jsonValues.put("tariff",    aktualnyKurs.getLocations().get(aktualnyKurs.getLocations().size() - 1).getLocationTariff());
            }
            jsonValues.put("duration",  aktualnyKurs.getRideTimeDuration());
            jsonValues.put("price",     aktualnyKurs.getRidePrice());

            addTimestampAndChecksum(jsonValues);

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonValues.toString();
    }

    /**
     * Generic body with one integer field, e.g. ("orderId", 7) gives
     * {"orderId":7,"timestamp":…,"checksum":…}.
     */
    protected static String getIdJSONWithTimestamp(String keyname, int value) {

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put(keyname, value);
            addTimestampAndChecksum(jsonObject);

        } catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();

    }

    /**
     * Body holding only "timestamp" and "checksum", for requests that need no other parameters.
     */
    protected static String getJSONWithTimestamp() {

        JSONObject jsonObject = new JSONObject();

        try {

            addTimestampAndChecksum(jsonObject);

        } catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();

    }

    /**
     * Sends the five rating categories stored on the ride, keyed by orderID.
     */
    protected static String getRateJSON(int orderID, Ride currentRide) {

        JSONObject jsonValues = new JSONObject();

        try{
            jsonValues.put("orderId", orderID);
            jsonValues.put("rating_driver",             currentRide.getRatingDriver());
            jsonValues.put("rating_car_condition",      currentRide.getRatingCarCondition());
            jsonValues.put("rating_cleanliness",        currentRide.getRatingCleanliness());
            jsonValues.put("rating_overall_comfort",    currentRide.getRatingOverallComfort());
            jsonValues.put("rating_price_accuracy",     currentRide.getRatingPriceAccuracy());

            addTimestampAndChecksum(jsonValues);

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonValues.toString();
    }

    /**
     * Single-point update; carries the running price and duration stored on the location along
     * with its position, time and tariff.
     */
    protected static String getLocationUpdateJSON(com.velvarex.velvarex.objects.Location location, int orderID) {

        JSONObject jsonValues = new JSONObject();

        try{
            jsonValues.put("orderId",   orderID);
            jsonValues.put("lat",       location.getLocationLat());
            jsonValues.put("lng",       location.getLocationLng());
            jsonValues.put("time",      location.getLocationTime());
            jsonValues.put("tariff",    location.getLocationTariff());
            jsonValues.put("price",     location.getPrice());
            jsonValues.put("duration",  location.getDuration());

            addTimestampAndChecksum(jsonValues);

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonValues.toString();
    }

    /**
     * Sends locations from index offset to the end, so offset is the count already sent. E.g. size
     * 5 and offset 3 sends indexes 3 and 4; an offset at or past the size still sends the request
     * with an empty "locations" array.
     */
    protected static String getLocationsUpdateJSON(Locations locations, int offset, int orderID){

        JSONObject jsonValues = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try{
            jsonValues.put("orderId", orderID);
            // A negative offset makes locations.get throw, which the catch turns into a null
            // result.
            for(int i = offset; i < locations.size(); i++){

                com.velvarex.velvarex.objects.Location location = locations.get(i);

                JSONObject jsonLocation = new JSONObject();

                jsonLocation.put("lat",      location.getLocationLat());
                jsonLocation.put("lng",      location.getLocationLng());
                jsonLocation.put("time",     location.getLocationTime());
                jsonLocation.put("tariff",   location.getLocationTariff());
                jsonLocation.put("price",    location.getPrice());
                jsonLocation.put("duration", location.getDuration());

                jsonArray.put(jsonLocation);

            }

            // The array is attached after the loop so the body holds every point or, on failure,
            // nothing is returned.
            jsonValues.put("locations", jsonArray);
            addTimestampAndChecksum(jsonValues);

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonValues.toString();

    }

    /**
     * builds JSON requesting the passenger's orders
     * @param timestampFrom timestamp od którego zapytać po zamówienia
     * @param timestampTo timestamp do którego zapytać po zamówienia
     * @param typZamowien typ zamówień
     * @return null w razie błędu lub JSON zapytania
     */
    protected static String getPassengerOrdersJSON(long timestampFrom, long timestampTo, String typZamowien) {

        // Query for orders in the range fromTime to toTime, filtered by the type string passed
        // through unchanged.
        JSONObject jsonOrders = new JSONObject();

        try{

            jsonOrders.put("fromTime",  timestampFrom);
            jsonOrders.put("toTime",    timestampTo);
            jsonOrders.put("orderType", typZamowien);

            addTimestampAndChecksum(jsonOrders);

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonOrders.toString();

    }

    /**
     * Variant for callers that do not choose their own timestamp: uses the current time.
     */
    private static void addTimestampAndChecksum(JSONObject json){
        addTimestampAndCheckSum(json, new Date().getTime());
    }
    /**
     * Exceptions are printed and not rethrown, so callers cannot tell whether the two fields were
     * added and return their JSON either way.
     */
    private static void addTimestampAndCheckSum(JSONObject json, long time){

        try {
            json.put("timestamp",   time);
            // Checksum input is the time, then SEED, then the stored username; a null username is
            // concatenated as the text "null".
            json.put("checksum",    Digest.generic(Digest.ALGORITHM_MD5, String.valueOf(time) + SEED + Preferences.getUsername(), Digest.DEFAULT_ENCODING));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * parsuje JSON i pobiera z niego zamówienia
     * @param jsonString String JSON
     * @return lista zamówień z JSON
     */
    protected static Orders getOrdersFromJSONString(Context context, String jsonString) {

        // Expects "orders" as an object keyed by order ID, each value holding "status" and
        // "statusChangedAt". Each order is filled from its stored database row, has those two
        // server values applied, and is saved back.
        Orders zamowienia = new Orders();
        DatabaseAdapter dbAdapter = new DatabaseAdapter(context);

        try {

            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing or null "orders" returns the empty list before the database is opened.
            if (jsonObject.isNull("orders")) {
                return zamowienia;
            }

            JSONObject ordersJSONObject = jsonObject.getJSONObject("orders");

            dbAdapter.open();

            Iterator<String> iter = ordersJSONObject.keys();

            while (iter.hasNext()) {

                try {

                    // The key is the order ID; a non-numeric key throws, and the per-item catch
                    // skips just that order.
                    String key = iter.next();
                    JSONObject order = ordersJSONObject.getJSONObject(key);

                    Order zamowienie = new Order();

                    zamowienie.setOrderID(Integer.parseInt(key));

                    // When no row exists the order keeps only its ID plus the server status and
                    // change time, and is inserted that way below.
                    Cursor orderCursor = dbAdapter.getOrderByOrderID(zamowienie.getOrderID());
                    if(orderCursor.moveToFirst()){
                        zamowienie.fetchCursor(orderCursor);
                    }
                    orderCursor.close();

                    // Applied after fetchCursor so the server values win over whatever the stored
                    // row loaded.
                    zamowienie.setOrderStatus(order.getInt("status"));
                    zamowienie.setStatusChangedAt(order.getLong("statusChangedAt"));

                    zamowienia.add(zamowienie);

                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            //update orders in database
            for(Order o : zamowienia){
                // Saving happens only after all entries are parsed; a failure here jumps to the
                // outer catch, leaving earlier orders saved and the list still returned.
                dbAdapter.insertOrUpdateDatabaseObject(o);
            }

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return and any exception.
            dbAdapter.close();
        }

        return zamowienia;

    }

    /**
     * Expects "orders" as an array of order IDs. Each ID is looked up in the database and the
     * resulting orders are saved back; nothing else is read from the JSON.
     */
    protected static Orders getFavouriteOrdersFromJSONString(Context context, String jsonString) {
        Orders zamowienia = new Orders();
        DatabaseAdapter dbAdapter = new DatabaseAdapter(context);

        try {

            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing "orders" key throws and ends in the outer catch, so the caller gets the
            // empty list.
            JSONArray ordersJSONArray = jsonObject.getJSONArray("orders");

            dbAdapter.open();

            if(ordersJSONArray != null && ordersJSONArray.length() > 0) {
                // Walks from the last index to the first, so the list comes out in reverse of the
                // JSON order, e.g. ["4","9"] gives orders 9 then 4.
                for (int i = ordersJSONArray.length() - 1; i >= 0; i--) {
                    try {

                        // IDs may be numbers or strings in the array; getString yields their text
                        // for parseInt.
                        String key = ordersJSONArray.getString(i);

                        Order zamowienie = new Order();

                        zamowienie.setOrderID(Integer.parseInt(key));

                        Cursor orderCursor = dbAdapter.getOrderByOrderID(zamowienie.getOrderID());
                        if(orderCursor.moveToFirst()){
                            zamowienie.fetchCursor(orderCursor);
                        }
                        orderCursor.close();

                        // Only NumberFormatException is caught per item; any other exception stops
                        // the loop and skips the save step below.
                        zamowienia.add(zamowienie);

                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
            }

            //update orders in database
            for(Order o : zamowienia){
                // IDs with no stored row are inserted holding only their ID.
                dbAdapter.insertOrUpdateDatabaseObject(o);
            }

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            dbAdapter.close();
        }

        return zamowienia;
    }

    /**
     * Expects "orders" as an array of complete order objects. Any missing or mistyped field aborts
     * the whole parse and returns null rather than a partial list.
     */
    protected static Orders getPassengerHistoryOrdersFROMJSON(String jsonString) {

        Orders zamowienia = new Orders();

        try {

            JSONObject jsonObject = new JSONObject(jsonString);

            JSONArray ordersJSON = jsonObject.getJSONArray("orders");

            for(int i = 0; i < ordersJSON.length(); i++){

                JSONObject orderJSON = ordersJSON.getJSONObject(i);

                Order zamowienie = new Order();

                // Each field is read with a strict getter, so every key below must be present and
                // convertible.
                zamowienie.setOrderID(orderJSON.getInt("orderId"));
                zamowienie.setOrderStartTime(orderJSON.getLong("startTime"));
                zamowienie.setOrderStartCity(orderJSON.getString("startCity"));
                zamowienie.setOrderStartStreet(orderJSON.getString("startStreet"));
                zamowienie.setOrderStartLat(orderJSON.getDouble("startLat"));
                zamowienie.setOrderStartLng(orderJSON.getDouble("startLng"));
                zamowienie.setOrderEndCity(orderJSON.getString("endCity"));
                zamowienie.setOrderEndStreet(orderJSON.getString("endStreet"));
                zamowienie.setOrderEndLat(orderJSON.getDouble("endLat"));
                zamowienie.setOrderEndLng(orderJSON.getDouble("endLng"));
                zamowienie.setExtraInfo(orderJSON.getString("extraInfo"));
                zamowienie.setDisablePerson(orderJSON.getBoolean("disablePerson"));
                zamowienie.setAcWorking(orderJSON.getBoolean("acWorking"));
                zamowienie.setPassengersAmount(orderJSON.getInt("passengersAmount"));
                zamowienie.setRating((float) orderJSON.getDouble("rating"));
                zamowienie.setRatingType(orderJSON.getInt("ratingType"));
                zamowienie.setTariffCost(orderJSON.getDouble("tariffCost"));
                zamowienie.setMinTariffCost(orderJSON.getDouble("minTariffCost"));
                zamowienie.setOrderStatus(orderJSON.getInt("status"));

                zamowienia.add(zamowienie);

            }

            // Reached only when every entry parsed.
            return zamowienia;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Expects "orders" as an object keyed by order ID holding full order data. Unlike
     * getOrdersFromJSONString it never touches the database, and a bad entry is skipped while the
     * rest are kept.
     */
    protected static Orders getDriverOrdersFromJSONString(String jsonString) {
        Orders zamowienia = new Orders();

        try {

            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing or null "orders" leaves the list empty; invalid JSON also returns the
            // empty list via the outer catch.
            if (!jsonObject.isNull("orders")) {

                JSONObject ordersJSONObject = jsonObject.getJSONObject("orders");

                Iterator<String> iter = ordersJSONObject.keys();

                while (iter.hasNext()) {

                    try {

                        String key = iter.next();
                        JSONObject order = ordersJSONObject.getJSONObject(key);

                        Order zamowienie = new Order();

                        // The key, not a field inside the value, supplies the order ID; a
                        // non-numeric key skips that entry.
                        zamowienie.setOrderID(Integer.parseInt(key));

                        zamowienie.setOrderStartTime(order.getLong("startTime"));
                        zamowienie.setOrderStartCity(order.getString("startCity"));
                        zamowienie.setOrderStartStreet(order.getString("startStreet"));
                        zamowienie.setOrderStartLat(order.getDouble("startLat"));
                        zamowienie.setOrderStartLng(order.getDouble("startLng"));

                        zamowienie.setOrderEndCity(order.getString("endCity"));
                        zamowienie.setOrderEndStreet(order.getString("endStreet"));
                        zamowienie.setOrderEndLat(order.getDouble("endLat"));
                        zamowienie.setOrderEndLng(order.getDouble("endLng"));
                        zamowienie.setExtraInfo(order.getString("extraInfo"));
                        zamowienie.setDisablePerson(order.getBoolean("disablePerson"));
                        zamowienie.setAcWorking(order.getBoolean("acWorking"));
                        zamowienie.setPassengersAmount(order.getInt("passengersAmount"));

                        // Ratings and tariffs are not read here, so those Order fields stay at
                        // their defaults.
                        zamowienie.setOrderStatus(order.getInt("status"));

                        zamowienia.add(zamowienie);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return zamowienia;
    }

    /**
     * parsuje JSON i pobiera z niego kurs identyfikowany przez obiekt jsonObject
     * @param jsonObject JSONObject JSON kursu
     * @return kurs z JSON
     */
    protected static Ride getRideFromJSONObject(JSONObject jsonObject) {

        // Reads the nested "trip" object. Without that key an empty Ride is returned, not null;
        // null is returned only when a required trip field is missing or mistyped.
        try {

            Ride ride = new Ride();

            if(jsonObject.has("trip")) {
                JSONObject tripJSONObject = jsonObject.getJSONObject("trip");
                ride.setRideID(tripJSONObject.getInt("tripId"));
                ride.setOrderID(tripJSONObject.getInt("orderId"));
                ride.setRideStatus(tripJSONObject.getInt("status"));
                ride.setRideTimeStart(tripJSONObject.getLong("startTime"));

                // Locations are parsed before duration and price because the fallback below needs
                // the last location.
                ride.setLocations(getLocationsFromJSONObject(tripJSONObject.getJSONArray("locations")));

                // Duration and price are read as a pair. If either is missing the catch fills both
                // from the last location, so a present duration with a missing price is
                // overwritten too. A missing rating alone becomes 0.0 and keeps the parsed
                // duration and price.
                try {
                    ride.setRideTimeDuration(tripJSONObject.getLong("duration"));
                    ride.setRidePrice(tripJSONObject.getDouble("price"));
                    try{
                        ride.setRideRating(tripJSONObject.getDouble("rating"));
                    } catch (Exception e){
                        ride.setRideRating(0.0);
                    }
                } catch (Exception e) {

                    // no duration/price in JSON: take them from the last location
                    Locations locations = ride.getLocations();

                    // E.g. a last location with price 12.5 and duration 600 gives the ride price
                    // 12.5 and duration 600; with no locations both keep the Ride defaults.
                    if (locations != null && locations.size() > 0) {
                        com.velvarex.velvarex.objects.Location location = locations.get(locations.size() - 1);
                        ride.setRidePrice(location.getPrice());
                        ride.setRideTimeDuration(location.getDuration());
                    }
                }
            }

            return ride;

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * parsuje JSON i pobiera z niego kurs
     * @param jsonString String JSON kursu
     * @return kurs z JSON
     */
    protected static Ride getRideFromJSONString(String jsonString) {

        // Invalid JSON returns null; valid JSON without "trip" returns an empty Ride from
        // getRideFromJSONObject.
        Ride ride = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            ride = getRideFromJSONObject(jsonObject);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        return ride;

    }

    /**
     * parsuje JSON i pobiera z niego kursy
     * @param jsonString String JSON kursów
     * @return lista kursów z JSON, lub null w razie błędu
     */
    protected static ArrayList<Ride> getRidesFromJSONString(String jsonString) {
        // Expects "orders" as an object keyed by order ID; each value is handed to
        // getRideFromJSONObject, which looks for "trip" inside it.
        ArrayList<Ride> kursy = new ArrayList<>();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);

            // A missing or null "orders" returns an empty list, not null.
            if(!jsonObject.isNull("orders")) {

                JSONObject ordersJSONObject = jsonObject.getJSONObject("orders");

                Iterator<String> iter = ordersJSONObject.keys();
                String key;
                while (iter.hasNext()) {

                    key = iter.next();
                    // A value that is not an object throws here and makes the whole method return
                    // null.
                    JSONObject order = ordersJSONObject.getJSONObject(key);

                    Ride kurs = getRideFromJSONObject(order);

                    // Entries whose trip failed to parse are dropped, while entries without "trip"
                    // come back as empty Rides and are kept.
                    if (kurs != null) {
                        kursy.add(kurs);
                    }
                }
            }
            return kursy;

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Zwraca listę lokalizacji z JSON
     * @param locationsJSONArray array z JSON
     * @return listę lokalizacji z JSON
     */
    protected static Locations getLocationsFromJSONObject(JSONArray locationsJSONArray) throws JSONException {

        // Each array element is parsed on its own; an element with a missing or mistyped field is
        // skipped and the rest are kept, so the list may be shorter than the array.
        Locations lokalizacje = new Locations();

        for(int j=0; j<locationsJSONArray.length(); j++) {

            try {
                JSONObject locationJSONObject = locationsJSONArray.getJSONObject(j);

                com.velvarex.velvarex.objects.Location lokalizacja = new com.velvarex.velvarex.objects.Location();

                // Every key read below is required; "tripId" links the point to its ride.
                lokalizacja.setLocationID(locationJSONObject.getInt("locationId"));
                lokalizacja.setLocationTime(locationJSONObject.getLong("time"));
                lokalizacja.setLocationLat(locationJSONObject.getDouble("lat"));
                lokalizacja.setLocationLng(locationJSONObject.getDouble("lng"));
                lokalizacja.setLocationTariff(locationJSONObject.getInt("tariff"));
                lokalizacja.setRideID(locationJSONObject.getInt("tripId"));

                lokalizacja.setPrice(locationJSONObject.getDouble("price"));
                lokalizacja.setDuration(locationJSONObject.getLong("duration"));

                lokalizacje.add(lokalizacja);

            } catch (Exception e){
                e.printStackTrace();
            }


        }

        return lokalizacje;

    }

    protected static Passenger getPassengerFromJSONString(String jsonString){

        // Never returns null. Fields are filled in order until the first missing or mistyped one;
        // from there on the Passenger keeps its defaults, and the error is silently ignored.
        Passenger passenger = new Passenger();

        try {

            JSONObject json = new JSONObject(jsonString);

            // A missing "passenger" object returns a Passenger with every field at its default.
            JSONObject passengerJSON = json.getJSONObject("passenger");

            passenger.setPassengerID(passengerJSON.getInt("passengerId"));
            passenger.setPassengerLogin(passengerJSON.getString("passengerLogin"));
            passenger.setDissablePassenger(passengerJSON.getBoolean("passengerIsDisabled"));
            passenger.setDisableInfo(passengerJSON.getString("passengerDisableInfo"));
            passenger.setIndustry(passengerJSON.getString("passengerIndustry"));
            passenger.setBithYear(passengerJSON.getInt("passengerBirth"));
            passenger.setRating(passengerJSON.getDouble("passengerRating"));
            passenger.setRatingType(passengerJSON.getInt("passengerRatingType"));
            passenger.setMaxTariff(passengerJSON.getDouble("passengerTariffCost"));
            passenger.setMinTariff(passengerJSON.getDouble("passengerMinTariffCost"));
            passenger.setAcWorking(passengerJSON.getBoolean("passengerACWorking"));
            // Only the first character is kept; an empty string throws, which leaves the surname
            // unset.
            passenger.setSex(passengerJSON.getString("passengerSex").charAt(0));
            passenger.setLastname(passengerJSON.getString("passengerSurname"));

            // Turns the literal text "null", which getPassengerAccountUpdateJSON sends for a
            // non-disabled passenger, into an empty description.
            if(passenger.getDisableInfo() != null && passenger.getDisableInfo().equals("null")){
                passenger.setDisableInfo("");
            }

        } catch (Exception e) {}

        return passenger;

    }

    /**
     * parsuje JSON i pobiera z niego obiekt driver
     * @param jsonString String JSON
     * @return obiekt driver z JSON, lub null w razie błędu
     */
    protected static Driver getDriverFromJSONString(String jsonString) {
        // Fields read with strict getters (ID, email, names, license, status, startTripCost,
        // positionUpdateTime) are required and their absence returns null. Fields read through
        // getDouble fall back to 0.0.
        Driver driver = null;

        try {
            driver = new Driver();

            JSONObject json = new JSONObject(jsonString);

            JSONObject temp = json.getJSONObject("driver");

            driver.setDriverID(temp.getInt("driverId"));
            // The server's keys differ from the ones sent at registration: "email" fills the
            // login, "firstName" and "lastName" the names, "license" the licence number.
            driver.setDriverLogin(temp.getString("email"));
            driver.setName(temp.getString("firstName"));
            driver.setSurname(temp.getString("lastName"));
            driver.setLicenseNo(temp.getString("license"));
            driver.setDriverStatus(temp.getInt("status"));
            // The tariff is optional while the start cost directly after it is required.
            driver.setDriverTariffCost(getDouble(temp, "tariffCost"));
            driver.setStartRideCost(temp.getDouble("startTripCost"));
            driver.setLat(getDouble(temp, "lat"));
            driver.setLng(getDouble(temp, "lng"));
            driver.setPositionUpdateTime(temp.getLong("positionUpdateTime"));
            driver.setAvgRating(getDouble(temp, "rating"));
            driver.setRatingDriver(getDouble(temp, "rating_driver"));
            driver.setRatingOverallComfort(getDouble(temp, "rating_overall_comfort"));
            driver.setRatingCleanliness(getDouble(temp, "rating_cleanliness"));
            driver.setRatingCarCondition(getDouble(temp, "rating_car_condition"));
            driver.setRatingPriceAccuracy(getDouble(temp, "rating_price_accuracy"));

        } catch (Exception e){
            Log.e("Melrora", "JSONConverter: getDriverFromJSONString: " + e.toString());
            e.printStackTrace();
            driver = null;
        }

        return driver;
    }

    /**
     * Lenient reader: an absent key or a JSON null gives 0.0, and a value that cannot be read as a
     * number is logged and also gives 0.0. E.g. {"lat":null} gives 0.0 and {"lat":52.1} gives
     * 52.1.
     */
    private static double getDouble(JSONObject json, String key) {

        if(!json.has(key) || json.isNull(key))
            return 0.0;

        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            Log.e("Melrora", key + "error");
            e.printStackTrace();
        }

        return 0.0;

    }

    /**
     * Returns a two-slot array: index 0 holds the Driver and index 1 the Car from the driver's
     * nested "currentCar" object. Null is returned when the outer JSON or "currentCar" cannot be
     * read.
     */
    protected static DatabaseObject[] getDriverFullFromJSONString(String jsonString) {

        DatabaseObject[] kierowca = new DatabaseObject[2];
        Driver driver;
        Car samochod;

        try {

            //parse owner
            driver = getDriverFromJSONString(jsonString);

            //parse car
            samochod = new Car();

            // The string is parsed a second time because getDriverFromJSONString does not return
            // its JSONObject.
            JSONObject json = new JSONObject(jsonString);

            // A missing "driver" or "currentCar" object jumps to the outer catch and the whole
            // result becomes null.
            JSONObject temp = json.getJSONObject("driver").getJSONObject("currentCar");
            // Car fields are set in order and the first failure stops the rest, leaving a partly
            // filled Car that is still returned. The image comes last, so a missing photo leaves
            // every other field set.
            try {
                samochod.setCarBrand(temp.getString("brand"));
                samochod.setCarModel(temp.getString("model"));
                samochod.setCarColor(temp.getString("color"));
                samochod.setLicensePlateNo(temp.getString("licensePlate"));
                samochod.setAcWorking(temp.getBoolean("airCondition"));
                samochod.setPassengersAmount(temp.getInt("capacity"));
                // Links the car to the parsed driver; if getDriverFromJSONString returned null
                // this throws, so the photo stays unset.
                samochod.setDriverID(driver.getDriverID());
                // Decodes the Base64 text back to the raw bytes stored on the Car.
                samochod.setCarPhoto(Base64.decodeBase64(temp.getString("image")));
            } catch (Exception e){
                Log.e("Melrora", e.toString() + " | " + e.getMessage());
            }

            // Slot order is fixed, so callers read the driver at index 0 and the car at index 1.
            kierowca[0] = driver;
            kierowca[1] = samochod;

        } catch (Exception e){
            Log.e("Melrora", e.toString() + " | " + e.getMessage());
            e.printStackTrace();
            kierowca = null;
        }

        return kierowca;
    }
}
