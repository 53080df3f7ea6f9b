package com.obdelix.lionvpn.network;

import com.obdelix.lionvpn.utils.ApiResponseDecryptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Network interceptor that decrypts API responses
 * when they are encrypted
 */
public class DecryptionInterceptor implements Interceptor {

    /**
     * Non-2xx responses, responses with no body, and URLs that are not API endpoints pass through
     * unchanged.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // Get the original response
        Response originalResponse = chain.proceed(chain.request());

        String url = chain.request().url().toString();

        // Only process API responses and if successful
        if (!originalResponse.isSuccessful() || originalResponse.body() == null) {
            return originalResponse;
        }

        // Check if this is an API endpoint we should decrypt
        if (!ApiResponseDecryptor.isApiEndpoint(url)) {
            return originalResponse;
        }

        try {
            // Read the response body
            String responseBody = originalResponse.body().string();

            if (responseBody == null || responseBody.isEmpty()) {
                return originalResponse.newBuilder()
                        .body(ResponseBody.create("", originalResponse.body().contentType()))
                        .build();
            }

            // Decrypt if needed
            String decryptedBody = ApiResponseDecryptor.decryptIfEncrypted(responseBody);

            // Create new response body with decrypted content
            ResponseBody newBody = ResponseBody.create(
                    decryptedBody,
                    MediaType.parse("application/json; charset=utf-8")
            );

            // Return new response with decrypted body
            return originalResponse.newBuilder()
                    .body(newBody)
                    .build();

        } catch (Exception e) {
            // intercept may throw only IOException, so other failures are wrapped. Callers then
            // see the call fail, and loadDashboard records it as the request error.
            throw new IOException("Failed to process encrypted response: " + e.getMessage(), e);
        }
    }
}
