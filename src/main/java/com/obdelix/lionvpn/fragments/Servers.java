/*
 * Shows VPN locations under two tabs, one for V2RAY servers and one for OpenVPN servers, each
 * split into favourite, free and premium sections, with a search filter, a refresh action, a
 * fallback to cached lists and an optional banner ad slot. Fetch methods merge fresh servers into
 * the view model's list with setServerList. onServersLoaded receives the list from
 * observeServerList and passes it to groupServers, which fills the four group lists.
 * updateServerList then builds adapter items for whichever tab serverType names. The main-looper
 * handler carries every delayed retry, and the refreshing flag keeps a refresh from starting while
 * another runs.
 */
package com.obdelix.lionvpn.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.ServerGroupAdapter;
import com.obdelix.lionvpn.enums.ServerType;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.models.ServerGroup;
import com.obdelix.lionvpn.models.ServerListItem;
import com.obdelix.lionvpn.network.DashboardApiHelper;
import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.utils.AdManager;
import com.obdelix.lionvpn.utils.FavoritesManager;
import com.obdelix.lionvpn.utils.HydraVpnManager;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;
import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Servers extends Fragment {

    public TextView               toolbarTitle;
    public ImageView              menuButton;
    public ImageView              backButton;
    public ImageView              searchButton;
    public EditText               searchInput;
    public View                   searchBar;

    public View     v2rayTab;
    public TextView v2rayLabel;
    public TextView v2rayBadge;

    public View     openVpnTab;
    public TextView openVpnLabel;
    public TextView openVpnBadge;
    public RecyclerView recyclerView;
    public View         emptyStateContainer;
    public ImageView    refreshIcon;
    public TextView     emptyMessage;
    public MaterialButton refreshButton;
    public ProgressBar  refreshProgress;
    public ImageView    refreshAlwaysIcon;
    public ProgressBar  refreshAlwaysProgress;

    /**
     * Created lazily by the first updateServerList call that has items and a RecyclerView, and
     * nulled in onDestroyView so the next view builds its own.
     */
    public ServerGroupAdapter adapter;
    public FrameLayout        adContainer;
    public GlobalViewModel    viewModel;
    public AdManager          adManager;

    /**
     * Bound to the main looper in bindViews, so it is null until the first view exists; fetch
     * retries, the empty-list auto refresh and error follow-ups are all posted here.
     */
    public Handler handler;
    /**
     * Set when a banner request starts and cleared by its callback or by hideAdBannerView, so only
     * one banner request is in flight at a time.
     */
    public boolean adLoading   = false;
    /**
     * Decides whether updateServerList puts a banner slot at the top; the sidebar and banner
     * observers update it as well.
     */
    public boolean adAllowed   = false;
    /**
     * True from startRefresh until stopRefreshing; both refresh buttons and the empty-list auto
     * refresh check it before starting.
     */
    public boolean refreshing  = false;

    /**
     * Free and premium groups for each protocol. groupServers rebuilds all four on every list
     * update, and they live on the fragment, so they outlast view recreation.
     */
    public List<ServerGroup> v2rayServers = new ArrayList<>();
    public List<ServerGroup> openVpnServers = new ArrayList<>();
    public List<ServerGroup> v2rayPremiumServers = new ArrayList<>();
    public List<ServerGroup> openVpnPremiumServers = new ArrayList<>();

    /**
     * Chooses which pair of group lists is shown and whether a refresh fetches V2RAY or OpenVPN
     * servers.
     */
    public ServerType serverType = ServerType.V2RAY;

    /**
     * One-shot flag that is never reset, so an empty server list triggers at most one automatic
     * refresh for the life of this fragment instance.
     */
    public boolean emptyRetried = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_location, container, false);

        // The view model comes from the application, so every screen that asks for it this way
        // shares one GlobalViewModel.
        MainApplication app = (MainApplication) requireActivity().getApplication();
        viewModel = app.getViewModel(GlobalViewModel.class);

        // Prefers the application's shared AdManager and builds a local one only when the
        // application has none; loadAd checks for the shared one again each time it runs.
        adManager = app.getAdManager();
        if (adManager == null) {
            adManager = new AdManager(requireContext(), viewModel);
        }


        // Views must be bound before the setup calls, because each of those methods reads the
        // fields and skips any control that is still null.
        bindViews(view);
        setupToolbar(view);
        setupEmptyHandling();
        bindClickListeners();
        setupSearch();
        setupBackButton();

        // Observers are registered with the view lifecycle owner, so they detach when the view is
        // destroyed and this fragment can be reused without piling up duplicates.
        observeData();
        setupBackPress();

        // Both observers ignore values that arrive while the fragment is not resumed and visible;
        // onResume covers that gap by calling loadAd directly.
        viewModel.observeSidebarOpen().observe(getViewLifecycleOwner(), this::onSidebarOpenChanged);
        viewModel.observeBannerOn().observe(getViewLifecycleOwner(), this::onBannerOnChanged);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops pending retries and the delayed auto refresh so none of them runs against a
        // destroyed view.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Cancels the infinitely repeating rotation animators and resets the refreshing flag, so
        // the next view starts out idle.
        stopRefreshing();
        // Removes any banner from the container and destroys it, so the ad does not outlive the
        // view that hosted it.
        hideAdBannerView();
        // The Dashboard reuses this fragment; its next view gets a new adapter.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is torn down on every pause and requested again in onResume.
        hideAdBannerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adContainer stays null until the adapter reports its banner slot through
        // onAdContainerReady, and loadAd returns at once in that case.
        loadAd(adContainer);
    }

    /**
     * findViewById returns null for ids missing from the layout, and most later code checks for
     * null instead of assuming a complete layout.
     */
    private void bindViews(View root) {
        toolbarTitle = root.findViewById(R.id.toolbar_title);
        menuButton   = root.findViewById(R.id.btn_menu);
        backButton   = root.findViewById(R.id.btn_back);
        searchButton = root.findViewById(R.id.btn_support);
        searchInput  = root.findViewById(R.id.etSearch);
        searchBar    = root.findViewById(R.id.searchBarContainer);
        v2rayTab     = root.findViewById(R.id.btnV2ray);
        v2rayLabel   = root.findViewById(R.id.tvV2rayLabel);
        v2rayBadge   = root.findViewById(R.id.tvV2rayRecommendedBadge);
        openVpnTab   = root.findViewById(R.id.btnOpenVPN);
        openVpnLabel = root.findViewById(R.id.tvOpenVPNLabel);
        openVpnBadge = root.findViewById(R.id.tvOpenVPNFreeBadge);
        recyclerView = root.findViewById(R.id.rvServers);

        emptyStateContainer   = root.findViewById(R.id.emptyStateContainer);
        refreshIcon           = root.findViewById(R.id.ivRefreshIcon);
        emptyMessage          = root.findViewById(R.id.tvEmptyMessage);
        refreshButton         = root.findViewById(R.id.btnRefreshServers);
        refreshProgress       = root.findViewById(R.id.progressRefresh);
        refreshAlwaysIcon     = root.findViewById(R.id.btnRefreshAlways);
        refreshAlwaysProgress = root.findViewById(R.id.progressRefreshAlways);

        if (recyclerView != null) {
            // Without a layout manager the RecyclerView would lay out no rows, so it is set before
            // any adapter is attached.
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        }
        // The handler is created here rather than in a field initializer, so calls that use it
        // before the first view exists would fail.
        handler = new Handler(Looper.getMainLooper());
        // Besides playing its pulse, this call attaches the click listeners for both refresh
        // controls, so they work only after bindViews.
        animateRefreshButtons();
    }

    private void setupToolbar(View root) {
        if (toolbarTitle != null) toolbarTitle.setText(getString(R.string.locations));

        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            // Opens the Dashboard drawer; in any other activity a click does nothing.
            menuButton.setOnClickListener(v -> onMenuClicked(v));
        }
        if (backButton != null) backButton.setVisibility(View.GONE);

        if (searchButton != null) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setImageResource(R.drawable.icon_search);
            // The control bound from btn_support is used as the search toggle, and toggleSearchBar
            // swaps its icon between search and close.
            searchButton.setOnClickListener(v -> onSearchClicked(v));
        }
        if (refreshAlwaysIcon != null) refreshAlwaysIcon.setVisibility(View.VISIBLE);
    }

    private void bindClickListeners() {
        if (v2rayTab   != null) v2rayTab.setOnClickListener(v -> onV2rayTabClicked(v));
        if (openVpnTab != null) openVpnTab.setOnClickListener(v -> onOpenVpnTabClicked(v));
    }

    /**
     * The two tab handlers differ only in the type they pass to switchServerType.
     */
    public final void onV2rayTabClicked(View v) { switchServerType(ServerType.V2RAY); }

    public final void onOpenVpnTabClicked(View v) { switchServerType(ServerType.OPEN_VPN); }

    /**
     * Restyles both tabs so the chosen one gets the selected background and white badge, then
     * rebuilds the list from that type's group lists.
     */
    private void switchServerType(ServerType type) {
        // serverType is set before the null checks, so a later refresh fetches the new type even
        // when the tabs are missing from the layout.
        serverType = type;
        if (v2rayTab == null) return;
        if (openVpnTab == null) return;
        if (type == ServerType.V2RAY) {
            v2rayTab.setBackgroundResource(R.drawable.tab_selected);
            if (v2rayLabel != null)
                v2rayLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            if (v2rayBadge != null) {
                v2rayBadge.setBackgroundResource(R.drawable.free_badge_bg_white);
                v2rayBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
            }
            openVpnTab.setBackgroundColor(ContextCompat.getColor(requireContext(),
                    android.R.color.transparent));
            if (openVpnLabel != null)
                openVpnLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            if (openVpnBadge != null) {
                openVpnBadge.setBackgroundResource(R.drawable.free_badge_bg);
                openVpnBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            }
            // Redraws from data already grouped in memory and does not fetch.
            updateServerList(v2rayServers, v2rayPremiumServers);
        } else {
            openVpnTab.setBackgroundResource(R.drawable.tab_selected);
            if (openVpnLabel != null)
                openVpnLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            if (openVpnBadge != null) {
                openVpnBadge.setBackgroundResource(R.drawable.free_badge_bg_white);
                openVpnBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
            }
            v2rayTab.setBackgroundColor(ContextCompat.getColor(requireContext(),
                    android.R.color.transparent));
            if (v2rayLabel != null)
                v2rayLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            if (v2rayBadge != null) {
                v2rayBadge.setBackgroundResource(R.drawable.free_badge_bg);
                v2rayBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            }
            updateServerList(openVpnServers, openVpnPremiumServers);
        }
        // Clearing the query also fires the search watcher, whose empty-query branch rebuilds the
        // same list once more.
        if (searchInput != null) searchInput.setText("");
    }

    private void setupEmptyHandling() {}

    private void setupSearch() {
        if (searchInput == null) return;
        // Filters on every keystroke; the listener is added only once, in onCreateView, because
        // searchInput belongs to that view.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                // A null sequence is treated as an empty query, which restores the unfiltered
                // list.
                applyFilter(s != null ? s.toString() : "");
            }
            @Override public void afterTextChanged(Editable e) {}
        });
    }

    /**
     * Shown when a non-premium user picks a premium server. A new Dialog is built each time, so
     * nothing carries over between showings.
     */
    private void showPremiumUpgradeDialog() {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_premium_upgrade);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the shape drawn by the dialog layout show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }
        MaterialButton btnUpgrade = dialog.findViewById(R.id.btnUpgrade);
        MaterialButton btnCancel = dialog.findViewById(R.id.btnCancel);

        if (btnUpgrade != null) {
            // Each button is wired only if the layout defines it; without a cancel button the
            // dialog closes only through the system's own dismissal.
            btnUpgrade.setOnClickListener(v -> onUpgradeClicked(dialog, v));
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }
        dialog.show();
    }

    public final void onUpgradeClicked(Dialog dialog, View v) {
        dialog.dismiss();
        // Dismisses first so the dialog does not stay over the screen the Dashboard switches to;
        // navigateTo(4) runs only inside a Dashboard.
        if (getActivity() instanceof Dashboard) ((Dashboard) getActivity()).navigateTo(4);
    }

    private void observeData() {
        // Every change to the shared server list regroups both protocols, whichever tab is
        // visible.
        viewModel.observeServerList().observe(getViewLifecycleOwner(), this::onServersLoaded);
        viewModel.observeSelectedServer().observe(getViewLifecycleOwner(), this::onSelectedServerChanged);
    }

    /**
     * Regroups the whole list every time. When the list comes back empty, one refresh is scheduled
     * for later instead of being started on the spot.
     */
    public final void onServersLoaded(ArrayList<Server> servers) {
        if (servers == null) servers = new ArrayList<>();
        groupServers(servers);
        // Fires only on the first empty delivery while no refresh is running; later empty lists
        // just show the empty state.
        if (servers.isEmpty() && !emptyRetried && !refreshing) {
            emptyRetried = true;
            // The 500 ms delay and the second checks let the view finish settling; if the fragment
            // is detached or a refresh has begun by then, nothing happens.
            handler.postDelayed(() -> {
                if (isAdded() && !refreshing) startRefresh();
            }, 500);
        }
    }

    public final void onSelectedServerChanged(Server s) {
        // A null selection leaves the current highlight untouched.
        if (s != null) highlightServer(s.getId());
    }

    /**
     * Begins a fetch for the current tab's protocol with attempt 0; the fetch chain calls
     * stopRefreshing when it finishes, whether it succeeds, falls back to the cache or gives up.
     */
    public final void startRefresh() {
        if (!isAdded()) return;
        refreshing = true;
        // Clears any pending retry or delayed auto refresh so an older chain cannot run alongside
        // this one; requests already in flight still deliver their callbacks.
        if (handler != null) handler.removeCallbacksAndMessages(null);

        // Each spinning animator is stored in its view's tag so stopRefreshing can find and cancel
        // it later.
        if (refreshIcon != null) {
            android.animation.ObjectAnimator anim =
                    android.animation.ObjectAnimator.ofFloat(refreshIcon, "rotation", 0f, 360f);
            anim.setDuration(800);
            // INFINITE repetition means the icon spins until stopRefreshing cancels the animator.
            anim.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
            anim.start();
            refreshIcon.setTag(anim);
        }
        if (refreshProgress != null) refreshProgress.setVisibility(View.VISIBLE);
        // Disabling the button is a visual cue; the refreshing flag is what actually blocks a
        // second start.
        if (refreshButton != null) refreshButton.setEnabled(false);
        if (refreshAlwaysIcon != null) {
            android.animation.ObjectAnimator anim =
                    android.animation.ObjectAnimator.ofFloat(refreshAlwaysIcon, "rotation", 0f, 360f);
            anim.setDuration(800);
            anim.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
            anim.start();
            refreshAlwaysIcon.setTag(anim);
        }

        // Only the visible tab's protocol is fetched; the other protocol's servers stay as they
        // were in the shared list.
        if (serverType == ServerType.V2RAY) {
            fetchV2rayServers(0);
        } else {
            // The OpenVPN path goes through fetchServersAuto, which may load dashboard settings
            // before it lists servers.
            fetchServersAuto(0);
        }
    }

    /**
     * Safe to call when no refresh is running; every step checks for null views and missing
     * animators.
     */
    public final void stopRefreshing() {
        refreshing = false;
        // Rotation is reset after cancel because cancelling leaves the view at whatever angle it
        // had reached.
        if (refreshIcon != null && refreshIcon.getTag() instanceof android.animation.ObjectAnimator) {
            ((android.animation.ObjectAnimator) refreshIcon.getTag()).cancel();
            refreshIcon.setRotation(0);
            refreshIcon.setTag(null);
        }
        if (refreshProgress != null) refreshProgress.setVisibility(View.GONE);
        if (refreshButton != null) refreshButton.setEnabled(true);
        if (refreshAlwaysIcon != null) {
            if (refreshAlwaysIcon.getTag() instanceof android.animation.ObjectAnimator) {
                ((android.animation.ObjectAnimator) refreshAlwaysIcon.getTag()).cancel();
                refreshAlwaysIcon.setTag(null);
            }
            // This icon's rotation is reset even when no animator was stored in its tag.
            refreshAlwaysIcon.setRotation(0);
        }
    }

    /**
     * Wires both refresh controls and plays a single 1.2 s scale pulse on the empty-state icon
     * after a 300 ms delay; it does not repeat.
     */
    public final void animateRefreshButtons() {
        if (refreshButton != null) refreshButton.setOnClickListener(v -> onRefreshClicked(v));
        if (refreshAlwaysIcon != null) refreshAlwaysIcon.setOnClickListener(v -> onRefreshAlwaysClicked(v));

        if (refreshIcon != null) {
            ObjectAnimator pulseAnim = ObjectAnimator.ofFloat(refreshIcon, "scaleX", 1f, 1.1f, 1f);
            ObjectAnimator pulseAnimY = ObjectAnimator.ofFloat(refreshIcon, "scaleY", 1f, 1.1f, 1f);
            AnimatorSet pulseSet = new AnimatorSet();
            pulseSet.playTogether(pulseAnim, pulseAnimY);
            pulseSet.setDuration(1200);
            pulseSet.setInterpolator(new OvershootInterpolator(1.5f));
            pulseSet.setStartDelay(300);
            pulseSet.start();
        }
    }

    public final void onRefreshClicked(View v) {
        // Both refresh controls share this guard, so a second tap while a fetch is running is
        // ignored.
        if (refreshing) return;
        startRefresh();
    }

    public final void onRefreshAlwaysClicked(View v) {
        if (refreshing) return;
        startRefresh();
    }

    /**
     * Builds the items in this order: optional banner ad slot, favourites, free, premium. A favourite
     * group appears both in the favourites section and in its own section. When nothing is left,
     * the empty state is shown and the adapter keeps its previous items.
     */
    private void updateServerList(List<ServerGroup> freeGroups,
                                  List<ServerGroup> premiumGroups) {
        // The selection comes straight from the view model's current value, so the highlight
        // survives rebuilds and tab switches.
        String currentServerId = null;
        Server currentServer = viewModel.observeSelectedServer().getValue();
        if (currentServer != null) currentServerId = currentServer.getId();

        List<ServerListItem> items = new ArrayList<>();
        FavoritesManager favoritesManager = FavoritesManager.getInstance(requireContext());
        // A null or false premium flag both count as non-premium.
        boolean isPremium = Boolean.TRUE.equals(viewModel.observePremiumUser().getValue());

        // Premium groups cannot stay favourites for non-premium users
        if (!isPremium && premiumGroups != null && !premiumGroups.isEmpty()) {
            Set<String> premiumKeys = new HashSet<>();
            for (ServerGroup g : premiumGroups) {
                premiumKeys.add(FavoritesManager.buildFavoriteKey(g, serverType));
            }
            // This edits stored favourites, not just what is displayed. During a search only the
            // premium groups that matched the query are passed in, so only their keys are removed.
            favoritesManager.removeFavorites(premiumKeys);
        }

        // Favourites are checked across free and premium groups alike, using a key built from the
        // group and the current serverType.
        List<ServerGroup> all = new ArrayList<>();
        if (freeGroups != null) all.addAll(freeGroups);
        if (premiumGroups != null) all.addAll(premiumGroups);

        List<ServerGroup> favGroups = new ArrayList<>();
        for (ServerGroup g : all) {
            if (favoritesManager.isFavorite(FavoritesManager.buildFavoriteKey(g, serverType)))
                favGroups.add(g);
        }
        if (!favGroups.isEmpty()) {
            // The header item and each favourite item carry the same section label, which lets the
            // adapter tell favourite rows apart from the copies in their own sections.
            items.add(new ServerListItem(getString(R.string.favourite_locations)));
            for (ServerGroup fg : favGroups)
                items.add(new ServerListItem(fg, getString(R.string.favourite_locations)));
        }

        // Free Locations Header
        if (freeGroups != null && !freeGroups.isEmpty()) {
            // The count in the header totals servers, not groups. For example, groups of 3 and 2
            // servers give a count of 5.
            int freeCount = 0;
            for (ServerGroup g : freeGroups) {
                if (g.getServers() != null) freeCount += g.getServers().size();
            }
            // The header reads as the free-locations string, then the count and the locations
            // string in parentheses.
            String freeHeader = getString(R.string.free_locations) + " (" + freeCount + " " + getString(R.string.locations) + ")";
            items.add(new ServerListItem(freeHeader));
            for (ServerGroup g : freeGroups)
                items.add(new ServerListItem(g, getString(R.string.free_locations)));
        }

        // Premium Locations Header
        if (premiumGroups != null && !premiumGroups.isEmpty()) {
            int premCount = 0;
            for (ServerGroup g : premiumGroups) {
                if (g.getServers() != null) premCount += g.getServers().size();
            }
            String premHeader = getString(R.string.premium_locations) + " (" + premCount + " " + getString(R.string.locations) + ")";
            items.add(new ServerListItem(premHeader));
            for (ServerGroup g : premiumGroups)
                items.add(new ServerListItem(g, getString(R.string.premium_locations)));
        }

        // Checked before the banner ad slot is added, so that slot alone never counts as content.
        if (items.isEmpty()) {
            // With nothing to show, the method returns before touching the adapter, so the
            // RecyclerView is hidden but keeps its previous items.
            showEmptyState(true);
            return;
        } else {
            showEmptyState(false);
        }

        // shouldShowAds is evaluated again on every rebuild, so the slot appears or disappears as
        // the banner, sidebar, VPN and region conditions change.
        adAllowed = shouldShowAds();
        if (adAllowed) {
            // The slot goes in at index 0, ahead of the favourites header; the adapter reports its
            // container through onAdContainerReady.
            items.add(0, ServerListItem.createBannerAdSlot());
        }

        // Returning here still leaves the empty state and adAllowed updated, but builds no
        // adapter.
        if (recyclerView == null) return;

        // The adapter is created once per view and later only has its items replaced. Type, premium state
        // and selection are pushed on every rebuild.
        if (adapter == null) {
            adapter = new ServerGroupAdapter(items, this::onServerSelected);
            adapter.setUpgradeClickListener(this::onUpgradeRequested);
            adapter.setFavoriteChangeListener(this::reloadCurrentType);
            adapter.setBannerAdListener(this::onAdContainerReady);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }

        // These setters run after either branch, so a freshly created adapter and a reused one end
        // up in the same state.
        adapter.setServerType(serverType);
        adapter.setPremium(isPremium);
        adapter.setSelectedServerId(currentServerId);
    }

    /**
     * Does nothing when either the empty container or the list is missing, so the two are never
     * left half-toggled.
     */
    public final void showEmptyState(boolean show) {
        if (emptyStateContainer == null || recyclerView == null) return;
        if (show) {
            recyclerView.setVisibility(View.GONE);
            emptyStateContainer.setVisibility(View.VISIBLE);
            if (emptyMessage != null) {
                // The message depends on which tab is active when the empty state appears; it is
                // not updated if the tab changes while it is showing.
                emptyMessage.setText(serverType == ServerType.V2RAY
                        ? R.string.no_v2ray_servers_subtitle
                        : R.string.no_servers_subtitle);
            }
            // Starts at zero opacity and 90% scale, then overshoots to full size over 350 ms, so
            // the empty state pops in rather than snapping.
            emptyStateContainer.setAlpha(0f);
            emptyStateContainer.setScaleX(0.9f);
            emptyStateContainer.setScaleY(0.9f);
            emptyStateContainer.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(350).setInterpolator(new android.view.animation.OvershootInterpolator(1.2f)).start();
            // Plays a single 1 s pulse after a 400 ms delay each time the empty state is shown.
            if (refreshIcon != null) {
                android.animation.ObjectAnimator pulseAnim = android.animation.ObjectAnimator.ofFloat(refreshIcon, "scaleX", 1f, 1.15f, 1f);
                android.animation.ObjectAnimator pulseAnimY = android.animation.ObjectAnimator.ofFloat(refreshIcon, "scaleY", 1f, 1.15f, 1f);
                android.animation.AnimatorSet pulseSet = new android.animation.AnimatorSet();
                pulseSet.playTogether(pulseAnim, pulseAnimY);
                pulseSet.setDuration(1000);
                pulseSet.setStartDelay(400);
                pulseSet.start();
            }
        } else {
            emptyStateContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orders groups by the tier of their first server's category, then by lowercased country. For
     * example, a category B group named "Austria" sorts after a category A group named "Zambia".
     */
    public final int compareGroups(ServerGroup a, ServerGroup b) {
        // An empty or null server list counts as category "", which ranks as tier 3.
        String catA = a.getServers() != null && !a.getServers().isEmpty()
                ? a.getServers().get(0).getCategory() : "";
        String catB = b.getServers() != null && !b.getServers().isEmpty()
                ? b.getServers().get(0).getCategory() : "";
        int rankA = tierRank(catA), rankB = tierRank(catB);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        String ca = a.getCountry() != null ? a.getCountry().toLowerCase(Locale.US) : "";
        String cb = b.getCountry() != null ? b.getCountry().toLowerCase(Locale.US) : "";
        return ca.compareTo(cb);
    }

    /**
     * Comparison ignores case and surrounding spaces, so " a" ranks 0. Null, empty and any other
     * value all rank 3, after A, B and C.
     */
    public final int tierRank(String category) {
        if (category == null) return 3;
        switch (category.toUpperCase(Locale.US).trim()) {
            case "A": return 0;
            case "B": return 1;
            case "C": return 2;
            default:  return 3;
        }
    }

    /**
     * Both name comparators delegate to compareNames and give identical orders.
     */
    public final int compareServersByName(Server a, Server b) {
        return compareNames(a.getName(), b.getName());
    }

    public final int compareServersByNameAlt(Server a, Server b) {
        return compareNames(a.getName(), b.getName());
    }

    // Case-insensitive comparison that orders embedded numbers by value
    public final int compareNames(String a, String b) {
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        String lowerLeft = left.toLowerCase(Locale.US);
        String lowerRight = right.toLowerCase(Locale.US);
        int posLeft = 0;
        int posRight = 0;
        // Walks both strings together, comparing whole digit runs as numbers and everything else
        // one character at a time.
        while (posLeft < lowerLeft.length() && posRight < lowerRight.length()) {
            char charLeft = lowerLeft.charAt(posLeft);
            char charRight = lowerRight.charAt(posRight);
            // For example, "node2" against "node10" matches through "node"; the runs 2 and 10 are
            // then compared as numbers, giving -8, so "node2" sorts first.
            if (Character.isDigit(charLeft) && Character.isDigit(charRight)) {
                int endLeft = posLeft;
                while (endLeft < lowerLeft.length() && Character.isDigit(lowerLeft.charAt(endLeft))) endLeft++;
                int endRight = posRight;
                while (endRight < lowerRight.length() && Character.isDigit(lowerRight.charAt(endRight))) endRight++;
                int numberLeft;
                int numberRight;
                try {
                    // A digit run too long for an int throws here, and the comparison falls back
                    // to plain lexical order of the two lowercased strings.
                    numberLeft = Integer.parseInt(lowerLeft.substring(posLeft, endLeft));
                    numberRight = Integer.parseInt(lowerRight.substring(posRight, endRight));
                } catch (NumberFormatException e) {
                    return lowerLeft.compareTo(lowerRight);
                }
                // Both values are non-negative ints, so the subtraction cannot overflow. Runs with
                // equal value, such as "01" and "1", fall through to the next characters.
                if (numberLeft != numberRight) return numberLeft - numberRight;
                posLeft = endLeft;
                posRight = endRight;
                continue;
            }
            // The difference of the first differing characters gives the sign, so "a" sorts before
            // "b".
            if (charLeft != charRight) return charLeft - charRight;
            posLeft++;
            posRight++;
        }
        // When one name is a prefix of the other, the shorter sorts first; names that differ only
        // in leading zeros are also ordered by length here.
        return lowerLeft.length() - lowerRight.length();
    }

    /**
     * An empty query rebuilds the tab's full lists; anything else is matched as a lowercased
     * substring.
     */
    private void applyFilter(String query) {
        if (query == null) query = "";
        if (query.isEmpty()) {
            if (serverType == ServerType.V2RAY) {
                updateServerList(v2rayServers, v2rayPremiumServers);
            } else {
                updateServerList(openVpnServers, openVpnPremiumServers);
            }
            return;
        }
        String lq = query.toLowerCase(Locale.US);

        // Only the active tab's groups are searched; the other protocol is not filtered until its
        // tab is chosen.
        List<ServerGroup> activeFree = (serverType == ServerType.V2RAY) ? v2rayServers : openVpnServers;
        List<ServerGroup> activePremium = (serverType == ServerType.V2RAY) ? v2rayPremiumServers : openVpnPremiumServers;

        updateServerList(filterGroups(activeFree, lq), filterGroups(activePremium, lq));
    }

    /**
     * A country match keeps the original group object as it is. Otherwise the group is kept only
     * if some of its servers match, and then as a new group that holds just those servers.
     */
    private List<ServerGroup> filterGroups(List<ServerGroup> groups, String lq) {
        List<ServerGroup> result = new ArrayList<>();
        if (groups == null) return result;
        for (ServerGroup group : groups) {
            String country = group.getCountry() != null ? group.getCountry() : "";
            // For example, the query "ger" keeps a whole "Germany" group, while "berlin" keeps
            // only the servers whose name, city or location contains it.
            if (country.toLowerCase(Locale.US).contains(lq)) {
                result.add(group);
            } else {
                List<Server> matched = new ArrayList<>();
                for (Server server : group.getServers()) {
                    String name = server.getName() != null ? server.getName() : "";
                    String city = server.getCity() != null ? server.getCity() : "";
                    String location = server.getLocation() != null ? server.getLocation() : "";
                    if (name.toLowerCase(Locale.US).contains(lq)
                            || city.toLowerCase(Locale.US).contains(lq)
                            || location.toLowerCase(Locale.US).contains(lq)) {
                        matched.add(server);
                    }
                }
                if (!matched.isEmpty()) {
                    ServerGroup filtered = new ServerGroup(group.getCountry(), group.getFlag(), matched);
                    // Filtered groups start expanded so the matching servers are visible without
                    // an extra tap.
                    filtered.setExpanded(true);
                    result.add(filtered);
                }
            }
        }
        return result;
    }

    /**
     * Handles taps from the adapter. A premium server picked by a non-premium user opens the
     * upgrade dialog; any other pick is applied and the screen leaves for the Dashboard.
     */
    private void onServerSelected(Server server) {
        if (server == null) return;

        String mode = server.getMode() != null ? server.getMode().toLowerCase(Locale.US) : "";
        String category = server.getCategory() != null ? server.getCategory().toLowerCase(Locale.US) : "";
        // This test is separate from the one in groupServers: any server whose mode mentions pro
        // or premium, or whose category mentions pro, premium or paid, opens the dialog for
        // non-premium users, even if it is also marked free.
        boolean isPro = mode.contains("pro") || mode.contains("premium") || 
                        category.contains("pro") || category.contains("premium") ||
                        category.contains("paid");

        boolean isPremium = Boolean.TRUE.equals(viewModel.observePremiumUser().getValue());

        if (isPro && !isPremium) {
            showPremiumUpgradeDialog();
            return;
        }

        // The selection is stored first, so the screen the Dashboard switches to reads the new
        // server.
        viewModel.setSelectedServer(server);
        highlightServer(server.getId());
        openDashboardHome();

        // The interstitial listener ignores both outcomes, so the selection stands whether or not
        // an ad appears.
        viewModel.showInterstitial(requireActivity(), new GlobalViewModel.adViewListener() {
            @Override public void onError(String m) {}
            @Override public void onDismissed() {}
        });
    }

    public final void openDashboardHome() {
        // Navigates only while attached to a Dashboard; otherwise the selection is stored but the
        // screen stays where it is.
        if (isAdded() && getActivity() instanceof Dashboard) ((Dashboard) getActivity()).navigateTo(0);
    }

    private void onUpgradeRequested() {
        if (getActivity() instanceof Dashboard) ((Dashboard) getActivity()).navigateTo(4);
    }

    /**
     * Passed to the adapter as its favourite listener, so toggling a favourite rebuilds the full
     * lists for the current tab.
     */
    private void reloadCurrentType() {
        if (serverType == ServerType.V2RAY) {
            updateServerList(v2rayServers, v2rayPremiumServers);
            return;
        }
        updateServerList(openVpnServers, openVpnPremiumServers);
    }

    /**
     * Splits one mixed list into four country-keyed maps, by protocol and by free or premium, then
     * sorts each into groups and redraws the active tab.
     */
    private void groupServers(ArrayList<Server> servers) {
        v2rayServers.clear(); openVpnServers.clear();
        v2rayPremiumServers.clear(); openVpnPremiumServers.clear();

        Map<String, List<Server>> fV2ray   = new HashMap<>(), fOpenVpn = new HashMap<>();
        Map<String, List<Server>> pV2ray   = new HashMap<>(), pOpenVpn = new HashMap<>();

        for (Server s : servers) {
            // The group field wins over the country, and a server with neither goes under
            // "Unknown".
            String c = s.getGroup() != null ? s.getGroup() : s.getCountry();
            if (c == null) c = "Unknown";
            // Only this one key is made uniform, so "uae", "Uae" and "UAE" land in one group;
            // other keys stay case-sensitive.
            if (c.equalsIgnoreCase("uae")) c = "UAE";

            String mode = s.getMode() != null ? s.getMode().toLowerCase(Locale.US) : "";
            String category = s.getCategory() != null ? s.getCategory().toLowerCase(Locale.US) : "";

            // Substring tests, so any category that merely contains "pro" or "paid" counts as pro.
            boolean isPro = mode.contains("pro") || category.contains("pro") || 
                            category.contains("premium") || category.contains("paid");
            boolean isFree = mode.contains("free") || category.contains("free");

            // A free marker overrides pro, so mode "free" with category "premium" is filed as
            // free.
            boolean isPremiumSrv = isPro && !isFree;

            boolean isV = s.getServerType() == ServerType.V2RAY;
            // Any server whose type is not V2RAY falls into an OpenVPN map.
            Map<String, List<Server>> m =
                    isPremiumSrv && isV  ? pV2ray :
                            isPremiumSrv         ? pOpenVpn :
                                    isV                  ? fV2ray : fOpenVpn;
            if (!m.containsKey(c)) m.put(c, new ArrayList<>());
            m.get(c).add(s);
        }

        // The lists are replaced with new ArrayLists here, so the clear calls above matter only if
        // a build step throws.
        v2rayServers         = buildV2rayGroups(fV2ray);
        openVpnServers       = buildOpenVpnGroups(fOpenVpn);
        v2rayPremiumServers  = buildV2rayGroups(pV2ray);
        openVpnPremiumServers = buildOpenVpnGroups(pOpenVpn);

        // The list is redrawn even while a search query is typed; the query is applied again only
        // on the next keystroke.
        if (serverType == ServerType.V2RAY)
            updateServerList(v2rayServers, v2rayPremiumServers);
        else
            updateServerList(openVpnServers, openVpnPremiumServers);
    }

    /**
     * Sorts each map list in place by natural name order, takes the first server's flag after
     * sorting, and orders groups by tier and then country.
     */
    public final List<ServerGroup> buildV2rayGroups(Map<String, List<Server>> map) {
        List<ServerGroup> groups = new ArrayList<>();
        if (map == null) return groups;
        for (Map.Entry<String, List<Server>> entry : map.entrySet()) {
            String country = entry.getKey();
            List<Server> list = entry.getValue();
            Collections.sort(list, this::compareServersByNameAlt);
            String flag = "";
            // The flag comes from whichever server sorts first by name; an empty list or null flag
            // leaves "".
            if (!list.isEmpty() && list.get(0).getFlag() != null) flag = list.get(0).getFlag();
            groups.add(new ServerGroup(country, flag, list));
        }
        Collections.sort(groups, this::compareGroups);
        return groups;
    }

    /**
     * Groups are sorted by country name only, with no tiers, and then up to two derived groups are
     * placed at the front.
     */
    public final List<ServerGroup> buildOpenVpnGroups(Map<String, List<Server>> map) {
        List<ServerGroup> groups = new ArrayList<>();
        if (map == null) return groups;

        List<Server> indiaServers = null;
        // HashMap iteration order is unspecified, so if several keys contain "india" any one of
        // them may be chosen.
        for (Map.Entry<String, List<Server>> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.toLowerCase(Locale.US).contains("india")) {
                indiaServers = entry.getValue();
                break;
            }
        }

        for (Map.Entry<String, List<Server>> entry : map.entrySet()) {
            String country = entry.getKey();
            List<Server> list = entry.getValue();
            Collections.sort(list, this::compareServersByName);
            String flag = "";
            if (!list.isEmpty() && list.get(0).getFlag() != null) flag = list.get(0).getFlag();
            groups.add(new ServerGroup(country, flag, list));
        }
        // Null countries sort as "", ahead of every named country.
        Collections.sort(groups, (a, b) -> (a.getCountry() != null ? a.getCountry().toLowerCase(Locale.US) : "")
                .compareTo(b.getCountry() != null ? b.getCountry().toLowerCase(Locale.US) : ""));

        // Game group built from the India servers, shown first
        if (indiaServers != null && !indiaServers.isEmpty()) {
            // Builds a copy of every India server with a prefixed id and its own group and flag
            // labels, so these rows never collide with the originals in selection or favourites.
            List<Server> bgmiServers = new ArrayList<>();
            for (Server server : indiaServers) {
                bgmiServers.add(new Server("bgmi_" + server.getId(), server.getName(), server.getLocation(), "bgmi",
                        server.getMode(), server.getCategory(), server.getConfig(), "BGMI", server.getPingMin(),
                        server.getPingMax(), server.getLatitude(), server.getLongitude(), server.getCity(), "BGMI",
                        server.getServerType(), true));
            }
            // Inserted at index 0 after sorting, so this derived group always comes first.
            groups.add(0, new ServerGroup("BGMI", "bgmi", bgmiServers));
        }

        // Display name and the group key fragment whose first server is used
        String[][] freeFireRegions = {{"Bangladesh", "singapore"}, {"Brazil", "brazil"}, {"India", "india"},
                {"Indonesia", "indonesia"}, {"Pakistan", "pakistan"}, {"Singapore", "singapore"},
                {"Thailand", "thailand"}, {"Vietnam", "vietnam"}};
        // One server per listed region. Each region takes the first server of the first map key
        // containing its fragment; regions with no match are skipped.
        List<Server> freeFireServers = new ArrayList<>();
        for (String[] region : freeFireRegions) {
            String regionName = region[0];
            String regionKey = region[1];
            List<Server> regionServers = null;
            // As with the India lookup, the matching key depends on HashMap iteration order when
            // more than one matches.
            for (Map.Entry<String, List<Server>> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key != null && key.toLowerCase(Locale.US).contains(regionKey)) {
                    regionServers = entry.getValue();
                    break;
                }
            }
            if (regionServers != null && !regionServers.isEmpty()) {
                // Only the first server of the matched list is used; it is the first by name
                // because the loop above sorted every list.
                Server server = regionServers.get(0);
                // The region name is part of the id, so two regions that share a key fragment
                // still get distinct ids. For example, region "Singapore" from server id "7"
                // yields the prefix, "singapore_", then "7".
                freeFireServers.add(new Server("freefire_" + regionName.toLowerCase(Locale.US) + "_" + server.getId(),
                        regionName, server.getLocation(), "freefire", server.getMode(), server.getCategory(),
                        server.getConfig(), "Free Fire", server.getPingMin(), server.getPingMax(),
                        server.getLatitude(), server.getLongitude(), regionName, "Free Fire",
                        server.getServerType(), true));
            }
        }
        if (!freeFireServers.isEmpty()) {
            // Goes at index 1 when the India-derived group sits first and at 0 otherwise, so the
            // two derived groups lead the list in that order.
            groups.add(!groups.isEmpty() && "BGMI".equals(groups.get(0).getCountry()) ? 1 : 0,
                    new ServerGroup("Free Fire", "freefire", freeFireServers));
        }
        return groups;
    }

    /**
     * With a stored carrier id, the fetch goes straight to the server list; otherwise dashboard
     * settings are fetched first to obtain one.
     */
    public final void fetchServersAuto(final int attempt) {
        if (!isAdded()) return;
        String apiKey = viewModel.readHydraCarrierId();
        boolean hasKey = apiKey != null && !apiKey.isEmpty();
        if (hasKey) fetchHydraServers(attempt);
        else fetchServersFallback(attempt);
    }

    public final void fetchServersFallback(final int attempt) {
        if (!isAdded()) return;
        DashboardApiHelper apiHelper = new DashboardApiHelper(requireContext());
        // The dashboard request starts on a new plain thread, and callbacks use runOnUiThread or
        // the main-looper handler for any UI work.
        new Thread(() -> fetchSettings(apiHelper, attempt)).start();
    }

    public final void fetchSettings(DashboardApiHelper apiHelper, final int attempt) {
        apiHelper.loadDashboard(viewModel, new DashboardApiHelper.DashboardCallback() {
            @Override
            public void onResult(String rawResponse, boolean fromCache) {
                if (!isAdded()) return;
                try {
                    JSONObject json = new JSONObject(rawResponse);
                    // optString turns a JSON boolean true into "true", so both a boolean and the
                    // string form pass.
                    if (json.optString("success", "false").equals("true")) {
                        JSONObject settings = json.getJSONObject("data").getJSONObject("settings");
                        String apiKey = settings.optString("apiKey", "");
                        String baseUrl = settings.optString("baseUrl", "");
                        String countryCodes = settings.optString("countryCodes", "");
                        // Each setting is stored only when non-empty, so a blank field keeps the
                        // previously saved value.
                        if (apiKey != null && !apiKey.isEmpty())
                            viewModel.setHydraCarrierId(apiKey);
                        if (baseUrl != null && !baseUrl.isEmpty())
                            viewModel.setHydraBaseUrl(baseUrl);
                        if (countryCodes != null && !countryCodes.isEmpty())
                            viewModel.setHydraCountryCodes(countryCodes);
                        // Session restore and the server load run on the main thread. They run
                        // even if the response held no apiKey, in which case the server load works
                        // from whatever was stored before.
                        requireActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            HydraVpnManager.getInstance().restoreSession(requireContext());
                            fetchHydraServers(attempt);
                        });
                    } else {
                        // Failure paths share onHydraFetchError, so settings errors count toward
                        // the same three attempts as server-list errors.
                        onHydraFetchError(attempt, "Carrier ID fetch: API success=false");
                    }
                } catch (Exception e) {
                    onHydraFetchError(attempt, "Carrier ID fetch error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) {
                onHydraFetchError(attempt, "Carrier ID fetch failed: " + error);
            }
        });
    }

    /**
     * Asks HydraVpnManager for OpenVPN servers. Results replace every non-V2RAY entry in the
     * shared list, and an empty result is retried before falling back to the cache.
     */
    public final void fetchHydraServers(final int attempt) {
        if (!isAdded()) return;
        HydraVpnManager.getInstance().loadServers(
                new HydraVpnManager.HydraServerListCallback() {
                    @Override
                    public void onServersLoaded(ArrayList<Server> servers) {
                        // Results that arrive after the fragment has detached are dropped, so no
                        // view or view-model update happens then.
                        if (!isAdded() || getActivity() == null) return;
                        getActivity().runOnUiThread(() -> {
                            if (!isAdded()) return;
                            // An empty result is retried after 2 s on attempts 0 and 1; refreshing
                            // stays on during the wait.
                            if (servers.isEmpty() && attempt + 1 < 3) {
                                handler.postDelayed(() -> retryHydraFetch(attempt + 1), 2000);
                                return;
                            }
                            // Only a non-empty result overwrites the cache, so an empty final
                            // attempt keeps the last good list.
                            if (!servers.isEmpty()) saveHydraCache(servers);
                            stopRefreshing();
                            // Keeps only the current V2RAY entries and adds the new servers after
                            // them, which swaps out the OpenVPN part of the list.
                            ArrayList<Server> allServers = viewModel.getServerList();
                            ArrayList<Server> v2rayCache = new ArrayList<>();
                            for (Server s : allServers) {
                                if (s.getServerType() == ServerType.V2RAY) v2rayCache.add(s);
                            }
                            ArrayList<Server> merged = new ArrayList<>(v2rayCache);
                            merged.addAll(servers);
                            viewModel.setServerList(merged);
                            // After the third empty result the shared list holds no OpenVPN
                            // servers until the cache, if any, is merged back in.
                            if (servers.isEmpty()) showCachedHydraServers();
                        });
                    }
                    @Override
                    public void onError(String error) {
                        onHydraFetchError(attempt, error);
                    }
                });
    }

    private void retryHydraFetch(int attempt) {
        if (!isAdded()) return;
        fetchHydraServers(attempt);
    }

    /**
     * Every error path ends here. Attempt 0 or 1 schedules attempt n+1 after 2 s through
     * fetchServersAuto; attempt 2 ends the chain. For example, errors on 0, 1 and 2 give two
     * retries and then the cache fallback.
     */
    public final void onHydraFetchError(final int attempt, String error) {
        if (!isAdded()) return;
        // The retry goes back through fetchServersAuto, so a carrier id saved by an earlier
        // attempt takes the direct path.
        if (attempt + 1 < 3) handler.postDelayed(() -> retryHydraFetchDelayed(attempt), 2000);
        else handler.post(this::onHydraRetriesExhausted);
    }

    public final void retryHydraFetchDelayed(int attempt) {
        if (!isAdded()) return;
        fetchServersAuto(attempt + 1);
    }

    /**
     * Ends the spinner before trying the cache, so the toast that follows appears with the refresh
     * already stopped.
     */
    public final void onHydraRetriesExhausted() {
        if (!isAdded()) return;
        stopRefreshing();
        showCachedHydraServers();
    }

    /**
     * With no cache, a toast appears and the shared list is left as it is; otherwise the cached
     * servers replace its OpenVPN part.
     */
    public final void showCachedHydraServers() {
        if (!isAdded()) return;
        ArrayList<Server> cached = loadHydraCache();
        if (cached == null || cached.isEmpty()) {
            Toast.makeText(requireContext(),
                    "Failed to load servers. Please check your internet and try again.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Merges the same way as a live result: current V2RAY entries first, then the cached
        // servers.
        ArrayList<Server> all = viewModel.getServerList();
        ArrayList<Server> v2Srv = new ArrayList<>();
        for (Server s : all) {
            if (s.getServerType() == ServerType.V2RAY) v2Srv.add(s);
        }
        ArrayList<Server> merged = new ArrayList<>(v2Srv);
        merged.addAll(cached);
        viewModel.setServerList(merged);
        Toast.makeText(requireContext(), "Showing cached servers.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Errors are swallowed, so a failed write leaves the earlier cache in place and does not
     * interrupt the refresh.
     */
    public final void saveHydraCache(ArrayList<Server> servers) {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            // Empty lists are never written, so the cache always holds the last non-empty result.
            if (mmkv != null && servers != null && !servers.isEmpty()) {
                mmkv.encode("cache_hydra_servers_json",
                        viewModel.serverListToJson(new ArrayList<>(servers)));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Returns null when storage is unavailable, nothing is cached or parsing fails; callers treat
     * null like an empty list.
     */
    public final ArrayList<Server> loadHydraCache() {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv == null) return null;
            String json = mmkv.decodeString("cache_hydra_servers_json", "");
            if (json == null || json.isEmpty()) return null;
            ArrayList<Server> locations = viewModel.parseServerList(json);
            for (Server s : locations) {
                // Every cached entry is forced to OPEN_VPN, so the merge in showCachedHydraServers
                // files them under the OpenVPN tab whatever the stored data says.
                s.setServerType(ServerType.OPEN_VPN);
            }
            return locations;
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * Starts the V2RAY fetch chain on a new thread; attempt counts from 0 and stops after attempt
     * 2.
     */
    public final void fetchV2rayServers(final int attempt) {
        if (!isAdded()) return;
        DashboardApiHelper apiHelper = new DashboardApiHelper(requireContext());
        new Thread(() -> fetchV2raySettings(apiHelper, attempt)).start();
    }

    public final void fetchV2raySettings(DashboardApiHelper apiHelper, final int attempt) {
        apiHelper.loadDashboard(viewModel, new DashboardApiHelper.DashboardCallback() {
            @Override
            public void onResult(String rawResponse, boolean fromCache) {
                if (!isAdded()) return;
                try {
                    JSONObject json = new JSONObject(rawResponse);
                    if (json.optString("success", "false").equals("true")) {
                        // The raw array text is kept so it can be cached exactly as received and
                        // parsed again later with the same call.
                        JSONArray  srvArr = json.getJSONObject("data").getJSONArray("v2ray_servers");
                        String     raw    = srvArr.toString();
                        ArrayList<Server> list = viewModel.parseTypedServerList(raw, false);
                        // An empty parse on attempts 0 and 1 retries after 2 s without going
                        // through onV2rayFetchError; the third empty result goes on to be applied.
                        if (list.isEmpty() && attempt + 1 < 3) {
                            handler.postDelayed(() -> retryFetch(attempt), 2000);
                            return;
                        }
                        // Parsed servers are applied on the main thread because they touch views
                        // and the toast.
                        requireActivity().runOnUiThread(() -> applyServers(list, raw));
                    } else {
                        onV2rayFetchError(attempt, "API success=false");
                    }
                } catch (Exception e) {
                    onV2rayFetchError(attempt, "Parse error: " + e.getMessage());
                }
            }
            @Override
            public void onError(String error) { onV2rayFetchError(attempt, error); }
            private void retryFetch(int att) {
                if (!isAdded()) return;
                fetchV2rayServers(att + 1);
            }
            // Mirrors the OpenVPN merge: the new V2RAY servers come first, followed by the
            // existing OpenVPN entries.
            private void applyServers(ArrayList<Server> list, String raw) {
                if (!isAdded()) return;
                // Only a non-empty result replaces the cached raw JSON.
                if (!list.isEmpty()) cacheV2rayServers(raw);
                stopRefreshing();
                ArrayList<Server> all = viewModel.getServerList();
                ArrayList<Server> h = new ArrayList<>();
                for (Server s : all) if (s.getServerType() == ServerType.OPEN_VPN) h.add(s);
                ArrayList<Server> merged = new ArrayList<>(list); merged.addAll(h);
                viewModel.setServerList(merged);
                // An empty final result first clears the V2RAY part of the list, and then the
                // cache, if present, is merged back in.
                if (list.isEmpty()) {
                    showCachedV2rayServers();
                }
            }
        });
    }

    /**
     * This is the retry path for fetchV2rayServers, reached from its dashboard callback. It
     * follows the same three-attempt rule as onHydraFetchError.
     */
    public final void onV2rayFetchError(final int attempt, String error) {
        if (!isAdded()) return;
        // For example, an error on attempt 1 schedules attempt 2 after 2 s; an error on attempt 2
        // posts the exhausted handler instead.
        if (attempt + 1 < 3) handler.postDelayed(() -> retryV2rayFetchDelayed(attempt), 2000);
        else handler.post(this::onV2rayRetriesExhausted);
    }

    public final void retryV2rayFetchDelayed(int attempt) {
        if (isAdded()) fetchV2rayServers(attempt + 1);
    }

    public final void onV2rayRetriesExhausted() {
        if (!isAdded()) return;
        // Stops the spinner and then tries the cache.
        stopRefreshing(); showCachedV2rayServers();
    }

    /**
     * With no cache, a toast appears and the list is left unchanged; otherwise the cached V2RAY
     * servers replace the V2RAY part of the shared list.
     */
    public final void showCachedV2rayServers() {
        if (!isAdded()) return;
        ArrayList<Server> cached = loadV2rayCache();
        if (cached == null || cached.isEmpty()) {
            Toast.makeText(requireContext(),
                    "Failed to load servers. Please check your internet and try again.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Server> all    = viewModel.getServerList();
        ArrayList<Server> h = new ArrayList<>();
        for (Server s : all) if (s.getServerType() == ServerType.OPEN_VPN) h.add(s);
        ArrayList<Server> merged = new ArrayList<>(cached); merged.addAll(h);
        viewModel.setServerList(merged);
        Toast.makeText(requireContext(), "Showing cached servers.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the raw array text rather than parsed objects; write errors are ignored.
     */
    public final void cacheV2rayServers(String rawJson) {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv != null && rawJson != null) mmkv.encode("cache_v2ray_servers_json", rawJson);
        } catch (Exception e) { e.getMessage(); }
    }

    public final ArrayList<Server> loadV2rayCache() {
        try {
            MMKV mmkv = MMKV.defaultMMKV();
            if (mmkv == null) return null;
            String json = mmkv.decodeString("cache_v2ray_servers_json", "");
            if (json == null || json.isEmpty()) return null;
            // Parsed with the same call and arguments as a live response, so cached and fresh
            // entries get the same types.
            ArrayList<Server> locations = viewModel.parseTypedServerList(json, false);
            return locations;
        } catch (Exception e) { e.getMessage(); }
        return null;
    }

    private void highlightServer(String serverId) {
        // Without an adapter the id is not kept here; updateServerList later reads the selection
        // from the view model.
        if (adapter != null) adapter.setSelectedServerId(serverId);
    }

    /**
     * Called by the adapter when it binds the banner slot, so the container reference changes
     * whenever the slot is rebound.
     */
    public final void onAdContainerReady(FrameLayout container) {
        adContainer = container;
        loadAd(container);
    }

    /**
     * Every condition must pass: the banner flag is on, the sidebar is closed, no VPN is active,
     * the region is not the US and no block-list entry contains "block_servers".
     */
    public final boolean shouldShowAds() {
        if (!Boolean.TRUE.equals(viewModel.observeBannerOn().getValue())) return false;
        if (Boolean.TRUE.equals(viewModel.observeSidebarOpen().getValue()))   return false;
        if (viewModel.isVpnActive())                                      return false;
        if (isUsRegion())                                                 return false;
        if (hasEntryContaining("block_servers"))                         return false;
        return true;
    }

    /**
     * True for US code or name matches, ignoring case and surrounding spaces. Also true when both
     * country and code are unknown, so a user with no detected region sees no banner.
     */
    private boolean isUsRegion() {
        String country = viewModel.observeUserCountry().getValue();
        String code    = viewModel.observeUserCountryCode().getValue();
        if (code  != null && code.trim().equalsIgnoreCase("US"))           return true;
        if (country != null && (country.trim().equalsIgnoreCase("United States")
                || country.trim().equalsIgnoreCase("USA")))                return true;
        boolean noCountry = country == null || country.trim().isEmpty()
                || country.trim().equalsIgnoreCase("Unknown");
        boolean noCode = code == null || code.trim().isEmpty();
        // For example, country "Unknown" with a null code counts as US, while country "Unknown"
        // with code "DE" does not.
        return noCountry && noCode;
    }

    private boolean hasEntryContaining(String sub) {
        List<String> blockList = viewModel.getBlockList();
        if (blockList == null) return false;
        // Substring match, so any entry containing the text counts; null entries are skipped.
        for (String e : blockList) if (e != null && e.contains(sub)) return true;
        return false;
    }

    private void onSidebarOpenChanged(Boolean sidebarOpen) {
        // Only reacts while the screen is resumed and visible; the first value LiveData delivers
        // on start arrives before resume and is ignored.
        if (!isAdded() || !isResumed() || !isVisible()) return;
        // An open sidebar always wins: adAllowed is false then.
        adAllowed = !Boolean.TRUE.equals(sidebarOpen) && shouldShowAds();
        // Opening the sidebar removes the banner at once; closing it asks loadAd, which checks
        // shouldShowAds again.
        if (Boolean.TRUE.equals(sidebarOpen)) hideAdBannerView();
        else loadAd(adContainer);
    }

    private void onBannerOnChanged(Boolean bannerOn) {
        if (!isAdded() || !isResumed() || !isVisible()) return;
        // The banner needs both this flag and a closed sidebar; otherwise any current banner is
        // removed.
        adAllowed = Boolean.TRUE.equals(bannerOn) && shouldShowAds();
        if (Boolean.TRUE.equals(bannerOn) && !Boolean.TRUE.equals(viewModel.observeSidebarOpen().getValue()))
            loadAd(adContainer);
        else hideAdBannerView();
    }

    /**
     * Requests a banner into the given container when ads are allowed and no request is pending;
     * otherwise it removes any current banner.
     */
    public final void loadAd(FrameLayout container) {
        if (container == null) return;
        if (!shouldShowAds()) { hideAdBannerView(); return; }
        // A request already in flight wins; hideAdBannerView clears this flag, so a hide followed
        // by a load can start a new request.
        if (adLoading) return;
        try {
            // Switches to the application's AdManager whenever one exists, so banners share its
            // state across screens.
            AdManager shared = ((MainApplication) requireActivity().getApplication()).getAdManager();
            if (shared != null) adManager = shared;
        } catch (Exception ignored) {}
        if (adManager == null) return;
        // Cancels any pending banner retry before the new request.
        adManager.cancelBannerRetry();
        adLoading = true;
        adManager.showBannerAdWithId(requireActivity(), container,
                "ca-app-pub-0000000000000000/0000000000", new AdManager.BannerAdCallback() {
                    // The container stays hidden until a banner loads; a failure hides and clears
                    // it.
                    @Override public void onAdLoaded()  { adLoading = false; if (container != null) container.setVisibility(View.VISIBLE); }
                    @Override public void onAdFailedToLoad(String e)      { adLoading = false; hideAdBannerView(); }
                    @Override public void onAdOpened()  {}
                    @Override public void onAdClosed()  {}
                    @Override public void onAdClicked() {}
                });
    }

    /**
     * Clears the loading flag, hides and empties the container, and destroys the banner only if
     * the container actually held a view.
     */
    public final void hideAdBannerView() {
        adLoading = false;
        boolean had = false;
        if (adContainer != null) {
            had = adContainer.getChildCount() > 0;
            adContainer.setVisibility(View.GONE);
            adContainer.removeAllViews();
        }
        // With an empty container there is no banner to destroy, so destroyBannerAd is skipped.
        if (had && adManager != null) adManager.destroyBannerAd();
    }

    private void onMenuClicked(View v) {
        if (getActivity() instanceof Dashboard)
            ((Dashboard) getActivity()).openDrawer();
    }

    /**
     * Closing the bar clears the query, which restores the full list through the watcher; opening
     * it focuses the field and asks for the soft keyboard.
     */
    public final void toggleSearchBar() {
        if (searchBar == null) return;
        // Visibility is the only state kept, so the toggle cannot drift from what is on screen.
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            if (searchInput != null) searchInput.setText("");
            if (searchButton != null) searchButton.setImageResource(R.drawable.icon_search);
        } else {
            searchBar.setVisibility(View.VISIBLE);
            if (searchInput != null) {
                searchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT is only a request, so the keyboard may stay hidden if the system
                // declines it.
                if (imm != null) imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
            if (searchButton != null) searchButton.setImageResource(R.drawable.ic_close);
        }
    }

    private void onSearchClicked(View v) { toggleSearchBar(); }

    private void setupBackButton() {
        if (backButton == null) return;
        backButton.setOnClickListener(v -> onBackClicked(v));
    }

    public final void onBackClicked(View v) {
        // Inside a Dashboard, back goes to index 0; elsewhere it falls back to the activity's own
        // back handling.
        if (getActivity() instanceof Dashboard) {
            ((Dashboard) getActivity()).navigateTo(0);
            return;
        }
        if (getActivity() != null) getActivity().onBackPressed();
    }

    public final void setupBackPress() {
        // The callback is tied to the view lifecycle, so it is removed with each view and
        // registered again for the next one.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Outside a Dashboard the callback disables itself before re-dispatching
                        // back, so the press reaches the next handler instead of coming here
                        // again.
                        if (getActivity() instanceof Dashboard)
                            ((Dashboard) getActivity()).navigateTo(0);
                        else { setEnabled(false); requireActivity().onBackPressed(); }
                    }
                });
    }

}
