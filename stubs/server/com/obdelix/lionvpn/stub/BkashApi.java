// Stub of the backend's bKash checkout (/billing/bkash/*): grants id tokens and keeps payments in memory; its hosted checkout page can take no payment, so every payment ends Canceled and none is ever completed.
package com.obdelix.lionvpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class BkashApi {
    private static final String ROOT = "/billing/bkash/";

    static void register(HttpServer server) {
        Set<String> tokens = ConcurrentHashMap.newKeySet(); // id tokens this server granted
        Map<String, JSONObject> payments = new ConcurrentHashMap<>(); // payments of this server by paymentID
        server.createContext(ROOT, ex -> handle(ex, tokens, payments));
    }

    private static void handle(HttpExchange ex, Set<String> tokens, Map<String, JSONObject> payments) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(ROOT.length());
            String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + ROOT;
            // The real bKash grant-token call checks the merchant's username, password, app key
            // and secret and also returns a refresh token and expiry. This stub checks none of
            // them and issues a new id token to any request.
            if (path.equals("token/grant")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                StubServer.send(ex, 200, status("0000", "Successful").put("id_token", token).put("token_type", "Bearer"));
                return;
            }
            if (path.equals("checkout")) {
                // The customer's page: no wallet can pay here, so the payment is cancelled and the page returns to the callback.
                String id = paymentIdOf(ex.getRequestURI().getQuery());
                JSONObject payment = payments.get(id);
                if (payment != null && payment.getString("transactionStatus").equals("Initiated"))
                    payment.put("transactionStatus", "Canceled");
                ex.getResponseHeaders().set("Location", base + "callback?paymentID=" + id + "&status=" + (payment != null ? "cancel" : "failure"));
                ex.sendResponseHeaders(302, -1);
                return;
            }
            if (path.equals("callback")) {
                StubServer.send(ex, 200, "text/html; charset=utf-8",
                        ("<html><body>bKash payment " + paymentIdOf(ex.getRequestURI().getQuery()) + "</body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")))) {
                StubServer.send(ex, 401, status("2079", "Invalid token"));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isBlank() ? new JSONObject() : new JSONObject(body);
            JSONObject payment = payments.get(in.optString("paymentID"));
            switch (path) {
                // The real bKash create call also takes a payer reference, callback URL and mode.
                // This stub reads only amount, currency and intent, and it ignores any callback
                // URL: its checkout page always redirects to its own callback path.
                case "create":
                    if (!(in.optDouble("amount", 0) > 0) || !in.optString("currency").equals("BDT")) {
                        StubServer.send(ex, 200, status("2007", "Invalid amount or currency"));
                        return;
                    }
                    String id = "TR" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
                    payments.put(id, new JSONObject().put("amount", in.getString("amount")).put("currency", "BDT")
                            .put("intent", in.optString("intent")).put("transactionStatus", "Initiated"));
                    StubServer.send(ex, 200, status("0000", "Successful").put("paymentID", id)
                            .put("bkashURL", base + "checkout?paymentID=" + id).put("amount", in.getString("amount")));
                    break;
                case "execute":
                    // Only a payment the customer authorised on the checkout page executes; that page authorises none.
                    StubServer.send(ex, 200, payment == null ? status("2023", "Invalid payment ID")
                            : status("2056", "Invalid payment state: " + payment.getString("transactionStatus")));
                    break;
                case "payment/status":
                    StubServer.send(ex, 200, payment == null ? status("2023", "Invalid payment ID")
                            : status("0000", "Successful").put("paymentID", in.getString("paymentID"))
                            .put("transactionStatus", payment.getString("transactionStatus")).put("amount", payment.getString("amount")));
                    break;
                default:
                    StubServer.send(ex, 404, status("404", "Not found: " + path));
            }
        } catch (JSONException e) {
            StubServer.send(ex, 400, StubServer.reply(false, "Bad request: " + e.getMessage(), null));
        } finally {
            ex.close();
        }
    }

    private static String paymentIdOf(String query) {
        for (String pair : String.valueOf(query).split("&"))
            if (pair.startsWith("paymentID=")) return pair.substring("paymentID=".length());
        return "";
    }

    /** bKash answers carry statusCode "0000" on success; any other code is an error. */
    private static JSONObject status(String code, String message) throws JSONException {
        return new JSONObject().put("statusCode", code).put("statusMessage", message);
    }
}
