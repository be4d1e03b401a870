/*
 * Stand-in for Google's hosts: maps.googleapis.com (geocode and distance matrix), www.google.com
 * (OAuth 1.0 sign-in as signpost speaks it) and www.googleapis.com (userinfo and the profile picture).
 * It is not Google's service: answers are computed from the request and from what the test set.
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class GoogleStub {

    static final String PICTURE_PATH = "/stub/profile-picture.png";
    /** Assumed speeds for the distance matrix's durations, in km/h. */
    private static final Map<String, Double> SPEED = Map.of("driving", 30.0, "bicycling", 15.0, "walking", 5.0);
    private static final Pattern HEADER_PARAM = Pattern.compile("([\\w.-]+)=\"([^\"]*)\"");

    private static final class Place {
        final String address, locality, route, number;
        final double lat, lng;

        Place(String address, double lat, double lng, String locality, String route, String number) {
            this.address = address;
            this.lat = lat;
            this.lng = lng;
            this.locality = locality;
            this.route = route;
            this.number = number;
        }
    }

    private final List<Place> places = new ArrayList<>();
    /** Request token to {secret, callback, verifier (null until authorized)}. */
    private final Map<String, String[]> requestTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String email, given, family, gender;
    private byte[] picture;

    synchronized void reset() {
        places.clear();
        requestTokens.clear();
        accessTokens.clear();
        email = given = family = gender = null;
        picture = null;
    }

    synchronized void addPlace(String address, double lat, double lng, String locality, String route, String number) {
        places.add(new Place(address, lat, lng, locality, route, number));
    }

    synchronized void setProfile(String email, String given, String family, String gender, byte[] picture) {
        this.email = email;
        this.given = given;
        this.family = family;
        this.gender = gender;
        this.picture = picture;
    }

    /** Null when the path is none of Google's. */
    synchronized Reply handle(Request r) throws JSONException {
        switch (r.path) {
            case "/maps/api/geocode/json":
                return geocode(r);
            case "/maps/api/distancematrix/json":
                return distanceMatrix(r);
            case "/accounts/OAuthGetRequestToken":
                return requestToken(r);
            case "/accounts/OAuthAuthorizeToken":
                return authorize(r);
            case "/accounts/OAuthGetAccessToken":
                return accessToken(r);
            case "/oauth2/v1/userinfo":
                return userinfo(r);
            case PICTURE_PATH:
                // The picture comes only from setProfile; none set gives 404.
                return picture == null ? Reply.text(404, "no picture") : new Reply(200, "image/png", picture);
            default:
                return null;
        }
    }

    /** The nearest place to latlng=LAT,LNG as the only result, or no results with status ZERO_RESULTS. */
    private Reply geocode(Request r) throws JSONException {
        double[] at = latLng(r.query.get("latlng"));
        Place best = null;
        for (Place p : places)
            if (at != null && (best == null || meters(at[0], at[1], p.lat, p.lng) < meters(at[0], at[1], best.lat, best.lng)))
                best = p;
        JSONArray results = new JSONArray();
        if (best != null) {
            JSONArray parts = new JSONArray();
            addComponent(parts, best.number, "street_number");
            addComponent(parts, best.route, "route");
            addComponent(parts, best.locality, "locality", "political");
            results.put(new JSONObject().put("address_components", parts).put("formatted_address", best.address)
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", best.lat).put("lng", best.lng))
                            .put("location_type", "ROOFTOP"))
                    .put("types", new JSONArray().put("street_address")));
        }
        // Only reverse geocoding by latlng is answered; a request without it, such as an address
        // lookup that Google supports, gets INVALID_REQUEST here.
        String status = at == null ? "INVALID_REQUEST" : best == null ? "ZERO_RESULTS" : "OK";
        return Reply.json(new JSONObject().put("results", results).put("status", status));
    }

    private static void addComponent(JSONArray parts, String name, String... types) throws JSONException {
        if (name != null)
            parts.put(new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray(List.of(types))));
    }

    /** One row per origin, one element per destination: great-circle distance and a duration at an assumed speed. */
    private Reply distanceMatrix(Request r) throws JSONException {
        String origins = r.query.get("origins"), destinations = r.query.get("destinations");
        JSONObject reply = new JSONObject();
        if (origins == null || destinations == null || origins.isEmpty() || destinations.isEmpty())
            return Reply.json(reply.put("destination_addresses", new JSONArray()).put("origin_addresses", new JSONArray())
                    .put("rows", new JSONArray()).put("status", "INVALID_REQUEST"));
        String[] from = origins.split("\\|"), to = destinations.split("\\|");
        double speed = SPEED.getOrDefault(r.query.getOrDefault("mode", "driving"), SPEED.get("driving")) / 3.6;
        boolean imperial = "imperial".equals(r.query.get("units"));
        JSONArray rows = new JSONArray();
        for (String origin : from) {
            JSONArray elements = new JSONArray();
            for (String destination : to) {
                double[] a = latLng(origin), b = latLng(destination);
                // Only "lat,lng" text is understood; Google's service also geocodes address text,
                // which here gives NOT_FOUND.
                if (a == null || b == null) {
                    elements.put(new JSONObject().put("status", "NOT_FOUND"));
                    continue;
                }
                long m = Math.round(meters(a[0], a[1], b[0], b[1])), s = Math.round(m / speed);
                String distance = imperial ? String.format(Locale.US, "%.1f mi", m / 1609.344)
                        : m < 1000 ? m + " m" : String.format(Locale.US, "%.1f km", m / 1000.0);
                elements.put(new JSONObject().put("distance", new JSONObject().put("text", distance).put("value", m))
                        .put("duration", new JSONObject().put("text", duration(s)).put("value", s)).put("status", "OK"));
            }
            rows.put(new JSONObject().put("elements", elements));
        }
        // The inputs are echoed back as they came, where Google returns formatted addresses for
        // them.
        return Reply.json(reply.put("destination_addresses", new JSONArray(List.of(to)))
                .put("origin_addresses", new JSONArray(List.of(from))).put("rows", rows).put("status", "OK"));
    }

    /** Google's style: "1 min", "12 mins", "1 hour 5 mins". */
    private static String duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0)), hours = minutes / 60;
        minutes %= 60;
        String h = hours == 0 ? "" : hours + (hours == 1 ? " hour" : " hours");
        String m = minutes == 0 ? "" : minutes + (minutes == 1 ? " min" : " mins");
        return (h + " " + m).trim();
    }

    /** Issues a request token and remembers the oauth_callback of the signed request. */
    private Reply requestToken(Request r) {
        Map<String, String> p = oauthParams(r);
        // Signatures are never verified in this stub, here or in the later steps; Google's OAuth
        // 1.0 endpoints reject a request whose oauth_signature does not match.
        if (!p.containsKey("oauth_consumer_key") || !r.query.containsKey("scope"))
            return Reply.text(400, "oauth_problem=parameter_absent");
        String token = newToken(), secret = newToken();
        requestTokens.put(token, new String[] {secret, p.getOrDefault("oauth_callback", "oob"), null});
        return formReply("oauth_token", token, "oauth_token_secret", secret, "oauth_callback_confirmed", "true");
    }

    /** The user's consent, given at once: a redirect to the callback with the token and a verifier. */
    private Reply authorize(Request r) {
        String token = r.query.get("oauth_token");
        String[] t = token == null ? null : requestTokens.get(token);
        if (t == null) return Reply.text(400, "unknown oauth_token");
        t[2] = newToken();
        String query = "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(t[2]);
        if (t[1].equals("oob")) return Reply.text(200, query);
        return Reply.text(302, "").header("Location", t[1] + (t[1].contains("?") ? "&" : "?") + query);
    }

    /** Exchanges an authorized request token and its verifier for an access token. */
    private Reply accessToken(Request r) {
        Map<String, String> p = oauthParams(r);
        String[] t = requestTokens.get(p.getOrDefault("oauth_token", ""));
        if (t == null || t[2] == null || !t[2].equals(p.get("oauth_verifier")))
            return Reply.text(401, "oauth_problem=token_rejected");
        requestTokens.remove(p.get("oauth_token"));
        String token = newToken(), secret = newToken();
        accessTokens.put(token, secret);
        return formReply("oauth_token", token, "oauth_token_secret", secret);
    }

    /** The profile set by the test, for a request signed with a known access token. */
    private Reply userinfo(Request r) throws JSONException {
        if (!accessTokens.containsKey(oauthParams(r).getOrDefault("oauth_token", "")))
            return new Reply(401, "application/json; charset=utf-8",
                    "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}".getBytes(StandardCharsets.UTF_8));
        if (email == null) return Reply.text(404, "no profile set");
        // The id is derived from the email's hash and the locale is always "pl", where Google
        // returns the account's own id and locale.
        return Reply.json(new JSONObject().put("id", String.valueOf(Math.abs((long) email.hashCode())))
                .put("email", email).put("verified_email", true).put("name", (given + " " + family).trim())
                .put("given_name", given).put("family_name", family).put("picture", "http://www.googleapis.com" + PICTURE_PATH)
                .put("gender", gender).put("locale", "pl"));
    }

    /** OAuth parameters from the query, the form body and the "Authorization: OAuth k="v", ..." header. */
    private static Map<String, String> oauthParams(Request r) {
        Map<String, String> p = new HashMap<>(r.query);
        p.putAll(r.form);
        String header = r.headers.get("authorization");
        if (header != null && header.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = HEADER_PARAM.matcher(header);
            while (m.find()) p.put(m.group(1), java.net.URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static Reply formReply(String... pairs) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i == 0 ? "" : "&").append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
        return new Reply(200, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** "lat,lng" to {lat, lng}, or null. */
    private static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle (haversine) distance in meters. */
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
