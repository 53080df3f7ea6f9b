/*
 * Drives the VPN home screen. It shows the selected server, turns taps on the connect button into
 * V2Ray or OpenVPN starts and stops, and mirrors connection progress that arrives by broadcast.
 * Server details live in public static fields. connectVpn copies them to preferences, asks for VPN
 * consent, then startProtocolSpecificConnection branches on TYPE. Every UI change goes through
 * setVpnState, which ignores repeated states and hands real transitions to updateUiForState. Three
 * receivers set up in onCreateView feed state and timer updates into that same path, and
 * onDestroyView removes them.
 */
package com.obdelix.lionvpn.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.helpers.LottieProgressDialog;
import com.obdelix.lionvpn.helpers.SubscriptionChecker;
import com.obdelix.lionvpn.ui.ServerLocations;

import de.blinkt.openvpn.DurationService;
import de.blinkt.openvpn.core.OpenVPNService;

import j1.o_2;

import java.util.ArrayList;
import java.util.Objects;

import k5.l_2;

import libv2ray.Libv2ray;

import m0.k_2;

import org.json.JSONArray;
import org.json.JSONObject;

import y0.a_2;

public class HomeFragment extends Fragment {
    /**
     * Last duration text received on the DURATION_UPDATE broadcast; updateUiForState writes it
     * back into the timer on entering CONNECTED, so it can be an empty string before any update
     * arrives.
     */
    public static String time = "";
    /**
     * Picks the connect branch: "v2ray" and "ovpn" start tunnels, "open_connect" only affects
     * labels and DurationService, and an empty value means no server is chosen, which sends the
     * user to ServerLocations.
     */
    public static String TYPE = "";
    public static String Country = "";
    public static String City = "";
    public static String Flag = "";
    /**
     * The server fields are static, so every instance and any other class see one shared
     * selection; saveServer and initServer copy them to and from preferences under keys equal to
     * their field names.
     */
    public static String V2RAY_CONFIG = "";
    public static String TCP_CONFIG = "";
    public static String UDP_CONFIG = "";
    public static String Username = "";
    public static String Password = "";
    public static String IP_PORT = "";
    public static String COUNTRY_FOR_POST = "";
    public static String TOTAL_DOWN_SPEED = "00:00:00";
    public static String TOTAL_UP_SPEED = "00:00:00";
    public static String DOWN_SPEED = "00:00:00";
    public static String UP_SPEED = "00:00:00";
    public static String CONNECTION_DURATION = "00:00:00";
    public static String CONNECTION_DURATION_FOR_POST = "00:00:00";
    public static String TOTAL_BANDWIDTH_FOR_POST = "0";
    public static ImageView img_connect;
    public static LinearLayout connect;
    public static boolean isConnected = false;
    public static ImageView home_flag;
    TextView home_country, home_city, timer;
    FrameLayout btn_select_server;
    ActivityResultLauncher<Intent> activityResultLauncher;
    private static final String TAG = "LOCATION_PROCESS";
    /**
     * Set true on entering CONNECTED and false on entering DISCONNECTED; being static, it outlives
     * the view, so onCreateView can restore the connected look, and it tells a new connect whether
     * to stop the running tunnel first.
     */
    public static boolean vpnRunning = false;
    ApiBuilder apiBuilder;
    boolean isOpenVpnRunning = false;
    a_2 interstitialAd;
    LottieAnimationView connecting_animation;
    private ObjectAnimator connectingAnimator;
    private boolean isConnectingAnimationRunning = false;
    public static LinearLayout ad_container;
    Helper helper;
    private LottieProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Kept in fields so onDestroyView can unregister each one exactly once and then null it.
     */
    private BroadcastReceiver broadcastReceiver, durationReceiver, v2rayBroadCastReceiver;
    /**
     * CONNECTING also stands for disconnecting, because disconnectVpn shows this state while the
     * stop runs.
     */
    public enum VpnState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    /**
     * Starts DISCONNECTED for each new fragment; the click handler connects only from this state
     * and disconnects from the other two.
     */
    private VpnState currentState = VpnState.DISCONNECTED;
    /**
     * Inflates the layout, binds views, wires the server picker and the connect button, registers
     * the consent launcher and the receivers, and sets up premium or ad UI. Views must be bound
     * before setVpnState is called here, because updateUiForState touches them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Helper is created first because theme, ban, premium, preference and translation calls
        // below all depend on it.
        helper = new Helper(requireContext());
        helper.setTheme();
        apiBuilder = new ApiBuilder(requireContext());
        ad_container = view.findViewById(R.id.ad_container);
        img_connect = view.findViewById(R.id.img_connect);
        connecting_animation = view.findViewById(R.id.connecting_animation);
        timer = view.findViewById(R.id.timer);
        connect = view.findViewById(R.id.connect);
        // The subscription check runs only for non-premium users, and its result is just logged;
        // the callback posts to the UI thread via requireActivity, which throws if the fragment
        // has detached by then.
        if (!helper.isPremium()) {
            SubscriptionChecker subscriptionChecker = new SubscriptionChecker(requireContext());
            subscriptionChecker.checkSubscription(new SubscriptionChecker.SubscriptionCheckListener() {
                @Override
                public void onSubscriptionCheckComplete(boolean hasValidSubscription) {
                    requireActivity().runOnUiThread(() -> {
                        if (hasValidSubscription) {
                            Log.d("Dashboard", "Valid subscription found and activated");
                        } else {
                            Log.d("Dashboard", "No valid subscription found");
                        }
                    });
                }
            });
        }
        // select server
        btn_select_server = view.findViewById(R.id.btn_select_server);
        home_flag = view.findViewById(R.id.home_flag);
        home_country = view.findViewById(R.id.home_country);
        home_city = view.findViewById(R.id.home_city);
        btn_select_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banned user gets the ban dialog instead of the server list; the connect button
                // applies the same check.
                if (helper.isBanned()) {
                    helper.showBannedDialogue();
                } else {
                    startActivity(new Intent(requireContext(), ServerLocations.class));
                }
            }
        });
        // The saved server is loaded back only when the remember-server setting is on; otherwise
        // the static fields keep whatever they already hold in this process.
        if (helper.getBoolean(SettingsFragment.KEY_REMEMBER_SERVER)) {
            initServer();
        }

        // Registered while the fragment is being created, as the activity-result API requires.
        // Consent granted continues into startProtocolSpecificConnection; a refusal only shows a
        // toast, and the state stays DISCONNECTED because connectVpn sets no state before asking.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.a == android.app.Activity.RESULT_OK) {
                        // User granted VPN permission, proceed with connection
                        startProtocolSpecificConnection();
                    } else {
                        // Permission denied
                        Toast.makeText(requireContext(), helper.getTranslatedText("vpn_denied", "VPN Permission Denied!"), Toast.LENGTH_SHORT).show();
                    }
                }
        );
        // A view recreated while a tunnel runs moves from the initial DISCONNECTED to CONNECTED,
        // so updateUiForState runs and redraws the connected button; for ovpn or open_connect it
        // also starts DurationService again.
        if (vpnRunning) {
            setVpnState(VpnState.CONNECTED);
        }
        // A tap while CONNECTING takes the disconnect path, so the user can cancel a pending
        // connection as well as end an active one.
        connect.setOnClickListener(v -> {
            if (helper.isBanned()) {
                helper.showBannedDialogue();
                return;
            }
            switch (currentState) {
                case DISCONNECTED:
                    connectVpn();
                    break;
                case CONNECTING:
                case CONNECTED:
                    disconnectVpn();
                    break;
            }
        });
        ImageView premium_badge =  view.findViewById(R.id.premium_badge);
        // Premium users see the badge and no ad area; everyone else gets a banner loaded into
        // ad_container.
        if (helper.isPremium()) {
            premium_badge.setVisibility(View.VISIBLE);
            ad_container.setVisibility(View.GONE);
        }else{
            premium_badge.setVisibility(View.GONE);
            helper.loadBannerAndSetAd(ad_container, m0.f.i);
        }
        // These receivers are registered each time the view is created and unregistered in
        // onDestroyView.
        setupBroadcastReceivers();
        LoadAd();
        return view;
    }

    /**
     * Builds three receivers. V2Ray statistics and duration updates are registered on the context.
     * Connection-state strings come through LocalBroadcastManager. All three end in setVpnState or
     * the timer.
     */
    private void setupBroadcastReceivers() {
        // V2Ray Broadcast Receiver
        v2rayBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras are read inside the posted runnable; an intent without extras or
                // without a connection-state extra makes requireNonNull throw there.
                requireActivity().runOnUiThread(() -> {
                    String duration = Objects.requireNonNull(intent.getExtras()).getString("SERVICE_DURATION_EXTRA");
                    Log.d("onBroadCasted", "onTick: " + intent.getExtras().getString("UPLOAD_SPEED_EXTRA") + intent.getExtras().getString("DOWNLOAD_SPEED_EXTRA") + intent.getExtras().getString("UPLOADED_TRAFFIC_EXTRA") + intent.getExtras().getString("DOWNLOADED_TRAFFIC_EXTRA"));

                    u3.b_2 connectionState = (u3.b_2) intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA");

                    // The three service states map one-to-one onto VpnState, so repeated
                    // statistics broadcasts in the same state cause no UI work beyond the timer
                    // text.
                    switch (Objects.requireNonNull(connectionState)) {
                        case CONNECTED:
                            // Set final connected state
                            setVpnState(VpnState.CONNECTED);
                            // Only V2Ray takes its elapsed time from this broadcast; the other
                            // types get theirs from DurationService through durationReceiver.
                            if (TYPE.equals("v2ray")) {
                                statusConnected(duration);
                            }
                            break;

                        case CONNECTING:
                            setVpnState(VpnState.CONNECTING);
                            break;

                        case DISCONNECTED:
                            setVpnState(VpnState.DISCONNECTED);
                            break;
                    }
                });
            }
        };

        // Duration Receiver
        durationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stored in the static field as well as shown, so a later switch into CONNECTED
                // can restore the same text.
                time = intent.getStringExtra("duration");
                timer.setText(time);
            }
        };

        // Main Broadcast Receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // "CONNECTED" and "DISCONNECTED" map directly, and any other non-null string
                    // counts as CONNECTING. An intent without a state extra, such as a
                    // usage_data_updated one, is ignored, and exceptions are only printed.
                    String state = intent.getStringExtra("state");
                    if (state != null) {
                        switch (state) {
                            case "CONNECTED":
                                setVpnState(VpnState.CONNECTED);
                                break;
                            case "DISCONNECTED":
                                setVpnState(VpnState.DISCONNECTED);
                                break;
                            default:
                                setVpnState(VpnState.CONNECTING);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Register receivers based on SDK version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these two receivers.
            requireContext().registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), Context.RECEIVER_NOT_EXPORTED);
            requireContext().registerReceiver(durationReceiver, new IntentFilter("DURATION_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(v2rayBroadCastReceiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), Context.RECEIVER_NOT_EXPORTED);
            requireContext().registerReceiver(durationReceiver, new IntentFilter("DURATION_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
        }

        // Register local broadcast receiver
        LocalBroadcastManager.a(requireContext()).b(broadcastReceiver, new IntentFilter("connectionState"));
    }

    /**
     * Saves the server before asking for consent, so the choice persists even if the user refuses.
     * VpnService.prepare returns null once consent is already granted, which lets the connection
     * start at once; otherwise the consent screen opens and the launcher callback continues from
     * there.
     */
    private void connectVpn() {
        saveServer();
        Intent intent = VpnService.prepare(requireContext());
        if (intent != null) {
            activityResultLauncher.b(intent);
        } else {
            startProtocolSpecificConnection();
        }
    }

    /**
     * Shows CONNECTING and disables the button so a second tap cannot start another stop while the
     * first runs. The protocol is read from the saved TYPE written at connect time, so the tunnel
     * that was started gets stopped even if another server has since been picked.
     */
    private void disconnectVpn() {
        setVpnState(VpnState.CONNECTING);
        connect.setEnabled(false);

        new Thread(() -> {
            boolean vpnStopped;
            switch (Objects.requireNonNull(helper.getString("TYPE"))) {
                case "ovpn":
                    vpnStopped = stopVpn();
                    // The list is replaced with an empty one, so blocked-app names appended by
                    // startVpn don't pile up across connections.
                    i5.a_2.b = new ArrayList<>();
                    break;
                case "v2ray":
                    // Stopping V2Ray is a fire-and-forget broadcast, so this branch always counts
                    // as stopped.
                    stopV2ray();
                    vpnStopped = true;
                    break;
                // For any other saved type, both OpenVPN and V2Ray are stopped, and the outcome
                // follows stopVpn alone.
                default:
                    vpnStopped = stopVpn();
                    i5.a_2.b = new ArrayList<>();
                    stopV2ray();
                    break;
            }
            // Move UI updates back to main thread
            requireActivity().runOnUiThread(() -> {
                if (vpnStopped) {
                    setVpnState(VpnState.DISCONNECTED);
                } else {
                    // A failed OpenVPN stop puts the UI back to CONNECTED, so the next tap tries
                    // the disconnect again.
                    setVpnState(VpnState.CONNECTED);
                    Toast.makeText(requireContext(), "Failed to disconnect. Please try again.", Toast.LENGTH_SHORT).show();
                }
                connect.setEnabled(true);
                showInterstitial();
            });
        }).start();
    }
    /**
     * Only real transitions reach updateUiForState. For example, two CONNECTED broadcasts in a row
     * redraw once and start DurationService once.
     */
    private void setVpnState(VpnState newState) {
        if (currentState != newState) {
            currentState = newState;
            updateUiForState(newState);
        }
    }

    private void updateUiForState(VpnState state) {
        switch (state) {
            case DISCONNECTED:
                img_connect.setVisibility(View.VISIBLE);
                connecting_animation.setVisibility(View.GONE);
                vpnRunning = false;
                // Recovers the idle look, stops DurationService and resets the timer; the timer
                // text set here replaces the spaced one that statusDisconnected writes.
                boolean openVpnServiceRunning = OpenVPNService.y;
                connect.setVisibility(View.VISIBLE);
                statusDisconnected();
                stopDurationService();
                timer.setText("00:00:00");
                break;
            case CONNECTING:
                connecting_animation.setVisibility(View.VISIBLE);
                // The connecting look only swaps the icon and shows the animation; vpnRunning
                // keeps its previous value until CONNECTED or DISCONNECTED.
                img_connect.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.ic_connecting, requireContext().getTheme()));
                break;
            case CONNECTED:
                img_connect.setVisibility(View.VISIBLE);
                connecting_animation.setVisibility(View.GONE);
                vpnRunning = true;
                statusConnectedStatic();
                timer.setText(time);
                // DurationService is started only for ovpn and open_connect; V2Ray duration comes
                // from its statistics broadcast instead.
                if (TYPE.equals("ovpn") || TYPE.equals("open_connect")) {
                    startDurationService();
                }
                break;
            }
    }
    private void statusDisconnected() {
        timer.setText("00 : 00 : 00");
        img_connect.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.btn_connect, requireContext().getTheme()));
        connect.setBackground(ResourcesCompat.c(getResources(), R.drawable.color_primary_round, requireContext().getTheme()));
    }
    private void statusConnectedStatic() {
        img_connect.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.btn_disconnect, requireContext().getTheme()));
        connect.setBackground(ResourcesCompat.c(getResources(), R.drawable.dark_color_primary_round, requireContext().getTheme()));
    }
    /**
     * Same look as statusConnectedStatic, but it also writes the given duration into the timer;
     * the V2Ray receiver calls it after every CONNECTED broadcast.
     */
    private void statusConnected(String duration) {
        timer.setText(duration);
        img_connect.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.btn_disconnect, requireContext().getTheme()));
        connect.setBackground(ResourcesCompat.c(getResources(), R.drawable.dark_color_primary_round, requireContext().getTheme()));
    }
    /**
     * Keys equal the field names, and initServer reads the same keys back; a new server field
     * needs an entry in both methods.
     */
    private void saveServer() {
        helper.putString("V2RAY_CONFIG", V2RAY_CONFIG);
        helper.putString("TCP_CONFIG", TCP_CONFIG);
        helper.putString("UDP_CONFIG", UDP_CONFIG);
        helper.putString("IP_PORT", IP_PORT);
        helper.putString("TYPE", TYPE);
        helper.putString("Country", Country);
        helper.putString("City", City);
        helper.putString("Flag", Flag);
        helper.putString("Username", Username);
        helper.putString("Password", Password);
    }
    private void initServer() {
        V2RAY_CONFIG = helper.getString("V2RAY_CONFIG");
        TCP_CONFIG = helper.getString("TCP_CONFIG");
        UDP_CONFIG = helper.getString("UDP_CONFIG");
        IP_PORT = helper.getString("IP_PORT");
        TYPE = helper.getString("TYPE");
        Country = helper.getString("Country");
        City = helper.getString("City");
        Flag = helper.getString("Flag");
        Username = helper.getString("Username");
        Password = helper.getString("Password");
    }
    /**
     * An empty TYPE opens the server list and leaves the state unchanged. Otherwise CONNECTING is
     * set before the per-protocol checks, so a check that fails has to reset to DISCONNECTED. For
     * any TYPE other than v2ray or ovpn, nothing is started here and CONNECTING stays until a
     * broadcast or tap changes it.
     */
    private void startProtocolSpecificConnection() {
        if (TYPE.isEmpty()) {
            startActivity(new Intent(requireContext(), ServerLocations.class));
            Toast.makeText(requireContext(), helper.getTranslatedText("select_a_server_first", "Please select a server first!"), Toast.LENGTH_SHORT).show();
            return;
        }

        setVpnState(VpnState.CONNECTING);

        if (TYPE.equals("v2ray")) {
            if (Objects.requireNonNull(V2RAY_CONFIG).isEmpty()) {
                startActivity(new Intent(requireContext(), ServerLocations.class));
                Toast.makeText(requireContext(), helper.getTranslatedText("select_a_server_first", "Please select a server first!"), Toast.LENGTH_SHORT).show();
                setVpnState(VpnState.DISCONNECTED);
                return;
            }
            // Stop any existing VPN connections before starting V2Ray
            if (vpnRunning) {
                stopVpn();
                i5.a_2.b = new ArrayList<>();
            }

            helper.incrementTotalConnection();
            startV2ray();
            loadShowAd();
        } else if (TYPE.equals("ovpn")) {
            // The OpenVPN branch needs a non-empty UDP_CONFIG before it goes on.
            if (UDP_CONFIG.isEmpty()) {
                startActivity(new Intent(requireContext(), ServerLocations.class));
                Toast.makeText(requireContext(), helper.getTranslatedText("select_a_server_first", "Please select a server first!"), Toast.LENGTH_SHORT).show();
                setVpnState(VpnState.DISCONNECTED);
                return;
            }
            // Stop any existing VPN connection before starting OpenVPN
            if (vpnRunning) {
                stopVpn();
                i5.a_2.b = new ArrayList<>();
            }
            helper.incrementTotalConnection();
            startVpn();
            loadShowAd();
        }
    }
    /**
     * When an interstitial is already held, it is shown and the given preference key is set true.
     * Otherwise the progress dialog is requested and a new load is started whose callbacks do
     * nothing with the result.
     */
    private void loadAndShowAd(String sharedPreferenceKey) {
        if (interstitialAd != null) {
            interstitialAd.c(requireActivity());
            helper.putBoolean(sharedPreferenceKey, true);
        } else {
            showProgressDialog();
            o_2 configuration = new o_2(6);
            m0.e request = new m0.e(configuration);
            a_2.a(requireContext(), helper.getInterstitialAdId(), request, new G0.d_2() {
                @Override
                public void onAdFailedToLoad(@NonNull k_2 loadAdError) {

                }

                @Override
                public void onAdLoaded(a_2 ad) {

                }
            });
        }
    }

    private void  LoadAd(){
    }

    /**
     * Requests an interstitial for non-premium users only; both callbacks ignore their result, so
     * the load leaves no ad behind for later use.
     */
    private void loadShowAd() {
        if (!helper.isPremium()) {
            o_2 configuration = new o_2(6);
            m0.e request = new m0.e(configuration);
            a_2.a(requireContext(), helper.getInterstitialAdId(), request, new G0.d_2() {
                @Override
                public void onAdFailedToLoad(@NonNull k_2 loadAdError) {

                }

                @Override
                public void onAdLoaded(a_2 ad) {

                }
            });
        }
    }
    /**
     * Returns early when no dialog exists or one is already showing, so it never shows the dialog
     * twice.
     */
    private void showProgressDialog() {
        if (progressDialog == null || progressDialog.isShowing()) {
            return;
        }
        progressDialog.show();
    }
    private void startDurationService() {
        Intent intent = new Intent(requireContext(), DurationService.class);
        requireContext().startService(intent);
    }
    private void stopDurationService() {
        Intent intent = new Intent(requireContext(), DurationService.class);
        requireContext().stopService(intent);
    }
    /**
     * Static, so it returns the ad container of the most recently created view.
     */
    public static LinearLayout getAd_container() {
        return ad_container;
    }
    /**
     * Each protocol has its own required fields, and all must be non-empty for the real country,
     * city and flag to show. For example, ovpn with an empty Password falls back to the
     * placeholder labels and icon, as does any unknown TYPE.
     */
    private void setAccordingSelectedServer() {
        String type = TYPE;

        if (type.equals("v2ray")) {
            if (!V2RAY_CONFIG.isEmpty() && !Country.isEmpty() && !City.isEmpty() && !Flag.isEmpty()) {
                home_country.setText(Country);
                home_city.setText(City);
                home_flag.setImageDrawable(helper.getFlagDrawable(Flag));
            } else {
                home_country.setText(helper.getTranslatedText("automatic", "Select Location"));
                home_city.setText(helper.getTranslatedText("fastest_location", "Fastest Server"));
                home_flag.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.img, requireContext().getTheme()));
            }
        } else if (type.equals("ovpn")) {
            if (!TCP_CONFIG.isEmpty() && !UDP_CONFIG.isEmpty() && !Country.isEmpty() && !City.isEmpty() && !Flag.isEmpty() && !Username.isEmpty() && !Password.isEmpty()) {
                home_country.setText(Country);
                home_city.setText(City);
                home_flag.setImageDrawable(helper.getFlagDrawable(Flag));
            } else {
                home_country.setText(helper.getTranslatedText("automatic", "Select Location"));
                home_city.setText(helper.getTranslatedText("fastest_location", "Fastest Server"));
                home_flag.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.img, requireContext().getTheme()));
            }
        } else if (type.equals("open_connect")) {
            if (!IP_PORT.isEmpty() && !Country.isEmpty() && !City.isEmpty() && !Flag.isEmpty() && !Username.isEmpty() && !Password.isEmpty()) {
                home_country.setText(Country);
                home_city.setText(City);
                home_flag.setImageDrawable(helper.getFlagDrawable(Flag));
            } else {
                home_country.setText(helper.getTranslatedText("automatic", "Select Location"));
                home_city.setText(helper.getTranslatedText("fastest_location", "Fastest Server"));
                home_flag.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.img, requireContext().getTheme()));
            }
        } else {
            home_country.setText(helper.getTranslatedText("automatic", "Select Location"));
            home_city.setText(helper.getTranslatedText("fastest_location", "Fastest Server"));
            home_flag.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.img, requireContext().getTheme()));
        }
    }

    /**
     * Clears both ad-slot flags when the fragment is destroyed. onDestroyView runs first and nulls
     * the receiver fields, so the unregister checks here normally find null and skip. The helper
     * is rebuilt only if it was never set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopConnectingAnimation();
        if (v2rayBroadCastReceiver != null) {
            requireContext().unregisterReceiver(v2rayBroadCastReceiver);
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.a(requireContext()).d(broadcastReceiver);
        }
        if (durationReceiver != null) {
            requireContext().unregisterReceiver(durationReceiver);
        }
        if(helper == null){
            helper = new Helper(requireContext());
        }
        helper.putBoolean("first_ad_slot", false);
        helper.putBoolean("second_ad_slot", false);
    }


    /**
     * Each receiver is unregistered and then nulled, because unregistering the same context
     * receiver twice throws IllegalArgumentException and the null checks in onDestroy depend on
     * this.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (v2rayBroadCastReceiver != null) {
            requireContext().unregisterReceiver(v2rayBroadCastReceiver);
            v2rayBroadCastReceiver = null;
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.a(requireContext()).d(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (durationReceiver != null) {
            requireContext().unregisterReceiver(durationReceiver);
            durationReceiver = null;
        }
    }

    /**
     * Registers the main receiver for connectionState and usage_data_updated each time the
     * fragment resumes, then refreshes the server labels from the static fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.a(requireContext()).b(broadcastReceiver, new IntentFilter("connectionState"));
        LocalBroadcastManager.a(requireContext()).b(broadcastReceiver, new IntentFilter("usage_data_updated"));
        setAccordingSelectedServer();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The button background must be a LayerDrawable, or the cast throws. Its level is animated
     * from 0 to 10000, the full drawable level range, linearly over 2500 ms, one pass with no
     * repeat.
     */
    private void startConnectingAnimation(Button connectButton) {
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
        }

        LayerDrawable drawable = (LayerDrawable) connectButton.getBackground();

        connectingAnimator = ObjectAnimator.ofInt(drawable, "level", 0, 10000);
        connectingAnimator.setDuration(2500); // 2.5 seconds for full fill
        connectingAnimator.setRepeatCount(0);
        connectingAnimator.setRepeatMode(ValueAnimator.RESTART);
        connectingAnimator.setInterpolator(new LinearInterpolator());

        connectingAnimator.start();
        isConnectingAnimationRunning = true;
    }
    /**
     * Clearing the flag lets setButtonConnecting start a fresh fill next time.
     */
    private void stopConnectingAnimation() {
        if (connectingAnimator != null) {
            connectingAnimator.cancel();
        }
        isConnectingAnimationRunning = false;
    }

    /**
     * The fill only starts when none is running, so repeated calls don't restart it from zero.
     */
    private void setButtonConnecting(Button connectButton) {
        connectButton.setBackgroundResource(R.drawable.btn_connecting);
        connectButton.setText(helper.getTranslatedText("connecting", "Connecting"));
        if (!isConnectingAnimationRunning) {
            startConnectingAnimation(connectButton);
        }
    }

    private void setButtonConnected(Button connectButton) {
        connectButton.setBackgroundResource(R.drawable.btn_connected);
        connectButton.setText(helper.getTranslatedText("connected", "Connected"));
        stopConnectingAnimation();
    }

    private void setButtonDisconnected(Button connectButton) {
        connectButton.setBackgroundResource(R.drawable.btn_disconnected);
        connectButton.setText(helper.getTranslatedText("disconnected", "Disconnected"));
        stopConnectingAnimation();
    }

    /**
     * Turns V2RAY_CONFIG into the full core JSON and records the remark, blocked apps, socks port,
     * server address and port, and final JSON on the shared config object. The core starts only
     * after notification and VPN permission checks pass. Any parse failure returns early and
     * leaves the UI in CONNECTING.
     */
    private void startV2ray() {
        ArrayList<String> blocked_apps = helper.getBlockedAppPackageNames();
        FragmentActivity activity = requireActivity();
        String remark = Country;
        String v2rayConfig = V2RAY_CONFIG;
        s3.a_2 coreConfig = u3.a_2.b;
        coreConfig.b = remark;
        coreConfig.c = blocked_apps;
        JSONObject configJson;
        try {
            // Share links are wrapped into a full core config with local socks and http inbounds
            configJson = new JSONObject(Libv2ray.isXrayURI(v2rayConfig)
                    ? "{\n  \"dns\": {\n    \"hosts\": {\n      \"domain:googleapis.cn\": \"googleapis.com\"\n    },\n    \"servers\": [\n      \"1.1.1.1\"\n    ]\n  },\n  \"inbounds\": [\n    {\n      \"listen\": \"127.0.0.1\",\n      \"port\": 10808,\n      \"protocol\": \"socks\",\n      \"settings\": {\n        \"auth\": \"noauth\",\n        \"udp\": true,\n        \"userLevel\": 8\n      },\n      \"sniffing\": {\n        \"destOverride\": [],\n        \"enabled\": false\n      },\n      \"tag\": \"socks\"\n    },\n    {\n      \"listen\": \"127.0.0.1\",\n      \"port\": 10809,\n      \"protocol\": \"http\",\n      \"settings\": {\n        \"userLevel\": 8\n      },\n      \"tag\": \"http\"\n    }\n  ],\n  \"log\": {\n    \"loglevel\": \"error\"\n  },\n  \"outbounds\": [\n    CONFIG_PROXY_OUTBOUND_PLACE,\n    {\n      \"protocol\": \"freedom\",\n      \"settings\": {},\n      \"tag\": \"direct\"\n    },\n    {\n      \"protocol\": \"blackhole\",\n      \"settings\": {\n        \"response\": {\n          \"type\": \"http\"\n        }\n      },\n      \"tag\": \"block\"\n    }\n  ],\n  \"remarks\": \"test\",\n  \"routing\": {\n    \"domainStrategy\": \"IPIfNonMatch\",\n    \"rules\": [\n      {\n        \"ip\": [\n          \"1.1.1.1\"\n        ],\n        \"outboundTag\": \"proxy\",\n        \"port\": \"53\",\n        \"type\": \"field\"\n      }\n    ]\n  }\n}"
                    .replace("CONFIG_PROXY_OUTBOUND_PLACE", Libv2ray.getXrayOutboundFromURI(v2rayConfig)) : v2rayConfig);
        } catch (Exception e) {
            Log.e(u3.a_2.class.getSimpleName(), "parseV2rayJsonFile failed => ", e);
            return;
        }
        try {
            // A missing inbounds array aborts the start. Inbounds that lack a protocol or port are
            // skipped one by one, and only the socks port is stored.
            JSONArray inbounds = configJson.getJSONArray("inbounds");
            for (int i = 0; i < inbounds.length(); i++) {
                try {
                    if (inbounds.getJSONObject(i).getString("protocol").equals("socks")) {
                        coreConfig.g = inbounds.getJSONObject(i).getInt("port");
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (inbounds.getJSONObject(i).getString("protocol").equals("http")) {
                        inbounds.getJSONObject(i).getInt("port");
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Log.w(u3.a_2.class.getSimpleName(), "startCore warn => can`t find inbound port of socks5 or http.");
            return;
        }
        // Server address and port come from "vnext" or, failing that, from "servers"
        try {
            // The address and port come from the first outbound's settings, taken from "vnext" or,
            // failing that, from "servers"; if neither works, the start aborts.
            coreConfig.e = configJson.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                    .getJSONArray("vnext").getJSONObject(0).getString("address");
            coreConfig.f = configJson.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                    .getJSONArray("vnext").getJSONObject(0).getInt("port");
        } catch (Exception e) {
            try {
                coreConfig.e = configJson.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                        .getJSONArray("servers").getJSONObject(0).getString("address");
                coreConfig.f = configJson.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
                        .getJSONArray("servers").getJSONObject(0).getInt("port");
            } catch (Exception e2) {
                Log.e(u3.a_2.class.getSimpleName(), "parseV2rayJsonFile failed => ", e2);
                return;
            }
        }
        try {
            try {
                // Any policy or stats section already in the config is removed, so only the
                // generated ones below, or none, remain.
                if (configJson.has("policy")) {
                    configJson.remove("policy");
                }
                if (configJson.has("stats")) {
                    configJson.remove("stats");
                }
            } catch (Exception ignored) {
            }
            // Adds the policy and stats sections needed for traffic statistics
            if (coreConfig.h) {
                try {
                    JSONObject policy = new JSONObject();
                    JSONObject levels = new JSONObject();
                    // Level "8" matches the userLevel 8 given to both inbounds in the wrapped
                    // template, so the idle and handshake limits apply to that traffic.
                    levels.put("8",
                            new JSONObject().put("connIdle", 300).put("downlinkOnly", 1).put("handshake", 4)
                            .put("uplinkOnly", 1));
                    JSONObject system = new JSONObject().put("statsOutboundUplink", true)
                            .put("statsOutboundDownlink", true);
                    policy.put("levels", levels);
                    policy.put("system", system);
                    configJson.put("policy", policy);
                    configJson.put("stats", new JSONObject());
                } catch (Exception e) {
                    Log.e("log is here", e.toString());
                    // If building the sections fails, the flag is cleared, so the config is saved
                    // without statistics.
                    coreConfig.h = false;
                }
            }
            coreConfig.d = configJson.toString();
        } catch (Exception e) {
            Log.e(u3.a_2.class.getSimpleName(), "parseV2rayJsonFile failed => ", e);
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 33 and later, a missing notification permission is requested with request code
        // 101, and the method returns. Otherwise missing VPN consent opens the consent screen and
        // also returns. In both cases the core is not started, so the user has to tap connect
        // again after granting.
        if (sdkInt >= 33 && ContextCompat.a(activity, "android.permission.POST_NOTIFICATIONS") != 0
                || VpnService.prepare(activity) != null) {
            if (sdkInt >= 33 && ContextCompat.a(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                ActivityCompat.l(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
                return;
            }
            Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                p3.a_2.a.b(intent);
            }
            return;
        }
        p3.a_2.a(activity);
    }
    /**
     * Sends the stop command as a broadcast limited to this app's own package; it doesn't wait for
     * the service to stop.
     */
    private void stopV2ray() {
        Context context = requireContext();
        Intent intent = new Intent("V2RAY_SERVICE_COMMAND_INTENT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("V2RAY_SERVICE_COMMAND_EXTRA", u3.d_2.STOP_SERVICE);
        context.sendBroadcast(intent);
    }

    public void showInterstitial() {
    }
    /**
     * Appends blocked package names, then starts with UDP_CONFIG, or TCP_CONFIG when UDP_CONFIG is
     * empty. Exceptions are only printed, so a failed start leaves the UI in CONNECTING.
     */
    private void startVpn() {
        for (String packageName : helper.getBlockedAppPackageNames()) {
            i5.a_2.b.add(packageName);
        }

        try {
            if(UDP_CONFIG.isEmpty()){
                i5.a_2.a(requireContext(), getResources().getString(R.string.app_name), TCP_CONFIG, Country, Username, Password);
            }else{
                i5.a_2.a(requireContext(), getResources().getString(R.string.app_name), UDP_CONFIG, Country, Username, Password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true only when both calls complete without throwing; disconnectVpn uses this result
     * to choose between DISCONNECTED and staying CONNECTED.
     */
    public boolean stopVpn() {
        try {
            l_2.i.G3();
            l_2.h.destroy();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
