/*
 * Shows a two-page screen, V2ray and OpenVPN, for choosing a server location, with a tab strip
 * above a pager and a refresh icon. On create, it fills the static server lists in ApiBuilder from
 * JSON cached through Helper when those lists are empty, then builds the tabs and pages. A refresh
 * sends two requests on a small thread pool. Each successful response is parsed, stored in its
 * list and in the cache, and triggers a rebuild of both pages with fresh fragment instances. Index
 * 0 means V2ray and index 1 means OpenVPN everywhere, and the titles, fragments, requests, keys
 * and response handling all rely on that order.
 */
package com.obdelix.lionvpn.ui;

import M6.I_2;
import M6.N_2;
import M6.l_2;

import a2.d_2;
import a2.k_2;
import a2.o_2;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.fragments.OpenVPNFragment;
import com.obdelix.lionvpn.fragments.V2rayFragment;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class ServerLocations extends AppCompatActivity {
    ApiBuilder apiBuilder;
    /**
     * Parallel to keys: the request at index i is parsed with the key at the same index. That
     * index also decides which server list the response replaces, so both lists must keep the same
     * order and length.
     */
    final List<I_2> requests = new ArrayList<>();
    final List<String> keys = new ArrayList<>();
    /**
     * Created on the first refresh rather than in onCreate, so it stays null until the refresh
     * icon is tapped; onDestroy checks for that.
     */
    ExecutorService executorService;
    Helper helper;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Its length, two, is the page count that TabAdapter reports. Its order must match the
     * fragment order and the request indices.
     */
    private String[] tabTitles;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        helper.setTheme();
        setContentView(R.layout.activity_server_locations);

        tabTitles = new String[]{helper.getTranslatedText("v2ray", "V2ray"), helper.getTranslatedText("openvpn", "OpenVPN")};

        ViewCompat.G(findViewById(R.id.main),
                (v, insets) -> {
                    // 7 = system bars
                    Insets systemBars = insets.d(7);
                    v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
                    return insets;
                });

        helper = new Helper(this);
        apiBuilder = new ApiBuilder(this);

        // When init() returns false, the dialog from getNoNetDialogue() is dismissed before
        // showNoNetworkDialogue() is called, and setup still continues below with the cached data.
        if (!apiBuilder.init()) {
            apiBuilder.getNoNetDialogue().dismiss();
            apiBuilder.showNoNetworkDialogue();
        }

        TextView title = findViewById(R.id.title);
        ImageView back = findViewById(R.id.back);
        FrameLayout refresh = findViewById(R.id.refresh);


        title.setText(helper.getTranslatedText("select_location", "Select Location"));


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {

            // The cached JSON is used only when the shared list is still empty. A parse failure is
            // only logged and leaves that tab with an empty list.
            if (ApiBuilder.v2rayInstances.isEmpty()) {
                ApiBuilder.processV2rayServers(new JSONArray(helper.getString("processV2rayServers")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Same rule for the OpenVPN list and its own cache key. The two try blocks are separate so
        // that a failed V2ray parse does not skip this one.
        try {
            if (ApiBuilder.openVpnInstances.isEmpty()) {
                ApiBuilder.processOpenVpnServers(new JSONArray(helper.getString("processOpenVpnServers")));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        ImageView refresh_icon = findViewById(R.id.refresh_icon);

        tabLayout = findViewById(R.id.tab_layout);


        viewPager = findViewById(R.id.view_pager);
        // The adapter must be set here, before the block below reads viewPager.getAdapter().
        TabAdapter tabAdapter = new TabAdapter(this);
        viewPager.setAdapter(tabAdapter);

        o_2 mediator = new o_2(tabLayout, viewPager, (tab, position) -> {
            // Apply custom view to each tab
            tab.c = (createTabView(tabTitles[position]));
            k_2 tabView = tab.e;
            if (tabView != null) {
                tabView.d();
            }
        });

        // Attach the tabs to the pager
        if (mediator.e) {
            throw new IllegalStateException("TabLayoutMediator is already attached");
        }
        mediator.d = viewPager.getAdapter();
        // A null adapter here stops onCreate with an IllegalStateException, which is why
        // setAdapter runs first.
        if (mediator.d == null) {
            throw new IllegalStateException("TabLayoutMediator attached before ViewPager2 has an adapter");
        }
        // The flag makes a second attach of the same mediator throw instead of registering its
        // callbacks twice.
        mediator.e = true;
        viewPager.b(new a2.n_2(tabLayout));
        tabLayout.a(new a2.l_2(viewPager, 1));
        // The observer sits on the same adapter, so the notifyDataSetChanged in
        // TabAdapter.updateFragments reaches the mediator through it.
        mediator.d.registerAdapterDataObserver(new a2.m_2(mediator));
        mediator.a();
        tabLayout.m(viewPager.getCurrentItem(), 0.0F, true, true, true);

        // Apply equal width for tabs
        setEqualWidthTabs();

        refresh_icon.setVisibility(View.VISIBLE);

        refresh_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes a full turn about the icon's centre over 1000 ms at constant speed, the
                // same second that funcRefresh waits before queueing the requests.
                Animation rotate = new RotateAnimation(0, 360,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(1000);
                rotate.setInterpolator(new LinearInterpolator());
                refresh_icon.startAnimation(rotate);

                funcRefresh();
            }
        });

        // Replaces each tab's view in tab.c with a new 14 sp label that has no layout params.
        // recreateViewPagerPages later swaps these for 15 sp createTabView labels.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            a2.h_2 tab = tabLayout.g(i);
            if (tab != null) {
                TextView tabLabel = new TextView(this);
                tabLabel.setText(tabTitles[i]);
                tabLabel.setTextSize(14);
                tabLabel.setTextColor(ResourcesCompat.a(getResources(), R.color.colorPrimary, getTheme()));
                tabLabel.setTypeface(ResourcesCompat.e(this, R.font.font_medium));
                tabLabel.setGravity(Gravity.CENTER);
                tabLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                tab.c = tabLabel;
                k_2 tabView = tab.e;
                if (tabView != null) {
                    tabView.d();
                }
            }
        }

        // Highlight the initially selected tab
        a2.h_2 selectedTab = tabLayout.g(tabLayout.getSelectedTabPosition());
        // Only the selected tab gets colorBackground here. The others keep colorPrimary from their
        // labels until a selection change gives them colorOnBackground.
        if (selectedTab != null) {
            View tabView = selectedTab.c;
            if (tabView instanceof TextView) {
                ((TextView) tabView).setTextColor(ResourcesCompat.a(getResources(), R.color.colorBackground, getTheme()));
            }
        }
        // Recolors only custom views that are TextViews, using colorBackground when selected and
        // colorOnBackground when unselected; reselecting changes nothing.
        tabLayout.a(new d_2() {
            @Override
            public void onTabSelected(a2.h_2 tab) {
                View tabView = tab.c;
                if (tabView instanceof TextView) {
                    ((TextView) tabView).setTextColor(ResourcesCompat.a(getResources(), R.color.colorBackground, getTheme()));
                }
            }

            @Override
            public void onTabUnselected(a2.h_2 tab) {
                View tabView = tab.c;
                if (tabView instanceof TextView) {
                    ((TextView) tabView).setTextColor(ResourcesCompat.a(getResources(), R.color.colorOnBackground, getTheme()));
                }
            }

            @Override
            public void onTabReselected(a2.h_2 tab) {
            }
        });

    }

    /**
     * Builds the label used by the mediator callback and by recreateViewPagerPages. It is 15 sp,
     * medium font, colorPrimary and centred, and MATCH_PARENT wide so the text centres across the
     * whole tab.
     */
    private View createTabView(String title) {
        TextView tabLabel = new TextView(this);
        tabLabel.setText(title);
        tabLabel.setTextSize(15);
        tabLabel.setTextColor(ResourcesCompat.a(getResources(), R.color.colorPrimary, getTheme()));
        tabLabel.setTypeface(ResourcesCompat.e(this, R.font.font_medium));
        tabLabel.setGravity(Gravity.CENTER);
        tabLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tabLabel.setLayoutParams(params);
        return tabLabel;
    }

    /**
     * Gives every child of the TabLayout's first child weight 1 and width 0 so the strip width is
     * split evenly; two tabs on a 1080 px strip get 540 px each. It assumes that first child is a
     * ViewGroup whose children carry LinearLayout.LayoutParams, otherwise the casts throw.
     */
    private void setEqualWidthTabs() {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
            layoutParams.weight = 1;
            layoutParams.width = 0; // Ensure tabs stretch to fill the space
            tab.setLayoutParams(layoutParams);
        }
    }

    /**
     * Starts a refresh: it builds the two requests now and sends each on the pool one second
     * later. The no-argument Handler binds to the calling thread's Looper, which is the main
     * thread here because this runs from a click listener.
     */
    private void funcRefresh() {

        // The pool is made on the first refresh and reused. Only two requests are submitted, so at
        // most two of its three threads run.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(3);
        }

        // Refilled on every call so both lists hold current requests in the fixed 0/1 order before
        // the delayed task reads them.
        populateRequestsAndKeys();

        // The requests are queued one second after the click. The pages are rebuilt and the
        // success message is shown as each response is processed. The one-second delay matches
        // the length of the icon's rotation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // onDestroy may have shut the pool down during the delay. Calling execute on a
                // shut-down ExecutorService throws RejectedExecutionException, so the task returns
                // instead.
                if (executorService.isShutdown()) {
                    return;
                }
                for (int i = 0; i < requests.size(); i++) {
                    // Copied into a final local because the lambda runs later on a pool thread and
                    // needs a fixed index.
                    final int index = i;
                    executorService.execute(() -> sendAsyncRequest(requests.get(index), index));
                }
            }
        }, 1000);
    }

    /**
     * Runs once per successful response, so a refresh where both requests succeed rebuilds the
     * pages and shows the toast twice.
     */
    private void onRefreshed() {
        // Rebuilding views and showing a Toast must happen on the main thread, and this is reached
        // from the response callback.
        runOnUiThread(() -> {
            recreateViewPagerPages();
            Toast.makeText(ServerLocations.this, helper.getTranslatedText("refresh_success", "Refresh success!"), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Index 0 is the V2ray request and index 1 the OpenVPN one, and both responses are read under
     * the key data.
     */
    private void populateRequestsAndKeys() {
        requests.clear();
        keys.clear();
        requests.add(apiBuilder.getV2rayServers());
        requests.add(apiBuilder.getOpenVpnServers());
        keys.add("data");
        keys.add("data");
    }

    /**
     * Sends one request through apiBuilder.getApiClient(). position is the request's index in
     * requests and keys and decides which list the parsed array replaces. Every failure path shows
     * the same refresh_failed toast and leaves the old lists and cache as they were.
     */
    final void sendAsyncRequest(I_2 request, int position) {
        apiBuilder.getApiClient().b(request).f(new l_2() {
            JSONArray array;

            @Override
            public void onFailure(@NonNull M6.k_2 call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    Toast.makeText(ServerLocations.this, helper.getTranslatedText("refresh_failed", "Failed to refresh data!"), Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull M6.k_2 call, @NonNull N_2 response) {
                // When response.A() is false, the body is not parsed and the failure toast is
                // shown.
                if (response.A()) {
                    try {
                        // Any exception from parsing or processing lands in the catch below and
                        // shows the failure toast.
                        array = apiBuilder.getArrayMain(response, keys.get(position));

                        if (position == 0) {
                            ApiBuilder.processV2rayServers(array);
                            // Caches the array under the key that onCreate reads, so a later
                            // launch can fill an empty list without a network call.
                            helper.putString("processV2rayServers", array.toString());
                            onRefreshed();
                        } else if (position == 1) {
                            ApiBuilder.processOpenVpnServers(array);
                            helper.putString("processOpenVpnServers", array.toString());
                            onRefreshed();
                        } else {
                            // Any index other than 0 or 1 has no list to update and is reported as
                            // a failure.
                            runOnUiThread(() -> {
                                Toast.makeText(ServerLocations.this, helper.getTranslatedText("refresh_failed", "Failed to refresh data!"), Toast.LENGTH_SHORT).show();
                            });
                        }

                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            Toast.makeText(ServerLocations.this, helper.getTranslatedText("refresh_failed", "Failed to refresh data!"), Toast.LENGTH_SHORT).show();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(ServerLocations.this, helper.getTranslatedText("refresh_failed", "Failed to refresh data!"), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Fresh fragment instances have new hashCode ids, so TabAdapter.containsItem returns false for
     * the old ids. FragmentStateAdapter then drops the old pages and calls createFragment again.
     */
    final void recreateViewPagerPages() {
        // Clear and recreate the pages
        List<Fragment> newFragments = new ArrayList<>();

        newFragments.add(new V2rayFragment());
        newFragments.add(new OpenVPNFragment());

        // Pass the new data to the adapter
        TabAdapter adapter = (TabAdapter) viewPager.getAdapter();
        if (adapter != null) {
            adapter.updateFragments(newFragments);
        }

        // Tab views are rebuilt with createTabView, then the widths and the selected colour are
        // applied again, because new labels start with colorPrimary.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            a2.h_2 tab = tabLayout.g(i);
            if (tab != null) {
                // Update tab content
                tab.c = createTabView(tabTitles[i]);
                k_2 tabView = tab.e;
                if (tabView != null) {
                    tabView.d();
                }
            }
        }

        // Reapply equal width tabs
        setEqualWidthTabs();

        // Update the color of the selected tab
        int selectedPosition = tabLayout.getSelectedTabPosition();
        // A value of -1 means no tab is selected, and then every label keeps colorPrimary.
        if (selectedPosition != -1) {
            a2.h_2 selectedTab = tabLayout.g(selectedPosition);
            if (selectedTab != null) {
                View tabView = selectedTab.c;
                if (tabView instanceof TextView) {
                    ((TextView) tabView).setTextColor(ResourcesCompat.a(getResources(), R.color.colorBackground, getTheme()));
                }
            }
        }
    }

    // ViewPager Adapter for Fragments
    public class TabAdapter extends FragmentStateAdapter {
        /**
         * Holds two entries, V2ray then OpenVPN. updateFragments replaces the list as a whole and
         * never edits it in place.
         */
        private List<Fragment> fragments;

        public TabAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            fragments = new ArrayList<>();
            fragments.add(new V2rayFragment());
            fragments.add(new OpenVPNFragment());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the stored instance, so fragments must hold at least getItemCount() entries,
            // two here.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            // Counts titles, not fragments, so the two must stay the same length or createFragment
            // reads past the end of the list.
            return tabTitles.length;
        }

        public void updateFragments(List<Fragment> newFragments) {
            this.fragments = newFragments;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Uses the fragment's hash code as its id, so a new instance at the same position
            // counts as a new item. containsItem below uses the same rule, as FragmentStateAdapter
            // requires when getItemId is overridden.
            return fragments.get(position).hashCode();
        }

        @Override
        public boolean containsItem(long itemId) {
            for (Fragment fragment : fragments) {
                if (fragment.hashCode() == itemId) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared while paused so that MainApplication holds this activity only while it is in the
        // foreground; onResume sets it back.
        MainApplication.setCurrentActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no refresh ever ran. shutdown lets running requests finish but refuses new
        // tasks, which the delayed runnable in funcRefresh checks for.
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
