// Stub app backend on 127.0.0.1 (JDK HttpServer) for runs and tests: dashboard (and its ad image), profile, feedback, billing and IP info, state in memory.
package com.obdelix.lionvpn.stub;

import com.obdelix.lionvpn.utils.JWTUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    public final HttpServer server;
    private final String dashboard;
    /** Per device id: profile, subscription state, manual payment requests. */
    public final Map<String, JSONObject> profiles = new ConcurrentHashMap<>(), subscriptions = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> payments = new ConcurrentHashMap<>();
    public final List<JSONObject> feedback = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Per device id: the push (FCM) token its last dashboard request carried. */
    public final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    /** Per device id: the ban reason of a banned device; the app version it is offered, when newer than the file's. */
    public final Map<String, String> bans = new ConcurrentHashMap<>();
    public final Map<String, Integer> newVersions = new ConcurrentHashMap<>();

    private StubServer(HttpServer server) throws IOException {
        this.server = server;
        try (InputStream in = StubServer.class.getResourceAsStream("/dashboard.json")) {
            dashboard = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(server);
        HydraPartnerApi.register(server);
        ChatApi.register(server);
        StripeApi.register(server);
        BkashApi.register(server);
        WireGuardApi.register(server);
        server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("lionvpn.stub.port", "8085"));
        System.out.println("Stub server at " + start(port).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks a device's subscription paid; only a test's own call does this. */
    public void setPaid(String deviceId, String productId, int days) throws JSONException {
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        subscriptions.put(deviceId, new JSONObject().put("is_premium_user", true).put("is_google_verified", true)
                .put("product_id", productId).put("payment_method", "google_play")
                .put("premium_buy_time", utc.format(now)).put("premium_end_time", utc.format(now.plusDays(days))));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/ipinfo")) {
                send(ex, 200, ipInfo(ex.getRemoteAddress().getAddress()));
                return;
            }
            if (path.equals("/ad.png")) {
                try (InputStream in = StubServer.class.getResourceAsStream("/ad.png")) {
                    send(ex, 200, "image/png", in.readAllBytes());
                }
                return;
            }
            String deviceId = deviceOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (deviceId == null) {
                send(ex, 401, reply(false, "Invalid or expired token", null));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            String method = ex.getRequestMethod();
            switch (method + " " + path) {
                case "GET /home/dashboard":
                    fcmTokens.put(deviceId, String.valueOf(ex.getRequestHeaders().getFirst("fcm")));
                    send(ex, 200, reply(true, "OK", dashboardFor(deviceId)));
                    break;
                case "POST /profile/update": send(ex, 200, updateProfile(deviceId, in)); break;
                case "POST /feedback": send(ex, 200, addFeedback(deviceId, in)); break;
                case "POST /billing/manual-payment": send(ex, 200, addPayment(deviceId, in)); break;
                case "GET /billing/manual-payment":
                    send(ex, 200, reply(true, "OK", new JSONArray(payments.getOrDefault(deviceId, List.of()))));
                    break;
                case "POST /billing/verify-subscription": send(ex, 200, reply(true, "OK", subscriptionOf(deviceId))); break;
                default: send(ex, 404, reply(false, "Not found: " + method + " " + path, null));
            }
        } catch (JSONException e) {
            send(ex, 400, reply(false, "Bad request: " + e.getMessage(), null));
        } finally {
            ex.close();
        }
    }

    private JSONObject dashboardFor(String deviceId) throws JSONException {
        JSONObject data = new JSONObject(dashboard);
        data.getJSONObject("settings").put("baseUrl", url());
        JSONArray ads = data.getJSONArray("custom_ads");
        for (int i = 0; i < ads.length(); i++)
            ads.getJSONObject(i).put("image", url() + ads.getJSONObject(i).getString("image"));
        Integer version = newVersions.get(deviceId);
        if (version != null)
            data.getJSONObject("app_update").put("version_code", version).put("version_name", version / 10 + "." + version % 10);
        JSONObject user = new JSONObject(subscriptionOf(deviceId).toString());
        return data.put("user", user.put("is_banned", bans.containsKey(deviceId)).put("banned_reason", bans.getOrDefault(deviceId, "")));
    }

    private JSONObject subscriptionOf(String deviceId) throws JSONException {
        JSONObject paid = subscriptions.get(deviceId);
        return paid != null ? paid : new JSONObject().put("is_premium_user", false).put("is_google_verified", false)
                .put("product_id", "").put("payment_method", "").put("premium_buy_time", "").put("premium_end_time", "");
    }

    private JSONObject updateProfile(String deviceId, JSONObject in) throws JSONException {
        String name = in.optString("name", "").trim(), email = in.optString("email", "").trim();
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return reply(false, "Name and a valid email are required", null);
        JSONObject profile = new JSONObject().put("device_id", deviceId).put("name", name).put("email", email);
        profiles.put(deviceId, profile);
        return reply(true, "Profile updated", profile);
    }

    private JSONObject addFeedback(String deviceId, JSONObject in) throws JSONException {
        int rating = in.optInt("rating_count", 0);
        if (rating < 1 || rating > 5) return reply(false, "rating_count must be 1 to 5", null);
        JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString()).put("device_id", deviceId)
                .put("rating_count", rating).put("review", in.optString("review", ""))
                .put("name", in.optString("name", "")).put("email", in.optString("email", ""));
        feedback.add(item);
        return reply(true, "Thank you for your feedback", item);
    }

    private JSONObject addPayment(String deviceId, JSONObject in) throws JSONException {
        String txn = in.optString("transaction_id", "").trim();
        JSONObject gateway = null;
        JSONArray gateways = new JSONObject(dashboard).getJSONArray("manual_gateways");
        for (int i = 0; i < gateways.length(); i++)
            if (gateways.getJSONObject(i).optString("id").equals(in.optString("gateway_id"))) gateway = gateways.getJSONObject(i);
        if (gateway == null || txn.isEmpty()) return reply(false, "Unknown gateway or missing transaction id", null);
        JSONObject request = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("method_name", gateway.getString("method_name")).put("transaction_id", txn)
                .put("amount", in.optString("amount", "")).put("days", gateway.optInt("days", 0))
                .put("status", "pending").put("created_at", java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
        payments.computeIfAbsent(deviceId, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(request);
        return reply(true, "Payment request submitted", request);
    }

    /** Location of the caller's address: this machine or a private network; anything else is unknown. */
    private static JSONObject ipInfo(InetAddress addr) throws JSONException {
        String where = addr.isLoopbackAddress() ? "Localhost" : addr.isSiteLocalAddress() ? "Private network" : "Unknown";
        return new JSONObject().put("ip", addr.getHostAddress()).put("city", where).put("region", where)
                .put("country", where.equals("Unknown") ? "" : "Local network").put("countryCode", "")
                .put("isp", where).put("latitude", "0").put("longitude", "0");
    }

    /** The device id of a valid, unexpired HS256 bearer token signed with the app's JWT secret, else null. */
    static String deviceOf(String authorization) {
        try {
            String[] parts = authorization.substring("Bearer ".length()).split("\\.");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(JWTUtil.secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (claims.optLong("exp", 0) < System.currentTimeMillis() / 1000) return null;
            String id = claims.optString("device_id", "");
            return id.isEmpty() ? null : id;
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject reply(boolean success, String message, Object data) {
        try {
            JSONObject o = new JSONObject().put("success", success).put("message", message);
            return data != null ? o.put("data", data) : o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
