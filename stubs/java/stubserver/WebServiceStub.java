/*
 * Stand-in for the app's own back end at https://api.example/webservice/<path>.
 * It is not the real service: accounts, orders, trips, locations, ratings and favourites are kept
 * in memory, as the app's code expects them (see webservice-contract.md).
 */
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class WebServiceStub {

    static final String PREFIX = "/webservice/";
    /** A driver counts as active for this long after any authenticated call (login, position, polling). */
    static final long ACTIVE_MS = 10 * 60 * 1000;

    // Error codes as the app's Constants names them.
    static final int INVALID_ACCOUNT_TYPE = -1, INVALID_DATA = -2, MISSING_PARAMETER = -3, NOT_FOUND = -4,
            NOT_FOUND_OR_ACCEPTED = -5, CANNOT_REJECT = -6, DUPLICATE = -7;
    // Order statuses.
    static final int PENDING = 1, ACCEPTED = 2, RUNNING = 3, FINISHED = 4, CANCELED = 5, ON_MY_WAY = 6,
            NO_DRIVERS = 7, ARRIVED = 8;

    private static final String SEED = "b42f54";
    private static final String[] RATINGS = {"rating_driver", "rating_overall_comfort", "rating_cleanliness",
            "rating_car_condition", "rating_price_accuracy"};
    private static final String[] ORDER_KEYS = {"startTime", "startLat", "startLng", "startCity", "startStreet",
            "endLat", "endLng", "endCity", "endStreet", "acWorking", "disablePerson", "passengersAmount", "extraInfo",
            "tariffCost", "rating", "ratingType", "minTariffCost"};
    private static final List<String> PASSENGER_CALLS = Arrays.asList("passenger/account-update", "submit-order",
            "passenger/active-orders", "passenger/orders", "passenger/cancel-order", "trip/rate", "favourite-add", "favourite-get");
    private static final List<String> DRIVER_CALLS = Arrays.asList("driver/account-update", "driver/update-position",
            "driver/active-orders", "driver/orders", "driver/accept-order", "driver/reject-order", "driver/on-my-way",
            "driver/arrived", "driver/start-trip", "trip/update-location", "driver/end-trip", "driver/cancel-order");

    private static final class Account {
        final int id;
        final boolean driver;
        final String login, password;
        /** Passenger: the passenger* keys as the app writes and reads them. Driver: name, surname, licenseNo, driverStatus, driverTariffCost, startTripCost. */
        final JSONObject profile;
        /** Driver only: carBrand, carModel, carColor, licensePlateNo, passengersAmount, acWorking, carPhoto (Base64, "" for none). */
        final JSONObject car;
        final List<Integer> favourites = new ArrayList<>();
        Double lat, lng;
        long positionTime, lastSeen;

        Account(int id, boolean driver, String login, String password, JSONObject profile, JSONObject car) {
            this.id = id;
            this.driver = driver;
            this.login = login;
            this.password = password;
            this.profile = profile;
            this.car = car;
        }
    }

    private static final class Order {
        final int id, passengerId;
        final JSONObject data;
        final Set<Integer> refusedBy = new HashSet<>();
        int status, driverId;
        long statusChangedAt;
        Trip trip;

        Order(int id, int passengerId, JSONObject data) {
            this.id = id;
            this.passengerId = passengerId;
            this.data = data;
        }
    }

    private static final class Trip {
        final int id;
        final long startTime;
        final JSONArray locations = new JSONArray();
        Long duration;
        Double price;
        JSONObject rating;

        Trip(int id, long startTime) {
            this.id = id;
            this.startTime = startTime;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new TreeMap<>();
    private int nextAccount, nextOrder, nextTrip, nextLocation;

    synchronized void reset() {
        accounts.clear();
        orders.clear();
        nextAccount = nextOrder = nextTrip = nextLocation = 0;
    }

    synchronized Reply handle(Request r) throws JSONException {
        String path = r.path.substring(PREFIX.length());
        boolean register = path.equals("register-driver") || path.equals("register-passenger");
        Account me = r.user == null ? null : accounts.get(r.user);
        if (!register && (me == null || !me.password.equals(r.password))) return Reply.challenge();
        JSONObject in, out;
        try {
            String data = r.form.get("data");
            in = data == null ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            return Reply.json(fail(INVALID_DATA));
        }
        if (register) {
            boolean driver = path.equals("register-driver");
            out = !checksumOk(in, in.optString(driver ? "driverLogin" : "passengerLogin")) ? fail(INVALID_DATA)
                    : driver ? registerDriver(in) : registerPassenger(in);
        } else {
            if (me.driver) me.lastSeen = System.currentTimeMillis();
            out = checksumOk(in, r.user) ? call(me, path, in) : fail(INVALID_DATA);
        }
        return out == null ? Reply.text(404, "no such call: " + path) : Reply.json(out);
    }

    /** The calls open to both account types; the rest by account type. Null for an unknown path. */
    private JSONObject call(Account me, String path, JSONObject in) throws JSONException {
        switch (path) {
            case "account-info":
                return ok().put("id", me.id).put("accountType", me.driver ? 1 : 2);
            case "passenger-info":
                return passengerInfo(me, in);
            case "min-driver-info":
                return driverInfo(me, in, false);
            case "driver-info":
                return driverInfo(me, in, true);
            case "trip/info": {
                Order o = orders.get(in.optInt("orderId"));
                if (!party(me, o) || o.trip == null) return fail(NOT_FOUND);
                return ok().put("trip", tripJson(o));
            }
            case "synchronize-order": {
                JSONObject list = new JSONObject();
                for (Order o : orders.values())
                    if (party(me, o) && o.trip != null) list.put(String.valueOf(o.id), new JSONObject().put("trip", tripJson(o)));
                return ok().put("orders", list);
            }
            default:
                JSONObject out = me.driver ? driverCall(me, path, in) : passengerCall(me, path, in);
                return out != null || !(me.driver ? PASSENGER_CALLS : DRIVER_CALLS).contains(path) ? out : fail(INVALID_ACCOUNT_TYPE);
        }
    }

    private JSONObject passengerCall(Account me, String path, JSONObject in) throws JSONException {
        Order o = orders.get(in.optInt("orderId"));
        boolean mine = o != null && o.passengerId == me.id;
        switch (path) {
            case "passenger/account-update":
                copy(in, me.profile, passengerDefaults().keys());
                return ok();
            case "submit-order": {
                if (!in.has("startLat") || !in.has("startLng")) return fail(MISSING_PARAMETER);
                JSONObject data = new JSONObject().put("startTime", System.currentTimeMillis());
                copy(in, data, Arrays.asList(ORDER_KEYS).iterator());
                Order order = new Order(++nextOrder, me.id, data);
                setStatus(order, anyDriverActive() ? PENDING : NO_DRIVERS);
                orders.put(order.id, order);
                return ok().put("orderId", order.id);
            }
            case "passenger/active-orders": {
                JSONObject list = new JSONObject();
                for (Order each : orders.values())
                    if (each.passengerId == me.id && each.status != FINISHED && each.status != CANCELED)
                        list.put(String.valueOf(each.id), new JSONObject().put("status", each.status)
                                .put("statusChangedAt", each.statusChangedAt));
                return ok().put("orders", list);
            }
            case "passenger/orders": {
                long from = in.optLong("fromTime", 0), to = in.optLong("toTime", Long.MAX_VALUE);
                List<Order> found = new ArrayList<>();
                for (Order each : orders.values()) {
                    long start = each.data.optLong("startTime");
                    if (each.passengerId == me.id && start >= from && start <= to) found.add(each);
                }
                Comparator<Order> byStart = Comparator.comparingLong(each -> each.data.optLong("startTime"));
                found.sort("asc".equalsIgnoreCase(in.optString("orderType")) ? byStart : byStart.reversed());
                JSONArray list = new JSONArray();
                for (Order each : found) list.put(orderJson(each, true));
                return ok().put("orders", list);
            }
            case "passenger/cancel-order":
                if (!mine) return fail(NOT_FOUND);
                if (o.status == RUNNING || o.status == FINISHED || o.status == CANCELED) return fail(CANNOT_REJECT);
                setStatus(o, CANCELED);
                return ok();
            case "trip/rate": {
                if (!mine || o.trip == null || o.status != FINISHED) return fail(NOT_FOUND);
                JSONObject rating = new JSONObject();
                for (String key : RATINGS) {
                    int value = in.optInt(key, -1);
                    if (value < 0 || value > 5) return fail(INVALID_DATA);
                    rating.put(key, value);
                }
                o.trip.rating = rating;
                return ok();
            }
            case "favourite-add":
                if (!mine) return fail(NOT_FOUND);
                if (!me.favourites.contains(o.id)) me.favourites.add(o.id);
                return ok();
            case "favourite-get":
                return ok().put("orders", new JSONArray(me.favourites));
            default:
                return null;
        }
    }

    private JSONObject driverCall(Account me, String path, JSONObject in) throws JSONException {
        Order o = orders.get(in.optInt("orderId"));
        boolean mine = o != null && o.driverId == me.id;
        switch (path) {
            case "driver/account-update":
                copy(in, me.profile, driverDefaults().keys());
                return updateCar(me.car, in.optJSONObject("car")) ? ok() : fail(INVALID_DATA);
            case "driver/update-position":
                if (!in.has("lat") || !in.has("lng")) return fail(MISSING_PARAMETER);
                me.lat = in.optDouble("lat", 0);
                me.lng = in.optDouble("lng", 0);
                me.positionTime = System.currentTimeMillis();
                return ok();
            case "driver/active-orders":
            case "driver/orders": {
                boolean active = path.equals("driver/active-orders");
                JSONObject list = new JSONObject();
                for (Order each : orders.values()) {
                    boolean own = each.driverId == me.id;
                    if (active ? offered(each, me) || own && isOneOf(each.status, ACCEPTED, ON_MY_WAY, ARRIVED, RUNNING) : own)
                        list.put(String.valueOf(each.id), orderJson(each, false));
                }
                return ok().put("orders", list);
            }
            case "driver/accept-order":
                if (mine && isOneOf(o.status, ACCEPTED, ON_MY_WAY, ARRIVED, RUNNING)) return ok();
                if (o == null || !offered(o, me)) return fail(NOT_FOUND_OR_ACCEPTED);
                o.driverId = me.id;
                setStatus(o, ACCEPTED);
                return ok();
            case "driver/reject-order":
                if (o == null) return fail(NOT_FOUND);
                if (o.status != PENDING) return fail(CANNOT_REJECT);
                o.refusedBy.add(me.id);
                return ok();
            case "driver/on-my-way":
                return move(o, mine, ON_MY_WAY, ACCEPTED, ON_MY_WAY);
            case "driver/arrived":
                return move(o, mine, ARRIVED, ACCEPTED, ON_MY_WAY, ARRIVED);
            case "driver/start-trip":
                if (mine && o.status == RUNNING) return ok().put("tripId", o.trip.id);
                JSONObject started = move(o, mine, RUNNING, ACCEPTED, ON_MY_WAY, ARRIVED);
                if (started.optBoolean("success")) {
                    o.trip = new Trip(++nextTrip, System.currentTimeMillis());
                    started.put("tripId", o.trip.id);
                }
                return started;
            case "trip/update-location": {
                if (!mine || o.status != RUNNING) return fail(NOT_FOUND_OR_ACCEPTED);
                JSONArray list = in.optJSONArray("locations");
                if (list == null) list = new JSONArray().put(in);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject at = list.optJSONObject(i);
                    if (at == null || !at.has("lat") || !at.has("lng")) return fail(MISSING_PARAMETER);
                    addLocation(o.trip, at);
                }
                return ok();
            }
            case "driver/end-trip": {
                if (mine && o.status == FINISHED) return ok();
                if (!mine) return fail(NOT_FOUND_OR_ACCEPTED);
                if (o.status != RUNNING) return fail(INVALID_DATA);
                Trip trip = o.trip;
                trip.duration = in.optLong("duration", System.currentTimeMillis() - trip.startTime);
                trip.price = in.optDouble("price", 0);
                JSONObject last = trip.locations.optJSONObject(trip.locations.length() - 1);
                if (in.has("lat") && in.has("lng") && in.has("time") && (last == null || in.optLong("time") > last.optLong("time")))
                    addLocation(trip, new JSONObject().put("lat", in.optDouble("lat", 0)).put("lng", in.optDouble("lng", 0))
                            .put("time", in.optLong("time")).put("tariff", in.optInt("tariff"))
                            .put("price", trip.price).put("duration", trip.duration));
                setStatus(o, FINISHED);
                return ok();
            }
            case "driver/cancel-order":
                if (mine && o.status == CANCELED) return ok();
                if (!mine) return fail(NOT_FOUND_OR_ACCEPTED);
                if (!isOneOf(o.status, ACCEPTED, ON_MY_WAY, ARRIVED)) return fail(CANNOT_REJECT);
                o.driverId = 0;
                o.refusedBy.add(me.id);
                setStatus(o, PENDING);
                return ok();
            default:
                return null;
        }
    }

    /** Moves one of the driver's own orders to a new status if it is in one of the allowed ones. */
    private JSONObject move(Order o, boolean mine, int to, int... from) throws JSONException {
        if (!mine) return fail(NOT_FOUND_OR_ACCEPTED);
        if (!isOneOf(o.status, from)) return fail(INVALID_DATA);
        setStatus(o, to);
        return ok();
    }

    private JSONObject registerDriver(JSONObject in) throws JSONException {
        String login = in.optString("driverLogin"), password = in.optString("driverPassword");
        if (login.isEmpty() || password.isEmpty()) return fail(MISSING_PARAMETER);
        if (accounts.containsKey(login)) return fail(DUPLICATE);
        JSONObject profile = driverDefaults(), car = new JSONObject().put("carBrand", "").put("carModel", "")
                .put("carColor", "").put("licensePlateNo", "").put("passengersAmount", 4).put("acWorking", false).put("carPhoto", "");
        copy(in, profile, driverDefaults().keys());
        if (!updateCar(car, in.optJSONObject("car"))) return fail(INVALID_DATA);
        Account a = new Account(++nextAccount, true, login, password, profile, car);
        accounts.put(login, a);
        return ok().put("driverId", a.id);
    }

    private JSONObject registerPassenger(JSONObject in) throws JSONException {
        String login = in.optString("passengerLogin"), password = in.optString("passengerPassword");
        if (login.isEmpty() || password.isEmpty()) return fail(MISSING_PARAMETER);
        if (accounts.containsKey(login)) return fail(DUPLICATE);
        JSONObject profile = passengerDefaults();
        copy(in, profile, passengerDefaults().keys());
        Account a = new Account(++nextAccount, false, login, password, profile, null);
        accounts.put(login, a);
        return ok().put("passengerId", a.id);
    }

    private JSONObject passengerInfo(Account me, JSONObject in) throws JSONException {
        Account p = byId(in.optInt("passengerId"));
        boolean allowed = p != null && !p.driver && (p == me
                || orders.values().stream().anyMatch(o -> o.passengerId == p.id && o.driverId == me.id));
        if (!allowed) return fail(NOT_FOUND);
        JSONObject json = new JSONObject().put("passengerId", p.id).put("passengerLogin", p.login);
        copy(p.profile, json, p.profile.keys());
        return ok().put("passenger", json);
    }

    /** min-driver-info and driver-info: by "driverId", or by "orderId" for the order's passenger or driver. */
    private JSONObject driverInfo(Account me, JSONObject in, boolean withCar) throws JSONException {
        Account d;
        if (in.has("orderId")) {
            Order o = orders.get(in.optInt("orderId"));
            d = party(me, o) ? byId(o.driverId) : null;
        } else {
            d = byId(in.optInt("driverId"));
        }
        if (d == null || !d.driver) return fail(NOT_FOUND);
        JSONObject p = d.profile, json = new JSONObject().put("driverId", d.id).put("email", d.login)
                .put("firstName", p.optString("name")).put("lastName", p.optString("surname"))
                .put("license", p.optString("licenseNo")).put("status", p.optInt("driverStatus"))
                .put("tariffCost", p.optDouble("driverTariffCost", 0)).put("startTripCost", p.optDouble("startTripCost", 0));
        if (d.lat != null) json.put("lat", d.lat).put("lng", d.lng);
        json.put("positionUpdateTime", d.positionTime);
        double[] sums = new double[RATINGS.length];
        int rated = 0;
        for (Order o : orders.values())
            if (o.driverId == d.id && o.trip != null && o.trip.rating != null) {
                rated++;
                for (int i = 0; i < RATINGS.length; i++) sums[i] += o.trip.rating.optInt(RATINGS[i]);
            }
        for (int i = 0; i < RATINGS.length; i++) json.put(RATINGS[i], rated == 0 ? 0 : sums[i] / rated);
        json.put("rating", averageRating(d));
        if (withCar) {
            JSONObject c = d.car;
            json.put("currentCar", new JSONObject().put("brand", c.optString("carBrand")).put("model", c.optString("carModel"))
                    .put("color", c.optString("carColor")).put("licensePlate", c.optString("licensePlateNo"))
                    .put("airCondition", c.optBoolean("acWorking")).put("capacity", c.optInt("passengersAmount"))
                    .put("image", c.optString("carPhoto")));
        }
        return ok().put("driver", json);
    }

    /** Whether the pending order is offered to this driver: not refused by him and his car and tariff meet its requirements. */
    private boolean offered(Order o, Account d) {
        if (o.status != PENDING || o.refusedBy.contains(d.id)) return false;
        JSONObject q = o.data, car = d.car;
        double tariff = d.profile.optDouble("driverTariffCost", 0), max = q.optDouble("tariffCost", 0), eps = 1e-6;
        if (q.optInt("passengersAmount", 1) > car.optInt("passengersAmount")) return false;
        if (q.optBoolean("acWorking") && !car.optBoolean("acWorking")) return false;
        if (tariff < q.optDouble("minTariffCost", 0) - eps || max > 0 && tariff > max + eps) return false;
        double rating = averageRating(d), wanted = q.optDouble("rating", 0);
        // A driver nobody has rated yet is not held to the rating requirement.
        return rating == 0 || (q.optInt("ratingType") == 1 ? rating <= wanted + eps : rating >= wanted - eps);
    }

    private double averageRating(Account d) {
        double sum = 0;
        int count = 0;
        for (Order o : orders.values())
            if (o.driverId == d.id && o.trip != null && o.trip.rating != null)
                for (String key : RATINGS) {
                    sum += o.trip.rating.optInt(key);
                    count++;
                }
        return count == 0 ? 0 : sum / count;
    }

    private boolean anyDriverActive() {
        long now = System.currentTimeMillis();
        return accounts.values().stream().anyMatch(a -> a.driver && now - a.lastSeen < ACTIVE_MS);
    }

    /** The order's passenger or its current driver. */
    private static boolean party(Account me, Order o) {
        return o != null && (me.driver ? o.driverId == me.id : o.passengerId == me.id);
    }

    private Account byId(int id) {
        return accounts.values().stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    private static void setStatus(Order o, int status) {
        o.status = status;
        o.statusChangedAt = System.currentTimeMillis();
    }

    private void addLocation(Trip trip, JSONObject at) throws JSONException {
        trip.locations.put(new JSONObject().put("locationId", ++nextLocation).put("tripId", trip.id)
                .put("time", at.optLong("time", System.currentTimeMillis())).put("lat", at.optDouble("lat", 0))
                .put("lng", at.optDouble("lng", 0)).put("tariff", at.optInt("tariff"))
                .put("price", at.optDouble("price", 0)).put("duration", at.optLong("duration")));
    }

    /** Applies the car keys present in an update; "null" or "" as carPhoto means no photo. False for a photo that is not Base64. */
    private static boolean updateCar(JSONObject car, JSONObject in) throws JSONException {
        if (in == null) return true;
        copy(in, car, Arrays.asList("carBrand", "carModel", "carColor", "licensePlateNo", "passengersAmount", "acWorking").iterator());
        String photo = in.optString("carPhoto", null);
        if (photo == null) return true;
        try {
            byte[] bytes = photo.equals("null") ? new byte[0] : Base64.getMimeDecoder().decode(photo);
            car.put("carPhoto", Base64.getEncoder().encodeToString(bytes));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static JSONObject tripJson(Order o) throws JSONException {
        Trip t = o.trip;
        JSONObject json = new JSONObject().put("tripId", t.id).put("orderId", o.id).put("status", o.status)
                .put("startTime", t.startTime).put("locations", t.locations);
        JSONObject last = t.locations.optJSONObject(t.locations.length() - 1);
        if (t.price != null) json.put("duration", t.duration).put("price", t.price);
        else if (last != null) json.put("duration", last.optLong("duration")).put("price", last.optDouble("price", 0));
        int sum = 0;
        if (t.rating != null) for (String key : RATINGS) sum += t.rating.optInt(key);
        return json.put("rating", sum / (double) RATINGS.length);
    }

    /** An order as driver/orders and driver/active-orders send it, plus the passenger's keys for passenger/orders. */
    private static JSONObject orderJson(Order o, boolean forPassenger) throws JSONException {
        JSONObject q = o.data, json = new JSONObject();
        if (forPassenger) json.put("orderId", o.id);
        json.put("startTime", q.optLong("startTime"));
        for (String key : new String[] {"startCity", "startStreet", "startLat", "startLng", "endCity", "endStreet", "endLat", "endLng"})
            json.put(key, key.endsWith("Lat") || key.endsWith("Lng") ? q.optDouble(key, 0) : q.isNull(key) ? JSONObject.NULL : q.opt(key));
        json.put("extraInfo", q.optString("extraInfo")).put("disablePerson", q.optBoolean("disablePerson"))
                .put("acWorking", q.optBoolean("acWorking")).put("passengersAmount", q.optInt("passengersAmount", 1));
        if (forPassenger)
            json.put("rating", q.optDouble("rating", 0)).put("ratingType", q.optInt("ratingType"))
                    .put("tariffCost", q.optDouble("tariffCost", 0)).put("minTariffCost", q.optDouble("minTariffCost", 0));
        return json.put("status", o.status);
    }

    private static JSONObject passengerDefaults() throws JSONException {
        return new JSONObject().put("passengerIsDisabled", false).put("passengerDisableInfo", "null")
                .put("passengerIndustry", "").put("passengerBirth", 1970).put("passengerRating", 0)
                .put("passengerRatingType", 0).put("passengerTariffCost", 0).put("passengerMinTariffCost", 0)
                .put("passengerACWorking", false).put("passengerSex", "M").put("passengerSurname", "");
    }

    private static JSONObject driverDefaults() throws JSONException {
        return new JSONObject().put("name", "").put("surname", "").put("licenseNo", "").put("driverStatus", 0)
                .put("driverTariffCost", 0).put("startTripCost", 0);
    }

    /** Copies the listed keys that the source has (and that are not JSON null). */
    private static void copy(JSONObject from, JSONObject to, Iterator<String> keys) throws JSONException {
        while (keys.hasNext()) {
            String key = keys.next();
            if (!from.isNull(key)) to.put(key, from.get(key));
        }
    }

    private static boolean isOneOf(int status, int... allowed) {
        for (int each : allowed) if (status == each) return true;
        return false;
    }

    /** A present checksum must be md5(timestamp + seed + user), as the app computes it. */
    private static boolean checksumOk(JSONObject in, String user) {
        if (!in.has("checksum")) return true;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5")
                    .digest((in.optLong("timestamp") + SEED + user).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)).equals(in.optString("checksum"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(int errorCode) throws JSONException {
        return new JSONObject().put("success", false).put("errorCode", errorCode);
    }
}
