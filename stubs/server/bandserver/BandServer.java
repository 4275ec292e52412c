/*
 * Each request goes through handle, which reads the body, takes the shared Store's lock and asks
 * route for a result, so every call runs one at a time against the one state. route tries in turn:
 * plain file paths (PUT stores, GET serves), the calls needing no token (session, registration,
 * password reminder, analytics), then requires a member found by token, then the calls needing no
 * band, then the band's own calls, and last the paths ending in an id. A Fail becomes its status
 * with an error JSON body, any other RuntimeException a 400, and a null result an empty 200.
 */
package bandserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static bandserver.Store.obj;

/**
 * Stand-in for the app's band server, which can't be had here: a small https server on
 * 127.0.0.1:443 that answers the calls in ../shared/API.md for every host the app names
 * (stubs/hosts maps them to 127.0.0.1 through -Djdk.net.hosts.file), doing the work on the
 * in-memory state in Store. At start keytool makes its key pair (valid for those hosts) and the
 * JVM's trust store is set to it, so the app's HttpURLConnection and Retrofit calls trust it.
 *
 * Tests and the app's start under Robolectric call start() (once per JVM, from any class loader);
 * state() gives the stored data. main() runs it alone for a manual try (see stubs/README.md).
 */
public final class BandServer {

    static final String[] HOSTS = {"www.ensemble.example", "www.gigplanner.example", "www.api-host.example",
            "www.music-app.example", "www.app-server.example", "www.app-service.example", "www.app-host.example",
            "media.example", "s3-eu-west-1.amazonaws.com"};

    private static final String STARTED = "bandserver.started";
    private static final String STATE = "bandserver.state";
    private static final Gson GSON = new Gson();

    /** An answer with a status other than 200: sent as {"error":{"code":..,"message":..}}. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The one state of this JVM. Its root map is kept in the system properties, so every class
     * loader that loads this class finds the same one.
     */
    @SuppressWarnings("unchecked")
    public static Store state() {
        return new Store((Map<String, Object>) System.getProperties().computeIfAbsent(STATE, k -> new LinkedHashMap<>()));
    }

    /**
     * Starts the server once per JVM: makes the key pair, points the JVM's trust store at it and
     * listens on 127.0.0.1:443. Later calls, from this or another class loader, do nothing.
     */
    public static void start() {
        Store store = state();
        synchronized (store.lock()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            try {
                HttpsServer server;
                try {
                    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                } catch (BindException e) {
                    // Already listening, as when this JVM started it and the guard above was lost.
                    System.err.println("bandserver: 127.0.0.1:443 is taken already; using the server there");
                    System.setProperty(STARTED, "already bound");
                    return;
                }
                Path dir = Files.createTempDirectory("bandserver");
                dir.toFile().deleteOnExit();
                Path keyStore = dir.resolve("bandserver.p12");
                String password = "bandserver";
                StringBuilder san = new StringBuilder("SAN=");
                for (String host : HOSTS) {
                    san.append("dns:").append(host).append(',');
                }
                san.append("dns:localhost,ip:127.0.0.1");
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "bandserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", san.toString(), "-storetype", "PKCS12",
                        "-keystore", keyStore.toString(), "-storepass", password, "-keypass", password)
                        .redirectErrorStream(true).start();
                String keytoolOutput = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed: " + keytoolOutput);
                }
                keyStore.toFile().deleteOnExit();

                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(keyStore)) {
                    keys.load(in, password.toCharArray());
                }
                // The first TLS provider serves: under Robolectric that is Conscrypt, with which the
                // JDK's own TLS fails.
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password.toCharArray());
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), null, null);
                // Sets up the provider's TLS classes now: the JDK's fail to if their first use
                // comes after Robolectric has put Conscrypt first.
                tls.createSSLEngine();

                System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", password);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.setExecutor(Executors.newFixedThreadPool(4, task -> {
                    Thread thread = new Thread(task, "bandserver");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.createContext("/", BandServer::handle);
                server.start();
                System.setProperty(STARTED, keyStore.toString());
            } catch (Exception e) {
                throw new IllegalStateException("The band server did not start", e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Band server on https://127.0.0.1:443, key store " + System.getProperty(STARTED));
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        String type = "application/json";
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Store store = state();
            synchronized (store.lock()) {
                Object result = route(store, exchange, body);
                if (result instanceof Map && ((Map<?, ?>) result).get("bytes") instanceof byte[]) {
                    // A stored file
                    answer = (byte[]) ((Map<?, ?>) result).get("bytes");
                    type = (String) ((Map<?, ?>) result).get("type");
                } else {
                    answer = result == null ? new byte[0] : GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail fail) {
            status = fail.status;
            answer = error(fail.status, fail.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error(400, "Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] error(int status, String message) {
        return GSON.toJson(obj("error", obj("code", String.valueOf(status), "message", message)))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Answers one call: the object to send as JSON, a stored file, or null for an empty 200. */
    private static Object route(Store store, HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String call = method + " " + path;

        if (!path.startsWith("/api/") && !path.startsWith("/json.")) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            if (method.equals("PUT")) {
                store.putFile(host, path, "https://" + host + exchange.getRequestURI().getRawPath(),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
                return null;
            }
            Map<String, Object> file = store.file(host + path);
            if (!method.equals("GET") || file == null) {
                throw new Fail(404, "No file at " + path);
            }
            return file;
        }

        switch (call) {
            case "POST /api/session": {
                JsonObject request = object(body, "authenticationRequest");
                String token = store.login(text(request, "emailAddress"), text(request, "password"));
                if (token == null) {
                    throw new Fail(401, "Wrong email address or password.");
                }
                return obj("authenticationResponse", obj("token", token));
            }
            case "POST /api/registration": {
                JsonObject request = object(body, "registrationRequest");
                String bandName = required(request, "bandName");
                String token = store.register(bandName, required(request, "memberName"),
                        required(request, "emailAddress"), required(request, "password"));
                if (token == null) {
                    throw new Fail(409, "That email address is already registered.");
                }
                return obj("registrationResponse", obj("token", token));
            }
            case "POST /api/passwordReminder": {
                String email = text(object(body, "passwordReminderRequest"), "emailAddress");
                if (!store.remindPassword(email)) {
                    throw new Fail(404, "No member has the email address " + email + ".");
                }
                return obj("success", obj("message", "A password reminder has been sent to " + email + "."));
            }
            default:
        }
        if (method.equals("POST") && path.startsWith("/api/analytic/")) {
            store.logAnalytic(path.substring("/api/analytic/".length()));
            return null;
        }

        Map<String, Object> me = store.memberByToken(token(exchange));
        if (me == null) {
            throw new Fail(401, "Please log in.");
        }
        Map<String, Object> band = store.currentBand(me, exchange.getRequestHeaders().getFirst("X-Current-Band"));
        switch (call) {
            case "GET /api/band/members/current":
                return obj("member", memberJson(store, me));
            case "POST /api/band/member/current": {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String lastName = text(request, "lastName");
                store.updateName(me, required(request, "firstName") + (lastName == null || lastName.isEmpty() ? "" : " " + lastName));
                return null;
            }
            case "POST /api/band/new": {
                Map<String, Object> added = store.addBand(me, required(object(body, "band"), "name"));
                return obj("band", obj("name", added.get("name"), "url", added.get("url")));
            }
            case "GET /json.addAndroidNotificationId": {
                String pushId = query(exchange).get("id");
                if (pushId == null || pushId.isEmpty()) {
                    throw new Fail(400, "No id.");
                }
                store.addPushId(me, pushId);
                return null;
            }
            default:
        }

        if (band == null) {
            throw new Fail(404, "You are in no band.");
        }
        switch (call) {
            case "GET /json.getBandInfo":
                return obj("name", band.get("name"), "url", band.get("url"));
            case "GET /api/band/members/other": {
                List<Object> others = new ArrayList<>();
                for (Map<String, Object> member : store.members(band)) {
                    if (member != me) {
                        others.add(memberJson(store, member));
                    }
                }
                return obj("members", others);
            }
            case "POST /api/band/member/invite": {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (store.invite(band, required(request, "name"), required(request, "email")) == null) {
                    throw new Fail(409, "That member is already in the band.");
                }
                return null;
            }
            case "DELETE /api/band":
                store.deleteBand(band);
                return null;
            case "GET /api/message": {
                String since = query(exchange).get("since");
                return obj("messages", store.messages(band, since == null ? 0 : Long.parseLong(since)));
            }
            case "POST /api/message":
                return obj("message", store.addMessage(band, me, required(object(body, "message"), "text")));
            case "GET /api/availability": {
                List<Map<String, Object>> members = store.members(band);
                members.remove(me);
                members.add(0, me);
                List<Object> availability = new ArrayList<>();
                for (Map<String, Object> member : members) {
                    Map<String, String> days = store.availability(band).getOrDefault(member.get("email"), Map.of());
                    List<String> available = new ArrayList<>();
                    List<String> unavailable = new ArrayList<>();
                    days.forEach((date, status) -> (status.equals("available") ? available : unavailable).add(date));
                    availability.add(obj("email", member.get("email"), "name", member.get("name"),
                            "available", available, "unavailable", unavailable));
                }
                return obj("availability", availability);
            }
            case "GET /json.getEvents": {
                List<Object> dates = new ArrayList<>();
                store.events(band).forEach((date, events) -> dates.add(obj("date", date, "events", events)));
                return dates;
            }
            case "POST /api/event": {
                JsonObject request = object(body, "event");
                String id = text(request, "id");
                LocalDate date = LocalDate.parse(required(request, "date"), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                String setlist = text(request, "setlistId");
                Map<String, Object> event = store.saveEvent(band, id == null || id.isEmpty() ? null : Long.valueOf(id),
                        date.toString(), required(request, "title"), text(request, "time"), text(request, "notes"),
                        setlist == null ? "" : setlist, text(request, "type"));
                if (event == null) {
                    throw new Fail(404, "No event " + id + ".");
                }
                return obj("event", obj("id", String.valueOf(event.get("id")), "type", event.get("type"),
                        "title", event.get("name"), "notes", event.get("notes"), "date", request.get("date").getAsString(),
                        "time", event.get("time"), "setlistId", event.get("setlist")));
            }
            case "GET /api/setlists":
                return obj("setlists", band.get("setlists"));
            case "POST /api/setlist":
                store.addSetlist(band, required(object(body, "setlist"), "title"));
                return null;
            case "POST /api/setlistEntry": {
                JsonObject request = object(body, "setlistEntry");
                Map<String, Object> entry = store.addEntry(band, request.get("setlistId").getAsLong(),
                        request.get("songId").getAsLong());
                if (entry == null) {
                    throw new Fail(404, "No such setlist or song.");
                }
                return obj("setlistEntry", entry);
            }
            case "GET /api/songs":
                return obj("songs", band.get("songs"));
            case "POST /api/song":
                store.addSong(band, required(object(body, "song"), "name"));
                return null;
            case "GET /api/band/members/files/profile":
            case "GET /api/songs/files": {
                boolean profile = path.endsWith("/profile");
                List<Object> files = new ArrayList<>();
                for (Map<String, Object> file : store.files(band)) {
                    if (profile && file.containsKey("email")) {
                        files.add(obj("email", file.get("email"), "timestamp", file.get("timestamp"), "url", file.get("url")));
                    } else if (!profile && file.containsKey("songId")) {
                        files.add(obj("id", file.get("songId"), "timestamp", file.get("timestamp"), "url", file.get("url")));
                    }
                }
                return obj("files", files);
            }
            case "GET /json.getTracks": {
                List<Object> tracks = new ArrayList<>();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
                for (Map<String, Object> file : store.files(band)) {
                    String url = (String) file.get("url");
                    tracks.add(obj("name", url.substring(url.lastIndexOf('/') + 1), "url", url,
                            "datetime", format.format(new Date((Long) file.get("timestamp")))));
                }
                return tracks;
            }
            default:
        }

        String head = path.substring(0, path.lastIndexOf('/'));
        String last = path.substring(path.lastIndexOf('/') + 1);
        boolean found;
        switch (method + " " + head) {
            case "POST /api/availability": {
                String status = text(object(body, "availability"), "status");
                if (!"available".equals(status) && !"unavailable".equals(status) && !"".equals(status)) {
                    throw new Fail(400, "Unknown status " + status + ".");
                }
                store.setAvailability(band, (String) me.get("email"), LocalDate.parse(last).toString(), status);
                return obj("availability", obj("status", status));
            }
            case "DELETE /api/band/member":
                found = store.removeMember(band, Long.parseLong(last));
                break;
            case "DELETE /api/event":
                found = store.deleteEvent(band, Long.parseLong(last));
                break;
            case "DELETE /api/setlist":
                found = store.deleteSetlist(band, Long.parseLong(last));
                break;
            case "DELETE /api/setlistEntry":
                found = store.deleteEntry(band, Long.parseLong(last));
                break;
            case "DELETE /api/song":
                found = store.deleteSong(band, Long.parseLong(last));
                break;
            default:
                if (method.equals("POST") && path.matches("/api/setlist/\\d+/order")) {
                    List<Long> ids = new ArrayList<>();
                    for (JsonElement id : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                        ids.add(id.getAsLong());
                    }
                    found = store.reorder(band, Long.parseLong(path.split("/")[3]), ids);
                    break;
                }
                throw new Fail(404, "No such call: " + call);
        }
        if (!found) {
            throw new Fail(404, "Not found: " + path);
        }
        return null;
    }

    private static Map<String, Object> memberJson(Store store, Map<String, Object> member) {
        List<String> bandUrls = new ArrayList<>();
        for (String url : Store.bandsOf(member)) {
            bandUrls.add(store.band(url).get("name") + "|" + url);
        }
        return obj("id", member.get("id"), "name", member.get("name"), "email", member.get("email"),
                "earlyAdopter", member.get("earlyAdopter"), "bandUrls", bandUrls);
    }

    /** The token from X-Token, else from the bm cookie. */
    private static String token(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-Token");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if ((token == null || token.isEmpty()) && cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("bm=")) {
                    token = cookie.substring(3);
                }
            }
        }
        return token;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** The body's member with this name, which must be an object. */
    private static JsonObject object(byte[] body, String name) {
        JsonElement member = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get(name);
        if (member == null || !member.isJsonObject()) {
            throw new Fail(400, "The body has no " + name + ".");
        }
        return member.getAsJsonObject();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(JsonObject object, String name) {
        String value = text(object, name);
        if (value == null || value.trim().isEmpty()) {
            throw new Fail(400, "Please give " + name + ".");
        }
        return value;
    }
}
