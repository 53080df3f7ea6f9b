// Stub of the backend's server list and WireGuard peer registration (GET /servers, GET /servers/{id}/config, POST /wireguard/{id}/register|disconnect), servers from servers.json.
package com.obdelix.lionvpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WireGuardApi {
    private final JSONArray servers;
    /** This server's own key pair (one for every WireGuard server it plays). */
    private final KeyPair serverKeys = new KeyPair();
    /** Per server id: registered client public key -> {device_id, address}. */
    private final Map<Long, Map<String, JSONObject>> peers = new ConcurrentHashMap<>();

    private WireGuardApi() throws IOException, JSONException {
        try (InputStream in = WireGuardApi.class.getResourceAsStream("/servers.json")) {
            servers = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("servers");
        }
    }

    public static void register(HttpServer server) {
        try {
            WireGuardApi api = new WireGuardApi();
            server.createContext("/servers", api::handle);
            server.createContext("/wireguard/", api::handle);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("servers.json not readable", e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            String query = ex.getRequestURI().getQuery();
            if (path[0].equals("servers") && path.length == 1) {
                String protocol = query != null && query.startsWith("protocol=") && query.length() > 9 ? query.substring(9) : null;
                JSONArray list = new JSONArray();
                for (int i = 0; i < servers.length(); i++)
                    if (protocol == null || protocol.equals(servers.getJSONObject(i).getString("protocol"))) list.put(servers.getJSONObject(i));
                StubServer.send(ex, 200, new JSONObject().put("servers", list));
                return;
            }
            JSONObject server = path.length == 3 ? find(Long.parseLong(path[1])) : null;
            if (server == null) {
                StubServer.send(ex, 404, StubServer.reply(false, "No such server", null));
            } else if (path[0].equals("servers") && path[2].equals("config")) {
                StubServer.send(ex, 200, new JSONObject().put("dns", server.optString("dns", null)).put("dnsForced", server.optBoolean("dnsForced"))
                        .put("configs", server.optJSONArray("configs") != null ? server.getJSONArray("configs") : new JSONArray()));
            } else if (path[0].equals("wireguard") && server.has("wireguard") && ex.getRequestMethod().equals("POST")) {
                JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (path[2].equals("register")) register(ex, server, in);
                else if (path[2].equals("disconnect")) disconnect(ex, server.getLong("id"), in);
                else StubServer.send(ex, 404, StubServer.reply(false, "Not found", null));
            } else {
                StubServer.send(ex, 404, StubServer.reply(false, "Not found", null));
            }
        } catch (JSONException | NumberFormatException e) {
            StubServer.send(ex, 400, StubServer.reply(false, "Bad request: " + e.getMessage(), null));
        } finally {
            ex.close();
        }
    }

    private JSONObject find(long id) throws JSONException {
        for (int i = 0; i < servers.length(); i++) if (servers.getJSONObject(i).getLong("id") == id) return servers.getJSONObject(i);
        return null;
    }

    /** Takes the client's public key, gives it the next free address (the same one again for a key it knows) and returns this server's side. */
    private void register(HttpExchange ex, JSONObject server, JSONObject in) throws IOException, JSONException {
        String clientKey = in.optString("public_key", ""), deviceId = in.optString("device_id", "");
        try {
            Key.fromBase64(clientKey);
        } catch (KeyFormatException e) {
            StubServer.send(ex, 400, StubServer.reply(false, "public_key is not a WireGuard key", null));
            return;
        }
        if (deviceId.isBlank()) {
            StubServer.send(ex, 400, StubServer.reply(false, "device_id is required", null));
            return;
        }
        JSONObject wg = server.getJSONObject("wireguard");
        Map<String, JSONObject> registered = peers.computeIfAbsent(server.getLong("id"), k -> new ConcurrentHashMap<>());
        JSONObject peer;
        synchronized (registered) {
            peer = registered.get(clientKey);
            if (peer == null) {
                String net = wg.getString("dns").substring(0, wg.getString("dns").lastIndexOf('.') + 1);
                peer = new JSONObject().put("device_id", deviceId).put("address", net + (registered.size() + 2) + "/32");
                registered.put(clientKey, peer);
            }
        }
        StubServer.send(ex, 200, new JSONObject().put("address", peer.getString("address")).put("dns", wg.getString("dns"))
                .put("mtu", wg.getInt("mtu")).put("publicKey", serverKeys.getPublicKey().toBase64()).put("endpoint", wg.getString("endpoint"))
                .put("allowedIps", wg.getString("allowedIps")).put("persistentKeepalive", wg.getInt("persistentKeepalive")));
    }

    /** Drops the device's peer; 404 when that key is not registered for this device. */
    private void disconnect(HttpExchange ex, long serverId, JSONObject in) throws IOException, JSONException {
        Map<String, JSONObject> registered = peers.getOrDefault(serverId, Map.of());
        JSONObject peer = registered.get(in.optString("public_key", ""));
        if (peer == null || !peer.getString("device_id").equals(in.optString("device_id"))) {
            StubServer.send(ex, 404, StubServer.reply(false, "No such peer", null));
            return;
        }
        registered.remove(in.getString("public_key"));
        StubServer.send(ex, 200, StubServer.reply(true, "Peer removed", null));
    }
}
