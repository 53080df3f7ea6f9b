/*
 * Builds a new dialog from the popup layout's binding on each showAdPopup call, loads the ad image
 * with Glide, and wires the two click handlers. It keeps the given Activity for inflation, image
 * loading and opening the link.
 */
package com.obdelix.lionvpn.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.obdelix.lionvpn.MainApplication;
import com.obdelix.lionvpn.databinding.PopupLayoutCustomAdsBinding;
import com.obdelix.lionvpn.models.CustomAdsInstance;
import com.obdelix.lionvpn.viewmodels.GlobalViewModel;

/** Shows the dashboard answer's first custom ad in a popup: its image opens the ad's link, the cross closes it. */
public class CustomAdManager {
    private final Activity activity;

    public CustomAdManager(Activity activity) {
        this.activity = activity;
    }

    public void showAdPopup() {
        // get(0) needs at least one ad in the shared view model's list; an empty list throws
        // IndexOutOfBoundsException.
        CustomAdsInstance ad = ((MainApplication) activity.getApplication()).getViewModel(GlobalViewModel.class).customAdsInstances.get(0);
        PopupLayoutCustomAdsBinding binding = PopupLayoutCustomAdsBinding.inflate(activity.getLayoutInflater());
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(binding.getRoot());
        Glide.with(activity).load(ad.getImage()).into(binding.adImageView);
        binding.adImageView.setOnClickListener(v -> {
            // Dismissing first closes the popup even when no app can open the link or the link is
            // null; that failure is only logged.
            dialog.dismiss();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getLink())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        binding.closeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
