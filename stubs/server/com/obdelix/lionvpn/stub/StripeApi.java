// Stub of the backend's Stripe endpoints: payment intents kept in memory per device; no card is ever charged here, so none leaves requires_payment_method.
package com.obdelix.lionvpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class StripeApi {
    static void register(HttpServer server) {
        Map<String, JSONObject> intents = new ConcurrentHashMap<>(); // payment intents of this server by id
        server.createContext("/billing/stripe-create-payment-intent", ex -> handle(ex, intents, true));
        server.createContext("/billing/stripe-verify-payment/", ex -> handle(ex, intents, false));
    }

    private static void handle(HttpExchange ex, Map<String, JSONObject> intents, boolean create) throws IOException {
        try {
            String deviceId = StubServer.deviceOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (deviceId == null) {
                StubServer.send(ex, 401, StubServer.reply(false, "Invalid or expired token", null));
            } else if (create) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
                if (in.optInt("amount_cents", 0) <= 0 || in.optString("currency", "").isEmpty()) {
                    StubServer.send(ex, 200, StubServer.reply(false, "amount_cents and currency are required", null));
                    return;
                }
                // The id is generated locally. Stripe's servers hold no payment intent with this
                // id or client secret, unlike intents created through Stripe's API.
                String id = "pi_" + UUID.randomUUID().toString().replace("-", "");
                intents.put(id, new JSONObject().put("device_id", deviceId).put("status", "requires_payment_method")
                        .put("amount_cents", in.getInt("amount_cents")).put("currency", in.getString("currency")));
                StubServer.send(ex, 200, StubServer.reply(true, "OK", new JSONObject().put("paymentIntentId", id)
                        .put("clientSecret", id + "_secret_" + UUID.randomUUID().toString().replace("-", ""))));
            } else {
                String id = ex.getRequestURI().getPath().substring("/billing/stripe-verify-payment/".length());
                JSONObject intent = intents.get(id);
                if (intent == null || !intent.getString("device_id").equals(deviceId))
                    StubServer.send(ex, 404, StubServer.reply(false, "Unknown payment", null));
                else
                    StubServer.send(ex, 200, StubServer.reply(true, "OK", new JSONObject().put("status", intent.getString("status"))
                            .put("is_premium_activated", false)));
            }
        } catch (JSONException e) {
            StubServer.send(ex, 400, StubServer.reply(false, "Bad request: " + e.getMessage(), null));
        } finally {
            ex.close();
        }
    }
}
