/*
 * Stand-in for the hosts api.example, www.google.com, www.googleapis.com, maps.googleapis.com,
 * www.update.example and update.example, listening on 127.0.0.1 (443 with TLS, 80 plain).
 * It is not the real service of any of them: a small in-memory replacement for tests and runs.
 * This file holds the transport: listeners, routing on the request path, Basic auth, form parsing.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {

    static final WebServiceStub WEB = new WebServiceStub();
    static final GoogleStub GOOGLE = new GoogleStub();
    static final UpdateStub UPDATE = new UpdateStub();
    private static boolean started;

    private StubServer() {}

    /** Starts the listeners on 127.0.0.1:443 (TLS, key store from -Dstub.keystore/-Dstub.storepass) and 127.0.0.1:80, once per JVM. */
    public static synchronized void start() {
        if (started) return;
        String store = System.getProperty("stub.keystore"), pass = System.getProperty("stub.storepass");
        if (store == null || pass == null)
            throw new IllegalStateException("stub server needs -Dstub.keystore and -Dstub.storepass");
        try {
            // The TLS certificate comes from this key store, not from the real hosts' own
            // certificates. A client accepts these connections only if it trusts the certificate
            // in that store.
            KeyStore keys = KeyStore.getInstance(new File(store), pass.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            for (HttpServer server : new HttpServer[] {https, http}) {
                server.createContext("/", StubServer::serve);
                server.setExecutor(pool);
                server.start();
            }
            started = true;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Forgets all accounts, orders, trips, tokens, places, the Google profile and the update folder. */
    public static void reset() {
        WEB.reset();
        GOOGLE.reset();
        UPDATE.reset();
    }

    /** Adds a place the geocoder may answer with (the nearest to the asked point wins); null parts are left out. */
    public static void addPlace(String formattedAddress, double lat, double lng, String locality, String route, String streetNumber) {
        GOOGLE.addPlace(formattedAddress, lat, lng, locality, route, streetNumber);
    }

    /** Sets the profile the Google userinfo call answers; gender as Google spells it ("female"/"male"), picture as PNG bytes or null. */
    public static void setGoogleProfile(String email, String givenName, String familyName, String gender, byte[] picturePng) {
        GOOGLE.setProfile(email, givenName, familyName, gender, picturePng);
    }

    /** Sets the folder whose files the update server serves at /mobile/android/update/<file>. */
    public static void setUpdateFolder(Path folder) {
        UPDATE.setFolder(folder);
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            Request request = new Request(ex);
            Reply reply;
            try {
                reply = route(request);
            } catch (Exception e) {
                reply = Reply.text(500, "stub server error: " + e);
            }
            reply.send(ex);
        } finally {
            ex.close();
        }
    }

    /**
     * Routing goes by path alone and ignores the Host header, so every host listed above answers
     * every path here. The real hosts are separate servers, each with its own paths.
     */
    private static Reply route(Request r) throws Exception {
        if (r.path.startsWith(WebServiceStub.PREFIX)) return WEB.handle(r);
        if (r.path.startsWith(UpdateStub.PREFIX)) return UPDATE.handle(r);
        Reply reply = GOOGLE.handle(r);
        return reply != null ? reply : Reply.text(404, "not found: " + r.path);
    }

    /** Parses "a=1&b=x+y" (UTF-8 percent-encoding) into a map; null gives an empty map. */
    static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** One request, read in full: path, query and form fields, headers, Basic credentials if any. */
    static final class Request {
        final String method, path;
        final Map<String, String> query, form;
        final Map<String, String> headers = new HashMap<>();
        String user, password;

        Request(HttpExchange ex) throws IOException {
            byte[] body = ex.getRequestBody().readAllBytes();
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? form(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            String auth = headers.get("authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    int colon = pair.indexOf(':');
                    user = colon < 0 ? pair : pair.substring(0, colon);
                    password = colon < 0 ? "" : pair.substring(colon + 1);
                } catch (IllegalArgumentException badBase64) {
                    user = null;
                }
            }
        }
    }

    /** A reply: status, content type, body and extra headers. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JSONObject json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** The 401 that makes Apache HttpClient retry with its Basic credentials. */
        static Reply challenge() {
            return text(401, "authentication required").header("WWW-Authenticate", "Basic realm=\"webservice\"");
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
