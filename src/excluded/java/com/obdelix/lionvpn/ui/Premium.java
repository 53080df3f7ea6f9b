/*
 * Shows the premium screen: a premium user sees their subscription status, and anyone else sees a
 * list of subscription plans to buy. The plans live in the static
 * ApiBuilder.googleBillingInstances list, which onCreate fills from a stored JSON string only when
 * it is empty. init then sets translated labels, picks the visible layout, starts the billing
 * connection and binds the list with the prices already on the plans. When billing setup succeeds,
 * queryProductDetails overwrites each matching plan's price with the store's price and rebinds the
 * list on the UI thread. Tapping a plan copies its fields into static fields on OrderConfirmation
 * and opens that screen; onDestroy tears the billing client down.
 */
package com.obdelix.lionvpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.models.GoogleBillingInstance;

import h2.D_2;

import j1.o_2;
import j1.u_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

import q1.B_2;
import q1.U_2;

import u.s_2;

public class Premium extends AppCompatActivity {

    ApiBuilder apiBuilder;
    Helper helper;

    /**
     * Holds the product details from the latest successful query; each success clears it and
     * refills it, so it never mixes results from two queries.
     */
    private List<u.i_2> productDetailsList = new ArrayList<>();
    ScrollView premium_user_layout, buy_premium_layout;
    TextView terms, policy, tv_days_remaining, premium_page_note;
    EditText tv_payment_method, tv_purchase_date, tv_expire_date;
    ListView subscription_list;

    /**
     * Needs helper to be assigned and the layout to be inflated first, which onCreate does before
     * calling it.
     */
    private void init() {
        premium_user_layout = findViewById(R.id.premium_user_layout);
        buy_premium_layout = findViewById(R.id.buy_premium_layout);
        terms = findViewById(R.id.terms);
        policy = findViewById(R.id.policy);
        subscription_list = findViewById(R.id.subscription_list);

        tv_purchase_date = findViewById(R.id.tv_purchase_date);
        tv_expire_date = findViewById(R.id.tv_expire_date);
        tv_payment_method = findViewById(R.id.tv_payment_method);
        tv_days_remaining = findViewById(R.id.tv_days_remaining);

        premium_page_note = findViewById(R.id.premium_page_note);
        TextView premiumTextView1 = findViewById(R.id.premium_title_1);
        TextView premiumTextView2 = findViewById(R.id.premium_title_2);

        String note = "Note: Your subscription will automatically renew until canceled. " +
                "You can cancel your subscription at any time through your Google Play account settings. " +
                "To avoid being charged for the next billing cycle, please ensure you cancel at least 24 hours before the current period ends.";

        premium_page_note.setText(helper.getTranslatedText("premium_page_note", note));
        premiumTextView1.setText(helper.getTranslatedText("premium_title_1", "Upgrade to Premium"));
        premiumTextView2.setText(helper.getTranslatedText("premium_title_2", "Unlock exclusive features, enjoy an ad-free experience, and get priority support with our premium version. Try premium for the best experience!"));

        TextView txtNoAds = findViewById(R.id.txt_no_ads);
        TextView noAdsDescTextView = findViewById(R.id.no_ads_desc);
        TextView txtUnlimited = findViewById(R.id.txt_unlimited);
        TextView unlimitedDescTextView = findViewById(R.id.unlimited_desc);
        TextView txtUnlockFeatures = findViewById(R.id.txt_unlock_features);
        TextView unlockFeaturesDescTextView = findViewById(R.id.unlock_features_desc);

        txtUnlimited.setText(helper.getTranslatedText("feature_title_2", "Unlimited Servers"));
        txtNoAds.setText(helper.getTranslatedText("feature_title_1", "No Ads"));
        txtUnlockFeatures.setText(helper.getTranslatedText("feature_title_3", "Unlock Features"));

        noAdsDescTextView.setText(helper.getTranslatedText("feature_description_1", "Enjoy ads free experience"));
        unlimitedDescTextView.setText(helper.getTranslatedText("feature_description_2", "Enjoy servers from various location"));
        unlockFeaturesDescTextView.setText(helper.getTranslatedText("feature_description_3", "Unlock global support & features"));

        policy.setText(helper.getTranslatedText("policy", "Privacy Policy"));
        terms.setText(helper.getTranslatedText("terms", "Terms & Conditions"));

        TextView premiumFeaturesText = findViewById(R.id.premium_features_text);
        TextView daysRemainingText = findViewById(R.id.days_remaining_text);
        TextView premiumServersText = findViewById(R.id.premium_servers_text);
        TextView advancedFeaturesText = findViewById(R.id.advanced_features_text);
        TextView liveChatText = findViewById(R.id.live_chat_text);


        daysRemainingText.setText(helper.getTranslatedText("txt_days_remaining", "Days Remaining"));
        premiumFeaturesText.setText(helper.getTranslatedText("txt_premium_features", "Premium Features"));
        premiumServersText.setText(helper.getTranslatedText("txt_premium_server", "Premium Servers"));
        advancedFeaturesText.setText(helper.getTranslatedText("txt_advanced_feature", "Advanced Features"));
        liveChatText.setText(helper.getTranslatedText("txt_live_chat", "24/7 Live Chat Support"));


        // Exactly one of the two scroll views is left visible. Only the premium branch fills the
        // purchase fields, and the days-remaining text is computed from the same end time that is
        // shown as the expire date.
        if (helper.isPremium()) {
            premium_user_layout.setVisibility(View.VISIBLE);
            buy_premium_layout.setVisibility(View.GONE);

            tv_payment_method.setText(helper.getTranslatedText("trx_details", "Payment Method: ") + helper.getPaymentMethod());
            tv_purchase_date.setText(helper.getTranslatedText("purchase_date_text", "Purchase Date: ") + helper.getPremiumBuyTime());
            tv_expire_date.setText(helper.getTranslatedText("expire_date_txt", "Expire Date: ") + helper.getPremiumEndTime());

            tv_days_remaining.setText(helper.calculateDaysRemaining(helper.getPremiumEndTime()));
        }else {
            premium_user_layout.setVisibility(View.GONE);
            buy_premium_layout.setVisibility(View.VISIBLE);
        }


        // The billing connection is asynchronous, so the list bound just below first shows the
        // prices already stored on the plans; queryProductDetails replaces them later if the store
        // answers.
        setupBillingClient();

        LinearLayout no_ads_layout = findViewById(R.id.no_ads_layout);
        LinearLayout unlimited_layout = findViewById(R.id.unlimited_layout);

        GoogleBillingAdapter googleBillingAdapter = new GoogleBillingAdapter();
        subscription_list.setAdapter(googleBillingAdapter);
        // Runs after setAdapter because it reads the adapter; it sizes the list to the full height
        // of all its rows so the list does not scroll by itself.
        setListViewHeightBasedOnItems(subscription_list);

        policy.setOnClickListener(v -> {
            Intent intent = new Intent(this, PrivacyPolicy.class);
            startActivity(intent);
        });
        terms.setOnClickListener(v -> {
            Intent intent = new Intent(this, Terms.class);
            startActivity(intent);
        });
    }

    /**
     * Reads the static plan list directly on every call, so rows always reflect that list's
     * current contents and prices. getItem returning null and getItemId returning 0 mean rows
     * carry no item or id of their own.
     */
    public class GoogleBillingAdapter extends BaseAdapter {

        private GoogleBillingAdapter() {
        }

        @Override
        public int getCount() {
            return ApiBuilder.googleBillingInstances.size();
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
            // A new row is inflated on every call and convertView is never reused;
            // setListViewHeightBasedOnItems calls this with a null convertView for each row.
            View view = getLayoutInflater().inflate(R.layout.custom_subscription_layout, parent, false);

            TextView txt_package_name = view.findViewById(R.id.txt_package_name);
            TextView tv_package_description = view.findViewById(R.id.tv_package_description);
            TextView txt_package_price = view.findViewById(R.id.txt_package_price);
            TextView txt_package_duration = view.findViewById(R.id.txt_package_duration);
            FrameLayout premium_view_parent = view.findViewById(R.id.premium_view_parent);

            GoogleBillingInstance googleBillingInstance = ApiBuilder.googleBillingInstances.get(position);
            txt_package_name.setText(googleBillingInstance.getName());
            tv_package_description.setText(googleBillingInstance.getDescription());
            txt_package_price.setText(googleBillingInstance.getPrice());
            txt_package_duration.setText(googleBillingInstance.getDuration());

            // The handler captures this row's plan. The static fields are set before
            // startActivity, so they hold this plan's values when OrderConfirmation launches; they
            // stay set afterwards, and the next tap overwrites them.
            premium_view_parent.setOnClickListener(v -> {
                OrderConfirmation.SUB_NAME = googleBillingInstance.getName();
                OrderConfirmation.SUB_DAYS = googleBillingInstance.getDay_count();
                OrderConfirmation.SKU = googleBillingInstance.getSku();
                OrderConfirmation.SUB_PRICE = googleBillingInstance.getPrice();
                OrderConfirmation.SUB_DURATION = googleBillingInstance.getDuration();
                OrderConfirmation.SUB_USD = googleBillingInstance.getUsd();
                OrderConfirmation.SUB_DOLLAR_RATE_IND = googleBillingInstance.getDollar_rate_ind();
                OrderConfirmation.SUB_DOLLAR_RATE_BD = googleBillingInstance.getDollar_rate_bd();
                OrderConfirmation.SUB_DESCRIPTION = googleBillingInstance.getDescription();

                Intent i = new Intent(Premium.this, OrderConfirmation.class);
                startActivity(i);
            });

            return view;
        }
    }

    /**
     * Only called after billing setup reports success. One product entry is built per plan, using
     * the plan's SKU and the "subs" type, so a query for three plans asks for three products.
     */
    private void queryProductDetails() {
        List productList = new ArrayList<>();
        for (GoogleBillingInstance instance : ApiBuilder.googleBillingInstances) {
            u_2 product = new u_2();
            product.a = instance.getSku();
            product.b = "subs";
            productList.add(product.a());
        }

        k5.i_2 bc = new k5.i_2();
        bc.n(D_2.z(productList));
        o_2 params = new o_2(bc);

        billingClient.a(params, (u.e result, List<u.i_2> productDetails) -> {
            // Response code 0 means OK
            if (result.a == 0 && productDetails != null && !productDetails.isEmpty()) {
                productDetailsList.clear();
                productDetailsList.addAll(productDetails);

                for (u.i_2 productDetail : productDetails) {
                    String productId = productDetail.c;
                    // The price string is taken from the first element of h and then the first
                    // element of its nested list a; that string replaces the plan's price
                    // unchanged.
                    String price = productDetail.h.get(0).b.a.get(0).a;

                    // Matching is by exact SKU string. The break means that when two plans share a
                    // SKU, only the first one is updated. A returned product that matches no plan
                    // is ignored.
                    for (GoogleBillingInstance instance : ApiBuilder.googleBillingInstances) {
                        if (instance.getSku().equals(productId)) {
                            instance.setPrice(price);
                            break;
                        }
                    }
                }

                // View changes are posted to the UI thread from the billing callback. A fresh
                // adapter is set and the height is measured again, because new price text can
                // change the row heights.
                runOnUiThread(() -> {
                    GoogleBillingAdapter googleBillingAdapter = new GoogleBillingAdapter();
                    subscription_list.setAdapter(googleBillingAdapter);
                    setListViewHeightBasedOnItems(subscription_list);
                });
            }
        });
    }

    /**
     * Reassigned every time setupBillingClient runs, so onDestroy only ever sees the most recent
     * client.
     */
    private u.a_2 billingClient;

    // Purchase updates are not handled on this screen
    private static void setupBillingClientResult(u.e e, List list) {
    }

    /**
     * Builds a new client on each call and stores it in the field before connecting. Purchase
     * updates go to the empty static listener above.
     */
    private void setupBillingClient() {
        B_2 pb = new B_2(9);
        u.b_2 bc = new u.b_2(pb, this, Premium::setupBillingClientResult);
        billingClient = bc;

        bc.c(new u.c_2() {
            @Override
            public void onBillingSetupFinished(@NonNull u.e billingResult) {
                // On failure the error is only logged; no query runs and the list keeps its stored
                // prices.
                if (billingResult.a == 0) {
                    queryProductDetails();
                } else {
                    Log.e("Premium", "Billing setup failed: " + billingResult.b);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Each disconnect starts this whole setup again with a brand-new client. If that
                // setup succeeds, the product query runs again.
                setupBillingClient();
            }
        });
    }

    /**
     * A null adapter leaves the list unchanged. Each row is measured with 0, which is
     * MeasureSpec.UNSPECIFIED, so it reports its natural height. Dividers are then added between
     * the rows only. For example, three rows of 120 px with a 2 px divider give 360 + 2×2 = 364.
     * An empty adapter gives a height of 0, because Math.max keeps the divider count from going
     * negative.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        totalHeight += (dividerHeight * Math.max(0, listAdapter.getCount() - 1));


        params.height = totalHeight;
        listView.setLayoutParams(params);

        listView.requestLayout();
    }


    /**
     * Order matters here. The theme has to be applied before setContentView so that the inflated
     * views use it, and init runs last because it needs both helper and the inflated views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_premium);

        // Pads the root view by the inset sizes so content stays clear of the bars; the insets are
        // returned unconsumed.
        ViewCompat.G(findViewById(R.id.main), (v, windowInset) -> {
            // 7 selects the system bars
            Insets systemBars = windowInset.d(7);
            v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
            return windowInset;
        });

        TextView headerTitle = findViewById(R.id.header_title);
        ImageView backButton = findViewById(R.id.back_button);
        FrameLayout back = findViewById(R.id.layout_back);


        headerTitle.setText(helper.getTranslatedText("premium", "Premium"));
        backButton.setOnClickListener(v -> finish());

        try {
            // The static list lasts as long as the process does, so a list that is already filled
            // is reused as it is. A missing or malformed stored string makes the JSONArray
            // constructor throw; the exception is printed, and the screen goes on with an empty
            // list.
            if (ApiBuilder.googleBillingInstances.isEmpty()) {
                JSONArray jsonArray = new JSONArray(helper.getString("processGoogleBilling"));
                ApiBuilder.processGoogleBilling(jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        apiBuilder = new ApiBuilder(this);
        init();
    }

    /**
     * Tears down the current client by working on its fields directly. Each step checks its field
     * for null, and the finally block sets client.a to 3 even if a step throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            // Ends the billing connection
            u.b_2 client = (u.b_2) billingClient;
            client.j(u.p_2.b(12));
            try {
                if (client.d != null) {
                    s_2 receiverManager = client.d;
                    U_2 firstReceiver = (U_2) receiverManager.e;
                    Context context = (Context) receiverManager.b;
                    firstReceiver.c(context);
                    ((U_2) receiverManager.f).c(context);
                }
                if (client.h != null) {
                    u.o_2 connection = client.h;
                    Object lock = connection.a;
                    // Clearing c and setting b happen inside one lock on connection.a, so other
                    // code that synchronizes on the same object sees both changes together.
                    synchronized (lock) {
                        connection.c = null;
                        connection.b = true;
                    }
                }
                // unbindService runs only when both h and g are set, and h is then cleared so it
                // is not unbound twice. g is cleared in either case.
                if (client.h != null && client.g != null) {
                    com.google.android.gms.internal.play_billing.o_2.d("BillingClient", "Unbinding from service.");
                    client.e_2.unbindService(client.h);
                    client.h = null;
                }
                client.g = null;
                ExecutorService executor = client.v;
                if (executor != null) {
                    // shutdownNow interrupts running tasks and drops queued ones; the field is
                    // cleared afterwards so the executor is not used again.
                    executor.shutdownNow();
                    client.v = null;
                }
            } catch (Exception e) {
                com.google.android.gms.internal.play_billing.o_2.f("BillingClient",
                        "There was an exception while ending connection!", e);
            } finally {
                client.a = 3;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and set on resume, so MainApplication only points at this screen while
        // it is in the foreground.
        MainApplication.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

}
