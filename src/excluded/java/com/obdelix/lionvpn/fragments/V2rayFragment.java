/*
 * Lists V2Ray servers from ApiBuilder.v2rayInstances in a searchable ListView and turns a tap into
 * a server choice written to HomeFragment's static fields. onCreateView sets isBlocked from the
 * cached blockedCountries JSON, fills originalList and wires the search box to the V2rayAdapter
 * filter. Each row's badges and tap action depend on the server mode, isBlocked and
 * Helper.isPremium. A non-premium tap on a gated server goes through the choice dialog,
 * loadAndShowRewardedAd, showRewardedAd and the reward callback, which calls updateHomeFragment;
 * progressDialog spans that chain and is hidden on its exit paths.
 */
package com.obdelix.lionvpn.fragments;

import G0.b_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.internal.ads.Uy;
import com.google.android.gms.internal.ads.zc;
import com.obdelix.lionvpn.R;
import com.obdelix.lionvpn.helpers.ApiBuilder;
import com.obdelix.lionvpn.helpers.Helper;
import com.obdelix.lionvpn.helpers.LottieProgressDialog;
import com.obdelix.lionvpn.models.V2rayInstance;
import com.obdelix.lionvpn.ui.Premium;

import de.hdodenhof.circleimageview.CircleImageView;

import j1.o_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.Random;

import m0.j_2;
import m0.k_2;
import m0.n_2;

import org.json.JSONArray;
import org.json.JSONObject;

import y0.a_2;

public class V2rayFragment extends Fragment {

    ListView openvpn_list;
    EditText search;
    /**
     * Holds the ad stored by the load callback until showRewardedAd uses it; set back to null on
     * load failure, dismissal and show failure, so each watch needs a new load.
     */
    private G0.c_2 rewardedAd;
    private a_2 interstitialAd1;
    Helper helper;
    V2rayAdapter v2rayAdapter;
    /**
     * This is the snapshot every search filters from. It is refilled in each onCreateView and
     * does not change otherwise.
     */
    private final ArrayList<V2rayInstance> originalList = new ArrayList<>();
    /**
     * Refilled with originalList in onCreateView; the filter builds its own local list of the same
     * name and never writes this field.
     */
    private final ArrayList<V2rayInstance> filteredList = new ArrayList<>();
    /**
     * Set to true in onCreateView when the user's country is among the blockedCountries values;
     * nothing here resets it, so it stays true for this fragment instance.
     */
    private boolean isBlocked = false;
    private String data = "";
    /**
     * Created on each Watch Ads tap; until then it is null, so show and hide do nothing.
     */
    private LottieProgressDialog progressDialog;

    @SuppressLint({"UseCompatLoadingForDrawables", "InflateParams", "ClickableViewAccessibility", "NotifyDataSetChanged"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v2ray, container, false);
        //initialize helper
        helper = new Helper(requireContext());

        openvpn_list = view.findViewById(R.id.openvpn_list);
        search = view.findViewById(R.id.search);

        // helper must exist before this read, since the hint, every adapter row and every click
        // handler also use it.
        data = helper.getString("blockedCountries");
        //check if current country is blocked
        try {
            // Expects a JSON object whose values are country strings; keys are ignored. Example:
            // values "DE" and "FR" with getCountry() returning "FR" set isBlocked on the second
            // value and stop. Text that does not parse as a JSON object throws into the catch,
            // leaving isBlocked unchanged.
            JSONObject jsonObject = new JSONObject(data);
            String country = helper.getCountry();
            // Iterate through the keys of the JSON object
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                if (country.equals(value)) {
                    isBlocked = true;
                    // Country is blocked
                    break;
                }
            }
            // If the loop completes without finding the country, it is not blocked
        } catch (Exception e) {
            e.printStackTrace();
        }

        search.setHint(helper.getTranslatedText("search_locations", "Search Locations"));

        try {
            // The cached processV2rayServers JSON is parsed only while the shared list is empty,
            // so a list filled elsewhere is kept; a parse failure is printed and leaves the list
            // as it was.
            if (ApiBuilder.v2rayInstances.isEmpty()) {
                ApiBuilder.processV2rayServers(new JSONArray(helper.getString("processV2rayServers")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared first so a recreated view does not append a second copy of the previous
        // snapshot.
        originalList.clear();
        filteredList.clear();
        originalList.addAll(ApiBuilder.v2rayInstances);
        filteredList.addAll(originalList);
        // The adapter gets the shared list and copies it, while searches read originalList; they
        // agree only because both were just filled from the same source.
        v2rayAdapter = new V2rayAdapter(ApiBuilder.v2rayInstances);
        openvpn_list.setAdapter(v2rayAdapter);

        // Returning true consumes the keyboard's search action; any other action returns false so
        // default handling still runs.
        search.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = search.getText().toString();
                v2rayAdapter.getFilter().filter(query);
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
                v2rayAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // request new ad
        loadAd();

        return view;
    }

    /**
     * getCount, getItem and getView all index filteredItems, so a position always refers to the
     * current search result, not the full server list.
     */
    public class V2rayAdapter extends BaseAdapter {
        private final ArrayList<V2rayInstance> items;
        private final ArrayList<V2rayInstance> filteredItems;
        private Filter filter;

        @SuppressLint("NotifyDataSetChanged")
        public V2rayAdapter(ArrayList<V2rayInstance> items) {
            this.items = items;
            this.filteredItems = new ArrayList<>(items);
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public Filter getFilter() {
            // Built once and reused, so searches from both listeners go through the same Filter
            // instance.
            if (filter != null) return filter;
            return filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    // A new local list per request, shadowing the fragment field of the same name
                    // and handed over through results.values.
                    ArrayList<V2rayInstance> filteredList = new ArrayList<>();
                    // A null or empty query restores every server. Otherwise the query is
                    // lower-cased and trimmed, so " Ger " matches a name "Germany"; a query of
                    // only spaces trims to "", which every string contains, so it also shows all
                    // rows.
                    if (charSequence == null || charSequence.length() == 0) {
                        filteredList.addAll(originalList);
                    } else {
                        String filterPattern = charSequence.toString().toLowerCase().trim();
                        for (V2rayInstance instance : originalList) {
                            if (instance.getName().toLowerCase().contains(filterPattern) ||
                                    instance.getLocation().toLowerCase().contains(filterPattern)) {
                                filteredList.add(instance);
                            }
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                    return results;
                }

                @SuppressLint("NotifyDataSetChanged")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    filteredItems.clear();
                    filteredItems.addAll((ArrayList<V2rayInstance>) filterResults.values);
                    notifyDataSetChanged();
                }
            };
        }

        @SuppressLint("SetTextI18n")
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; every view in it is reset below, so nothing
            // from its previous server stays visible.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.openvpn_list_item, parent, false);
            }

            FrameLayout cvOpenvpn = convertView.findViewById(R.id.cv_openvpn);
            TextView OpenvpnLocation = convertView.findViewById(R.id.OpenvpnLocation);
            TextView Openvpn_ping = convertView.findViewById(R.id.Openvpn_ping);
            TextView OpenvpnSubcateName = convertView.findViewById(R.id.OpenvpnSubcateName);
            ImageView checkImage = convertView.findViewById(R.id.checkImage);
            ImageView premiumBadge = convertView.findViewById(R.id.premiumBadge);
            CircleImageView FlagImage = convertView.findViewById(R.id.FlagImage);

            ImageView ProBadge = convertView.findViewById(R.id.ProBadge);

            ProBadge.setVisibility(View.GONE);
            premiumBadge.setVisibility(View.GONE);

            V2rayInstance data = filteredItems.get(position);

            OpenvpnLocation.setText(data.getName());

            OpenvpnSubcateName.setText(data.getLocation());

            FlagImage.setImageDrawable(helper.getFlagDrawable(data.getFlag()));
            // Draws a display ping from min to max inclusive. Example: "20" and "80" give
            // nextInt(61), 0 to 60, plus 20, so 20 to 80. Both strings must parse as integers and
            // max must not be below min, or parseInt or nextInt throws. A new value is drawn on
            // every redraw, including after each search.
            int minPing = Integer.parseInt(data.getPing_min());
            int maxPing = Integer.parseInt(data.getPing_max());
            Random random = new Random();
            int pingValue = random.nextInt(maxPing - minPing + 1) + minPing;
            // Pro shows ProBadge only; freemium shows ProBadge plus premiumBadge unless the user
            // is premium; any other mode behaves like freemium while isBlocked and shows no badge
            // otherwise.
            if (data.getMode().equals("pro")) {
                premiumBadge.setVisibility(View.GONE);
                ProBadge.setVisibility(View.VISIBLE);
            } else if (data.getMode().equals("freemium")) {
                premiumBadge.setVisibility(View.VISIBLE);
                if (helper.isPremium()) {
                    premiumBadge.setVisibility(View.GONE);
                } else {
                    premiumBadge.setVisibility(View.VISIBLE);
                }
                ProBadge.setVisibility(View.VISIBLE);
            } else {
                if (isBlocked) {
                    premiumBadge.setVisibility(View.VISIBLE);
                    if (helper.isPremium()) {
                        premiumBadge.setVisibility(View.GONE);
                    } else {
                        premiumBadge.setVisibility(View.VISIBLE);
                    }
                    ProBadge.setVisibility(View.VISIBLE);
                } else {
                    ProBadge.setVisibility(View.GONE);
                    premiumBadge.setVisibility(View.GONE);
                }
            }

            Openvpn_ping.setText(pingValue + "ms");
            String v2rayConfig = data.getConfig();
            String v2rayName = data.getName();
            String v2rayLocation = data.getLocation();
            String v2rayFlag = data.getFlag();
            // The check mark needs all five HomeFragment fields to match and the type to be v2ray;
            // a server with the same name and location but another config still shows the arrow.
            if (HomeFragment.V2RAY_CONFIG.equals(v2rayConfig) && HomeFragment.Country.equals(v2rayName) && HomeFragment.City.equals(v2rayLocation) && HomeFragment.TYPE.equals("v2ray") && HomeFragment.Flag.equals(v2rayFlag)) {
                checkImage.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.activated_icon, requireContext().getTheme()));
            } else {
                checkImage.setImageDrawable(ResourcesCompat.c(getResources(), R.drawable.arro, requireContext().getTheme()));
            }

            // Set on every bind, replacing the listener of the row's previous server. Premium
            // users apply any server; others go to Premium for pro, get the ad dialog for freemium
            // or any server while isBlocked, and otherwise apply after showInterstitial when
            // interstitial ads are enabled.
            cvOpenvpn.setOnClickListener(view -> {
                if (helper.isPremium()) {
                    updateHomeFragment(data);
                    if (requireContext() instanceof Activity) {
                        ((Activity) requireContext()).finish();
                    }
                } else {
                    if (data.getMode().equals("pro")) {
                        startActivity(new Intent(requireContext(), Premium.class));
                    } else if (data.getMode().equals("freemium")) {
                        showAdOptionsDialog(data);
                    } else {
                        if (isBlocked) {
                            showAdOptionsDialog(data);
                        } else {
                            if (helper.getInterstitialAdStatus()) {
                                // next
                                showInterstitial(requireActivity());
                                updateHomeFragment(data);
                            } else {
                                updateHomeFragment(data);
                            }
                        }
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * When a VPN is running, the connect button is clicked before the fields change, so that click
     * sees the old server. The new values are what the list's check mark compares against; the
     * host is finished only when the context is an Activity.
     */
    private void updateHomeFragment(V2rayInstance data) {
        if (HomeFragment.vpnRunning)
            HomeFragment.connect.performClick();
        HomeFragment.TYPE = "v2ray";
        HomeFragment.V2RAY_CONFIG = data.getConfig();
        HomeFragment.Flag = data.getFlag();
        HomeFragment.Country = data.getName();
        HomeFragment.City = data.getLocation();
        if (requireContext() instanceof Activity) {
            ((Activity) requireContext()).finish();
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void showAdOptionsDialog(V2rayInstance data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_layout, null);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Transparent window background so only the popup layout draws; requireNonNull throws if
        // the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        view.findViewById(R.id.closeAutoPopup).setOnClickListener(view12 -> dialog.dismiss());

        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);

        title.setText(helper.getTranslatedText("watch_an_ad", "Premium Alert!"));
        description.setText(helper.getTranslatedText("watch_an_description", "This server requires premium subscription, but you can use this server by watching an ad"));

        TextView watchAdsBtn = view.findViewById(R.id.watchAdsBtn);
        TextView premiumBtn = view.findViewById(R.id.premiumBtn);

        watchAdsBtn.setText(helper.getTranslatedText("watch_ads", "Watch Ads"));
        premiumBtn.setText(helper.getTranslatedText("get_premium", "Get Premium"));
        // The choice dialog closes before loading starts. The progress dialog stays up until the
        // load fails, the ad closes or fails to show, or a reward is earned.
        watchAdsBtn.setOnClickListener(view1 -> {
            dialog.dismiss();
            progressDialog = new LottieProgressDialog(requireContext(), R.raw.pink_yellow_progress, true);
            showProgressDialog();
            loadAndShowRewardedAd(dialog, data);
        });
        premiumBtn.setOnClickListener(view13 -> startActivity(new Intent(requireContext(), Premium.class)));
    }

    public void loadAd() {
    }

    public void showInterstitial(Activity activity) {
    }

    // load ads
    private void loadAndShowRewardedAd(AlertDialog dialog, V2rayInstance data) {
        // With rewarded ads off in Helper, the progress dialog opened by the Watch Ads tap is
        // hidden at once and the no_ads text goes to Uy.p.
        if (helper.getRewardedAdStatus()) {
            o_2 request = new o_2(6);
            m0.e adRequest = new m0.e(request);
            // Passes the rewarded ad id from Helper, the request and a callback to G0.c_2.a.
            // Failure hides progress and clears rewardedAd; success stores the ad and calls
            // showRewardedAd straight away, so each tap loads and shows in one chain.
            G0.c_2.a(requireContext(), helper.getRewardedAdId(), adRequest, new G0.d_2() {
                @Override
                public void onAdFailedToLoad(@NonNull k_2 loadAdError) {
                    hideProgressDialog();
                    rewardedAd = null;
                    Uy.p(helper, "no_ads", "No ads available at this moment!", requireContext(), 0);
                }

                public void onAdLoaded(@NonNull G0.c_2 ad) {
                    rewardedAd = ad;
                    showRewardedAd(dialog, data);
                }

                @Override
                public void onAdLoaded(Object ad) {
                    onAdLoaded((G0.c_2) ad);
                }
            });
        } else {
            hideProgressDialog();
            Uy.p(helper, "no_ads", "No ads available at this moment!", requireContext(), 0);
        }
    }

    private void showRewardedAd(AlertDialog dialog, V2rayInstance data) {
        // Null here only if rewardedAd was cleared after loading; then only the failure text is
        // passed to Uy.p.
        if (rewardedAd != null) {
            // Set content callback before showing the ad
            j_2 contentCallback = new j_2() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardedAd = null;
                    hideProgressDialog();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull m0.a_2 adError) {
                    // Ad failed to show!
                    rewardedAd = null;
                    hideProgressDialog();
                    Uy.p(helper, "failed_to_load_ad", "Failed to load ad. Please try again.", requireContext(), 0);
                }
            };
            ((zc) rewardedAd).c.a = contentCallback;

            rewardedAd.b(requireActivity(), new n_2() {
                @Override
                public void onUserEarnedReward(@NonNull b_2 rewardItem) {
                    hideProgressDialog();
                    updateHomeFragment(data);
                }
            });

        } else {
            Uy.p(helper, "failed_to_load_ad", "Failed to load ad. Please try again.", requireContext(), 0);
        }
    }

    //update home fragment on free server selected and activity finish
    @SuppressLint("ClickableViewAccessibility")
    private void updateHomeFragmentAndFinish(Activity activity, V2rayInstance data) {
        updateHomeFragment(data);
        activity.finish();
    }

    private void showProgressDialog() {
        // No dialog exists before the first Watch Ads tap, and a visible one is not shown twice.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    // Hide ProgressDialog
    private void hideProgressDialog() {
        // Called on each exit of the ad flow; the checks make extra calls harmless when the dialog
        // is missing or already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
