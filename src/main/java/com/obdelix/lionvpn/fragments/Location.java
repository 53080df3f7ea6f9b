/*
 * Shows the device's public IP details (address, ISP, country, city, region, flag and coordinates)
 * and pins the reported location on an OpenStreetMap (MAPNIK) tile map. onCreateView builds an
 * OkHttp client, binds and configures the views, then calls fetchIpInfo. Swipe-to-refresh, the
 * toolbar refresh button and every onResume call fetchIpInfo as well, and an AtomicBoolean lets
 * only one request run at a time. The IpInfoHelper callback copies the results into string fields
 * and posts a main-thread runnable that renders the text, flag and map marker from those fields. A
 * banner ad is requested only while the VPN LiveData is true and the premium LiveData is not, and
 * it is torn down on pause and when the view is destroyed.
 */
package com.obdelix.lionvpn.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.screens.Dashboard;
import com.obdelix.lionvpn.utils.AdManager;
import com.obdelix.lionvpn.utils.Helper;
import com.obdelix.lionvpn.utils.IpInfoHelper;
import com.obdelix.lionvpn.utils.Storage;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class Location extends Fragment {

    /* ===================== Loading flag & handler ===================== */
    private final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    /**
     * Results from the IpInfoHelper callback are posted through this main-looper handler so they
     * touch views on the UI thread; onDestroyView clears its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageView backButton, menuButton, supportButton;
    private TextView titleText;
    private SwipeRefreshLayout swipeRefresh;

    private AdManager adManager;
    /**
     * Set when a banner request is issued and cleared by onAdLoaded, onAdFailedToLoad or hideAd;
     * while it is true, loadBannerAd returns early.
     */
    private boolean bannerLoading = false;
    private FrameLayout adContainer;
    private GlobalViewModel viewModel;
    private Storage storage;

    // Network
    private OkHttpClient httpClient;
    private String lastIpQuery = null;

    // Main GeoIP info
    private String ip = "";
    /**
     * These strings start empty and are overwritten on every successful fetch; updateInfoViews
     * shows a localized placeholder for any that are null or empty.
     */
    private String city = "";
    private String region = "";
    private String country = "";
    private String countryCode = "";
    private String isp = "";
    /**
     * Kept as text; updateCoordinates parses them and treats blank, unparseable or 0,0 values as
     * having no location.
     */
    private String latitude = "";
    private String longitude = "";

    // IP info views
    private TextView ipText, ispText, countryText, cityText;

    // Region value
    private TextView regionValue;

    // Coordinates
    private TextView latitudeLabel, longitudeLabel;

    // Country flag
    private ImageView countryFlag;

    // OSMDroid map
    private MapView mapView;
    /**
     * The single pin currently on the map, or null; updateMapMarker removes it before adding a
     * replacement, so at most one pin is shown.
     */
    private Marker marker;

    /**
     * The order matters: the HTTP client must exist before fetchIpInfo, and views must be bound
     * before the buttons, map and refresh listener are configured. The observers use the view
     * lifecycle, so their updates stop when the view is destroyed.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);

        MainApplication mainApp = (MainApplication) requireActivity().getApplication();
        viewModel = mainApp.getViewModel(GlobalViewModel.class);
        storage = new Storage(requireContext());

        // Prefers the application's shared AdManager and creates a fragment-local one only when
        // the application returns none.
        adManager = mainApp.getAdManager();
        if (adManager == null) {
            adManager = new AdManager(requireContext(), viewModel);
        }

        // Sets the user agent that osmdroid sends with tile requests to the app's package name.
        Configuration.getInstance().setUserAgentValue(requireContext().getPackageName());

        buildHttpClient();
        bindViews(view);
        setupButtons(view);
        setupMap();
        setupRefreshListener();

        // Both handlers ignore changes unless the fragment is added, resumed and visible, so the
        // first banner load is left to onResume.
        viewModel.observePremiumUser().observe(getViewLifecycleOwner(), this::onAdFlagChanged);
        viewModel.getVpnConnectedLive().observe(getViewLifecycleOwner(), this::onVpnStateChanged);

        // onResume calls fetchIpInfo again right after this; the loading flag drops that second
        // call while this one is still running.
        fetchIpInfo();

        return view;
    }

    /**
     * findViewById returns null for an id missing from the layout, which is why every later use of
     * these fields is null-checked.
     */
    private void bindViews(View root) {
        titleText = root.findViewById(R.id.toolbar_title);
        menuButton = root.findViewById(R.id.btn_menu);
        backButton = root.findViewById(R.id.btn_back);
        supportButton = root.findViewById(R.id.btn_support);

        // IP info
        ipText = root.findViewById(R.id.tv_ip_value);
        ispText = root.findViewById(R.id.tv_isp_value);
        countryText = root.findViewById(R.id.tv_country_value);
        cityText = root.findViewById(R.id.tv_city_value);

        // Coordinates
        latitudeLabel = root.findViewById(R.id.latTxt);
        longitudeLabel = root.findViewById(R.id.lngTxt);

        // Region
        regionValue = root.findViewById(R.id.tv_region_value);

        // Country flag
        countryFlag = root.findViewById(R.id.iv_country_flag);

        // Map & refresh
        mapView = root.findViewById(R.id.mapView);
        swipeRefresh = root.findViewById(R.id.swipeRefreshLayout);

        adContainer = root.findViewById(R.id.ad_container);
    }

    /**
     * Repurposes the toolbar: the back button is hidden, and the support button shows a refresh
     * icon and starts a manual refresh.
     */
    private void setupButtons(View root) {
        if (titleText != null) {
            titleText.setText(getString(R.string.my_location));
        }
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(this::onMenuClicked);
        }
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
        if (supportButton != null) {
            supportButton.setVisibility(View.VISIBLE);
            supportButton.setImageResource(R.drawable.ic_refresh);
            supportButton.setOnClickListener(this::onRefreshButtonClicked);
        }
    }

    /**
     * Opens the drawer only when the host is Dashboard; in any other activity the tap does
     * nothing.
     */
    private void onMenuClicked(View v) {
        if (getActivity() instanceof Dashboard) {
            ((Dashboard) getActivity()).openMenu();
        }
    }

    private void onRefreshButtonClicked(View v) {
        refreshWithAnimation();
    }

    /**
     * Resetting the rotation to 0 before animating to 360 makes every tap spin; without it the
     * rotation would stay at 360 after the first tap and later animations would not move.
     */
    private void refreshWithAnimation() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }

        if (supportButton != null) {
            supportButton.setRotation(0f);
            supportButton.animate()
                    .rotation(360f)
                    .setDuration(500)
                    .start();
        }

        // If a fetch is already running, this call is dropped, but the spinner set above is still
        // cleared when the running fetch completes.
        fetchIpInfo();
    }

    private void setupRefreshListener() {
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this::onRefresh);
        }
    }

    /**
     * SwipeRefreshLayout has already shown its spinner; the fetch callback hides it on success or
     * failure.
     */
    private void onRefresh() {
        fetchIpInfo();
    }

    /* ===================== Map setup ===================== */

    private void setupMap() {
        if (mapView == null) return;

        // Starts zoomed out at level 2, centred on 0,0, so the whole world shows until coordinates
        // arrive; pinch zoom is on and the on-screen zoom buttons are off.
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(2.0);

        GeoPoint central = new GeoPoint(0.0, 0.0);
        mapView.getController().setCenter(central);
    }

    private void updateMapMarker(double lat, double lng,
                                 String city, String countryDisplay) {
        if (mapView == null) return;

        // Exactly 0,0 is the no-location value passed by updateCoordinates, so any old pin is
        // removed and the map returns to the world overview instead of pinning that point.
        if (lat == 0 && lng == 0) {
            if (marker != null) {
                mapView.getOverlays().remove(marker);
                marker = null;
            }
            mapView.getController().setZoom(2.0);
            mapView.getController().setCenter(new GeoPoint(0.0, 0.0));
            mapView.invalidate();
            return;
        }

        GeoPoint pos = new GeoPoint(lat, lng);

        if (marker != null) {
            mapView.getOverlays().remove(marker);
        }

        // A fresh marker is built on each update rather than moving the old one; its title joins
        // city and country, e.g. "Paris" and "France" give "Paris, France".
        marker = new Marker(mapView);
        marker.setPosition(pos);
        // Anchoring at the bottom centre puts the pin's tip on the coordinate.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setTitle(city + ", " + countryDisplay);
        mapView.getOverlays().add(marker);

        // Zoom is set first, so the animated pan ends at city scale.
        mapView.getController().setZoom(10.0);
        mapView.getController().animateTo(pos);
        mapView.invalidate();
    }

    /* ===================== IP INFO FETCHER ===================== */

    private void fetchIpInfo() {
        // Atomic guard
        if (loadingFlag.getAndSet(true)) return;

        // Each call wraps the shared client from buildHttpClient in a new helper.
        IpInfoHelper helper = new IpInfoHelper(httpClient);
        helper.fetchIpInfo(new IpInfoHelper.IpInfoCallback() {

            @Override
            public void onSuccess(IpInfoHelper.IpInfo info) {

                // Results are only copied into fields here; the runnable posted below reads them
                // on the main thread.
                ip = info.ip;
                city = info.city;
                region = info.region;
                country = info.country;
                countryCode = info.countryCode;
                isp = info.isp;
                latitude = info.latitude;
                longitude = info.longitude;

                // The flag is cleared before the UI update is posted, so a refresh requested while
                // that update is queued can start a new fetch.
                loadingFlag.set(false);

                mainHandler.post(this::onInfoApplied);
            }

            @Override
            public void onFailure(String errorMessage) {

                loadingFlag.set(false);
                // On failure the previously shown values stay on screen; only the spinner is
                // stopped.
                mainHandler.post(this::onRefreshStopped);
            }

            private void onInfoApplied() {
                // updateInfoViews returns early if the fragment is detached, but the spinner is
                // still stopped afterwards.
                updateInfoViews();
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            private void onRefreshStopped() {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /* ===================== UI UPDATE ===================== */

    private void updateInfoViews() {
        // Guards the getString calls below, which throw when the fragment is not attached to a
        // context.
        if (!isAdded()) return;

        // IP info
        if (ipText != null) {
            // Each field falls back to its own localized placeholder when the value is null or
            // empty.
            ipText.setText(ip != null && !ip.isEmpty() ? ip : getString(R.string.ip_unavailable));
        }
        if (ispText != null) {
            ispText.setText(isp != null && !isp.isEmpty() ? isp : getString(R.string.unknown_isp));
        }
        if (countryText != null) {
            countryText.setText(country != null && !country.isEmpty() ? country : getString(R.string.unknown));
        }
        if (cityText != null) {
            cityText.setText(city != null && !city.isEmpty() ? city : getString(R.string.unknown));
        }

        // Region
        if (regionValue != null) {
            regionValue.setText(region != null && !region.isEmpty() ? region : getString(R.string.unknown));
        }

        // Flag
        updateCountryFlag();

        // Coordinates + marker: lat/lng come from helper
        updateCoordinates();
    }

    private void updateCountryFlag() {
        if (countryFlag == null || !isAdded()) return;

        // A null, empty or "Unknown" code (in any letter case) hides the flag; otherwise Helper
        // resolves a drawable from the lowercased code, e.g. "US" becomes "us".
        if (countryCode != null && !countryCode.isEmpty() && !"Unknown".equalsIgnoreCase(countryCode)) {
            countryFlag.setVisibility(View.VISIBLE);
            countryFlag.setImageDrawable(
                    Helper.getFlagDrawable(countryCode.toLowerCase(), requireContext())
            );
        } else {
            countryFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Show coordinates and update map.
     * Uses the latitude/longitude fields set from the helper.
     */
    private void updateCoordinates() {
        // 0,0 stays the default, so a blank value, a parse failure or a genuine 0,0 result all end
        // up as no location in both the labels and the map.
        double lat = 0.0, lng = 0.0;
        boolean hasCoords = false;

        try {
            if (latitude != null && !latitude.trim().isEmpty()
                    && longitude != null && !longitude.trim().isEmpty()) {

                lat = Double.parseDouble(latitude.trim());
                lng = Double.parseDouble(longitude.trim());

                // Both parts must be zero to count as missing; 0.0 and 51.5 still count as real
                // coordinates.
                if (lat != 0.0 || lng != 0.0) {
                    hasCoords = true;
                }
            }
        } catch (NumberFormatException ignore) {
            // We treat as no coords
        }

        // Update labels
        if (latitudeLabel != null) {
            if (hasCoords) {
                // Six decimals with Locale.US, so the separator is always a dot; e.g. 48.8566
                // shows as 48.856600.
                latitudeLabel.setText(String.format(Locale.US, "%.6f", lat));
            } else {
                latitudeLabel.setText("");
            }
        }

        if (longitudeLabel != null) {
            if (hasCoords) {
                longitudeLabel.setText(String.format(Locale.US, "%.6f", lng));
            } else {
                longitudeLabel.setText("");
            }
        }

        // Null city or country becomes empty for the marker title; these locals shadow the
        // TextView fields of the same names.
        String cityText = city != null ? city : "";
        String countryText = country != null ? country : "";

        // Called even without coordinates, so a failed or empty result clears any earlier pin.
        updateMapMarker(lat, lng, cityText, countryText);
    }

    /* ===================== ADS ===================== */

    private void onAdFlagChanged(Boolean isPremium) {
        // Only load ad when fragment is visible
        if (!isAdded() || !isResumed() || !isVisible()) return;

        // Premium hides the banner; otherwise loadBannerAd still checks the VPN state itself
        // before requesting.
        if (Boolean.TRUE.equals(isPremium)) {
            hideAd();
        } else {
            loadBannerAd();
        }
    }

    /**
     * Requests the banner only while connected and not premium; a disconnect or premium status
     * hides the container and destroys any loaded ad.
     */
    private void onVpnStateChanged(Boolean isConnected) {
        // Only load ad when fragment is visible
        if (!isAdded() || !isResumed() || !isVisible()) return;

        // Load ad only if the VPN state is set AND not premium
        if (Boolean.TRUE.equals(isConnected) && !Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())) {
            loadBannerAd();
        } else {
            hideAd();
        }
    }

    private void loadBannerAd() {
        // Both LiveData values are re-checked here rather than trusted from the caller, because
        // onResume calls this without looking at the VPN state.
        if (adContainer == null) return;

        // No view model or VPN state not set -> hide ad
        if (viewModel == null || !Boolean.TRUE.equals(viewModel.getVpnConnectedLive().getValue())) {
            hideAd();
            return;
        }

        // User is premium -> hide ad
        if (Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())) {
            hideAd();
            return;
        }

        // bannerLoading is set before the request, so repeated calls while one is pending do not stack
        // requests. A load or an error clears it.
        if (bannerLoading) return;

        try {
            // Re-reads the application's AdManager on each load; if the activity is unavailable,
            // the exception is swallowed and the current manager is kept.
            MainApplication mainApp = (MainApplication) requireActivity().getApplication();
            AdManager appAdManager = mainApp.getAdManager();
            if (appAdManager != null) {
                adManager = appAdManager;
            }
        } catch (Exception e) {
            // Use fragment's AdManager if available
        }

        if (adManager == null) return;

        // Cancels AdManager's pending banner retry before setting the flag and issuing this
        // request.
        adManager.cancelBannerRetry();
        bannerLoading = true;

        adManager.showBannerAdDefault(
                requireActivity(),
                adContainer,
                new AdManager.BannerAdCallback() {
                    @Override
                    public void onAdLoaded() {
                        // The container becomes visible only after an ad has actually loaded.
                        bannerLoading = false;
                        adContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(String error) {
                        bannerLoading = false;
                        hideAd();
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                }
        );
    }

    private void hideAd() {
        // Resetting the flag here lets a later load start even if an earlier request was abandoned
        // without a callback.
        bannerLoading = false;

        if (adContainer != null) {
            // Checked before removeAllViews empties the container, so destroyBannerAd runs only
            // when an ad view was actually present.
            boolean hadChildren = adContainer.getChildCount() > 0;

            adContainer.setVisibility(View.GONE);
            adContainer.removeAllViews();

            // Clean up the ad if we removed it
            if (hadChildren && adManager != null) {
                adManager.destroyBannerAd();
            }
        }
    }

    /* ===================== HTTP CLIENT ===================== */

    private void buildHttpClient() {
        // Ten-second connect, read and write timeouts and no response cache, so each refresh goes
        // to the network; connection failures are retried and redirects followed.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .cache(null).retryOnConnectionFailure(true).followRedirects(true).build();
    }

    /**
     * Resumes map rendering, requests the banner unless the user is already known to be premium,
     * and refetches so the shown IP reflects changes made while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        if (viewModel == null || !Boolean.TRUE.equals(viewModel.observePremiumUser().getValue())) {
            loadBannerAd();
        }

        fetchIpInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }

        // The banner is torn down on every pause and requested again by onResume.
        hideAd();
    }

    @Override
    public void onDestroyView() {
        // Hide and cleanup ad
        hideAd();

        // Cleanup
        mainHandler.removeCallbacksAndMessages(null);

        // With the handler's queued updates removed above, cancelling the dispatcher also stops
        // calls still in flight on this client.
        if (httpClient != null) {
            httpClient.dispatcher().cancelAll();
        }

        if (mapView != null) {
            // Detaches the map so osmdroid can release the resources tied to this view.
            mapView.onDetach();
        }

        super.onDestroyView();
    }

}
