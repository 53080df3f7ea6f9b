package com.obdelix.lionvpn.screens;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.databinding.PopupLayoutBanBinding;
import com.obdelix.lionvpn.databinding.PopupLayoutUpdateBinding;
import com.obdelix.lionvpn.fragments.Home;
import com.obdelix.lionvpn.fragments.Location;
import com.obdelix.lionvpn.fragments.Profile;
import com.obdelix.lionvpn.fragments.Servers;
import com.obdelix.lionvpn.fragments.Subscription;
import com.obdelix.lionvpn.helpers.CustomAdManager;
import com.obdelix.lionvpn.network.DashboardApiHelper;
import com.obdelix.lionvpn.ui.MoreApps;
import com.obdelix.lionvpn.utils.GoogleMobileAdsConsentManager;
import com.obdelix.lionvpn.utils.LanguageHelper;
import com.obdelix.lionvpn.utils.PermissionHandler;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import nl.joery.animatedbottombar.AnimatedBottomBar;

/**
 * Main screen. Hosts drawer and bottom bar navigation and consent and ad setup. Also runs startup
 * tasks: the dashboard config load (then its update and custom ad popups), the IP lookup, the
 * subscription check and the rating prompt. Drawer entries are closed to a banned user.
 */
public class Dashboard extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static DrawerLayout drawerLayout;
    private static final int EXIT_TIMEOUT = 2000; // (milliseconds) 2 seconds
    ImageView menu, notification;
    AnimatedBottomBar bottom_bar;
    TextView txt_version, main_title;
    GlobalViewModel viewModel;
    DashboardApiHelper apiHelper;
    GoogleMobileAdsConsentManager consentManager;

    /** The five program tabs, in bottom bar order: 0 Home, 1 Servers, 2 Location, 3 Profile, 4 Subscription. */
    private static final int[] TAB_TITLES = {R.string.app_name, R.string.tab_servers, R.string.tab_location,
            R.string.tab_profile, R.string.tab_subscription};
    private static final int[] TAB_ICONS = {R.drawable.ic_home_new, R.drawable.ic_signal_full, R.drawable.ic_location,
            R.drawable.ic_profile, R.drawable.icon_subscription};

    /**
     * Starts at 0, so the first back press always falls outside EXIT_TIMEOUT and only shows the
     * toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Starts at 0 to match the home tab selected in onCreate.
     */
    private int currentTabIndex = 0;


    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping here, before onCreate, makes the Dashboard and its tabs use the language chosen
        // by LanguageHelper.
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        viewModel = ((MainApplication) getApplication()).getViewModel(GlobalViewModel.class);
        apiHelper = new DashboardApiHelper(this);

        // apply window insets to main layout
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (view, insets) -> {
            // Get the system window insets
            Insets systemWindowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply the insets as padding to the view
            view.setPadding(systemWindowInsets.left, systemWindowInsets.top, systemWindowInsets.right, systemWindowInsets.bottom);

            // Return the insets.
            return insets;
        });

        bottom_bar = findViewById(R.id.bottom_bar);

        main_title = findViewById(R.id.main_title);

        notification = findViewById(R.id.notification);
        menu = findViewById(R.id.menu_popup);

        // UMP GOOGLE CONSENT FORM: ads start once consent allows them (startAdsInitialization has no other caller)
        consentManager = GoogleMobileAdsConsentManager.create(this);
        consentManager.gatherConsent(this, formError -> {
            if (formError != null) {
                Log.w("Consent", formError.getErrorCode() + ": " + formError.getMessage());
            }
            checkConsentAndInitializeAds();
        });
        // Consent from an earlier session allows ads before this session's form finishes.
        checkConsentAndInitializeAds();

        // Adding Menus to Drawer Items
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle actionBarDrawerToggle = new CustomActionBarDrawerToggle(this, drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        menu.setOnClickListener(view -> openDrawer());

        // SHOWING VERSION NUMBER
        View headerView = navigationView.getHeaderView(0);
        txt_version = headerView.findViewById(R.id.version_number);
        txt_version.setText(getString(R.string.version_label, viewModel.getVersionCode()));

        // Skipped while a VPN is connected, since the lookup would then see the tunnel's exit
        // address instead of the device's own.
        if (!viewModel.isVpnActive()) {
            viewModel.refreshIpInfo();
        }
        loadDashboard();

        // Check for subscription
        if (!viewModel.isPremiumUser()) {
            // The result is only logged here.
            apiHelper.verifySubscriptionAsync(viewModel, new DashboardApiHelper.SubscriptionCallback() {
                @Override
                public void onSuccess(String jsonData) {
                    Log.d("Dashboard", "Subscription checked: " + jsonData);
                }

                @Override
                public void onError(String errorMessage) {
                    Log.d("Dashboard", "No valid subscription found: " + errorMessage);
                }
            });
        }

        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Dashboard.this, ContactUs.class));
            }
        });

        // The order in which tabs are added sets their indices 0 to 4. selectTab and the indices
        // passed to replaceFragment rely on that order.
        for (int i = 0; i < TAB_TITLES.length; i++) {
            bottom_bar.addTab(bottom_bar.createTab(ResourcesCompat.getDrawable(getResources(), TAB_ICONS[i], getTheme()),
                    getString(TAB_TITLES[i]), i));
        }

        bottom_bar.selectTabAt(0, true);

        // Index 0 equals the initial currentTabIndex, so the first fragment goes in without a
        // slide animation.
        showTab(0);

        bottom_bar.setOnTabSelectListener(new AnimatedBottomBar.OnTabSelectListener() {
            @Override
            public void onTabSelected(int lastIndex, @Nullable AnimatedBottomBar.Tab lastTab, int newIndex, @NonNull AnimatedBottomBar.Tab newTab) {
                showTab(newIndex);
            }

            // Reselecting the current tab does nothing, so its fragment is not rebuilt.
            @Override
            public void onTabReselected(int i, @NonNull AnimatedBottomBar.Tab tab) {

            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    long currentTime = System.currentTimeMillis();

                    // Two presses within EXIT_TIMEOUT exit. Presses at 0 ms and 1500 ms exit.
                    // Presses at 0 ms and 2500 ms only show the toast again and start a new 2000
                    // ms window.
                    if (currentTime - lastBackPressTime > EXIT_TIMEOUT) {
                        lastBackPressTime = currentTime;
                        Toast.makeText(Dashboard.this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                    } else {
                        // The callback is disabled before the dispatcher is called again; while it
                        // is enabled, the dispatcher would route that call straight back here
                        // instead of to the default handling that finishes the activity.
                        setEnabled(false);
                        // Call the default back press action to exit the app
                        getOnBackPressedDispatcher().onBackPressed();
                    }

                }
            }
        });

        // Without notification permission the permission screen opens, with this screen's extras
        // to hand back, and this activity finishes.
        if (!PermissionHandler.hasNotificationPermission(this)) {
            startActivity(new Intent(Dashboard.this, PermissionActivity.class).putExtras(getIntent()));
            finish();
            return;
        }

        // RATING
        if (!viewModel.hasRatedFiveStars() && viewModel.vpnConnectionCount.getValue() >= 15) {
            Profile.showRatingDialog(this);
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /** Extra "tab" opens that tab; "open_subscription" (Settings) and "premium" = "true" open the plans. */
    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("open_subscription", false) || "true".equals(intent.getStringExtra("premium"))) {
            selectTab(4);
        } else if (intent.hasExtra("tab")) {
            selectTab(intent.getIntExtra("tab", 0));
        }
    }

    /**
     * Loads /home/dashboard (live, else cached) off the main thread, since the helper blocks its
     * caller; the helper applies the answer to the view model. A Dashboard still showing then
     * offers the answer's update and custom ad.
     */
    private void loadDashboard() {
        new Thread(() -> apiHelper.loadDashboard(viewModel, new DashboardApiHelper.DashboardCallback() {
            @Override
            public void onResult(String data, boolean isFromCache) {
                Log.d("Dashboard", "Dashboard config loaded" + (isFromCache ? " from the cache" : ""));
                if (isFinishing()) return;
                checkForUpdate();

                // SHOWING CUSTOM ADS
                if (!viewModel.customAdsInstances.isEmpty()) {
                    CustomAdManager customAdManager = new CustomAdManager(Dashboard.this);
                    customAdManager.showAdPopup();
                }
            }

            @Override
            public void onError(String error) {
                Log.e("Dashboard", "Dashboard config: " + error);
            }
        })).start();
    }

    private void checkConsentAndInitializeAds() {
        if (!consentManager.canRequestAds()) {
            Log.i("Consent", "Consent not obtained, ads will not be initialized");
            return;
        }

        ((MainApplication) getApplication()).startAdsInitialization();
    }

    /** The bar calls onTabSelected for the new tab, which shows its fragment. */
    public void selectTab(int index) {
        bottom_bar.selectTabAt(index, true);
    }

    public void navigateTo(int index) {
        selectTab(index);
    }

    public void openMenu() {
        openDrawer();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /** Opens this app's store page, where the user gives the rating the dialog asked for; the rating prompt then stops. */
    public void openPlayStoreRating(int rating) {
        Log.d("Dashboard", "Rating " + rating + " goes to the store page");
        viewModel.setHasRatedFiveStars(true);
        openStorePage();
    }

    private void openStorePage() {
        Uri market = Uri.parse("market://details?id=" + getPackageName());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, market));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /** Each tab's fragment is made once and reused, so Home keeps its once-per-instance state (server list check, app-open ad). */
    private final Fragment[] tabFragments = new Fragment[TAB_TITLES.length];

    private void showTab(int index) {
        main_title.setText(TAB_TITLES[index]);
        if (tabFragments[index] == null) tabFragments[index] = newTabFragment(index);
        replaceFragment(tabFragments[index], index);
    }

    private static Fragment newTabFragment(int index) {
        switch (index) {
            case 0: return new Home();
            case 1: return new Servers();
            case 2: return new Location();
            case 3: return new Profile();
            default: return new Subscription();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_premium) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                selectTab(4);
            }

        } else if (id == R.id.nav_payment_history) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, ManualPaymentHistory.class));
            }
        } else if (id == R.id.nav_split_tunneling) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, SplitTunneling.class));
            }

        } else if (id == R.id.nav_terms) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, TermsAndConditions.class));
            }

        } else if (id == R.id.nav_refund) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, RefundPolicy.class));
            }
        } else if (id == R.id.nav_privacy) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, PrivacyPolicy.class));
            }
        } else if (id == R.id.nav_feedback) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, ContactUs.class));
            }
        } else if (id == R.id.nav_rate_us) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                openPlayStoreRating(5);
            }
        } else if (id == R.id.nav_share_app) {
            // Sharing is the one item not gated by the banned check.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName()), null));
        } else if (id == R.id.nav_more_apps) {
            if (isBanned()) {
                showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, MoreApps.class));
            }
        }

        // For a banned user a dialog is showing and the drawer closes at once. Otherwise it closes
        // 500 ms later, after the next screen has been started.
        if (isBanned()) {
            drawerLayout.closeDrawers();
        } else {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawers();
                }
            }, 500);
        }

        // Returning true marks the item as selected in the navigation view.
        return true;
    }

    /**
     * Tells the view model when the drawer opens and closes; the tabs hide their banners while it
     * is open.
     */
    public class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {


        public CustomActionBarDrawerToggle(@NonNull AppCompatActivity activity, @NonNull DrawerLayout drawerLayout, @Nullable Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            viewModel.setSidebarOpen(true);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            viewModel.setSidebarOpen(false);

            // The base class is told last, after the tabs are told.
            super.onDrawerClosed(drawerView);
        }

    }

    /** The user's ban, from the dashboard answer. */
    private boolean isBanned() {
        return Boolean.TRUE.equals(viewModel.userBanned.getValue());
    }

    /** The ban popup with the reason the dashboard gave; the user can still reach Contact Us. */
    private void showBannedDialogue() {
        PopupLayoutBanBinding binding = PopupLayoutBanBinding.inflate(getLayoutInflater());
        Dialog dialog = new Dialog(this);
        dialog.setContentView(binding.getRoot());
        binding.dialogueMessage.setText(viewModel.bannedReason.getValue());
        binding.contactDialogue.setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(Dashboard.this, ContactUs.class));
        });
        binding.exitDialogue.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * UPDATE CHECKER: a version code in the dashboard answer above this app's offers the store
     * page; a forced update cannot be closed.
     */
    private void checkForUpdate() {
        Integer newVersionCode = viewModel.observeNewVersionCode().getValue();
        if (newVersionCode == null || newVersionCode <= Integer.parseInt(viewModel.getVersionCode())) {
            return;
        }
        boolean force = Boolean.TRUE.equals(viewModel.observeForceUpdate().getValue());
        PopupLayoutUpdateBinding binding = PopupLayoutUpdateBinding.inflate(getLayoutInflater());
        Dialog dialog = new Dialog(this);
        dialog.setContentView(binding.getRoot());
        dialog.setCancelable(!force);
        binding.titleDebugger.setText(viewModel.observeUpdateTitle().getValue());
        binding.alertMsg.setText(viewModel.observeUpdateDescription().getValue());
        binding.update.setText(viewModel.observeUpdateYesButtonText().getValue());
        binding.exitDialogue.setText(viewModel.observeUpdateNoButtonText().getValue());
        binding.update.setOnClickListener(v -> openStorePage());
        binding.exitDialogue.setOnClickListener(v -> {
            if (!force) dialog.dismiss();
        });
        binding.btnCross.setOnClickListener(v -> {
            if (!force) dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Picks the slide direction by comparing newIndex with the last tab index; with equal indices
     * no animation fields are set. Callers must pass the tab's bottom bar position, since it
     * becomes the new currentTabIndex.
     */
    public void replaceFragment(Fragment fragment, int newIndex) {
        // Determine the direction of the animation based on the tab indices
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (newIndex > currentTabIndex) {
            // Moving from a lower index to a higher index (slide left)
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (newIndex < currentTabIndex) {
            // Moving from a higher index to a lower index (slide right)
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        // Replace the current fragment with the new one
        fragmentTransaction.replace(R.id.fragmentHolder, fragment);
        fragmentTransaction.commit();

        // Updated only after the transaction is issued, so the comparison above always sees the
        // previous tab.
        currentTabIndex = newIndex;
    }
}
