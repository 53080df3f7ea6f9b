/*
 * Runs the subscription screen, which shows free users a list of purchasable plans and premium
 * users the details of their active plan. onCreateView inflates the layout and fetches the shared
 * GlobalViewModel from the application. It then binds views, sets up the toolbar, registers back
 * handling, attaches LiveData observers tied to the view lifecycle, and wires the subscribe
 * button. The premium flag decides which of the two containers is visible, and the other observers
 * fill the plan name, dates, days remaining and payment method. Pressing subscribe reads the
 * adapter's current selection and starts OrderConfirmation with that product's fields as extras.
 */
package com.obdelix.lionvpn.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.SubscriptionPlanAdapter;
import com.obdelix.lionvpn.models.GoogleBillingProduct;
import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.screens.OrderConfirmation;
import com.obdelix.lionvpn.screens.PrivacyPolicy;
import com.obdelix.lionvpn.screens.TermsAndConditions;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Subscription extends Fragment {

    /**
     * Assigned in onCreateView before any observer is attached, because refreshAllTexts and
     * updateActivePlanName read current LiveData values from it.
     */
    public GlobalViewModel viewModel;

    // UI components
    public FrameLayout freeUserContainer;
    public LinearLayout premiumUserContainer;
    public RecyclerView plansRecyclerView;
    public SubscriptionPlanAdapter planAdapter;

    // Premium user views
    public TextView activePlanNameText;
    public TextView daysRemainingText;
    public TextView purchaseDateText;
    public TextView expiryDateText;
    public TextView paymentMethodText;

    /**
     * Null until onSubscribeClick reads a valid selection from the adapter; the click returns
     * early while it is null.
     */
    public GoogleBillingProduct selectedProduct = null;
    public View placeholderView = null;
    public Button confirmButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        // Get global ViewModel
        viewModel = ((MainApplication) requireActivity().getApplication())
                .getViewModel(GlobalViewModel.class);

        // Initialize UI
        bindViews(view);
        // bindViews runs before the observers and the subscribe binding, so their callbacks and
        // the listener find the view fields and adapter already set.
        setupToolbar(view);

        // Back handling, observers and subscribe button
        registerBackCallback();
        observeViewModel();
        bindSubscribeButton();

        return view;
    }

    private void bindViews(View view) {
        // Get references to containers
        freeUserContainer = view.findViewById(R.id.freeUserSubscriptionContainer);
        premiumUserContainer = view.findViewById(R.id.premiumUserContainer);
        plansRecyclerView = view.findViewById(R.id.plansRecyclerView);
        confirmButton = view.findViewById(R.id.buttonConfirmSubscription);

        // Setup RecyclerView for free users
        if (plansRecyclerView != null) {
            plansRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            planAdapter = new SubscriptionPlanAdapter();
            plansRecyclerView.setAdapter(planAdapter);
        }

        // Get references to premium user views
        activePlanNameText = view.findViewById(R.id.tvActivePlanName);
        daysRemainingText = view.findViewById(R.id.tvDaysRemaining);
        purchaseDateText = view.findViewById(R.id.tvPurchaseDate);
        expiryDateText = view.findViewById(R.id.tvExpiryDate);
        paymentMethodText = view.findViewById(R.id.tvPaymentMethod);

        // Setup legal document links
        TextView privacyPolicyLink = view.findViewById(R.id.textViewPrivacyPolicy);
        TextView termsLink = view.findViewById(R.id.textViewTerms);

        if (privacyPolicyLink != null) {
            privacyPolicyLink.setOnClickListener(v -> openPrivacyPolicy(v));
        }
        if (termsLink != null) {
            termsLink.setOnClickListener(v -> openTermsAndConditions(v));
        }
    }

    private void registerBackCallback() {
        // The callback is tied to the view lifecycle owner, so it is removed when the fragment's
        // view is destroyed rather than outliving it.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Inside Dashboard, back switches to tab 0 instead of leaving the screen.
                if (getActivity() instanceof Dashboard) {
                    // Switch dashboard back to the first tab
                    ((Dashboard) getActivity()).selectTab(0);
                } else {
                    // If not inside dashboard, fallback to normal back
                    setEnabled(false);
                    // The callback disables itself first so that onBackPressed goes to the next
                    // handler or the default behaviour; otherwise this same callback would receive
                    // the press again.
                    requireActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Each observer uses the view lifecycle owner, so updates stop when the view is destroyed and
     * resume for a newly created view.
     */
    private void observeViewModel() {
        // Observe premium status changes
        viewModel.observePremiumUser().observe(getViewLifecycleOwner(), this::onPremiumStatusChanged);

        // Observe premium details
        viewModel.observePremiumEndTime().observe(getViewLifecycleOwner(), this::updateExpiryDate);
        viewModel.observeBuyTimeFlag().observe(getViewLifecycleOwner(), this::updatePurchaseDate);
        viewModel.observePaymentMethod().observe(getViewLifecycleOwner(), this::updatePaymentMethod);
        viewModel.observeProductId().observe(getViewLifecycleOwner(), this::updateActivePlanName);

        // Observe products for free users
        viewModel.observeGoogleBillingList().observe(getViewLifecycleOwner(), this::onPlansLoaded);
    }

    private void setupToolbar(@NonNull View view) {
        View backBtn = view.findViewById(R.id.btn_back);
        if (backBtn != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(this::onBackClick);
        }
        View menuBtn = view.findViewById(R.id.btn_menu);
        if (menuBtn != null) {
            menuBtn.setVisibility(View.GONE);
        }
        TextView title = view.findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText(getString(R.string.subscription_title));
        }
    }

    public final void bindSubscribeButton() {

        if (confirmButton != null) {
            confirmButton.setOnClickListener(this::onSubscribeClick);
        }
    }

    /**
     * A null value is treated as not premium.
     */
    public final void onPremiumStatusChanged(@Nullable Boolean isPremium) {
        setPremiumVisible(isPremium != null && isPremium);
    }

    /**
     * Exactly one of the two containers is shown at a time; the premium details are refreshed only
     * when switching to premium.
     */
    public final void setPremiumVisible(boolean isPremium) {
        if (freeUserContainer != null) {
            freeUserContainer.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        }
        if (premiumUserContainer != null) {
            premiumUserContainer.setVisibility(isPremium ? View.VISIBLE : View.GONE);
        }

        // If user became premium, update all premium-related data
        if (isPremium) {
            refreshAllTexts();
        }
    }

    /**
     * Reads snapshot values with getValue instead of waiting for observers, so the premium texts
     * are filled as soon as the premium container appears. The plan name is matched against each
     * plan's product id or currency code. If nothing matches, the name is built from the id, for
     * example "lion_monthly" → "Lion Monthly Plan" → the monthly string. Days remaining are not
     * touched here.
     */
    public final void refreshAllTexts() {
        String activeProductId = viewModel.observeProductId().getValue();
        if (activePlanNameText != null && activeProductId != null) {
            boolean found = false;
            List<GoogleBillingProduct> plans = viewModel.observeGoogleBillingList().getValue();
            if (plans != null) {
                for (GoogleBillingProduct p : plans) {
                    if ((p.getProductId() != null && p.getProductId().equals(activeProductId)) ||
                            (p.getCurrencyCode() != null && p.getCurrencyCode().equals(activeProductId))) {
                        activePlanNameText.setText(formatPlanDuration(p.getTitle()));
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                activePlanNameText.setText(formatPlanDuration(formatProductName(activeProductId)));
            }
        }

        String paymentMethod = viewModel.observePaymentMethod().getValue();
        if (paymentMethodText != null && paymentMethod != null && !paymentMethod.isEmpty()) {
            paymentMethodText.setText(formatPaymentMethod(paymentMethod));
        }

        String purchaseDate = viewModel.observeBuyTimeFlag().getValue();
        if (purchaseDateText != null && purchaseDate != null && !purchaseDate.isEmpty()) {
            purchaseDateText.setText(formatDate(purchaseDate));
        }

        String expiryDate = viewModel.observePremiumEndTime().getValue();
        if (expiryDateText != null && expiryDate != null && !expiryDate.isEmpty()) {
            expiryDateText.setText(formatDate(expiryDate));
        }
    }

    /**
     * The literal string "null" counts as missing, like null and empty. In that case the expiry
     * text shows not_available and the days remaining text keeps its previous value.
     */
    public final void updateExpiryDate(@Nullable String expiry) {
        if (expiry != null && !expiry.isEmpty() && !"null".equals(expiry)) {
            updateDaysRemaining(expiry);
            if (expiryDateText != null) {
                expiryDateText.setText(formatDate(expiry));
            }
        } else {
            if (expiryDateText != null) {
                expiryDateText.setText(getString(R.string.not_available));
            }
        }
    }

    public final void updatePurchaseDate(@Nullable String date) {
        if (purchaseDateText != null) {
            if (date != null && !date.isEmpty() && !"null".equals(date)) {
                purchaseDateText.setText(formatDate(date));
            } else {
                purchaseDateText.setText(getString(R.string.not_available));
            }
        }
    }

    public final void updatePaymentMethod(@Nullable String paymentMethod) {
        if (paymentMethodText != null && paymentMethod != null && !paymentMethod.isEmpty()) {
            paymentMethodText.setText(formatPaymentMethod(paymentMethod));
        }
    }

    /**
     * Uses the same matching as refreshAllTexts but returns at the first matching plan. An empty
     * or null id leaves the text unchanged.
     */
    public final void updateActivePlanName(@Nullable String productId) {
        if (activePlanNameText != null && productId != null && !productId.isEmpty()) {
            List<GoogleBillingProduct> plans = viewModel.observeGoogleBillingList().getValue();
            if (plans != null) {
                for (GoogleBillingProduct p : plans) {
                    if ((p.getProductId() != null && p.getProductId().equals(productId)) ||
                            (p.getCurrencyCode() != null && p.getCurrencyCode().equals(productId))) {
                        activePlanNameText.setText(formatPlanDuration(p.getTitle()));
                        return;
                    }
                }
            }
            activePlanNameText.setText(formatPlanDuration(formatProductName(productId)));
        }
    }

    /**
     * A null list is ignored. The adapter gets the list at once, and the redraw is posted to the
     * RecyclerView so it runs on a later pass of the main message queue.
     */
    public final void onPlansLoaded(@Nullable ArrayList<GoogleBillingProduct> products) {
        if (products != null && planAdapter != null) {
            planAdapter.setPlans(products);

            // Force refresh
            if (plansRecyclerView != null) {
                plansRecyclerView.post(this::refreshPlanList);
            }
        }
    }

    /**
     * Dereferences both fields without checks; it is only reached through the post in
     * onPlansLoaded, which runs after both fields were checked as non-null.
     */
    public final void refreshPlanList() {
        planAdapter.notifyDataSetChanged();
        plansRecyclerView.requestLayout();
    }

    // ========== Helper Methods ==========


    public final void updateDaysRemaining(String expiryDateStr) {
        // Strips everything from the first "+" and the first "Z", then drops fractional seconds,
        // so a value shaped like yyyy-MM-ddTHH:mm:ss.SSS+05:00 becomes yyyy-MM-ddTHH:mm:ss. The
        // remainder is read as UTC, which means any stripped offset is discarded rather than
        // applied.
        if (expiryDateStr == null || expiryDateStr.isEmpty() || "null".equals(expiryDateStr)) {
            return;
        }

        try {
            // Remove timezone offset if present (e.g., "+05:00")
            String cleanedDate = expiryDateStr.split("\\+")[0];
            // Remove 'Z' timezone indicator if present
            cleanedDate = cleanedDate.split("Z")[0];

            // Drop fractional seconds
            if (cleanedDate.contains(".")) {
                cleanedDate = cleanedDate.substring(0, cleanedDate.indexOf("."));
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Assume expiry is in UTC
            // With lenient parsing off, out-of-range fields such as month 13 raise ParseException.
            // On that exception the stack trace is printed and the days text is left unchanged.
            sdf.setLenient(false);

            Date expiryDate = sdf.parse(cleanedDate);
            Date currentDate = new Date();

            if (expiryDate != null) {
                // Calculate the difference in milliseconds
                long diffInMillis = expiryDate.getTime() - currentDate.getTime();

                // Convert milliseconds to days (including fractional days)
                // Using ceiling to round up partial days
                long daysRemaining = (long) Math.ceil(diffInMillis / (1000.0 * 60 * 60 * 24));

                // Ceiling turns partial days into whole ones, so 1.2 days left shows "2". Half a
                // day past expiry gives ceil(-0.5) = -0.0, which casts to 0, and the else branch
                // shows "0".
                if (daysRemaining > 0 && daysRemainingText != null) {
                    daysRemainingText.setText(String.valueOf(daysRemaining));
                } else if (daysRemaining <= 0 && daysRemainingText != null) {
                    // Expired: show 0 days
                    daysRemainingText.setText("0");
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * DateFormat.parse(String) reads only the leading yyyy-MM-dd and ignores trailing text, so a
     * full timestamp still yields its date part. Output looks like "05 Mar, " followed by the
     * year. Unparseable input prints a stack trace and returns "N/A".
     */
    public final String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty() || "null".equals(dateStr)) {
            return "N/A";
        }
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.US);
            Date date = inputFormat.parse(dateStr);
            if (date != null) {
                return outputFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "N/A";
    }


    /**
     * Input is lower-cased and trimmed before matching, so " PayPal " maps to "PayPal". Unknown
     * providers get only their first letter upper-cased, for example "crypto" → "Crypto".
     */
    public final String formatPaymentMethod(String paymentProvider) {
        if (paymentProvider == null || paymentProvider.isEmpty()) {
            return "Unknown";
        }

        paymentProvider = paymentProvider.toLowerCase().trim();

        switch (paymentProvider) {
            case "google_play":
            case "play_store":
            case "google":
            case "googleplay":
                return "Google Play";
            case "paypal":
                return "PayPal";
            case "stripe":
                return "Stripe";
            case "manual":
                return "Manual";
            case "admin":
                return "Admin Granted";
            default:
                // Capitalize first letter
                return Character.toUpperCase(paymentProvider.charAt(0)) +
                        paymentProvider.substring(1);
        }
    }

    private String formatPlanDuration(String planLabel) {
        // Returns the raw label when the fragment has no context, because getString needs an
        // attached context; a null label becomes "".
        if (planLabel == null || getContext() == null) return planLabel != null ? planLabel : "";

        // Checks run in order and the first substring match wins, so "Premium Monthly" gives the
        // monthly string. A label matching none of them is returned unchanged.
        String productName = planLabel.toLowerCase();
        if (productName.contains("weekly") || productName.contains("week")) {
            return getString(R.string.weekly);
        } else if (productName.contains("monthly") || productName.contains("month")) {
            return getString(R.string.monthly);
        } else if (productName.contains("quarterly") || productName.contains("quarter")) {
            return getString(R.string.quarterly);
        } else if (productName.contains("semesterly") || productName.contains("semester") || productName.contains("6 month")) {
            return getString(R.string.semesterly);
        } else if (productName.contains("yearly") || productName.contains("year") || productName.contains("annual")) {
            return getString(R.string.yearly);
        }
        return planLabel;
    }

    /**
     * Underscores become spaces and each word is title-cased, so "pro_YEARLY" → "Pro Yearly Plan".
     * Empty words from repeated underscores are skipped.
     */
    public final String formatProductName(String productId) {
        if (productId == null) return "Premium";

        String cleanName = productId.replace("_", " ");
        String[] words = cleanName.split(" ");
        StringBuilder result = new StringBuilder();

        for (String word : words) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase())
                        .append(" ");
            }
        }

        return result.toString().trim() + " Plan";
    }

    // ========== Click Handlers ==========

    public final void onBackClick(@NonNull View v) {
        // getActivity is null once the fragment is detached, and in that case the click does
        // nothing.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public final void openPrivacyPolicy(View v) {
        startActivity(new Intent(requireContext(), PrivacyPolicy.class));
    }

    private void openTermsAndConditions(View v) {
        startActivity(new Intent(requireContext(), TermsAndConditions.class));
    }

    /**
     * Reads the adapter's selectedPosition and plans fields directly. The bounds check keeps get
     * from throwing when nothing is selected (a negative position) or when the list has shrunk.
     */
    public final void onSubscribeClick(View v) {
        // The product is the plan selected in the list; nothing happens until one has been selected.
        if (planAdapter != null && planAdapter.selectedPosition >= 0 && planAdapter.selectedPosition < planAdapter.plans.size()) {
            selectedProduct = planAdapter.plans.get(planAdapter.selectedPosition);
        }
        if (selectedProduct == null) {
            return;
        }
        // Pass selected product info to OrderConfirmation activity
        Intent intent = new Intent(getActivity(), OrderConfirmation.class);
        // The extras are plain string keys. Note that the currency code goes under "product_sku"
        // and the price amount under "product_usd".
        intent.putExtra("product_id", selectedProduct.getProductId());
        intent.putExtra("product_name", selectedProduct.getTitle());
        intent.putExtra("product_price", selectedProduct.getPriceText());
        intent.putExtra("product_duration", selectedProduct.getBillingPeriod());
        intent.putExtra("product_day_count", selectedProduct.getDurationDays());
        intent.putExtra("product_sku", selectedProduct.getCurrencyCode());
        intent.putExtra("product_usd", selectedProduct.getPriceAmount());
        intent.putExtra("product_dollar_rate_ind", selectedProduct.dollarRateInd);
        intent.putExtra("product_dollar_rate_bd", selectedProduct.dollarRateBd);

        startActivity(intent);
    }
}
