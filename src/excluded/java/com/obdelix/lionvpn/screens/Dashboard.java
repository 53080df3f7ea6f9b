package com.obdelix.lionvpn.ui;

import M6.G_2;
import M6.N_2;
import M6.k_2;
import M6.l_2;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.internal.ads.G7;
import com.google.android.gms.internal.ads.Mr;
import com.google.android.gms.internal.ads.ce;
import com.google.android.gms.internal.ads.h7_2;
import com.google.android.gms.internal.ads.la;
import com.google.android.gms.internal.ads.ql;
import com.google.android.gms.internal.consent_sdk.zzg;
import com.google.android.material.navigation.NavigationView;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.fragments.HomeFragment;
import com.obdelix.lionvpn.fragments.PlansFragment;
import com.obdelix.lionvpn.fragments.ProfileFragment;
import com.obdelix.lionvpn.fragments.SettingsFragment;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.CustomAdManager;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.helpers.PermissionHandler;
import com.obdelix.lionvpn.helpers.SubscriptionChecker;
import com.obdelix.lionvpn.models.V2rayInstance;

import j1.K;
import j1.O_2;
import j1.d_2;
import j1.w_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import k5.s_2;

import nl.joery.animatedbottombar.AnimatedBottomBar;

import org.json.JSONArray;
import org.json.JSONObject;

import t0.A0_2;
import t0.B0_2;
import t0.a0_2;
import t0.r;

/**
 * Main screen. Hosts drawer and bottom bar navigation and consent and ad setup. Also runs startup
 * tasks: geo file copying, IP lookup and the optional startup connection.
 */
public class Dashboard extends AppCompatActivity implements Q1.f {

    public static DrawerLayout drawerLayout;
    private static final int EXIT_TIMEOUT = 2000; // (milliseconds) 2 seconds
    ImageView menu, notification;
    AnimatedBottomBar bottom_bar;
    TextView txt_version, main_title;
    Helper helper;
    ApiBuilder apiBuilder;
    private static final String TAG = "LOCATION_PROCESS";
    private static final String API_URL = "http://ip-api.com/json";


    private f2.a_2 consentForm;
    private f2.b_2 consentInformation;

    /**
     * Guards initializeMobileAdsSdk so its body runs at most once per activity instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Helper(this);
        // The theme is applied before setContentView so the layout inflates with it.
        helper.setTheme();
        apiBuilder = new ApiBuilder(this);
        setContentView(R.layout.activity_dashboard);

        // apply window insets to drawer layout
        ViewCompat.G(findViewById(R.id.drawer_layout), (view, insets) -> {
            // Get the system window insets
            Insets systemWindowInsets = insets.d(7);

            // Apply the insets as padding to the view
            view.setPadding(systemWindowInsets.a, systemWindowInsets.b, systemWindowInsets.c, systemWindowInsets.d);

            // Return the insets.
            return insets;
        });

        // apply window insets to main layout
        ViewCompat.G(findViewById(R.id.main), (view, insets) -> {
            // Get the system window insets
            Insets systemWindowInsets = insets.d(7);

            // Apply the insets as padding to the view
            view.setPadding(systemWindowInsets.a, systemWindowInsets.b, systemWindowInsets.c, systemWindowInsets.d);

            // Return the insets.
            return insets;
        });


        // Start the log file writer on its own thread
        File cacheDir = getCacheDir();
        (s_2.i = new HandlerThread("LogFileWriter", 1)).start();
        // getLooper blocks until the started thread has its looper, so the thread must be started
        // on the line above first. The message hands the cache directory to that handler.
        Message message = (s_2.q = new k5.f(s_2.i.getLooper())).obtainMessage(102, cacheDir);
        s_2.q.sendMessage(message);

        this.getResources().getString(R.string.app_name);

        // Copy the V2Ray geo data files from the assets
        File externalFilesDir = getExternalFilesDir("assets");
        String assetsPath;
        if (externalFilesDir == null) {
            assetsPath = "";
        } else {
            // getDir creates the private "assets" directory when needed, so it serves as the
            // fallback while the external one does not exist.
            assetsPath = !externalFilesDir.exists() ? getDir("assets", 0).getAbsolutePath()
                    : externalFilesDir.getAbsolutePath();
        }
        try {
            String[] assetNames = getAssets().list("");
            Objects.requireNonNull(assetNames);
            for (String assetName : assetNames) {
                // This is a substring test against the comma-joined list, so both geosite.dat and
                // geoip.dat match.
                if ("geosite.dat,geoip.dat".contains(assetName)) {
                    try (InputStream inputStream = getAssets().open(assetName);
                         OutputStream outputStream = Files.newOutputStream(new File(assetsPath, assetName).toPath())) {
                        // The target was opened with default options, which create the file or
                        // truncate an existing one, so every launch overwrites the previous copy.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = inputStream.read(buffer);
                            // read returns -1 at end of stream; stopping on 0 as well ends the
                            // loop on any non-positive count.
                            if (read <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, read);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One failing asset stops the remaining copies; the error is only logged and startup
            // carries on.
            Log.e(u3.a_2.class.getSimpleName(), "copyAssets failed=>", e);
        }
        u3.a_2.b.a = R.drawable.ic_notification;

        // Listen for V2Ray service statistics
        Mr staticsReceiver = p3.a_2.b;
        // The receiver is a shared static instance, so unregistering first keeps a recreated
        // activity from registering it twice. unregisterReceiver throws when the receiver was not
        // registered, which is why that failure is ignored.
        try {
            unregisterReceiver(staticsReceiver);
        } catch (Exception ignored) {
        }
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 on; older versions register without
        // flags.
        if (Build.VERSION.SDK_INT >= 33) {
            // 4 = RECEIVER_NOT_EXPORTED
            registerReceiver(staticsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), 4);
        } else {
            registerReceiver(staticsReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }
        // Activity result launchers must be registered before the activity reaches STARTED, which
        // is why this happens in onCreate.
        p3.a_2.a = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new Y.b_2(22, this));

        bottom_bar = findViewById(R.id.bottom_bar);



        main_title = findViewById(R.id.main_title);

        notification = findViewById(R.id.notification);
        menu = findViewById(R.id.menu_popup);

        Intent intent = getIntent();
        // Only the string "true" opens the premium screen. getStringExtra returns null for a
        // non-string extra, and the resulting exception is caught and printed.
        if (intent.hasExtra("premium")) {
            try {
                if (intent.getStringExtra("premium").equals("true")) {
                    startActivity(new Intent(Dashboard.this, Premium.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // UMP GOOGLE CONSENT FORM
        P2.f params = new P2.f(20);
        O_2 consentInfo = (O_2) ((K) j1.b_2.c(this).g).b_5();
        consentInformation = consentInfo;
        b_2 onConsentInfoUpdateSuccessListener = new b_2(this);
        c3.l_2 onConsentInfoUpdateFailureListener = new c3.l_2();
        // The flag is written under the same monitor that shouldLoadAds and onFormLoaded hold when
        // reading it, and before the request task is submitted.
        synchronized (consentInfo.d) {
            consentInfo.e = true;
        }
        j1.b_2 consentManager = consentInfo.b;
        ce requestTask = new ce(consentManager, this, params, onConsentInfoUpdateSuccessListener,
                onConsentInfoUpdateFailureListener, 3);
        ((w_2) consentManager.c).execute(requestTask);



        // Adding Menus to Drawer Items
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ActionBarDrawerToggle actionBarDrawerToggle = new CustomActionBarDrawerToggle(this, drawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.a(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View drawerView = drawerLayout.f(8388611);
                if (drawerView != null && DrawerLayout.o(drawerView)) {
                    drawerLayout.d();
                } else {
                    drawerLayout.s();
                }
            }
        });




        // SETTING UP DRAWER TITLES
        Menu menu = navigationView.getMenu();

        setMenuItemTitle(menu, R.id.nav_premium, helper.getTranslatedText("premium", "Premium"));
        setMenuItemTitle(menu, R.id.nav_split_tunneling, helper.getTranslatedText("split_tunneling", "Split Tunnel"));
        setMenuItemTitle(menu, R.id.nav_terms, helper.getTranslatedText("terms", "Terms & Conditions"));
        setMenuItemTitle(menu, R.id.nav_privacy, helper.getTranslatedText("policy", "Privacy Policy"));
        setMenuItemTitle(menu, R.id.nav_refund, helper.getTranslatedText("refund_policy", "Refund Policy"));
        setMenuItemTitle(menu, R.id.nav_feedback, helper.getTranslatedText("contact_us", "Contact Us"));
        setMenuItemTitle(menu, R.id.nav_rate_us, helper.getTranslatedText("rate_us", "Rate Us"));
        setMenuItemTitle(menu, R.id.nav_share_app, helper.getTranslatedText("share_us", "Share Us"));
        setMenuItemTitle(menu, R.id.nav_more_apps, helper.getTranslatedText("more_apps", "More Apps"));

        // SHOWING VERSION NUMBER
        View headerView = navigationView.i.b.getChildAt(0);
        txt_version = headerView.findViewById(R.id.version_number);
        txt_version.setText(helper.getTranslatedText("version", "Version: 8.5"));

        if (apiBuilder.init()) {
            // Skipped while the helper reports a VPN connection, since the lookup would then see
            // the tunnel's exit address instead of the device's own.
            if (!helper.isVpnConnected()) {
                getIPLocation(); // Start the process
            }

        }

        // Check for subscription
        if (!helper.isPremium()) {
            // The result is only logged here.
            new SubscriptionChecker(Dashboard.this).checkSubscription(new SubscriptionChecker.SubscriptionCheckListener() {
                @Override
                public void onSubscriptionCheckComplete(boolean hasValidSubscription) {
                    runOnUiThread(() -> {
                        if (hasValidSubscription) {
                            Log.d("Dashboard", "Valid subscription found and activated");
                        } else {
                            Log.d("Dashboard", "No valid subscription found");
                        }
                    });
                }
            });
        }

        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Dashboard.this, ContactUs.class));
            }
        });

        // RATING
        if (!helper.getBoolean("HAS_RATED") && helper.getTotalConnection() >= 15) {
            helper.showRatingDialogue();
        }

        Drawable home = ResourcesCompat.c(getResources(), R.drawable.ic_home_new, getTheme());
        Drawable premium = ResourcesCompat.c(getResources(), R.drawable.diamond_purple, getTheme());
        Drawable profile = ResourcesCompat.c(getResources(), R.drawable.ic_profile, getTheme());
        Drawable settings = ResourcesCompat.c(getResources(), R.drawable.ic_setting, getTheme());

        K6.h_2 tab1 = bottom_bar.d(
                home,
                helper.getTranslatedText("home", "Home"),
                R.id.home_fragment
        );

        K6.h_2 tab2 = bottom_bar.d(
                premium,
                helper.getTranslatedText("premium", "Premium"),
                R.id.plans_fragment
        );

        K6.h_2 tab3 = bottom_bar.d(
                profile,
                helper.getTranslatedText("profile", "Profile"),
                R.id.profile_fragment
        );

        K6.h_2 tab4 = bottom_bar.d(
                settings,
                helper.getTranslatedText("settings", "Settings"),
                R.id.profile_fragment
        );

        // The order in which tabs are added sets their indices 0 to 3. The switch in onTabSelected
        // and the indices passed to replaceFragment rely on that order.
        bottom_bar.a(tab1);
        bottom_bar.a(tab2);
        bottom_bar.a(tab3);
        bottom_bar.a(tab4);

        bottom_bar.f(tab1, true);

        // Index 0 equals the initial currentTabIndex, so the first fragment goes in without a
        // slide animation.
        replaceFragment(new HomeFragment(), 0);

        bottom_bar.setOnTabSelectListener(new K6.g_2() {
            @Override
            public void onTabSelected(int lastIndex, @Nullable K6.h_2 lastTab, int newIndex, @NonNull K6.h_2 newTab) {
                switch (newIndex) {
                    case 0:
                        main_title.setText("Cat VPN");
                        replaceFragment(new HomeFragment(), 0);
                        break;

                    case 1:
                        main_title.setText(helper.getTranslatedText("premium", "Premium"));
                        replaceFragment(new PlansFragment(), 1);
                        break;

                    case 2:
                        main_title.setText(helper.getTranslatedText("profile", "Profile"));
                        replaceFragment(new ProfileFragment(), 2);
                        break;

                    case 3:
                        main_title.setText(helper.getTranslatedText("settings", "Settings"));
                        replaceFragment(new SettingsFragment(), 3);
                        break;

                    // Any index outside 0 to 3 falls back to the home tab.
                    default:
                        main_title.setText("Cat VPN");
                        replaceFragment(new HomeFragment(), 0);
                        break;
                }
            }

            // Reselecting the current tab does nothing, so its fragment is not rebuilt.
            @Override
            public void onTabReselected(int i, @NonNull K6.h_2 tab) {

            }
        });


        if (!helper.getBoolean("HAS_RATED") && helper.getTotalConnection() >= 15) {
            helper.showRatingDialogue();
        }

        helper.checkForUpdate();

        getOnBackPressedDispatcher().a(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                View drawerView = drawerLayout.f(8388611);
                if (drawerView != null && DrawerLayout.o(drawerView)) {
                    drawerLayout.d();
                } else {
                    long currentTime = System.currentTimeMillis();

                    // Two presses within EXIT_TIMEOUT exit. Presses at 0 ms and 1500 ms exit.
                    // Presses at 0 ms and 2500 ms only show the toast again and start a new 2000
                    // ms window.
                    if (currentTime - lastBackPressTime > EXIT_TIMEOUT) {
                        lastBackPressTime = currentTime;
                        Toast.makeText(Dashboard.this, helper.getTranslatedText("press_back_again_to_exit", "Press back again to exit"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The callback is disabled before onBackPressed is called; while it is
                        // enabled, the dispatcher would route that call straight back here instead
                        // of to the default handling that finishes the activity.
                        setEnabled(false);
                        // Call the default back press action to exit the app
                        onBackPressed();
                    }

                }
            }
        });



        // Both branches do the same thing: without notification permission the permission screen
        // opens and this activity finishes. finish() does not end the method, so the remaining
        // setup below still runs.
        if (!PermissionHandler.hasNotificationPermission(this)) {
            if (!PermissionHandler.hasVpnPermission(this)) {
                startActivity(new Intent(Dashboard.this, Permission.class));
                finish();
            } else {
                startActivity(new Intent(Dashboard.this, Permission.class));
                finish();
            }
        }

        // START UP CONNECTION
        if (helper.getBoolean(SettingsFragment.KEY_STARTUP_CONNECTION)) {
            Toast.makeText(Dashboard.this, helper.getTranslatedText("starting_connection", "Starting connection in 3 seconds"), Toast.LENGTH_SHORT).show();
            // The no-argument Handler posts to this thread's looper, the main one here. After 2000
            // ms it loads the stored or first server and clicks the home connect button. An empty
            // server list or a connect view not yet set throws, which ends in the toast below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (helper.getBoolean(SettingsFragment.KEY_REMEMBER_SERVER)) {
                            initServer();
                        } else {
                            initRandomServer();
                        }
                        HomeFragment.connect.performClick();
                    } catch (Exception e) {
                        Toast.makeText(Dashboard.this, helper.getTranslatedText("error_starting_connection", "Error! Please try restarting the app!"), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }


        // UPDATE CHECKER
        try {
            // A missing or malformed stored value throws here and is only printed.
            JSONArray jsonArray = new JSONArray(helper.getString("processAppUpdate"));
            ApiBuilder.processAppUpdate(jsonArray, helper);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // SHOWING CUSTOM ADS
        if (!apiBuilder.customAdsInstances.isEmpty()) {
            CustomAdManager customAdManager = new CustomAdManager(this);
            customAdManager.showAdPopup();
        }


        // RECEIVING CRASH DETAILS
        if (!helper.getCrashReport().isEmpty() || helper.getCrashReport().equals("null")) {
            sendCrashDetailsToServer(helper.getCrashReport());
        }


        // Requesting Notification Permission
        ((com.onesignal.internal.c_2) v3.d_2.a.getValue()).getNotifications().requestPermission(false, new v3.a_2());

    }





    private void checkConsentAndInitializeAds() {
        if (!shouldLoadAds()) {
            Log.i("Consent", "Consent not obtained, ads will not be initialized");
            return;
        }

        initializeMobileAdsSdk();
    }

    /**
     * Decides whether ads may initialize. A stored is_pub_misconfigured of true allows it
     * outright. Otherwise the flag set in onCreate must be true and the stored consent status, 0
     * when absent, must be 1 or 3.
     */
    private boolean shouldLoadAds() {
        O_2 consentInfo = (O_2) consentInformation;
        if (consentInfo.a.b.getBoolean("is_pub_misconfigured", false)) {
            return true;
        }

        boolean canRequest;
        synchronized (consentInfo.d) {
            canRequest = consentInfo.e;
        }
        if (!canRequest) {
            return false;
        }

        int consentStatus = consentInfo.a.b.getInt("consent_status", 0);

        // 1 = not required, 3 = obtained
        return consentStatus == 1 ||
                consentStatus == 3;
    }

    private void initializeMobileAdsSdk() {
        // getAndSet lets only the first call through, from any thread; later calls return even if
        // that first attempt failed.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        c3.l_2 onInitializationCompleteListener = new c3.l_2();
        B0_2 settingManager = B0_2.f();
        synchronized (settingManager.a) {
            // Initialization already running: just wait for it
            if (settingManager.b) {
                ((ArrayList) settingManager.e).add(onInitializationCompleteListener);
                return;
            }
            // Already initialized
            if (settingManager.c) {
                // When initialization has already finished, the callback runs directly on the
                // calling thread.
                onMobileAdsInitialized(settingManager.d());
                return;
            }
            settingManager.b = true;
            ((ArrayList) settingManager.e).add(onInitializationCompleteListener);
        }
        synchronized (settingManager.d) {
            try {
                settingManager.a(this);
                ((a0_2) settingManager.f).H2(new ql(1, settingManager));
                ((a0_2) settingManager.f).n4(new la());
            } catch (RemoteException e) {
                // A RemoteException is only logged; the rest of the block still runs.
                x0.g_2.j("MobileAdsSettingManager initialization failed", e);
            }
            h7_2.a(this);
            if ((Boolean) G7.a.q() && (Boolean) r.d.c.a(h7_2.ha)) {
                x0.g_2.d("Initializing on bg thread");
                x0.b_2.a.execute(new A0_2(settingManager, this, 0));
            } else if ((Boolean) G7.b.q() && (Boolean) r.d.c.a(h7_2.ha)) {
                x0.b_2.b.execute(new A0_2(settingManager, this, 1));
            } else {
                x0.g_2.d("Initializing on calling thread");
                settingManager.p(this);
            }
        }
    }

    private static void onMobileAdsInitialized(r0.a_2 initializationStatus) {
        Log.i("Ads", "Mobile Ads SDK initialized");
    }

    /**
     * Pads the view by the insets and returns them unconsumed, so child views still receive them.
     */
    private static WindowInsetsCompat padSystemBars(final View view, final WindowInsetsCompat insets) {
        final Insets systemBars = insets.d(7);

        view.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);

        return insets;
    }

    /**
     * Public static forwarders into private handlers, for callers outside this class; renaming
     * them changes what those callers must call.
     */
    public static void f(f2.c_2 formError) {
        logConsentInfoUpdateError(formError);
    }

    public static void g(f2.c_2 formError) {
        logFormLoadError(formError);
    }

    public static void h(Dashboard dashboard, f2.a_2 consentForm) {
        dashboard.onFormLoaded(consentForm);
    }

    public static WindowInsetsCompat i(View view, WindowInsetsCompat insets) {
        return padSystemBars(view, insets);
    }

    public static void j(Dashboard dashboard, f2.c_2 formError) {
        dashboard.onFormError(formError);
    }

    public static WindowInsetsCompat k(View view, WindowInsetsCompat insets) {
        return padSystemBars(view, insets);
    }

    public static void l(r0.a_2 initializationStatus) {
        onMobileAdsInitialized(initializationStatus);
    }

    public static void m(Dashboard dashboard) {
        dashboard.reloadFormIfRequired();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    // IP LOCATION

    // Method to initiate fetching IP location
    private void getIPLocation() {
        G_2 client = new G_2();

        t0.n_2 builder = new t0.n_2(2);
        builder.I(API_URL); // Use the constant for the API URL
        k_2 request = client.b(builder.c());

        // Each retry is a fresh asynchronous call, so the stack does not grow, but attempts follow
        // one another with no delay or limit.
        request.f(new l_2() {
            @Override
            public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                // Any IO failure restarts the whole lookup.
                getIPLocation();
            }

            @Override
            public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                if (response.A() && response.g != null) {
                    try {
                        // Parse the response body as a JSON object
                        String responseBody = response.g.K();
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        // Retrieve individual fields from the JSON object
                        String query = jsonResponse.getString("query");
                        // getString throws when a field is missing; that ends in the catch below
                        // with no retry.
                        String city = jsonResponse.getString("city");
                        String country = jsonResponse.getString("country");

                        // This runs on the network callback thread, before the values are stored
                        // on the UI thread.
                        updateIpDetails(country, city, query);

                        // Store the location on the main thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                helper.setCountry(country);
                                helper.setCity(city);
                                helper.setIP(query);
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse: JSON parsing error", e);
                    }
                } else {
                    // Any response that fails the check above restarts the lookup.
                    getIPLocation();
                }
            }
        });
    }

    /**
     * Menu ids missing from the inflated menu are skipped.
     */
    private void setMenuItemTitle(Menu menu, int itemId, String title) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setTitle(title);
        }
    }

    private void initRandomServer() {
        // Always takes the first entry; an empty list throws, which the startup caller catches.
        V2rayInstance server = apiBuilder.v2rayInstances.get(0);
        HomeFragment.V2RAY_CONFIG = server.getConfig();
        HomeFragment.TCP_CONFIG = helper.getString("TCP_CONFIG");
        HomeFragment.UDP_CONFIG = helper.getString("UDP_CONFIG");
        HomeFragment.TYPE = "v2ray";
        HomeFragment.Country = server.getName();
        HomeFragment.City = server.getLocation();
        HomeFragment.Flag = server.getFlag();
        HomeFragment.Username = helper.getString("Username");
        HomeFragment.Password = helper.getString("Password");
        onResume();
    }


    /**
     * Restores the last saved server. Unlike initRandomServer, this also restores IP_PORT and the
     * saved TYPE instead of forcing "v2ray".
     */
    private void initServer() {
        HomeFragment.V2RAY_CONFIG = helper.getString("V2RAY_CONFIG");
        HomeFragment.TCP_CONFIG = helper.getString("TCP_CONFIG");
        HomeFragment.UDP_CONFIG = helper.getString("UDP_CONFIG");
        HomeFragment.IP_PORT = helper.getString("IP_PORT");
        HomeFragment.TYPE = helper.getString("TYPE");
        HomeFragment.Country = helper.getString("Country");
        HomeFragment.City = helper.getString("City");
        HomeFragment.Flag = helper.getString("Flag");
        HomeFragment.Username = helper.getString("Username");
        HomeFragment.Password = helper.getString("Password");
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    private void updateIpDetails(String country, String city, String ip) {
        G_2 client = apiBuilder.getApiClient();
        client.b(apiBuilder.updateIpDetails(helper.getDeviceId(), country, city, ip)).f(new l_2() {
            @Override
            public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                // The upload is retried immediately on every IO failure; responses of any kind are
                // ignored.
                updateIpDetails(country, city, ip);
            }

            @Override
            public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_premium) {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, Premium.class));
            }

        } else if (id == R.id.nav_split_tunneling) {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, SplitTunneling.class));
            }

        } else if (id == R.id.nav_terms) {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, Terms.class));
            }

        } else if (id == R.id.nav_refund) {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, RefundPolicy.class));
            }
        } else if (id == R.id.nav_privacy) {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, PrivacyPolicy.class));
            }
        } else if (id == R.id.nav_feedback) {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, ContactUs.class));
            }
        } else if (id == R.id.nav_rate_us) {
            drawerLayout.d();
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                helper.showRatingDialogue();
            }
        } else if (id == R.id.nav_share_app) {
            // Sharing is the one item not gated by the banned check.
            drawerLayout.d();
            helper.shareApp();
        } else if (id == R.id.nav_more_apps) {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
            } else {
                startActivity(new Intent(Dashboard.this, MoreApps.class));
            }
        }

        // For a banned user a dialog is showing and the drawer closes at once. Otherwise it closes
        // 500 ms later, after the next screen has been started.
        if (helper.isBanned()) {
            drawerLayout.d();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.d();
                }
            }, 500);
        }

        // Returning true marks the item as selected in the navigation view.
        return true;
    }

    /**
     * Hides the fragments' ad containers while the drawer is open and shows them again on close.
     * Containers that are null are skipped.
     */
    public class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {


        public CustomActionBarDrawerToggle(@NonNull AppCompatActivity activity, @NonNull DrawerLayout drawerLayout, @Nullable Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Containers are hidden only after the base class has handled the open.
            if (HomeFragment.getAd_container() != null) {
                helper.hideAd(HomeFragment.getAd_container());
            }
            if (ProfileFragment.getAd_container() != null) {
                helper.hideAd(ProfileFragment.getAd_container());
            }
            if (SettingsFragment.getAd_container() != null) {
                helper.hideAd(SettingsFragment.getAd_container());
            }

        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (HomeFragment.getAd_container() != null) {
                helper.showAd(HomeFragment.getAd_container());
            }
            if (ProfileFragment.getAd_container() != null) {
                helper.showAd(ProfileFragment.getAd_container());
            }
            if (SettingsFragment.getAd_container() != null) {
                helper.showAd(SettingsFragment.getAd_container());
            }

            // The base class is told last, after the containers are shown again.
            super.onDrawerClosed(drawerView);
        }

    }

    /**
     * Picks the slide direction by comparing newIndex with the last tab index; with equal indices
     * no animation fields are set. Callers must pass the tab's bottom bar position, since it
     * becomes the new currentTabIndex.
     */
    public void replaceFragment(Fragment fragment, int newIndex) {
        // Determine the direction of the animation based on the tab indices
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().d();

        if (newIndex > currentTabIndex) {
            // Moving from a lower index to a higher index (slide left)
            fragmentTransaction.b = R.anim.slide_in_right;
            fragmentTransaction.c = R.anim.slide_out_left;
            fragmentTransaction.d = 0;
            fragmentTransaction.e = 0;
        } else if (newIndex < currentTabIndex) {
            // Moving from a higher index to a lower index (slide right)
            fragmentTransaction.b = R.anim.slide_in_left;
            fragmentTransaction.c = R.anim.slide_out_right;
            fragmentTransaction.d = 0;
            fragmentTransaction.e = 0;
        }

        // Replace the current fragment with the new one (2 = replace operation)
        fragmentTransaction.i(R.id.fragmentHolder, fragment, null, 2);
        fragmentTransaction.e();

        // Updated only after the transaction is issued, so the comparison above always sees the
        // previous tab.
        currentTabIndex = newIndex;
    }



    // THIS SENDS CRASH DETAILS TO SERVER
    public void sendCrashDetailsToServer(String crashDetails) {
        G_2 client = apiBuilder.getApiClient();
        client.b(apiBuilder.submitCrashReport(helper.getDeviceId(), crashDetails)).f(new l_2() {
            @Override
            public void onFailure(@NonNull k_2 call, @NonNull IOException e) {
                Log.e("random", "onFailure: failed to post");
            }

            @Override
            public void onResponse(@NonNull k_2 call, @NonNull N_2 response) {
                try {
                    // Reading the body can throw; any exception is caught and printed.
                    String res = response.g.K();
                    Log.d("api", "crash: ".concat(res));

                    Log.e("random", "posted: failed to post");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void loadForm() {
        // Loads a consent form. Must be called on the main thread.
        c_2 onConsentFormLoadSuccessListener = new c_2(this);
        androidx.media3.exoplayer.drm.c_2 onConsentFormLoadFailureListener =
                new androidx.media3.exoplayer.drm.c_2(24);
        j1.i_2 formLoader = (j1.i_2) ((K) j1.b_2.c(this).e).b_5();
        // Throws IllegalStateException when called off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Method must be call on main thread.");
        }
        j1.j_2 formConfig = (j1.j_2) formLoader.b.get();
        // With no form available, only a load error is logged. Neither listener runs, so ads are
        // not initialized from this path.
        if (formConfig == null) {
            logFormLoadError(new zzg(3, "No available form can be built.").a());
        } else {
            j1.c_2 formComponent = (j1.c_2) formLoader.a.b_5();
            j1.b_2 component = formComponent.a;
            B1.i_2 applicationProvider = (B1.i_2) component.b;
            K viewProvider = K.a(new j1.o_2(0, applicationProvider));
            B1.i_2 formConfigProvider = new B1.i_2(28, formConfig);
            j1.o_2 formProvider = new j1.o_2(1, false);
            K executorProvider = (K) component.c;
            T6.f formViewFactory = new T6.f(applicationProvider, viewProvider, (K) component.f, (d_2) component.h,
                    formProvider, executorProvider, 3);
            b0.f formViewProvider = new b0.f(viewProvider, 12, formViewFactory);
            K formImplProvider = K.a(new T6.f(applicationProvider, (K) component.d, viewProvider, executorProvider,
                    formConfigProvider, formViewProvider, 2));
            // The provider was just created, so this check passes and the form implementation is
            // bound exactly once.
            if (formProvider.b != null) {
                throw new IllegalStateException();
            }
            formProvider.b = formImplProvider;
            ((j1.h_2) formProvider.b_5()).a(onConsentFormLoadSuccessListener, onConsentFormLoadFailureListener);
        }
    }

    /**
     * Keeps the form and shows it only when the consent status is 2. When the flag read under the
     * lock is false, the status counts as 0. Every other status goes straight to the ad gate.
     */
    private void onFormLoaded(f2.a_2 consentForm) {
        this.consentForm = consentForm;
        O_2 consentInfo = (O_2) consentInformation;
        boolean canRequest;
        synchronized (consentInfo.d) {
            canRequest = consentInfo.e;
        }
        int consentStatus = !canRequest ? 0 : consentInfo.a.b.getInt("consent_status", 0);
        // 2 = consent required
        if (consentStatus == 2) {
            b_2 onConsentFormDismissedListener =
                    new b_2(this);
            j1.h_2 form = (j1.h_2) consentForm;
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Method must be call on main thread.");
            }
            // A form can be shown only once. A second attempt, or one made while the privacy
            // options form is loading, reports an error, and onFormError then runs the ad gate.
            if (!form.h.compareAndSet(false, true)) {
                onFormError(new zzg(3,
                        form.l ? "Privacy options form is being loading. Please try again later."
                        : "ConsentForm#show can only be invoked once.").a());
            } else {
                j1.m_2 formView = form.g;
                j1.b_2 formManager = formView.b;
                formView.a.post(new j1.l_2(formManager, 0));
                j1.f lifecycleCallbacks = new j1.f(form, this);
                form.a.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                form.k.set(lifecycleCallbacks);
                form.b.a = this;
                Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(form.g);
                // Not cancelable, so back or an outside touch cannot dismiss the consent dialog.
                dialog.setCancelable(false);
                Window window = dialog.getWindow();
                if (window == null) {
                    onFormError(new zzg(3, "Activity with null windows is passed in.").a());
                } else {
                    window.setLayout(-1, -1);
                    // Colour 0 has zero alpha, so the dialog background is transparent.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    // FLAG_HARDWARE_ACCELERATED
                    window.setFlags(16777216, 16777216);
                    WindowCompat.a(window, false);
                    form.j.set(onConsentFormDismissedListener);
                    dialog.show();
                    form.f = dialog;
                    form.g.a("UMP_messagePresented", "");
                }
            }
        } else {
            checkConsentAndInitializeAds();
        }
    }

    /**
     * A null error is tolerated. The ad gate runs next in every case, so a form failure does not
     * by itself stop ads when the consent status permits them.
     */
    private void onFormError(f2.c_2 formError) {
        if (formError != null) {
            Log.e("Consent", "Form error: " + formError.a + ": " + formError.b);
        }
        checkConsentAndInitializeAds();
    }

    private static void logFormLoadError(f2.c_2 formError) {
        Log.e("Consent", "Load error: " + formError.a + ": " + formError.b);
    }

    private static void logConsentInfoUpdateError(f2.c_2 formError) {
        Log.e("Consent", formError.a + ": " + formError.b);
    }

    /**
     * Loads the form again only when that consent-info reference is set; otherwise nothing
     * happens.
     */
    private void reloadFormIfRequired() {
        if (((O_2) consentInformation).c.b.get() != null) {
            loadForm();
        }
    }

}
