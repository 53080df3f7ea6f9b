/*
 * Lists the installed apps that have a launcher entry and lets the user choose which ones go into
 * the split-tunneling selection held in the shared GlobalViewModel. onCreate sets up the toolbar,
 * reads the excluded packages, builds the filter spinner and then starts a worker thread that
 * scans the PackageManager. The finished list is handed back through runOnUiThread into allApps,
 * and only then is the adapter created. After that, the spinner, the search box and the two bulk
 * switches all work on getFilteredApps, which builds a view of allApps from filterMode.
 */
package com.obdelix.lionvpn.screens;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.adapters.SplitTunnelAdapter;
import com.obdelix.lionvpn.databinding.ActivitySplitTunnelingBinding;
import com.obdelix.lionvpn.databinding.ActivitySplitTunnelingBindingImpl;
import com.obdelix.lionvpn.models.AppInfo;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.StatusBarUtils;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitTunneling extends AppCompatActivity {

    public GlobalViewModel viewModel;
    /**
     * Packages taken from the torrent-app list. They are kept out of the list shown here and are
     * put back into the selection on every pause. The set is null until loadExcludedPackages runs,
     * and both isEligible and onPause dereference it.
     */
    public Set<String> excludedPackages;
    public SplitTunnelAdapter adapter;
    /**
     * Matches the spinner position: 0 keeps every app, 1 keeps non-system apps and 2 keeps system
     * apps. Any other value gives an empty filtered list.
     */
    public int filterMode = 1; // Default to 'User Apps Only' (Index 1)
    public ActivitySplitTunnelingBinding binding;
    /**
     * Null until the background scan finishes. It is assigned only inside the runOnUiThread block,
     * so the UI-thread handlers see either null or the full sorted list.
     */
    public List<AppInfo> allApps;

    private void onBackClicked(View v) {
        finish();
    }

    private void setupToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        ImageView backButton = findViewById(R.id.btn_back);
        ImageView searchButton = findViewById(R.id.btn_search);
        ImageView filterButton = findViewById(R.id.btn_filter);
        View searchContainer = findViewById(R.id.toolbar_search_container);
        EditText searchInput = findViewById(R.id.toolbar_search_input);
        ImageView closeSearchButton = findViewById(R.id.btn_close_search);

        // Hide menu button, show back, search and filter buttons
        findViewById(R.id.btn_menu).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);

        // Set title for Split Tunneling
        toolbarTitle.setText(R.string.split_tunneling_title);

        // Setup back button
        backButton.setOnClickListener(this::onBackClicked);

        // hide / show filter options
        View filterOptionsCard = findViewById(R.id.filter_options_card);
        
        filterButton.setOnClickListener(v -> {
            // The null check lets layouts without the filter card ignore the button.
            if (filterOptionsCard != null) {
                boolean isVisible = filterOptionsCard.getVisibility() == View.VISIBLE;
                filterOptionsCard.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });

        // Search functionality
        searchButton.setOnClickListener(v -> showSearch(searchContainer, toolbarTitle, searchButton, filterButton, searchInput, v));

        closeSearchButton.setOnClickListener(v -> hideSearch(searchInput, searchContainer, toolbarTitle, searchButton, filterButton, v));

        // Setup search text watcher
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null while apps are still loading, so anything typed before then
                // filters nothing.
                if (adapter != null) {
                    adapter.filterApps(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    /**
     * Update the list based on current filter mode
     */
    public final void updateList() {
        // Calls that arrive before setupAdapter has run are dropped. showApps later builds the
        // adapter from whatever filterMode is current at that point.
        if (adapter == null) return;
        
        List<AppInfo> filteredList = getFilteredApps();
        
        adapter.setApps(filteredList);
        
        // Reset search input
        EditText searchInput = findViewById(R.id.toolbar_search_input);
        if (searchInput != null) {
            // Setting the text to empty fires the search TextWatcher, which calls
            // adapter.filterApps(""). This clears any leftover query over the list that was just
            // installed.
            searchInput.setText("");
        }
        
        // Show empty state if needed
        if (filteredList.isEmpty()) {
            binding.emptyStateText.setVisibility(View.VISIBLE);
        } else {
            binding.emptyStateText.setVisibility(View.GONE);
        }
    }

    /**
     * Get list of apps matching the current filter mode
     */
    public final List<AppInfo> getFilteredApps() {
        // Returning an empty list while loading lets callers treat "not loaded yet" the same as
        // "nothing matches".
        if (allApps == null) return new ArrayList<>();
        
        List<AppInfo> list = new ArrayList<>();
        for (AppInfo app : allApps) {
            // For example, with allApps = [Maps (user), Settings (system)], mode 0 gives both,
            // mode 1 gives [Maps] and mode 2 gives [Settings].
            if (filterMode == 0) { // All Apps
                list.add(app);
            } else if (filterMode == 1) { // User Apps Only
                if (!app.isSystemApp()) {
                    list.add(app);
                }
            } else if (filterMode == 2) { // System Apps Only
                if (app.isSystemApp()) {
                    list.add(app);
                }
            }
        }
        return list;
    }

    /**
     * Runs on the UI thread once allApps is set. It swaps the loading animation for the list and
     * then shows the empty-state text if the current filter matches nothing.
     */
    public final void showApps() {
        setupAdapter();

        // Hide loading, show apps
        binding.loadingAnimation.setVisibility(View.GONE);
        binding.tunnelingAppsList.setVisibility(View.VISIBLE);

        if (getFilteredApps().isEmpty()) {
            binding.emptyStateText.setVisibility(View.VISIBLE);
        } else {
            binding.emptyStateText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the worker thread started by showLoading. Until the final runOnUiThread it touches
     * only the PackageManager, the view model and local lists, never any views.
     */
    public final void loadApps() {
        List<AppInfo> apps = new ArrayList<>();
        PackageManager pm = getPackageManager();

        // Get all installed apps
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Get selected packages from ViewModel
        ArrayList<String> selectedList = viewModel.getSplitTunnelingApps();
        // A hash set makes the selection lookup inside the loop cheap. A null list from the view
        // model counts as nothing selected.
        Set<String> selectedPackages = new HashSet<>();
        if (selectedList != null) {
            selectedPackages.addAll(selectedList);
        }

        for (ApplicationInfo appInfo : installedApps) {
            // Skip apps that shouldn't be shown
            if (!isEligible(appInfo, pm)) {
                continue;
            }

            try {
                String appName = pm.getApplicationLabel(appInfo).toString();
                String packageName = appInfo.packageName;

                // Skips apps whose label is blank or is exactly the package name, so only apps
                // with a real display name are listed.
                if (appName != null && !appName.trim().isEmpty() && !appName.equals(packageName)) {
                    Drawable icon = pm.getApplicationIcon(appInfo);
                    // Only preinstalled system apps that have never been updated count as system
                    // apps. An updated system app has FLAG_UPDATED_SYSTEM_APP set and so appears
                    // under "User Apps Only".
                    boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && 
                                        (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;

                    AppInfo app = new AppInfo(appName, packageName, icon, isSystemApp);

                    if (selectedPackages.contains(packageName)) {
                        app.setSelected(true);
                    }

                    apps.add(app);
                }

            } catch (Exception e) {
                // A failure while reading one app's label or icon skips only that app; the scan
                // carries on with the rest.
                e.printStackTrace();
            }
        }

        // Sort apps alphabetically
        Collections.sort(apps, (a, b) -> a.getAppName().compareToIgnoreCase(b.getAppName()));

        runOnUiThread(() -> {
            allApps = apps;
            showApps();
        });
    }

    /**
     * Stores one app's toggle. Both bulk switches are then turned off because the selection is no
     * longer uniform. Their listeners are detached first so that setChecked(false) cannot reach
     * the bulk handlers, and setupCheckListeners reattaches them afterwards.
     */
    public final void onAppToggled(AppInfo app, boolean isChecked) {
        if (isChecked) {
            viewModel.addSplitTunnelingApp(app.getPackageName());
        } else {
            viewModel.removeSplitTunnelingApp(app.getPackageName());
        }
        
        binding.switchBlockAll.setOnCheckedChangeListener(null);
        binding.switchUnblockAll.setOnCheckedChangeListener(null);
        
        binding.switchBlockAll.setChecked(false);
        binding.switchUnblockAll.setChecked(false);
        
        setupCheckListeners();
    }

    /**
     * Handler for switchUnblockAll. It turns the other switch off, which reaches
     * onSelectAllChecked with false and does nothing. It then clears only the apps that pass the
     * current filter, so apps hidden by the filter keep their state. Unchecking this switch
     * changes nothing.
     */
    public final void onDeselectAllChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            binding.switchBlockAll.setChecked(false);
            
            List<AppInfo> filteredList = getFilteredApps();
            if (filteredList == null || filteredList.isEmpty()) return;

            for (AppInfo app : filteredList) {
                app.setSelected(false);
                viewModel.removeSplitTunnelingApp(app.getPackageName());
            }

            if (adapter != null) {
                adapter.setApps(filteredList);
            }
        }
    }

    /**
     * Handler for switchBlockAll, the mirror of onDeselectAllChecked: it adds every currently
     * filtered app to the selection and turns the opposite switch off.
     */
    public final void onSelectAllChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            binding.switchUnblockAll.setChecked(false);

            List<AppInfo> filteredList = getFilteredApps();
            if (filteredList == null || filteredList.isEmpty()) return;

            for (AppInfo app : filteredList) {
                app.setSelected(true);
                viewModel.addSplitTunnelingApp(app.getPackageName());
            }

            if (adapter != null) {
                adapter.setApps(filteredList);
            }
        }
    }

    public final void showSearch(View searchContainer, TextView toolbarTitle, ImageView searchButton, ImageView filterButton, EditText searchInput, View view) {
        searchContainer.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        filterButton.setVisibility(View.GONE);

        // The input takes focus before showSoftInput is called, because the keyboard attaches to
        // the focused view.
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    public final void hideSearch(EditText searchInput, View searchContainer, TextView toolbarTitle, ImageView searchButton, ImageView filterButton, View view) {
        // Clearing the text fires the watcher, which calls filterApps(""). The explicit call at
        // the end also resets the filter when the adapter changed in the meantime.
        searchInput.setText("");
        searchContainer.setVisibility(View.GONE);
        toolbarTitle.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        if (adapter != null) {
            adapter.filterApps("");
        }
    }

    public final void showLoading() {
        binding.loadingAnimation.setVisibility(View.VISIBLE);
        binding.tunnelingAppsList.setVisibility(View.GONE);

        // The scan runs off the UI thread because it queries the label, icon and launch intent of
        // every installed package.
        new Thread(this::loadApps).start();
    }

    public final void setupAdapter() {
        // Each call replaces the adapter outright and starts it on the current filtered list. Row
        // toggles are routed back to onAppToggled.
        adapter = new SplitTunnelAdapter(this,
                getFilteredApps(),
                this::onAppToggled
        );
        binding.tunnelingAppsList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        StatusBarUtils.applyStatusBarStyle(this);

        binding = new ActivitySplitTunnelingBindingImpl(null, getLayoutInflater().inflate(R.layout.activity_split_tunneling, null));
        setContentView(binding.getRoot());
        binding.setLifecycleOwner(this);

        // Pads the root view by the system-bar insets, since edge-to-edge drawing would otherwise
        // place content under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Get GlobalViewModel
        MainApplication app = (MainApplication) getApplication();
        // The view model comes from the application rather than the activity, so selections
        // outlive this screen.
        viewModel = app.getViewModel(GlobalViewModel.class);
        binding.setViewModel(viewModel); // Bind ViewModel

        setupToolbar();
        // Must run before showLoading, because the worker thread's isEligible reads
        // excludedPackages.
        loadExcludedPackages();
        setupFilterSpinner();
        showLoading();
        // The switch listeners are attached last, so nothing set up earlier triggers a bulk select
        // or deselect.
        setupCheckListeners();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Re-select all excluded packages
        for (String packageName : excludedPackages) {
            viewModel.addSplitTunnelingApp(packageName);
        }
    }

    public final void setupCheckListeners() {
        binding.switchBlockAll.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectAllChecked(buttonView, isChecked));

        binding.switchUnblockAll.setOnCheckedChangeListener((buttonView, isChecked) -> onDeselectAllChecked(buttonView, isChecked));
    }

    public final void setupFilterSpinner() {
        Spinner spinner = findViewById(R.id.filter_spinner);
        
        String[] options = {
            getString(R.string.filter_all_apps),
            getString(R.string.filter_user_apps),
            getString(R.string.filter_system_apps)
        };

        // Styles both the closed spinner (getView) and its dropdown rows (getDropDownView) with
        // white 14sp text. Dropdown rows also get 20px padding.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setTextSize(14f);
                tv.setTypeface(getResources().getFont(R.font.worksansmedium));
                tv.setPadding(20, 20, 20, 20);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setTextSize(14f);
                tv.setTypeface(getResources().getFont(R.font.worksansmedium));
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Position 1 matches the initial filterMode, so the spinner and the list agree from the
        // start.
        spinner.setSelection(1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The option order 0..2 matches the filterMode values, so the position is stored
                // as it is.
                filterMode = position;
                updateList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    public final void loadExcludedPackages() {
        // A fresh set is created on each call, and a null list from the view model leaves it
        // empty.
        excludedPackages = new HashSet<>();
        ArrayList<String> list = viewModel.getTorrentAppPackagesCopy();
        if (list != null) {
            excludedPackages.addAll(list);
        }
    }

    /**
     * Returns false for excluded packages, for this app's own package, and for packages without a
     * launch intent. For example, a service-only package with no launcher activity is left out of
     * the list.
     */
    public final boolean isEligible(ApplicationInfo appInfo, PackageManager pm) {
        if (excludedPackages.contains(appInfo.packageName)) {
            return false;
        }

        if (appInfo.packageName.equals(getPackageName())) {
            return false;
        }


        return pm.getLaunchIntentForPackage(appInfo.packageName) != null;
    }
}
