/*
 * Shows the user's manual payment requests from GlobalViewModel as a list, or an empty-state
 * container when there are none. onCreate lays out the screen, binds the views and subscribes.
 * Each emission of the request list rebuilds the adapter from a sorted copy.
 */
package com.obdelix.lionvpn.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.PaymentRequestAdapter;
import com.obdelix.lionvpn.models.PaymentRequest;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.util.ArrayList;
import java.util.Collections;

public class ManualPaymentHistory extends AppCompatActivity {

    public GlobalViewModel viewModel;

    public ImageView backButton;

    public RecyclerView historyList;
    public LinearLayout emptyState;
    public PaymentRequestAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_manual_payment_history);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Taken from a ViewModelProvider scoped to this activity; only observeRequests and its
        // callback use it.
        viewModel = new ViewModelProvider(this).get(GlobalViewModel.class);

        bindViews();
        setupBackButton();
        observeRequests();
    }


    private void bindViews() {
        backButton = findViewById(R.id.ivBack);
        historyList = findViewById(R.id.rvPaymentHistory);
        emptyState = findViewById(R.id.emptyStateContainer);
        historyList.setLayoutManager(new LinearLayoutManager(this));
    }

    public final void setupBackButton() {
        backButton.setOnClickListener(this::onBackClicked);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    public final void observeRequests() {
        viewModel.observePaymentRequestList().observe(this, this::showPaymentRequests);
    }


    /**
     * A null list and an empty list both show the empty state and hide the list.
     */
    public final void showPaymentRequests(ArrayList<PaymentRequest> paymentRequests) {
        if (paymentRequests == null || paymentRequests.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            return;
        }

        emptyState.setVisibility(View.GONE);
        historyList.setVisibility(View.VISIBLE);

        // Newest first, entries without a value go last
        ArrayList<PaymentRequest> sorted = new ArrayList<>(paymentRequests);
        // Sorting a copy leaves the observed list's order untouched. Requests are compared by
        // client secret string in descending order, with nulls last; for example "b", null, "a"
        // becomes "b", "a", null.
        Collections.sort(sorted, (pr1, pr2) -> {
            if (pr1.getClientSecret() == null) return pr2.getClientSecret() == null ? 0 : 1;
            if (pr2.getClientSecret() == null) return -1;
            return pr2.getClientSecret().compareTo(pr1.getClientSecret());
        });

        // A new adapter is built on every emission rather than updating the old one.
        adapter = new PaymentRequestAdapter(sorted);
        historyList.setAdapter(adapter);
    }

    public final void onBackClicked(View view) {
        finish();
    }

}
