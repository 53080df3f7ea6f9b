// Stand-in for the AI chat service on the stub server: POST /ai/chat answers from the conversation it is sent.
package com.obdelix.lionvpn.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ChatApi {
    public static void register(HttpServer server) {
        server.createContext("/ai/chat", ChatApi::chat);
    }

    /** Replies to the last user message, quoting it and counting the user's turns; a bearer token and a user message are required. */
    private static void chat(HttpExchange ex) throws IOException {
        JSONObject out = new JSONObject();
        int code = 200;
        try {
            if (StubServer.deviceOf(ex.getRequestHeaders().getFirst("Authorization")) == null) {
                code = 401;
                out.put("success", false).put("message", "Invalid or expired token");
            } else {
                JSONArray messages = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
                String last = null;
                int turns = 0;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    if (m.optString("role").equals("user")) { last = m.optString("content").trim(); turns++; }
                }
                if (last == null || last.isEmpty()) {
                    code = 400;
                    out.put("success", false).put("message", "No user message");
                } else {
                    out.put("success", true).put("data", new JSONObject().put("reply", "You asked: \"" + last + "\" (question " + turns + ")"));
                }
            }
        } catch (Exception e) {
            code = 400;
            out = new JSONObject(java.util.Map.of("success", false, "message", "Bad request: " + e.getMessage()));
        }
        StubServer.send(ex, code, out);
    }
}
