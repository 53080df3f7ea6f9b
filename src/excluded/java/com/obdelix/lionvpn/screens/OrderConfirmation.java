package com.obdelix.lionvpn.ui;

import M6.N_2;
import M6.k_2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.ads.Uy;
import com.google.android.gms.internal.play_billing.o_2;
import com.razorpay.Checkout;
import com.razorpay.ExternalWalletListener;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;
import com.obdelix.lionvpn.MainActivity;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.bkashpayment.BkashPaymentMethod;
import com.obdelix.lionvpn.bkashpayment.Constants;
import com.obdelix.lionvpn.bkashpayment.HomeViewModel;
import com.obdelix.lionvpn.bkashpayment.model.response.CreatePaymentResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.ExecutePaymentResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.GrantTokenResponse;
import com.obdelix.lionvpn.bkashpayment.model.response.QueryPaymentResponse;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.ConfigRazorPay;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.models.ManualPaymentMethodsInstance;

import g.u_2;

import h2.T_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import q1.B_2;
import q1.D_2;

import u.d_2;
import u.r;

public class OrderConfirmation extends AppCompatActivity implements PaymentResultWithDataListener, ExternalWalletListener {
    private static final String TAG = "OrderConfirmation";
    public static String SKU = "", SUB_NAME = "", SUB_PRICE = "", SUB_USD = "", SUB_DESCRIPTION = "", SUB_DURATION = "", SUB_DAYS = "",
            SUB_DOLLAR_RATE_IND = "", SUB_DOLLAR_RATE_BD = "";
    Helper helper;

    private boolean havePendingManual = false;

    private u.a_2 billingClient;
    List<u.i_2> productDetailsList;

    FrameLayout pay_with_razor, pay_with_bkash, google_play;
    ApiBuilder apiBuilder;
    TextView sub_price, sub_description, sub_title;
    private HomeViewModel viewModel;
    ListView listViewPaymentMethods;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_order_confirmation);

        // Pad the root view by the system bar insets
        ViewCompat.G(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.d(7);
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return insets;
        });

        apiBuilder = new ApiBuilder(OrderConfirmation.this);
        apiBuilder.init();

        TextView manual_payment_method_text = findViewById(R.id.manual_payment_method_text);
        TextView automatic_payment_method_text = findViewById(R.id.automatic_payment_method_text);
        TextView order_confirmation_text = findViewById(R.id.order_confirmation_text);
        ImageView backButton = findViewById(R.id.back_button);
        FrameLayout closeButton = findViewById(R.id.closeButton);

        order_confirmation_text.setText(helper.getTranslatedText("order_confirmation", "Order Confirmation"));
        manual_payment_method_text.setText(helper.getTranslatedText("manual_payment_method", "Manual Payment Methods"));
        automatic_payment_method_text.setText(helper.getTranslatedText("automatic_payment_method", "Automatic Payment Methods"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pay_with_razor = findViewById(R.id.pay_with_razor);
        pay_with_bkash = findViewById(R.id.pay_with_bkash);
        sub_price = findViewById(R.id.sub_price);
        sub_description = findViewById(R.id.sub_description);
        sub_title = findViewById(R.id.sub_title);
        google_play = findViewById(R.id.google_play);
        listViewPaymentMethods = findViewById(R.id.listViewPaymentMethods);
        PaymentMethodAdapter adapter = new PaymentMethodAdapter();
        listViewPaymentMethods.setAdapter(adapter);

        setListViewHeightBasedOnChildren(listViewPaymentMethods);

        if (ConfigRazorPay.RAZOR_PAY_STATUS) {
            pay_with_razor.setVisibility(View.VISIBLE);
        }else {
            pay_with_razor.setVisibility(View.GONE);
        }

        if (Constants.BKASH_STATUS) {
            pay_with_bkash.setVisibility(View.VISIBLE);
        } else {
            pay_with_bkash.setVisibility(View.GONE);
        }

        B_2 pbl = new B_2(9);

        u.l_2 purchasesListener = (billingResult, purchases) -> {
            Log.d(TAG, "onPurchasesUpdated called. Response code: " + billingResult.a);
            if (billingResult.a == 0 && purchases != null) {
                Log.d(TAG, "Purchase successful. Number of purchases: " + purchases.size());
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "Verifying purchase: " + purchase.a());
                    verifySubPurchase(purchase);
                }
            } else {
                Log.e(TAG, "Purchase failed or no purchases. Debug message: " + billingResult.b);
            }
        };

        billingClient = new u.b_2(pbl, OrderConfirmation.this, purchasesListener);
        establishConnection();

        productDetailsList = new ArrayList<>();

        j1.u_2 j1p = new j1.u_2();
        j1p.a = SKU;
        j1p.b = "subs";

        T_2 productList = h2.D_2.E(j1p.a());
        k5.i_2 productListBuilder = new k5.i_2();
        productListBuilder.n(productList);

        j1.o_2 j1m = new j1.o_2(productListBuilder);

        billingClient.a(j1m, (billingResult, list) -> addProductDetails(billingResult, list));

        sub_price.setText(SUB_PRICE);
        sub_title.setText(SUB_NAME);

        sub_description.setText(SUB_DESCRIPTION);

        viewModel = new ViewModelProvider(this).a(HomeViewModel.class);

        pay_with_bkash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float dollar_value = Float.valueOf(SUB_USD);
                float new_value = dollar_value * Float.valueOf(SUB_DOLLAR_RATE_BD);

                Constants.amount = String.format("%.2f", new_value);

                e5.a_2 progressDialog = new e5.a_2(OrderConfirmation.this);
                Dialog dialog = progressDialog.a;
                Context context = progressDialog.b;
                View progressView = LayoutInflater.from(context).inflate(2131558517, null, false);
                ViewDataBinding binding = DataBindingUtil.a.getDataBinder(null, progressView, 2131558517);
                dialog.setContentView(binding.c);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.b();
                ((f5.g_2) binding).l.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.c(context, 2131099716)));
                Constants.pd = progressDialog;
                progressDialog.b();
                Constants.pd.c();

                hideKeyboard();

                grantBkashToken();
            }
        });

        Constants.liveData.setValue(false);
        Constants.liveData.observe(OrderConfirmation.this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (Boolean.TRUE.equals(aBoolean)) {
                    executeBkashPayment();
                    Constants.pd.c();
                    Constants.liveData.setValue(false);
                }
            }
        });

        Checkout.preload(getApplicationContext());

        pay_with_razor.setOnClickListener(v -> startPayment());

        for (int i=0; i<ApiBuilder.manualPurchaseHistoryInstances.size(); i++) {
            String status = ApiBuilder.manualPurchaseHistoryInstances.get(i).getStatus();
            if (status.equals("verifying") || status.equals("cancelled")) {
                havePendingManual = true;
                break;
            }
        }

        google_play.setOnClickListener(v -> launchPurchaseFlow());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public class PaymentMethodAdapter extends BaseAdapter {
        private PaymentMethodAdapter() {}

        @Override
        public int getCount() {
            return ApiBuilder.manualPaymentMethodInstances.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = getLayoutInflater().inflate(R.layout.payment_lv, parent, false);

            FrameLayout cardView = itemView.findViewById(R.id.closeButton);
            ImageView appImage = itemView.findViewById(R.id.app_image);
            TextView appName = itemView.findViewById(R.id.app_name);

            ManualPaymentMethodsInstance manualPaymentMethodsInstance = ApiBuilder.manualPaymentMethodInstances.get(position);

            h5.n_2.d().e(manualPaymentMethodsInstance.getImg_link())
                    .a(appImage);

            appName.setText(manualPaymentMethodsInstance.getMethod_name());

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (havePendingManual) {
                        Uy.q(helper, "pending_purchase_error", "You already have pending purchase, Please contact support!", OrderConfirmation.this, 0);
                    } else {
                        ManualPayment.METHOD_NAME = manualPaymentMethodsInstance.getMethod_name();
                        ManualPayment.IMAGE_LINK = manualPaymentMethodsInstance.getImg_link();
                        ManualPayment.CREDENTIAL = manualPaymentMethodsInstance.getCredential();
                        ManualPayment.INSTRUCTION = manualPaymentMethodsInstance.getInstruction();
                        ManualPayment.STATUS = manualPaymentMethodsInstance.getStatus();
                        ManualPayment.UPDATED_AT = manualPaymentMethodsInstance.getUpdated_at();

                        startActivity(new Intent(OrderConfirmation.this, ManualPayment.class));
                    }
                }
            });

            return itemView;
        }
    }

    public void startPayment() {
        Checkout checkout = new Checkout();
        checkout.setKeyID(ConfigRazorPay.API_KEY);
        checkout.setFullScreenDisable(true);

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Cat VPN");
            options.put("description", SUB_NAME);
            options.put("send_sms_hash", true);
            options.put("allow_rotation", true);
            options.put("image", "https://play-lh.googleusercontent.com/IOu4UnMihLsiq4UNd7-_LxhLbJtkHmc_YZorwqlRbEqxaJehQl8GAcdGSVqHxM4iEX4=w240-h480");
            options.put("currency", "INR");

            float dollar_val_to_friendly = Float.parseFloat(SUB_USD);
            float ind_dollar_val = Float.parseFloat(SUB_DOLLAR_RATE_IND);
            float final_price = dollar_val_to_friendly * ind_dollar_val * 100;

            options.put("amount", String.format("%.0f", final_price));

            JSONObject preFill = new JSONObject();
            preFill.put("email", "");
            preFill.put("contact", "");

            options.put("prefill", preFill);

            options.put("theme.hide_topbar", false);

            checkout.open(this, options);
        } catch(Exception e) {
            Toast.makeText(this, "Error in payment: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        try {
            String sub_id = "Razorpay" + razorpayPaymentId;
            String deviceId = helper.getDeviceId();

            apiBuilder.getApiClient().b(apiBuilder.activatePremium(deviceId, sub_id, SUB_DAYS)).f(new M6.l_2() {
                @Override
                public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                    if (response.A()) {
                        String responseData = response.g.K();
                        try {
                            JSONObject jsonObject = new JSONObject(responseData);
                            String status = jsonObject.getString("status");

                            if (status.contains("200")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Uy.q(helper, "premium_activated", "Activated Premium, Restarting!", OrderConfirmation.this, 0);

                                        startActivity(new Intent(OrderConfirmation.this, MainActivity.class));
                                        finishAndRemoveTask();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                                    }
                                });
                            }

                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    e.printStackTrace();
                                    Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentError(int code, String response, PaymentData paymentData) {
        try {
            showAlertDialog(helper.getTranslatedText("razorpay_payment_failure", "Razorpay Payment Failure!"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class SafeClickListener implements View.OnClickListener {

        private static final long DEBOUNCE_TIME = 1000; // 1 second
        private long lastClickTime = 0;
        private final View.OnClickListener action;

        public SafeClickListener(View.OnClickListener action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if (SystemClock.elapsedRealtime() - lastClickTime < DEBOUNCE_TIME) {
                return; // Ignore multiple clicks within DEBOUNCE_TIME
            }
            lastClickTime = SystemClock.elapsedRealtime();
            action.onClick(v);
        }
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);

        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onExternalWalletSelected(String s, PaymentData paymentData) {}

    private void establishConnection() {
        billingClient.c(new u.c_2() {
            @Override
            public void onBillingSetupFinished(@NonNull u.e billingResult) {
                if (billingResult.a == 0) {
                    Log.d(TAG, "Billing client successfully set up");
                    queryProductDetails();
                } else {
                    Log.e(TAG, "Billing setup error: " + billingResult.b);
                    showBillingSetupError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
                establishConnection();
            }
        });
    }

    private void showBillingSetupError() {
        Uy.q(helper, "failed_to_setup_billing", "Failed to set up billing. Please try again later."
                , OrderConfirmation.this, 0);
    }

    private void queryProductDetails() {
        j1.u_2 j1p = new j1.u_2();
        j1p.a = SKU;
        j1p.b = "subs";

        T_2 productList = h2.D_2.E(j1p.a());
        k5.i_2 productListBuilder = new k5.i_2();
        productListBuilder.n(productList);

        j1.o_2 j1m = new j1.o_2(productListBuilder);

        billingClient.a(j1m, (billingResult, list) -> onProductDetailsQueried(billingResult, list));
    }

    private void onProductDetailsQueried(u.e billingResult, List<u.i_2> productDetailsList) {
        if (billingResult.a == 0 && productDetailsList != null && !productDetailsList.isEmpty()) {
            this.productDetailsList.clear();
            this.productDetailsList.addAll(productDetailsList);
            Log.d(TAG, "Product details query successful. Products: " + productDetailsList.size());

            u.i_2 product = productDetailsList.get(0);

            String originalPrice = ((u.g_2) ((u.h_2) product.h.get(0)).b.a.get(0)).a;

            runOnUiThread(() -> sub_price.setText(originalPrice));
        } else {
            Log.e(TAG, "Product details query failed. Error: " + billingResult.b);
            runOnUiThread(() -> showBillingSetupError());
        }
    }

    private void launchPurchaseFlow() {
        if (productDetailsList.isEmpty()) {
            Log.e(TAG, "Product details list is empty");
            Uy.q(helper, "failed_to_setup_billing", "Failed to set up billing. Please try again later."
                    , OrderConfirmation.this, 0);
            return;
        }

        u.i_2 productDetails = productDetailsList.get(0);

        t2.c_2 paramsBuilder = new t2.c_2();
        paramsBuilder.a = productDetails;

        if (productDetails.a() != null) {
            String offerToken = productDetails.a().a;
            if (offerToken != null) {
                paramsBuilder.b = offerToken;
            }
        }

        String offerToken = ((u.h_2) productDetails.h.get(0)).a;
        if (TextUtils.isEmpty(offerToken)) {
            throw new IllegalArgumentException("offerToken can not be empty");
        }
        paramsBuilder.b = offerToken;

        u.i_2 d = (u.i_2) paramsBuilder.a;
        if (d == null) {
            throw new NullPointerException(
                    "ProductDetails is required for constructing ProductDetailsParams.");
        }
        if ((d.h != null) && paramsBuilder.b == null) {
            throw new NullPointerException(
                    "offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }

        List<d_2> productDetailsParamsList = Arrays.asList(new d_2(paramsBuilder));
        ArrayList paramsList = new ArrayList(productDetailsParamsList);
        boolean isEmpty = paramsList.isEmpty();
        if (isEmpty) {
            throw new IllegalArgumentException(
                    "Details of the products must be provided.");
        }
        d_2 productDetailsParams1 = (d_2) paramsList.get(0);

        for (int i = 0; i < paramsList.size(); i++) {
            d_2 productDetailsParams2 = (d_2) paramsList.get(i);
            if (productDetailsParams2 == null) {
                throw new IllegalArgumentException(
                        "ProductDetailsParams cannot be null.");
            }

            if (i == 0) {
                continue;
            }

            u.i_2 d3 = productDetailsParams2.a;
            String productType3 = d3.d;
            String productType1 = productDetailsParams1.a.d;

            if (!productType3.equals(productType1)
                    && !d3.d
                    .equals("play_pass_subs")) {
                throw new IllegalArgumentException(
                        "All products should have same ProductType.");
            }
        }

        String packageName = productDetailsParams1.a.b.optString("packageName");
        Iterator it = paramsList.iterator();

        while (true) {
            if (it.hasNext()) {
                d_2 productDetailsParams3 = (d_2) it.next();
                if (!productDetailsParams1.a
                        .d.equals(
                                "play_pass_subs")
                        && !productDetailsParams3.a.d
                        .equals(
                                "play_pass_subs")
                        && !packageName.equals(
                        productDetailsParams3.a.b.optString(
                                "packageName"))) {
                    throw new IllegalArgumentException(
                            "All products must have the same package name.");
                }
            } else {
                break;
            }
        }

        O6.c_2 purchaseParams = new O6.c_2();
        purchaseParams.b = !isEmpty && !((d_2) paramsList.get(0)).a.b.optString(
                "packageName").isEmpty();

        int i = 0;
        if (!TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)) {
            i = 1;
        }

        boolean isEmpty1 = TextUtils.isEmpty(null);

        if (i != 0 && !isEmpty1) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        purchaseParams.c = new D_2(8);
        purchaseParams.e = new ArrayList();

        purchaseParams.d = com.google.android.gms.internal.play_billing.e.x(paramsList);

        u.e billingResult2;

        u.b_2 bc = (u.b_2) billingClient;

        if (bc.d == null) {
            billingResult2 = r.q;
            bc.i(u.p_2.a(12, 2, billingResult2));
        } else if (bc.d.c == null) {
            billingResult2 = r.q;
            bc.i(u.p_2.a(12, 2, billingResult2));
        } else if (!bc.d()) {
            billingResult2 = r.j;
            bc.i(u.p_2.a(2, 2, billingResult2));
            bc.f(billingResult2);
        } else {

            ArrayList skuDetailsParamsList = new ArrayList();
            skuDetailsParamsList.addAll((ArrayList) purchaseParams.e);
            com.google.android.gms.internal.play_billing.e immutableParamsList = (com.google.android.gms.internal.play_billing.e) purchaseParams.d;

            Iterator skuIterator = skuDetailsParamsList.iterator();

            if ((skuIterator.hasNext() ? skuIterator.next() : null) != null) {
                //noinspection unchecked
                throw new ClassCastException();
            }
            Iterator paramsIterator = immutableParamsList.iterator();

            productDetailsParams1 = (d_2) (paramsIterator.hasNext() ? paramsIterator.next() : null);

            u.i_2 productDetails1 = productDetailsParams1.a;
            String SKU = productDetails1.c;
            String PRODUCT_TYPE = productDetails1.d;
            if (PRODUCT_TYPE.equals("subs") && !bc.i) {
                o_2.e("BillingClient",
                        "Current client doesn't support subscriptions.");
                billingResult2 = r.l;
                bc.i(u.p_2.a(9, 2, billingResult2));
                bc.f(billingResult2);
            } else {
                if ((!purchaseParams.b || bc.k)) {
                    if (skuDetailsParamsList.size() > 1 && !bc.o) {
                        o_2.e("BillingClient",
                                "Current client doesn't support multi-item purchases.");
                        billingResult2 = r.m;
                        bc.i(u.p_2.a(19, 2, billingResult2));
                        bc.f(billingResult2);
                    } else if (!immutableParamsList.isEmpty() && !bc.p) {
                        o_2.e("BillingClient",
                                "Current client doesn't support purchases with ProductDetails.");
                        billingResult2 = r.o;
                        bc.i(u.p_2.a(20, 2, billingResult2));
                        bc.f(billingResult2);
                    } else {
                        launchFlow:
                        {
                            Future future;
                            int failureReason;
                            if (bc.k) {
                                boolean hasProrationMode2 = false;
                                String str2 = "";
                                boolean enablePendingPurchases = bc.l;
                                bc.t.getClass();
                                bc.t.getClass();

                                boolean enableAlternativeBilling = bc.u_3;

                                String str5 = bc.b;
                                Bundle bundle = new Bundle();

                                bundle.putString("playBillingLibraryVersion", str5);
                                D_2 p = (D_2) purchaseParams.c;
                                if (!TextUtils.isEmpty(null)) {

                                    bundle.putString("accountId", null);
                                }
                                p = (D_2) purchaseParams.c;
                                if (!TextUtils.isEmpty(null)) {

                                    bundle.putString("obfuscatedProfileId", null);
                                }
                                p = (D_2) purchaseParams.c;
                                if (!TextUtils.isEmpty(null)) {
                                    List listPurchaseTokenList = Arrays.asList(new String[]{null});
                                    ArrayList skusReplaceList = new ArrayList(listPurchaseTokenList);
                                    bundle.putStringArrayList("skusToReplace", skusReplaceList);
                                }
                                p = (D_2) purchaseParams.c;
                                if (!TextUtils.isEmpty(null)) {
                                    D_2 pp3 = (D_2) purchaseParams.c;

                                    bundle.putString("oldSkuPurchaseToken", null);
                                }
                                p = (D_2) purchaseParams.c;
                                if (!TextUtils.isEmpty(null)) {

                                    bundle.putString("oldSkuPurchaseId", null);
                                }
                                p = (D_2) purchaseParams.c;
                                if (!TextUtils.isEmpty(null)) {
                                    D_2 pOriginalExternalTransactionId = (D_2) purchaseParams.c;

                                    bundle.putString("originalExternalTransactionId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {

                                    bundle.putString("paymentsPurchaseParams", null);
                                }
                                if (enablePendingPurchases) {
                                    bundle.putBoolean("enablePendingPurchases", true);
                                }
                                if (enableAlternativeBilling) {
                                    bundle.putBoolean("enableAlternativeBilling", true);
                                }
                                if (!skuDetailsParamsList.isEmpty()) {
                                    ArrayList skuDetailsTokens = new ArrayList();
                                    ArrayList skuListType = new ArrayList();
                                    ArrayList skuSerializedDocid = new ArrayList();
                                    ArrayList additionalSkuList = new ArrayList();
                                    ArrayList additionalSkuType = new ArrayList();

                                    Iterator skuDetailsIterator = skuDetailsParamsList.iterator();

                                    if (skuDetailsIterator.hasNext()) {
                                        throw u_2.b(skuDetailsIterator);
                                    }
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (skuDetailsParamsList.size() > 1) {
                                        ArrayList additionalSkusList = new ArrayList(skuDetailsParamsList.size() - 1);
                                        ArrayList additionalSkuTypesList = new ArrayList(skuDetailsParamsList.size() - 1);
                                        for (int i2 = 1; i2 < skuDetailsParamsList.size(); ++i2) {
                                            skuDetailsParamsList.get(i2).getClass();
                                            //noinspection unchecked
                                            throw new ClassCastException();
                                        }

                                        bundle.putStringArrayList("additionalSkus", additionalSkusList);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypesList);
                                    }
                                } else {
                                    ArrayList additionalSkusList = new ArrayList(immutableParamsList.size() - 1);
                                    ArrayList additionalSkuTypesList = new ArrayList(immutableParamsList.size() - 1);
                                    ArrayList skuDetailsTokens = new ArrayList();
                                    ArrayList offerIdTokenList = new ArrayList();
                                    ArrayList skuSerializedDocIdList = new ArrayList();

                                    for (int i2 = 0; i2 < immutableParamsList.size(); ++i2) {
                                        d_2 productDetailsParams2 = (d_2) immutableParamsList.get(i2);
                                        u.i_2 productDetails2 = productDetailsParams2.a;
                                        if (!productDetails2.f.isEmpty()) {
                                            skuDetailsTokens.add(productDetails2.f);
                                        }
                                        offerIdTokenList.add(productDetailsParams2.b);
                                        if (!TextUtils.isEmpty(productDetails2.g)) {
                                            skuSerializedDocIdList.add(productDetails2.g);
                                        }
                                        if (i2 > 0) {
                                            additionalSkusList.add(((d_2) (immutableParamsList.get(i2))).a.c);
                                            additionalSkuTypesList.add(((d_2) (immutableParamsList.get(i2))).a.d);
                                        }
                                    }

                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokenList);
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (!skuSerializedDocIdList.isEmpty()) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", skuSerializedDocIdList);
                                    }
                                    if (!additionalSkusList.isEmpty()) {
                                        bundle.putStringArrayList("additionalSkus", additionalSkusList);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypesList);
                                    }
                                }
                                if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST")) {
                                    if (!bc.m) {
                                        billingResult2 = r.n;
                                        bc.i(u.p_2.a(21, 2, billingResult2));
                                        bc.f(billingResult2);
                                        break launchFlow;
                                    }
                                }
                                if (!TextUtils.isEmpty(productDetailsParams1.a.b.
                                        optString("packageName"))) {
                                    bundle.putString("skuPackageName", productDetailsParams1.a.
                                            b.optString("packageName"));
                                    hasProrationMode2 = true;
                                }
                                if (!TextUtils.isEmpty(str2)) {
                                    bundle.putString("accountName", null);
                                }
                                Intent intent = getIntent();
                                if (intent == null) {
                                    o_2.e("BillingClient", "Activity's intent is null.");
                                } else {
                                    String stringExtra = intent.getStringExtra("PROXY_PACKAGE");
                                    if (!TextUtils.isEmpty(stringExtra)) {
                                        String str4 = stringExtra;
                                        bundle.putString("proxyPackage", str4);
                                        try {
                                            bundle.putString("proxyPackageVersion", bc.e_2.
                                                    getPackageManager().getPackageInfo(str4, 0).versionName);
                                        } catch (PackageManager.NameNotFoundException unused) {
                                            bundle.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                }

                                int i3 = 6;
                                if (bc.p && !immutableParamsList.isEmpty()) {
                                    i3 = 17;
                                } else if (bc.n && hasProrationMode2) {
                                    i3 = 15;
                                } else if (bc.l) {
                                    i3 = 9;
                                }

                                u.n_2 buyIntentTask = new u.n_2(bc, i3, SKU, PRODUCT_TYPE, purchaseParams, bundle);
                                Handler handler = bc.c;
                                future = bc.h(buyIntentTask, 5000L, null, handler);
                                failureReason = 78;
                            } else {
                                future = bc.h(new D0.c_2(bc, SKU, PRODUCT_TYPE, 8), 5000L, null, bc.c);
                                failureReason = 80;
                            }

                            billingResult2 = null;
                            try {
                                if (future == null) {
                                    u.e defaultBillingResult = r.j;
                                    bc.i(u.p_2.a(25, 2, defaultBillingResult));
                                    bc.f(defaultBillingResult);
                                    billingResult2 = defaultBillingResult;
                                } else {
                                    Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);

                                    int i4 = o_2.a("BillingClient", buyIntentBundle);
                                    String str3 = o_2.c("BillingClient", buyIntentBundle);
                                    if (i4 != 0) {
                                        o_2.e("BillingClient",
                                                "Unable to buy item, Error response code: " +
                                                        i4);
                                        billingResult2 = r.a(i4, str3);

                                        bc.i(u.p_2.a(buyIntentBundle != null ? 23 : failureReason, 2, billingResult2));
                                        bc.f(billingResult2);
                                    } else {
                                        Intent intent2 = new Intent(this, ProxyBillingActivity.class);
                                        PendingIntent parcelable = buyIntentBundle.getParcelable("BUY_INTENT");
                                        intent2.putExtra("BUY_INTENT", parcelable);
                                        startActivity(intent2);
                                    }
                                }
                            } catch (TimeoutException |
                                     CancellationException timeoutException) {
                                o_2.f("BillingClient",
                                        "Time out while launching billing flow. Try to reconnect",
                                        timeoutException);
                                billingResult2 = r.k;
                                bc.i(u.p_2.a(4, 2, billingResult2));
                                bc.f(billingResult2);
                            } catch (Exception exception) {
                                o_2.f("BillingClient",
                                        "Exception while launching billing flow. Try to reconnect",
                                        exception);
                                billingResult2 = r.j;
                                bc.i(u.p_2.a(5, 2, billingResult2));
                                bc.f(billingResult2);
                            }
                            if (billingResult2 == null) {
                                billingResult2 = r.i;
                            }
                        }
                    }
                } else {
                    o_2.e("BillingClient",
                            "Current client doesn't support extra params for buy intent.");
                    billingResult2 = r.f;
                    bc.i(u.p_2.a(18, 2, billingResult2));
                    bc.f(billingResult2);
                }
            }
        }

        if (billingResult2.a != 0) {
            Log.e(TAG, "Failed to launch purchase flow. Error: " + billingResult2.b);
            Uy.q(helper, "failed_to_setup_billing", "Failed to set up billing. Please try again later.", OrderConfirmation.this, 0);
        }
    }

    private void verifySubPurchase(Purchase purchase) {
        if (purchase.b() == 1) {
            JSONObject jb = purchase.c;
            if (!jb.optBoolean("acknowledged", true)) {
                D0.l_2 acknowledgePurchaseParams = new D0.l_2(6);
                acknowledgePurchaseParams.b = (String) jb.optString("token", jb.optString("purchaseToken"));
                if (acknowledgePurchaseParams.b == null)
                    throw new IllegalArgumentException("Purchase token must be set");
                u.a_2 bc = billingClient;
                l_2 acknowledgePurchaseResponseListener = new l_2(this, purchase);

                u.e billingResult;
                u.b_2 bc_2 = (u.b_2) bc;
                if (!bc_2.d()) {
                    billingResult = r.j;
                    bc_2.i(u.p_2.a(2, 3, billingResult));
                    acknowledgePurchaseResponseListener.a(billingResult);
                }
                else if (TextUtils.isEmpty(acknowledgePurchaseParams.b)) {
                    o_2.e("BillingClient",
                            "Please provide a valid purchase token.");
                    billingResult = r.g;
                    bc_2.i(u.p_2.a(26, 3, billingResult));
                    acknowledgePurchaseResponseListener.a(billingResult);
                }
                else if (!bc_2.l) {
                    billingResult = r.b;
                    bc_2.i(u.p_2.a(27, 3, billingResult));
                    acknowledgePurchaseResponseListener.a(billingResult);
                }
                else {
                    Future future = bc_2.h(new D0.c_2(bc_2, acknowledgePurchaseParams, acknowledgePurchaseResponseListener, 9),
                            30000L, new j1.k_2(bc_2, 23, acknowledgePurchaseResponseListener), bc_2.e());
                    if (future == null) {
                        billingResult = bc_2.g();
                        bc_2.i(u.p_2.a(25, 3, billingResult));
                        acknowledgePurchaseResponseListener.a(billingResult);
                    }
                }
            } else {
                Log.d(TAG, "Purchase already acknowledged");
                activatePremium(purchase);
            }
        } else {
            Log.w(TAG, "Purchase not in PURCHASED state. Current state: " + purchase.b());
        }
    }

    private void onPurchaseAcknowledged(Purchase purchase, u.e billingResult) {
        if (billingResult.a == 0) {
            Log.d(TAG, "Purchase acknowledged successfully");
            activatePremium(purchase);
        } else {
            Log.e(TAG, "Error acknowledging purchase: " + billingResult.b);
            showErrorToast(helper.getTranslatedText("failed_to_activate_premium", "Failed to activate premium, Contact support!"));
        }
    }

    private void showErrorToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void activatePremium(Purchase purchase) {
        Log.d(TAG, "activatePremium called for purchase: " + purchase.a());
        restartApp();
    }

    private void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(OrderConfirmation.this);
        D0.l_2 queryPurchasesParams = new D0.l_2(7);
        queryPurchasesParams.b = "subs";
        billingClient.b(new D0.k_2(queryPurchasesParams), (billingResult, purchases) -> handlePurchasesQueried(billingResult, purchases));
    }

    private void handlePurchasesQueried(u.e billingResult, List<Purchase> purchases) {
        if (billingResult.a == 0) {
            for (Purchase purchase : purchases) {
                if (purchase.b() == 1 && !purchase.c.optBoolean("acknowledged", true)) {
                    verifySubPurchase(purchase);
                }
            }
        } else {
            Log.e(TAG, "Failed to query purchases. Error: " + billingResult.b);
        }
    }

    private void addProductDetails(u.e billingResult, List<u.i_2> productDetailsList) {
        if (billingResult.a == 0 && productDetailsList != null) {
            this.productDetailsList.addAll(productDetailsList);
        }
    }

    private void grantBkashToken() {
        viewModel.getGrantTokenObserver().observe(OrderConfirmation.this, this::onGrantTokenResponse);
        viewModel.grantTokenApiCall();
    }

    private void onGrantTokenResponse(GrantTokenResponse grantTokenResponse) {
        if (grantTokenResponse != null) {
            try {
                Constants.sessionIdToken = grantTokenResponse.getIdToken();
                if (!"0000".equals(grantTokenResponse.getStatusCode())) {
                    Constants.pd.a();
                    Toast.makeText(OrderConfirmation.this, grantTokenResponse.getStatusMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    createBkashPayment();
                    Constants.pd.a();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Uy.q(helper, "refresh_failed", "Failed to refresh data!", this, 0);
            Constants.pd.a();
        }
    }

    private void createBkashPayment() {
        viewModel.getCreatePaymentObserver().observe(OrderConfirmation.this, this::onCreatePaymentResponse);
        viewModel.createPaymentApiCall();
    }

    private void onCreatePaymentResponse(CreatePaymentResponse createPaymentResponse) {
        if (createPaymentResponse != null) {
            if ("0000".equals(createPaymentResponse.getStatusCode())) {
                Constants.paymentIDBkash = createPaymentResponse.getPaymentID();
                Constants.pd.a();
                Intent intent = new Intent(OrderConfirmation.this, BkashPaymentMethod.class);
                intent.putExtra("bKashUrl", createPaymentResponse.getBkashURL());
                intent.putExtra("paymentID", createPaymentResponse.getPaymentID());
                startActivity(intent);
            } else {
                Toast.makeText(OrderConfirmation.this, createPaymentResponse.getStatusMessage(), Toast.LENGTH_SHORT).show();
                Constants.pd.a();
            }
        } else {
            Uy.q(helper, "refresh_failed", "Failed to refresh data!", this, 0);
            Constants.pd.a();
        }
    }

    private void executeBkashPayment() {
        viewModel.getExecutePaymentObserver().observe(OrderConfirmation.this, this::onExecutePaymentResponse);

        viewModel.executePaymentApiCall();
    }

    private void onExecutePaymentResponse(ExecutePaymentResponse executePaymentResponse) {
        if (executePaymentResponse != null) {
            Constants.pd.a();

            showPaymentResult("Successful", executePaymentResponse.getTrxID(),
                    executePaymentResponse.getStatusCode());
        } else {
            Uy.q(helper, "refresh_failed", "Failed to refresh data!", this, 0);

            queryBkashPayment();
        }
    }

    private void queryBkashPayment() {
        viewModel.getQueryPaymentObserver().observe(OrderConfirmation.this, this::onQueryPaymentResponse);
        viewModel.queryPaymentApiCall();
    }

    private void onQueryPaymentResponse(QueryPaymentResponse queryPaymentResponse) {
        if (queryPaymentResponse != null) {
            Constants.pd.a();

            String transactionStatus = queryPaymentResponse.getTransactionStatus();
            switch (transactionStatus) {
                case "Initiated":
                    grantBkashToken();
                    break;
                case "Completed":
                    showPaymentResult("Payment Successful", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
                case "Failed":
                    showPaymentResult("Payment Failed", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
                case "Canceled":
                    showPaymentResult("Payment Canceled", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
                default:
                    showPaymentResult("Payment Status Unknown", queryPaymentResponse.getStatusMessage(), queryPaymentResponse.getStatusCode());
                    break;
            }
        } else {
            Uy.q(helper, "refresh_failed", "Failed to refresh data!", this, 0);
        }
    }

    private void showPaymentResult(String status, String message, String statusCode) {
        if (status.contains("Successful")) {
            Constants.pd.c();
            String deviceId = helper.getDeviceId();
            String subId = "BkashAutomated_" + message;
            String mSubDays = SUB_DAYS;

            apiBuilder.getApiClient().b(apiBuilder.activatePremium(deviceId, subId, mSubDays)).f(new M6.l_2() {
                @Override
                public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            Constants.pd.a();
                            Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                    if (response.A()) {
                        String responseData = response.g.K();
                        try {
                            JSONObject jsonObject = new JSONObject(responseData);
                            String status = jsonObject.getString("status");

                            if (status.contains("200")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Constants.pd.a();
                                        Uy.q(helper, "premium_activated", "Activated Premium, Restarting!", OrderConfirmation.this, 0);

                                        startActivity(new Intent(OrderConfirmation.this, MainActivity.class));
                                        finishAndRemoveTask();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Constants.pd.a();
                                        Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                                    }
                                });
                            }

                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    e.printStackTrace();
                                    Constants.pd.a();
                                    Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Constants.pd.a();
                                Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
                            }
                        });
                    }
                }
            });
        } else {
            Uy.q(helper, "failed_to_activate_premium", "Failed to activate premium, Contact support!", OrderConfirmation.this, 0);
        }
    }

    private void showAlertDialog(String text_name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OrderConfirmation.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.layout_alert_failed_razorpay, null);

        builder.setView(alertLayout);

        AlertDialog alertDialog = builder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        alertDialog.show();

        View close_btn = alertLayout.findViewById(2131361924);
        TextView retry_btn = alertLayout.findViewById(R.id.retry);
        TextView description = alertLayout.findViewById(R.id.description);
        TextView message = alertLayout.findViewById(R.id.message);

        description.setText(helper.getTranslatedText("razor_pay_issue_description", "The payment instance is either failled or cancelled by the user, Please try again later."));
        message.setText(text_name);
        retry_btn.setText(helper.getTranslatedText("retry", "Retry"));

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        retry_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Constants.pd != null && Constants.pd.a.isShowing()) {
            Constants.pd.a();
        }
    }
}
