/*
 * Turns a raw API response body into JSON text when it can. Text that already parses as JSON
 * passes through unchanged. Text made only of Base64 characters goes to the native decrypt
 * routine, and the result is used only if it parses as JSON. Every failure path returns the input
 * unchanged, so any body can be passed through safely. isApiEndpoint uses the native base URL to
 * decide which URLs belong to the API.
 */
package com.obdelix.lionvpn.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiResponseDecryptor {
    public static Bridge bridge;
    
    /**
     * Lazily creates one shared Bridge; synchronized so two first calls at the same time do not
     * each create one.
     */
    public static synchronized Bridge getBridge() {
        if (bridge == null) {
            bridge = new Bridge();
        }
        return bridge;
    }

    public static boolean isJsonString(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        
        str = str.trim();
        // The prefix test skips parsing for plain text, and the parse then confirms the shape, so
        // "{abc" still returns false.
        if (!str.startsWith("{") && !str.startsWith("[")) {
            return false;
        }

        try {
            if (str.startsWith("{")) {
                new JSONObject(str);
            } else {
                new JSONArray(str);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean isApiEndpoint(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        String apiBaseUrl = getBridge().getAPIBaseURL();
        
        // A URL under the base URL is still rejected when it mentions an IP lookup, e.g. base +
        // "/ip/check" returns false.
        return url.startsWith(apiBaseUrl) && 
               !url.contains("/ip") && 
               !url.contains("ipinfo") && 
               !url.contains("ipapi") &&
               !url.contains("geoip");
    }

    public static boolean isBase64Like(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        
        String trimmed = str.trim();
        
        // JSON punctuation rules the text out before the regex runs; the regex accepts "=" in any
        // position, not only as trailing padding.
        if (trimmed.contains("{") || trimmed.contains("}") || 
            trimmed.contains(":") || trimmed.contains("[") || trimmed.contains("]")) {
            return false;
        }
        
        return trimmed.matches("^[A-Za-z0-9+/=]+$");
    }

    public static String decryptIfEncrypted(String response) {
        if (response == null || response.isEmpty()) {
            return response;
        }

        if (isJsonString(response)) {
            return response;
        }

        if (!isBase64Like(response)) {
            return response;
        }

        try {
            Bridge bridge = getBridge();
            String decrypted = bridge.aesDecrypt(response.trim());

            if (decrypted != null && !decrypted.isEmpty()) {
                if (isJsonString(decrypted)) {
                    return decrypted;
                } else {
                    // Decrypted text is not JSON: keep the original response
                    return response;
                }
            }
        } catch (Exception e) {
            return response;
        }

        return response;
    }
}
