/*
 * Posts JSON to the backend's bKash routes on a new background thread for each request, and posts
 * each parsed reply, or null, to the LiveData of that step. Request bodies read the shared
 * Constants: amount for create, and paymentIDBkash for execute and query. When sessionIdToken is
 * set, it goes out as the Authorization header of every call. Callers must fill those fields
 * before the matching call, because nothing here chains the steps or stores the token.
 */
package com.obdelix.lionvpn.bkashpayment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.obdelix.lionvpn.bkashpayment.model.response.CreatePaymentResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.ExecutePaymentResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.GrantTokenResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.QueryPaymentResponse;
import com.obdelix.lionvpn.utils.Bridge;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * bKash tokenized checkout through the app backend (base URL from Bridge): grant token, create,
 * execute and query a payment. Each answer (null when the call fails) reaches its LiveData.
 */
public class HomeViewModel extends ViewModel {
    /**
     * One client serves all four calls, so they share its connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final MutableLiveData<GrantTokenResponse> grantToken = new MutableLiveData<>();
    private final MutableLiveData<CreatePaymentResponse> createPayment = new MutableLiveData<>();
    private final MutableLiveData<ExecutePaymentResponse> executePayment = new MutableLiveData<>();
    private final MutableLiveData<QueryPaymentResponse> queryPayment = new MutableLiveData<>();

    public LiveData<GrantTokenResponse> getGrantTokenObserver() { return grantToken; }
    public LiveData<CreatePaymentResponse> getCreatePaymentObserver() { return createPayment; }
    public LiveData<ExecutePaymentResponse> getExecutePaymentObserver() { return executePayment; }
    public LiveData<QueryPaymentResponse> getQueryPaymentObserver() { return queryPayment; }

    public void grantTokenApiCall() { call("token/grant", new JSONObject(), GrantTokenResponse.class, grantToken); }

    public void createPaymentApiCall() {
        try {
            call("create", new JSONObject().put("amount", Constants.amount).put("currency", "BDT").put("intent", "sale"),
                    CreatePaymentResponse.class, createPayment);
        } catch (Exception e) {
            // setValue, unlike the postValue in call, delivers synchronously and must run on the
            // main thread, so this method must be called from there.
            createPayment.setValue(null);
        }
    }

    public void executePaymentApiCall() { call("execute", payment(), ExecutePaymentResponse.class, executePayment); }

    public void queryPaymentApiCall() { call("payment/status", payment(), QueryPaymentResponse.class, queryPayment); }

    /**
     * When paymentIDBkash is null, JSONObject.put removes the key instead of failing, so the body
     * becomes {}.
     */
    private static JSONObject payment() {
        JSONObject body = new JSONObject();
        try {
            body.put("paymentID", Constants.paymentIDBkash);
        } catch (Exception ignored) {
        }
        return body;
    }

    /**
     * Runs on its own thread because OkHttp's execute blocks, and postValue hands the result back
     * to the main thread. A thrown error, a non-2xx status or a missing body leaves result null,
     * and that null is still posted, so observers must handle it.
     */
    private <T> void call(String path, JSONObject body, Class<T> type, MutableLiveData<T> target) {
        new Thread(() -> {
            T result = null;
            try {
                Request.Builder request = new Request.Builder().url(new Bridge().getAPIBaseURL() + "/billing/bkash/" + path)
                        .post(RequestBody.create(body.toString(), MediaType.parse("application/json")));
                if (Constants.sessionIdToken != null) request.header("Authorization", Constants.sessionIdToken);
                // try-with-resources closes the response, which releases its connection.
                try (Response response = client.newCall(request.build()).execute()) {
                    if (response.isSuccessful() && response.body() != null)
                        result = new Gson().fromJson(response.body().string(), type);
                }
            } catch (Exception e) {
                e.getMessage();
            }
            target.postValue(result);
        }).start();
    }
}
