// Stub of the Hydra partner API the bundled VPN SDK calls (/user/login, /locations, /provide, /verify, /current, /logout, /config/token, /config/check): tokens and VPN credentials it issued, locations from hydra-locations.json.
package com.obdelix.lionvpn.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HydraPartnerApi {
    private static final long CREDENTIALS_TTL_MS = 60 * 60 * 1000L;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonObject locations;
    /** Issued access token -> subscriber; subscriber per carrier and device. */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> subscribers = new ConcurrentHashMap<>();
    /** Issued VPN username -> credentials (password, expire_time). */
    private final Map<String, JsonObject> credentials = new ConcurrentHashMap<>();
    /** Issued config API token -> subscriber. This server holds no config sections. */
    private final Map<String, JsonObject> configTokens = new ConcurrentHashMap<>();

    private HydraPartnerApi(HttpServer server) throws IOException {
        this.server = server;
        try (InputStream in = HydraPartnerApi.class.getResourceAsStream("/hydra-locations.json")) {
            locations = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    public static void register(HttpServer server) {
        HydraPartnerApi api;
        try {
            api = new HydraPartnerApi(server);
        } catch (IOException e) {
            throw new IllegalStateException("hydra-locations.json not readable", e);
        }
        server.createContext("/user/", api::handle);
        server.createContext("/config/", api::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/config/")) {
                config(ex, path);
                return;
            }
            switch (ex.getRequestMethod() + " " + path) {
                case "POST /user/login": login(ex, params); break;
                case "GET /user/verify": verify(ex, params); break;
                case "GET /user/locations": if (subscriber(ex) != null) send(ex, 200, locations); break;
                case "GET /user/provide": provide(ex, params); break;
                case "GET /user/current": current(ex); break;
                case "GET /user/logout": logout(ex); break;
                default: send(ex, 404, error("NOT_FOUND", path));
            }
        } catch (RuntimeException e) {
            send(ex, 500, error("INTERNAL_SERVER_ERROR", String.valueOf(e.getMessage())));
        }
    }

    private void login(HttpExchange ex, Map<String, String> params) throws IOException {
        String method = params.getOrDefault("auth_method", ""), carrier = params.getOrDefault("carrier_id", ""), device = params.getOrDefault("device_id", "");
        if (!"anonymous".equals(method)) { send(ex, 400, error("UNSUPPORTED_AUTH_METHOD", method)); return; }
        if (carrier.isEmpty() || !carrierAllowed(carrier)) { send(ex, 400, error("INVALID_CARRIER", "unknown carrier '" + carrier + "'")); return; }
        if (device.isEmpty()) { send(ex, 400, error("INVALID_DEVICE", "device_id is required")); return; }
        JsonObject subscriber = subscribers.computeIfAbsent(carrier + "/" + device, k -> {
            JsonObject s = new JsonObject();
            s.addProperty("id", subscribers.size() + 1);
            s.addProperty("carrier_id", carrier);
            s.addProperty("auth_method", method);
            s.addProperty("registration_time", System.currentTimeMillis());
            s.addProperty("locale", params.getOrDefault("locale", ""));
            return s;
        });
        tokens.values().removeIf(s -> s == subscriber);
        String token = UUID.randomUUID().toString();
        tokens.put(token, subscriber);
        JsonObject body = ok();
        body.addProperty("access_token", token);
        body.add("subscriber", subscriber);
        send(ex, 200, body);
    }

    /** Carriers from the setting lionvpn.hydra.carriers (comma separated); any non-empty carrier when unset. */
    private static boolean carrierAllowed(String carrier) {
        String allowed = System.getProperty("lionvpn.hydra.carriers", "");
        return allowed.isEmpty() || java.util.Arrays.asList(allowed.split(",")).contains(carrier);
    }

    private void config(HttpExchange ex, String path) throws IOException {
        JsonObject body = "POST".equals(ex.getRequestMethod())
                ? GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class) : new JsonObject();
        if (path.equals("/config/token")) {
            JsonObject subscriber = tokens.get(body.has("auth_token") ? body.get("auth_token").getAsString() : "");
            if (subscriber == null) { send(ex, 401, error("NOT_AUTHORIZED", "invalid auth_token")); return; }
            long now = System.currentTimeMillis();
            JsonObject token = ok();
            token.addProperty("token", UUID.randomUUID().toString());
            token.addProperty("creation_time", now);
            token.addProperty("expire_time", now + CREDENTIALS_TTL_MS);
            configTokens.put(token.get("token").getAsString(), subscriber);
            send(ex, 200, token);
        } else if (path.equals("/config/check")) {
            if (configTokens.get(bearer(ex)) == null) { send(ex, 401, error("NOT_AUTHORIZED", "invalid config token")); return; }
            JsonObject configs = new JsonObject();
            if (body.has("configs")) {
                JsonObject missing = new JsonObject();
                missing.addProperty("error", "NOT_FOUND");
                for (String section : body.getAsJsonObject("configs").keySet()) configs.add(section, missing);
            }
            JsonObject answer = ok();
            answer.add("configs", configs);
            answer.addProperty("ttl", 900);
            send(ex, 200, answer);
        } else {
            send(ex, 404, error("NOT_FOUND", path));
        }
    }

    private void provide(HttpExchange ex, Map<String, String> params) throws IOException {
        if (subscriber(ex) == null) return;
        String wanted = params.getOrDefault("location", "");
        JsonObject location = null;
        for (JsonElement e : locations.getAsJsonArray("locations")) {
            JsonObject l = e.getAsJsonObject();
            boolean match = wanted.isEmpty() || wanted.equals(l.get("name").getAsString())
                    || wanted.equalsIgnoreCase(l.getAsJsonObject("labels").get("country").getAsString());
            if (match && "OK".equals(l.get("status").getAsString())) { location = l; break; }
        }
        if (location == null) { send(ex, 400, error("INVALID_LOCATION", "no available location '" + wanted + "'")); return; }
        long now = System.currentTimeMillis();
        JsonObject issued = ok();
        issued.addProperty("protocol", params.getOrDefault("type", "hydra"));
        issued.addProperty("username", UUID.randomUUID().toString());
        issued.addProperty("password", UUID.randomUUID().toString());
        issued.addProperty("create_time", now);
        issued.addProperty("expire_time", now + CREDENTIALS_TTL_MS);
        issued.addProperty("client_ip", ex.getRemoteAddress().getAddress().getHostAddress());
        issued.addProperty("user_country", location.getAsJsonObject("labels").get("country").getAsString());
        JsonObject vpnServer = new JsonObject();
        vpnServer.addProperty("name", location.get("name").getAsString());
        vpnServer.addProperty("address", server.getAddress().getAddress().getHostAddress());
        vpnServer.addProperty("port", server.getAddress().getPort());
        vpnServer.add("country", location.getAsJsonObject("labels").get("country"));
        JsonArray servers = new JsonArray();
        servers.add(vpnServer);
        issued.add("servers", servers);
        credentials.put(issued.get("username").getAsString(), issued);
        send(ex, 200, issued);
    }

    /** The VPN server's session check: the credentials must be issued here and not expired. */
    private void verify(HttpExchange ex, Map<String, String> params) throws IOException {
        JsonObject issued = credentials.get(params.getOrDefault("username", ""));
        if (issued == null || !issued.get("password").getAsString().equals(params.get("password"))) {
            send(ex, 401, error("NOT_AUTHORIZED", "unknown credentials"));
        } else if (issued.get("expire_time").getAsLong() < System.currentTimeMillis()) {
            send(ex, 401, error("NOT_AUTHORIZED", "credentials expired"));
        } else {
            send(ex, 200, ok());
        }
    }

    private void current(HttpExchange ex) throws IOException {
        JsonObject subscriber = subscriber(ex);
        if (subscriber == null) return;
        JsonObject body = ok();
        body.add("subscriber", subscriber);
        send(ex, 200, body);
    }

    private void logout(HttpExchange ex) throws IOException {
        if (subscriber(ex) == null) return;
        tokens.remove(bearer(ex));
        send(ex, 200, ok());
    }

    /** The subscriber of the request's bearer token, or null after answering 401. */
    private JsonObject subscriber(HttpExchange ex) throws IOException {
        JsonObject subscriber = tokens.get(bearer(ex));
        if (subscriber == null) send(ex, 401, error("NOT_AUTHORIZED", "invalid access token"));
        return subscriber;
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", "OK");
        return o;
    }

    private static JsonObject error(String result, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        StubServer.send(ex, code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
