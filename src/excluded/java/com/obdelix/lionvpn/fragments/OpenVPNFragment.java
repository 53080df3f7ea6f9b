/*
 * Shows the cached OpenVPN servers in a searchable list and turns a tap on a row into either a
 * server switch or a gate (the premium screen or an ad dialog). onCreateView sets isBlocked from
 * the stored blocked-country JSON, snapshots ApiBuilder.openVpnInstances into originalList, and
 * wires the search box to the adapter's filter. Row rendering and clicks both branch on the server
 * mode, isBlocked and premium status. Choosing a server writes its settings into HomeFragment's
 * static fields and finishes the host activity. The ad path runs showAdOptionsDialog, then
 * loadAndShowRewardedAd, then showRewardedAd, with progressDialog shared across them.
 */
package com.obdelix.lionvpn.fragments;

import G0.b_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.internal.ads.Uy;
import com.google.android.gms.internal.ads.zc;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.helpers.LottieProgressDialog;
import com.obdelix.lionvpn.models.OpenVpnInstance;
import com.obdelix.lionvpn.ui.Premium;

import de.hdodenhof.circleimageview.CircleImageView;

import j1.o_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import m0.j_2;
import m0.k_2;
import m0.n_2;

import org.json.JSONArray;
import org.json.JSONObject;

import y0.a_2;

public class OpenVPNFragment extends Fragment {

    private final ArrayList<OpenVpnInstance> originalList = new ArrayList<>();
    private final ArrayList<OpenVpnInstance> filteredList = new ArrayList<>();
    Helper helper;
    ListView openvpn_list;
    OpenVpnAdapter openVpnAdapter;
    EditText search;
    /**
     * Created only when the watch-ad button is pressed; until then the show and hide helpers below
     * do nothing.
     */
    private LottieProgressDialog progressDialog;
    private G0.c_2 rewardedAd;
    /**
     * True when the user's country appears among the blocked-country values; it makes ordinary
     * servers behave like freemium ones, both in row badges and on click.
     */
    private boolean isBlocked = false;
    private String data = "";
    private a_2 interstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_common, container, false);

        helper = new Helper(requireContext());

        openvpn_list = root.findViewById(R.id.item_list);
        search = root.findViewById(R.id.search);

        data = helper.getString("blockedCountries");
        // Parse the JSON string into a JSONObject
        try {
            // If the stored string does not parse as a JSON object, the exception is logged below
            // and isBlocked keeps its false default.
            JSONObject jsonObject = new JSONObject(data);

            // Retrieve the user's country
            String userCountry = helper.getCountry();

            // Iterate over the keys of the JSONObject
            Iterator<String> keys = jsonObject.keys();
            // Values, not keys, are compared with helper.getCountry(); the first match sets
            // isBlocked and ends the scan, so duplicate values change nothing.
            while (keys.hasNext()) {
                String key = keys.next();

                // Get the value associated with the current key
                String countryCode = jsonObject.getString(key);

                // Compare the userCountry with the value retrieved from the JSONObject
                if (userCountry.equals(countryCode)) {
                    isBlocked = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Only an empty shared list triggers passing the JSON array stored under
            // processOpenVpnServers to ApiBuilder.processOpenVpnServers; a parse failure is logged
            // and skipped.
            if (ApiBuilder.openVpnInstances.isEmpty()) {
                ApiBuilder.processOpenVpnServers(new JSONArray(helper.getString("processOpenVpnServers")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is a snapshot retaken in each onCreateView. Every filter pass reads from it, never
        // from the adapter's list.
        originalList.clear();
        filteredList.clear();
        originalList.addAll(ApiBuilder.openVpnInstances); // Keep the original list intact
        filteredList.addAll(originalList);

        // The adapter copies this list into its own filteredItems when it is built, so every
        // server is shown until the first filter pass.
        openVpnAdapter = new OpenVpnAdapter(ApiBuilder.openVpnInstances);
        openvpn_list.setAdapter(openVpnAdapter);

        search.setHint(helper.getTranslatedText("search_locations", "Search Locations"));

        search.setOnEditorActionListener((v, actionId, event) -> {
            // An editor action id of 3 filters the current text at once and consumes the event;
            // other actions return false and get default handling.
            if (actionId == 3) {
                String query = search.getText().toString();
                openVpnAdapter.getFilter().filter(query);
                return true;
            }
            return false;
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each text change re-runs the filter, so the list follows the search box live
                // without needing the editor action.
                openVpnAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loadAd();

        return root;
    }

    public void loadAd() {
    }

    public void showInterstitial(Activity activity) {

    }

    /**
     * Both helpers check for null and for the showing state, so calling either one twice, or
     * before a dialog exists, has no effect.
     */
    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void loadAndShowRewardedAd(AlertDialog alertDialog, OpenVpnInstance openVpnInstance) {
        // With rewarded ads turned off, the spinner opened by the watch-ad button is closed at
        // once and the no_ads text is passed to Uy.p instead.
        if (helper.getRewardedAdStatus()) {
            o_2 adRequest = new o_2(6);
            m0.e adRequest1 = new m0.e(adRequest);

            // A new ad is requested on every attempt. On success the ad goes straight to
            // showRewardedAd. On failure rewardedAd is cleared, the spinner is closed and a toast
            // is shown.
            G0.c_2.a(requireContext(), helper.getRewardedAdId(), adRequest1, new G0.d_2() {

                public void onAdLoaded(@NonNull G0.c_2 ad) {
                    rewardedAd = ad;
                    showRewardedAd(alertDialog, openVpnInstance);
                }

                @Override
                public void onAdLoaded(Object ad) {
                    onAdLoaded((G0.c_2) ad);
                }

                public void onAdFailedToLoad(@NonNull k_2 adError) {
                    rewardedAd = null;
                    hideProgressDialog();
                    Toast.makeText(requireContext(), helper.getTranslatedText("failed_to_load_ad", "Failed to load ad. Please try again."), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            hideProgressDialog();
            Uy.p(helper, "no_ads", "No ads available at this moment!", requireContext(), 0);
        }
    }

    private void showRewardedAd(AlertDialog alertDialog, OpenVpnInstance openVpnInstance) {
        // rewardedAd is non-null only between a successful load and the end of that ad's
        // full-screen display.
        if (rewardedAd != null) {

            ((zc) rewardedAd).c.a = new j_2() {
                @Override
                public void onAdFailedToShowFullScreenContent(m0.a_2 adError) {
                    // Hide the progress dialog
                    hideProgressDialog();
                    // Set the rewardedAd to null
                    rewardedAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Hide the progress dialog
                    hideProgressDialog();
                    // Set the rewardedAd to null
                    rewardedAd = null;
                }
            };

            rewardedAd.b(requireActivity(), new n_2() {
                @Override
                public void onUserEarnedReward(@NonNull b_2 rewardItem) {

                }
            });
        } else {
            Uy.p(helper, "failed_to_load_ad", "Failed to load ad. Please try again.", requireContext(), 0);
        }
    }

    private void showAdOptionsDialog(OpenVpnInstance openVpnInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // Create the alert dialog
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.dialog_ad_or_premium, null);
        builder.setView(alertLayout);

        AlertDialog alertDialog = builder.create();
        // Replaces the default window background with a transparent one, so only the inflated
        // layout is drawn.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Set the alert dialog buttons actions
        alertLayout.findViewById(R.id.btn_cancel).setOnClickListener(view -> alertDialog.dismiss());
        alertLayout.findViewById(R.id.btn_watch_ad).setOnClickListener(view -> {
            alertDialog.dismiss();

            // A fresh progress dialog is built for each attempt and shown before the load starts,
            // so it stays up while the request runs.
            progressDialog = new LottieProgressDialog(requireContext(), R.style.FullScreenDialog, true);

            showProgressDialog();
            loadAndShowRewardedAd(alertDialog, openVpnInstance);
        });
        alertLayout.findViewById(R.id.btn_buy_premium).setOnClickListener(view -> startActivity(new Intent(requireContext(), Premium.class)));
    }

    /**
     * Same as updateHomeFragment, but also finishes the given activity afterwards.
     */
    private void updateHomeFragmentAndFinish(Activity activity, OpenVpnInstance openVpnInstance) {
        updateHomeFragment(openVpnInstance);
        activity.finish();
    }

    private void updateHomeFragment(OpenVpnInstance openVpnInstance) {
        // If a connection is running, the connect button is clicked before the static settings
        // change, so that click still sees the previous server's values.
        if (HomeFragment.vpnRunning) {
            HomeFragment.connect.performClick();
        }

        // These static fields are what the selected-server check in getView compares against, so a
        // later render of the list marks this server.
        HomeFragment.TCP_CONFIG = openVpnInstance.getTcp_config();
        HomeFragment.UDP_CONFIG = openVpnInstance.getUdp_config();
        HomeFragment.TYPE = "ovpn";
        HomeFragment.Username = openVpnInstance.getUsername();
        HomeFragment.Password = openVpnInstance.getPassword();
        HomeFragment.Flag = openVpnInstance.getFlag();
        HomeFragment.Country = openVpnInstance.getName();
        HomeFragment.City = openVpnInstance.getLocation();

        // Finish the activity to stop the running activity
        if (requireContext() instanceof Activity) {
            Activity activity = (Activity) requireContext();
            activity.finish();
        }
    }

    public class OpenVpnAdapter extends BaseAdapter {

        private final ArrayList<OpenVpnInstance> items;
        /**
         * Rows are drawn from this list, and only the filter's publishResults replaces its
         * contents.
         */
        private final ArrayList<OpenVpnInstance> filteredItems;

        public OpenVpnAdapter(ArrayList<OpenVpnInstance> items) {
            this.items = items;
            this.filteredItems = new ArrayList<>(items);
        }

        public int getCount() {
            return filteredItems.size();
        }

        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        /**
         * Ids are positions in the current filtered list, so the same server gets a different id
         * after a search.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled row views arrive with the previous row's state, so each branch below sets
            // every badge's visibility explicitly.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_items, parent, false);
            }

            FrameLayout serverItem = convertView.findViewById(R.id.server_item);
            TextView item_name = convertView.findViewById(R.id.item_name);
            TextView item_ping = convertView.findViewById(R.id.item_ping);
            TextView item_location = convertView.findViewById(R.id.item_location);
            ImageView promArrow = convertView.findViewById(R.id.premarrow);
            ImageView item_check = convertView.findViewById(R.id.item_check);
            ImageView adslabel = convertView.findViewById(R.id.adslabel);
            CircleImageView flagImage = convertView.findViewById(R.id.item_flag);

            promArrow.setVisibility(View.GONE);
            adslabel.setVisibility(View.GONE);

            final OpenVpnInstance item = filteredItems.get(position);
            item_name.setText(item.getName());
            item_location.setText(item.getLocation());
            flagImage.setImageDrawable(helper.getFlagDrawable(item.getFlag()));

            // Calculate a random ping value within the provided range
            int minPing = Integer.parseInt(item.getPing_min());
            // Both ping strings must parse as integers, with min no greater than max. For 40 and
            // 60 the bound is 21, so the shown value is 40 to 60 and changes on every redraw.
            int maxPing = Integer.parseInt(item.getPing_max());
            Random random = new Random();
            int randomPing = random.nextInt(maxPing - minPing + 1) + minPing;

            // Badges by mode: pro shows only the arrow. Freemium shows the arrow plus the ad
            // label, unless the user is premium. Any other mode behaves like freemium when
            // isBlocked and shows neither badge otherwise.
            if (item.getMode().equals("pro")) {
                promArrow.setVisibility(View.VISIBLE);
                adslabel.setVisibility(View.GONE);
            } else if (item.getMode().equals("freemium")) {
                adslabel.setVisibility(View.VISIBLE);
                if (helper.isPremium()) {
                    adslabel.setVisibility(View.GONE);
                } else {
                    adslabel.setVisibility(View.VISIBLE);
                }
                promArrow.setVisibility(View.VISIBLE);
            } else {
                if (isBlocked) {
                    adslabel.setVisibility(View.VISIBLE);
                    if (helper.isPremium()) {
                        adslabel.setVisibility(View.GONE);
                    } else {
                        adslabel.setVisibility(View.VISIBLE);
                    }
                    promArrow.setVisibility(View.VISIBLE);
                } else {
                    promArrow.setVisibility(View.GONE);
                    adslabel.setVisibility(View.GONE);
                }
            }

            item_ping.setText(String.valueOf(randomPing) + "ms");

            String tcpconfig = item.getTcp_config();
            String udpconfig = item.getUdp_config();
            String username = item.getUsername();
            String password = item.getPassword();
            String country = item.getName();
            String city = item.getLocation();
            String flag = item.getFlag();

            // Check if the current item is the currently selected server
            if (HomeFragment.TCP_CONFIG.equals(tcpconfig) && HomeFragment.Username.equals(username) && HomeFragment.Password.equals(password) && HomeFragment.Country.equals(country) && HomeFragment.TYPE.equals("ovpn") && HomeFragment.City.equals(city) && HomeFragment.Flag.equals(flag) && HomeFragment.UDP_CONFIG.equals(udpconfig)) {
                item_check.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.uncheck, requireContext().getTheme()));
            } else {
                item_check.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.check, requireContext().getTheme()));
            }

            serverItem.setOnClickListener(view -> {
                // Premium users switch to any server directly. Other users are sent to the Premium
                // screen for pro servers, and to the ad dialog for freemium servers or when
                // blocked. Otherwise they switch at once, with showInterstitial called first when
                // interstitials are enabled.
                if (helper.isPremium()) {
                    updateHomeFragment(item);

                    if (requireContext() instanceof Activity) {
                        Activity activity = (Activity) requireContext();
                        activity.finish();
                    }
                } else {
                    if (item.getMode().equals("pro")) {
                        startActivity(new Intent(requireContext(), Premium.class));
                    } else if (item.getMode().equals("freemium")) {
                        showAdOptionsDialog(item);
                    } else {
                        if (isBlocked) {
                            showAdOptionsDialog(item);
                        } else {
                            if (helper.getInterstitialAdStatus()) {
                                showInterstitial(requireActivity());
                                updateHomeFragment(item);
                            } else {
                                updateHomeFragment(item);
                            }
                        }
                    }
                }
            });
            return convertView;
        }

        private Filter filter;

        /**
         * One Filter is built on first use and reused. It always searches the fragment's originalList.
         */
        public Filter getFilter() {
            if (filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<OpenVpnInstance> filteredList = new ArrayList<>();

                    // Example: "  Ber " trims to "ber" and keeps servers whose name or location
                    // contains it in any case. A query of only spaces is not empty here; it trims
                    // to "" and matches every server.
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(originalList);
                    } else {
                        String filterPattern = constraint.toString().toLowerCase().trim();
                        for (OpenVpnInstance item : originalList) {
                            if (item.getName().toLowerCase().contains(filterPattern) || item.getLocation().toLowerCase().contains(filterPattern)) {
                                filteredList.add(item);
                            }
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread after performFiltering; replacing the contents and
                    // then notifying makes getCount and getView use the new results.
                    filteredItems.clear();
                    filteredItems.addAll((ArrayList<OpenVpnInstance>) results.values);
                    notifyDataSetChanged();
                }
            };
            return filter;
        }
    }
}
