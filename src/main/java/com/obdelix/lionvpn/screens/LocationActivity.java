/*
 * Shows the VPN server list for one protocol tab at a time and lets the user search it and pick a
 * server. Server lists from the shared GlobalViewModel are split by protocol and by free or
 * premium tier, then grouped by group name or country into four stored lists. Every display path
 * (new data, tab switch, search, favorite change) ends in updateAdapter, which rebuilds the
 * sectioned rows from whichever lists it is given. Choosing a server stores it in the view model
 * and closes the screen, unless the server needs premium and the user has none, in which case an
 * upgrade dialog is shown instead.
 */
package com.obdelix.lionvpn.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.ServerGroupAdapter;
import com.obdelix.lionvpn.enums.ServerType;
import com.obdelix.lionvpn.models.Server;
import com.obdelix.lionvpn.models.ServerGroup;
import com.obdelix.lionvpn.models.ServerListItem;
import com.obdelix.lionvpn.utils.FavoritesManager;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocationActivity extends AppCompatActivity {

    /**
     * Obtained from MainApplication rather than ViewModelProvider; it supplies the server list,
     * the selected server and the premium flag read throughout this screen.
     */
    public GlobalViewModel viewModel;

    public ImageView backButton;

    public EditText searchField;


    public TextView v2rayTab;

    public TextView openVpnTab;

    public RecyclerView serverList;

    public ServerGroupAdapter adapter;

    /**
     * Unfiltered groups per protocol and tier, replaced wholesale by groupServers; search and tab
     * switches only read them.
     */
    public List<ServerGroup> v2rayFreeGroups = new ArrayList<>();
    public List<ServerGroup> openVpnFreeGroups = new ArrayList<>();
    public List<ServerGroup> v2rayPremiumGroups = new ArrayList<>();
    public List<ServerGroup> openVpnPremiumGroups = new ArrayList<>();

    /**
     * Decides which pair of lists is shown, which favorite keys are built and what server type the
     * adapter is given; it stays V2RAY until a tab is tapped.
     */
    public ServerType selectedType = ServerType.V2RAY;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is fetched before any setup step so observeViewModel and updateAdapter
        // can use it.
        viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);

        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);
        setContentView(R.layout.activity_location);
        // With edge-to-edge enabled, the root view is padded by the system bar insets so content
        // is not drawn under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // bindViews must run first because each later setup step attaches listeners to the views
        // it finds.
        bindViews();
        setupReserved();
        setupTabs();
        setupSearch();
        setupBackButton();
        observeViewModel();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Disable our callback so the system handles it normally
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

    }


    private void bindViews() {
        backButton = findViewById(R.id.btn_back);
        searchField = findViewById(R.id.etSearch);

        v2rayTab = findViewById(R.id.btnV2ray);
        openVpnTab = findViewById(R.id.btnOpenVPN);

        serverList = findViewById(R.id.rvServers);
        // Only the layout manager is set here; the adapter is created in updateAdapter once the
        // first rows are built.
        serverList.setLayoutManager(new LinearLayoutManager(this));
    }


    public final void setupReserved() {

    }

    /**
     * Rebuilds all four group lists from a full server list and then shows the current tab. Each
     * server is keyed by its group, else its country, else "Unknown", and is placed in one of four
     * maps by protocol and tier.
     */
    public final void groupServers(ArrayList<Server> all) {
        v2rayFreeGroups.clear();
        openVpnFreeGroups.clear();
        v2rayPremiumGroups.clear();
        openVpnPremiumGroups.clear();

        Map<String, List<Server>> v2rayFree = new HashMap<>();
        Map<String, List<Server>> openVpnFree = new HashMap<>();
        Map<String, List<Server>> v2rayPremium = new HashMap<>();
        Map<String, List<Server>> openVpnPremium = new HashMap<>();

        for (Server s : all) {
            String groupKey = (s.getGroup() != null)
                    ? s.getGroup()
                    : s.getCountry();
            if (groupKey == null) {
                groupKey = "Unknown";
            }
            // Mode and category are lowercased with Locale.US so the substring checks give the
            // same result under every device locale.
            String mode = s.getMode() != null ? s.getMode().toLowerCase(Locale.US) : "";
            String category = s.getCategory() != null ? s.getCategory().toLowerCase(Locale.US) : "";

            // A server counts as premium only when it is marked paid and not also marked free
            boolean isPremium = mode.contains("pro") || category.contains("pro")
                    || category.contains("premium") || category.contains("paid");
            boolean isFree = mode.contains("free") || category.contains("free");
            boolean isOnlyPremium = isPremium && !isFree;
            // This is true for anything not only-premium, including servers with no mode or
            // category. For example, mode "pro" with category "free" gives isPremium true, isFree
            // true and isOnlyPremium false, so the server lands in a free map.
            boolean isFreeServer = isFree || !isOnlyPremium;
            boolean isV2ray = s.getServerType() == ServerType.V2RAY;

            // Any server type other than V2RAY is treated as OpenVPN here.
            Map<String, List<Server>> targetMap;
            if (isOnlyPremium && isV2ray) {
                targetMap = v2rayPremium;
            } else if (isOnlyPremium && !isV2ray) {
                targetMap = openVpnPremium;
            } else if (isFreeServer && isV2ray) {
                targetMap = v2rayFree;
            } else {
                targetMap = openVpnFree;
            }

            if (!targetMap.containsKey(groupKey)) {
                targetMap.put(groupKey, new ArrayList<>());
            }
            targetMap.get(groupKey).add(s);
        }

        // The fields are replaced by new lists built from the maps, so the lists cleared above are
        // not reused.
        v2rayFreeGroups = buildGroups(v2rayFree);
        openVpnFreeGroups = buildGroups(openVpnFree);
        v2rayPremiumGroups = buildGroups(v2rayPremium);
        openVpnPremiumGroups = buildGroups(openVpnPremium);

        // The refreshed lists are shown without the current search query applied.
        if (selectedType == ServerType.V2RAY) {
            updateAdapter(v2rayFreeGroups, v2rayPremiumGroups);
        } else {
            updateAdapter(openVpnFreeGroups, openVpnPremiumGroups);
        }
    }

    /**
     * Turns each map entry into a ServerGroup whose flag comes from its first server. The groups
     * are then sorted by country, ignoring case and treating null as empty, because HashMap
     * iteration order is arbitrary.
     */
    public final List<ServerGroup> buildGroups(Map<String, List<Server>> map) {
        List<ServerGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<Server>> entry : map.entrySet()) {
            // The flag is an empty string when the list is empty or the first server has no flag;
            // lists from groupServers always hold at least one server.
            String flag = (entry.getValue().isEmpty() || entry.getValue().get(0).getFlag() == null)
                    ? ""
                    : entry.getValue().get(0).getFlag();
            groups.add(new ServerGroup(entry.getKey(), flag, entry.getValue()));
        }
        Collections.sort(groups, (first, second) -> {
            String countryA = first.getCountry() != null ? first.getCountry() : "";
            String countryB = second.getCountry() != null ? second.getCountry() : "";
            return countryA.compareToIgnoreCase(countryB);
        });
        return groups;
    }

    /**
     * Expects an already lowercased query. A group whose country contains the query is kept as is,
     * with all its servers. Otherwise a new group holds only the servers whose name, city or
     * location contains it. For example, query "par" keeps a "France" group with only its Paris
     * server, and a group with no match is dropped.
     */
    public final List<ServerGroup> filterGroups(List<ServerGroup> groups, String query) {
        List<ServerGroup> filtered = new ArrayList<>();
        for (ServerGroup g : groups) {
            String countryName = g.getCountry() != null ? g.getCountry() : "";
            if (countryName.toLowerCase(Locale.US).contains(query)) {
                filtered.add(g);
            } else {
                List<Server> matchingServers = new ArrayList<>();
                for (Server s : g.getServers()) {
                    String name = s.getName() != null ? s.getName() : "";
                    String city = s.getCity() != null ? s.getCity() : "";
                    String location = s.getLocation() != null ? s.getLocation() : "";
                    if (name.toLowerCase(Locale.US).contains(query)
                            || city.toLowerCase(Locale.US).contains(query)
                            || location.toLowerCase(Locale.US).contains(query)) {
                        matchingServers.add(s);
                    }
                }
                if (!matchingServers.isEmpty()) {
                    ServerGroup filteredGroup = new ServerGroup(g.getCountry(), g.getFlag(), matchingServers);
                    // The group is expanded so the matching servers are visible without a tap.
                    filteredGroup.setExpanded(true);
                    filtered.add(filteredGroup);
                }
            }
        }
        return filtered;
    }

    /**
     * Runs on every text change. An empty query restores the current tab's full lists; otherwise
     * both tiers of that tab are filtered separately.
     */
    public final void applyFilter(String query) {
        if (query.isEmpty()) {
            if (selectedType == ServerType.V2RAY) {
                updateAdapter(v2rayFreeGroups, v2rayPremiumGroups);
            } else {
                updateAdapter(openVpnFreeGroups, openVpnPremiumGroups);
            }
            return;
        }

        String lowerQuery = query.toLowerCase(Locale.US);

        List<ServerGroup> freeSource = selectedType == ServerType.V2RAY ? v2rayFreeGroups : openVpnFreeGroups;
        List<ServerGroup> premiumSource = selectedType == ServerType.V2RAY ? v2rayPremiumGroups : openVpnPremiumGroups;

        List<ServerGroup> filteredFree = filterGroups(freeSource, lowerQuery);
        List<ServerGroup> filteredPremium = filterGroups(premiumSource, lowerQuery);

        updateAdapter(filteredFree, filteredPremium);
    }

    /**
     * A null or empty emission is ignored, so the lists already shown stay on screen.
     */
    public final void onServersLoaded(ArrayList<Server> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }
        groupServers(servers);
    }

    /**
     * Keeps the adapter's highlight in step with the view model's selection; a null server is
     * ignored and leaves the previous highlight.
     */
    public final void onSelectedServerChanged(Server server) {
        if (server == null) {
            return;
        }
        updateSelectedId(server.getId());
    }

    public final void onBackClicked(View view) {
        finish();
    }

    public final void onV2rayTabClicked(View view) {
        selectServerType(ServerType.V2RAY);
    }

    public final void onOpenVpnTabClicked(View view) {
        selectServerType(ServerType.OPEN_VPN);
    }


    /**
     * Handles the dialog's "Upgrade" button by opening Dashboard with the same "tab" extra of 4 as
     * openDashboard.
     */
    public final void onUpgradeClicked(DialogInterface dialog, int which) {
        Intent intent = new Intent(LocationActivity.this, Dashboard.class);
        intent.putExtra("tab", 4);
        startActivity(intent);
    }

    public final void setupBackButton() {
        backButton.setOnClickListener(this::onBackClicked);
    }

    /**
     * Both observers are bound to this activity's lifecycle, so they stop when it is destroyed.
     */
    public final void observeViewModel() {
        viewModel.observeServerList().observe(this, this::onServersLoaded);


        viewModel.observeSelectedServer().observe(this, this::onSelectedServerChanged);
    }

    /**
     * A server needs premium if its mode or category contains "pro" or "premium", or its category
     * contains "paid".
     */
    public final void onServerClicked(Server server) {
        String mode = server.getMode() != null ? server.getMode().toLowerCase(Locale.US) : "";
        String category = server.getCategory() != null ? server.getCategory().toLowerCase(Locale.US) : "";

        boolean requiresPremium = mode.contains("pro") || mode.contains("premium")
                || category.contains("pro") || category.contains("premium") || category.contains("paid");

        // A missing or null premium value counts as not premium.
        boolean isPremiumUser = Boolean.TRUE.equals(viewModel.observePremiumUser().getValue());

        if (requiresPremium && !isPremiumUser) {
            showPremiumDialog();
            return;
        }

        // The server is stored in the shared view model and highlighted, then the screen is
        // finished.
        viewModel.setSelectedServer(server);
        updateSelectedId(server.getId());
        finish();

        // The interstitial is requested after finish() is called, with this activity as context;
        // both of its callbacks do nothing.
        viewModel.showInterstitial(this, new GlobalViewModel.adViewListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            public void onError(String message) {
            }
        });
    }


    public final void setupSearch() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters from the stored group lists, not from the previous
                // result, so deleting characters widens the results again.
                applyFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public final void setupTabs() {
        v2rayTab.setOnClickListener(this::onV2rayTabClicked);
        openVpnTab.setOnClickListener(this::onOpenVpnTabClicked);
    }

    public final void showPremiumDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Premium Server")
                .setMessage("This server is only available for Premium users. Would you like to upgrade to Premium?")
                .setPositiveButton("Upgrade", this::onUpgradeClicked)
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Styles the chosen tab as selected and the other as plain, shows that protocol's full lists,
     * then clears the search text.
     */
    public final void selectServerType(ServerType type) {
        selectedType = type;
        if (type == ServerType.V2RAY) {
            v2rayTab.setBackgroundResource(R.drawable.tab_selected);
            v2rayTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            openVpnTab.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            openVpnTab.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            updateAdapter(v2rayFreeGroups, v2rayPremiumGroups);
        } else {
            openVpnTab.setBackgroundResource(R.drawable.tab_selected);
            openVpnTab.setTextColor(ContextCompat.getColor(this, R.color.white));
            v2rayTab.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            v2rayTab.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            updateAdapter(openVpnFreeGroups, openVpnPremiumGroups);
        }
        // Clearing the text stops an old query from being carried over to the newly chosen tab.
        searchField.setText("");
    }

    /**
     * Builds a flat row list: a "Favorites" section, then "Free Servers", then "Premium Servers",
     * each a header row followed by one row per group. A favorite group appears both under
     * Favorites and in its own tier section. Null lists are treated as empty.
     */
    public final void updateAdapter(List<ServerGroup> freeGroups, List<ServerGroup> premiumGroups) {
        Server currentSelected = viewModel.observeSelectedServer().getValue();
        String selectedId = currentSelected != null ? currentSelected.getId() : null;

        List<ServerListItem> items = new ArrayList<>();
        FavoritesManager favoritesManager = FavoritesManager.getInstance(this);
        boolean isPremiumUser = Boolean.TRUE.equals(viewModel.observePremiumUser().getValue());

        // Non-premium users may not keep premium servers as favorites
        if (!isPremiumUser && premiumGroups != null && !premiumGroups.isEmpty()) {
            // Keys are built from each group and the current protocol. Removal runs before the
            // favorite check below, so a non-premium user's premium groups are dropped from
            // favorites before the Favorites section is built. On a filtered view, only the groups
            // passed in are purged.
            Set<String> premiumFavoriteKeys = new HashSet<>();
            for (ServerGroup group : premiumGroups) {
                premiumFavoriteKeys.add(
                        FavoritesManager.buildFavoriteKey(group, selectedType)
                );
            }
            favoritesManager.removeFavorites(premiumFavoriteKeys);
        }

        List<ServerGroup> allFree = new ArrayList<>();
        if (freeGroups != null) {
            allFree.addAll(freeGroups);
        }

        List<ServerGroup> allPremium = new ArrayList<>();
        if (premiumGroups != null) {
            allPremium.addAll(premiumGroups);
        }

        // Favorites are taken from the free groups first, then the premium groups, keeping each
        // tier's sorted order.
        List<ServerGroup> favoriteGroups = new ArrayList<>();
        List<ServerGroup> allGroups = new ArrayList<>();
        allGroups.addAll(allFree);
        allGroups.addAll(allPremium);
        for (ServerGroup group : allGroups) {
            String key = FavoritesManager.buildFavoriteKey(group, selectedType);
            if (favoritesManager.isFavorite(key)) {
                favoriteGroups.add(group);
            }
        }

        if (!favoriteGroups.isEmpty()) {
            items.add(new ServerListItem("Favorites"));
            for (ServerGroup group : favoriteGroups) {
                items.add(new ServerListItem(group, "Favorites"));
            }
        }
        if (freeGroups != null && !freeGroups.isEmpty()) {
            items.add(new ServerListItem("Free Servers"));
            for (ServerGroup group : freeGroups) {
                items.add(new ServerListItem(group, "Free Servers"));
            }
        }
        if (premiumGroups != null && !premiumGroups.isEmpty()) {
            items.add(new ServerListItem("Premium Servers"));
            for (ServerGroup group : premiumGroups) {
                items.add(new ServerListItem(group, "Premium Servers"));
            }
        }

        // The adapter is created once and reused; later calls only swap its rows. Its callbacks
        // send row taps to onServerClicked, upgrade taps to openDashboard and favorite toggles to
        // refreshList.
        if (adapter == null) {
            adapter = new ServerGroupAdapter(items, this::onServerClicked);
            adapter.setUpgradeClickListener(this::openDashboard);
            adapter.setFavoriteChangeListener(this::refreshList);
            serverList.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }

        // These values are set on every call so a tab switch or a change in premium status reaches
        // the adapter.
        adapter.setServerType(selectedType);
        adapter.setPremium(isPremiumUser);
        adapter.setSelectedServerId(selectedId);
    }

    /**
     * Used as the favorite-change callback. It rebuilds the current tab from its full lists so the
     * Favorites section is recomputed.
     */
    public final void refreshList() {
        if (selectedType == ServerType.V2RAY) {
            updateAdapter(v2rayFreeGroups, v2rayPremiumGroups);
        } else {
            updateAdapter(openVpnFreeGroups, openVpnPremiumGroups);
        }
    }


    /**
     * Starts Dashboard with the extra "tab" set to 4 and leaves this screen open.
     */
    public final void openDashboard() {
        Intent intent = new Intent(LocationActivity.this, Dashboard.class);
        intent.putExtra("tab", 4);
        startActivity(intent);
    }

    /**
     * Before the first list arrives there is no adapter; updateAdapter applies the selected id
     * itself when it creates one.
     */
    public final void updateSelectedId(String serverId) {
        if (adapter != null) {
            adapter.setSelectedServerId(serverId);
        }
    }

}
