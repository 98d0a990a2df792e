/*
 * Stand-in that replaces the app's back-end server: a small in-memory server on this machine,
 * written to the protocol that the app speaks (the real server is not known).
 * It stores what the app and the seeding calls send and answers only from that state; nothing is
 * kept when it stops. Built on the JDK's com.sun.net.httpserver, with org.json and javax.imageio.
 *
 * Besides /api/..., it serves gw_image.php (trip route PNG, avatars), gw_goto.php (a plain page),
 * /appreg/ (the registration page that the app's WebView opens), /photos/<token>/<name>.jpg, and
 * the seeding calls POST /admin/{collection} (news, trip_messages, banners, trip_categories,
 * campaign_categories, company_categories, companies, bikes, events; bikes and events carry the
 * owner's "user_id") and PUT /admin/avatar/{userId} with a PNG body.
 *
 * Start it alone with: java -cp <classes>:<android-all jar> server.BackendServer [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Pattern USER_TRIPS = Pattern.compile("/api/users/(\\d+)/trips");
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String HTML_TYPE = "text/html; charset=utf-8";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBaseUrl;
    private final ServerState mState;
    private byte[] mDefaultAvatar;

    /** An answer: status, content type and body. */
    private static final class Reply {
        final int mStatus;
        final String mType;
        final byte[] mBody;

        Reply(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }
    }

    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mState = new ServerState(mBaseUrl);
        mExecutor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "backend-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.mServer.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:<port>" */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("Back-end server listening on " + server.getBaseUrl());
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body);
        } catch (ServerState.HttpError e) {
            reply = text(e.mStatus, e.getMessage());
        } catch (JSONException e) {
            reply = text(400, "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.mType);
        exchange.sendResponseHeaders(reply.mStatus, reply.mBody.length == 0 ? -1 : reply.mBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.mBody);
        }
        exchange.close();
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body) throws JSONException {
        switch (method + " " + path) {
            case "POST /api/register":
                return json(mState.register(object(body)));
            case "POST /api/login":
                return json(mState.login(object(body)));
            case "POST /api/login/facebook":
                return json(mState.loginFacebook(object(body)));
            case "GET /api/news":
                return json(mState.news(query.get("lang")));
            case "GET /api/trip-categories":
                return json(mState.tripCategories());
            case "GET /api/campaign-categories":
                mState.authenticate(query);
                return json(mState.campaignCategories());
            case "GET /api/companies":
                return json(mState.companies(mState.findAuthenticated(query), since(query)));
            case "POST /api/companies/rate":
                return json(mState.rateCompany(mState.authenticate(query), object(body)));
            case "GET /api/garage":
                return json(mState.garage(mState.authenticate(query)));
            case "GET /api/friends/activity":
                return json(mState.friendActivity(mState.authenticate(query), since(query)));
            case "POST /api/friends/request":
                return json(mState.requestFriend(mState.authenticate(query), object(body)));
            case "POST /api/friends/confirm":
                return json(mState.confirmFriend(mState.authenticate(query), object(body)));
            case "POST /api/friends/decline":
                return json(mState.declineFriend(mState.authenticate(query), object(body)));
            case "POST /api/friends/delete":
                return json(mState.deleteFriend(mState.authenticate(query), object(body)));
            case "GET /api/users/search":
                return json(mState.searchUsers(mState.authenticate(query), query.get("q")));
            case "GET /api/trips":
                return json(mState.listTrips(mState.authenticate(query), since(query)));
            case "POST /api/trips":
                return json(mState.uploadTrip(mState.authenticate(query), object(body)));
            case "POST /api/trips/delete":
                return json(mState.deleteTrip(mState.authenticate(query), object(body)));
            case "POST /api/trips/share":
                return json(mState.shareTrip(mState.authenticate(query), object(body)));
            case "POST /api/trips/like":
                return json(mState.likeTrip(mState.authenticate(query), object(body)));
            case "POST /api/photos":
                return json(mState.uploadPhoto(mState.authenticate(query), query, body));
            case "GET /api/photos":
                return json(mState.listPhotos(mState.authenticate(query), query.get("trip_token")));
            case "POST /api/photos/delete":
                return json(mState.deletePhoto(mState.authenticate(query), object(body)));
            case "GET /gw_image.php":
                return image(query);
            case "GET /gw_goto.php":
                return gotoPage(query);
            case "GET /appreg":
            case "GET /appreg/":
                return new Reply(200, HTML_TYPE, REGISTRATION_PAGE.getBytes(StandardCharsets.UTF_8));
            default:
                break;
        }
        Matcher userTrips = USER_TRIPS.matcher(path);
        if ("GET".equals(method) && userTrips.matches()) {
            return json(mState.userTrips(mState.authenticate(query), Integer.parseInt(userTrips.group(1)),
                    ServerState.parseInt(query.get("offset"), 0), ServerState.parseInt(query.get("limit"), 0)));
        }
        if ("GET".equals(method) && path.startsWith("/photos/") && path.endsWith(".jpg")) {
            String rest = path.substring("/photos/".length(), path.length() - ".jpg".length());
            int slash = rest.indexOf('/');
            byte[] photo = slash < 0 ? null : mState.getPhoto(rest.substring(0, slash), rest.substring(slash + 1));
            if (photo != null) {
                return new Reply(200, "image/jpeg", photo);
            }
        }
        if ("POST".equals(method) && path.startsWith("/admin/")) {
            Object value = new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
            return json(mState.seed(path.substring("/admin/".length()), value));
        }
        if ("PUT".equals(method) && path.startsWith("/admin/avatar/")) {
            mState.setAvatar(ServerState.parseInt(path.substring("/admin/avatar/".length()), -1), body);
            return json(new JSONObject());
        }
        return text(404, "not found");
    }

    // ---------------------------------------------------------------------------------------------
    // Pages and images
    // ---------------------------------------------------------------------------------------------

    private Reply image(Map<String, String> query) {
        String item = query.get("item");
        String id = query.get("id");
        if ("trip".equals(item)) {
            byte[] png = mState.drawTrip(id);
            return png == null ? text(404, "no such trip") : new Reply(200, "image/png", png);
        }
        if ("avatar".equals(item)) {
            byte[] png = mState.getAvatar(id);
            return new Reply(200, "image/png", png != null ? png : defaultAvatar());
        }
        return text(404, "unknown item");
    }

    private synchronized byte[] defaultAvatar() {
        if (mDefaultAvatar == null) {
            mDefaultAvatar = ServerImages.drawDefaultAvatar();
        }
        return mDefaultAvatar;
    }

    /** The page that share links and the app's web links open. */
    private Reply gotoPage(Map<String, String> query) {
        String id = query.get("id");
        String content = null;
        if ("trip".equals(query.get("item"))) {
            String about = mState.describeTrip(id, mState.findAuthenticated(query));
            if (about != null) {
                content = "<p>" + escape(about) + "</p><img src=\"/gw_image.php?item=trip&amp;id="
                        + escape(id) + "\" alt=\"Route\">";
            }
        } else if ("profile".equals(query.get("item"))) {
            String name = mState.describeUser(id);
            if (name != null) {
                content = "<p>" + escape(name) + "</p><img src=\"/gw_image.php?item=avatar&amp;id="
                        + escape(id) + "\" alt=\"Avatar\">";
            }
        }
        int status = content == null ? 404 : 200;
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Trip</title></head><body>"
                + (content == null ? "<p>Not found.</p>" : content) + "</body></html>";
        return new Reply(status, HTML_TYPE, page.getBytes(StandardCharsets.UTF_8));
    }

    /** Posts the form to /api/register and, on success, hands e-mail and password to the app. */
    private static final String REGISTRATION_PAGE = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>Registration</title>
            <style>
            body { font-family: sans-serif; margin: 16px; }
            label { display: block; margin-top: 8px; }
            input { width: 100%; box-sizing: border-box; padding: 6px; }
            button { margin-top: 12px; padding: 8px 16px; }
            #message { margin-top: 12px; }
            </style>
            </head>
            <body>
            <h1>Registration</h1>
            <form id="form">
            <label>E-mail <input name="email" type="email" required></label>
            <label>Password <input name="password" type="password" required></label>
            <label>Name <input name="name" required></label>
            <label>Birth year <input name="birth_year" type="number"></label>
            <label>Country <input name="country"></label>
            <label>City <input name="city"></label>
            <button type="submit">Register</button>
            </form>
            <p id="message"></p>
            <script>
            document.getElementById('form').addEventListener('submit', function (event) {
                event.preventDefault();
                var form = event.target;
                var data = {};
                ['email', 'password', 'name', 'birth_year', 'country', 'city'].forEach(function (key) {
                    var value = form.elements[key].value;
                    if (key !== 'password') {
                        value = value.trim();
                    }
                    if (value !== '') {
                        data[key] = value;
                    }
                });
                var message = document.getElementById('message');
                var request = new XMLHttpRequest();
                request.open('POST', '/api/register');
                request.setRequestHeader('Content-Type', 'application/json');
                request.onload = function () {
                    if (request.status === 200) {
                        message.textContent = 'Registration succeeded.';
                        if (window.Android) {
                            Android.registrationSuccess(data.email, data.password);
                        }
                    } else if (request.status === 409) {
                        message.textContent = 'This e-mail address is already registered.';
                    } else {
                        message.textContent = 'Registration failed (' + request.status + ').';
                    }
                };
                request.onerror = function () {
                    message.textContent = 'The server cannot be reached.';
                };
                request.send(JSON.stringify(data));
            });
            </script>
            </body>
            </html>
            """;

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The since parameter; absent, empty or "null" means everything. */
    private static String since(Map<String, String> query) {
        String since = query.get("since");
        return since == null || since.isEmpty() || "null".equals(since) ? null : since;
    }

    private static JSONObject object(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON_TYPE, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", String.valueOf(message).getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
