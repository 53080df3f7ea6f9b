package com.obdelix.lionvpn.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HS256 JSON Web Tokens for the backend's Bearer header: the given claims plus iat and exp
 * (now + expirySeconds). The key comes from a setting: env LIONVPN_JWT_SECRET, else system
 * property lionvpn.jwt.secret, else the local stub server's default.
 */
public class JWTUtil {

    public static String secret() {
        String env = System.getenv("LIONVPN_JWT_SECRET");
        return env != null && !env.isEmpty() ? env : System.getProperty("lionvpn.jwt.secret", "local-stub-secret");
    }

    public String createToken(JSONObject claims, int expirySeconds) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject(claims != null ? claims.toString() : "{}");
            payload.put("iat", now);
            payload.put("exp", now + expirySeconds);
            String signingInput = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signingInput + "." + encode(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("JWT signing failed", e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
