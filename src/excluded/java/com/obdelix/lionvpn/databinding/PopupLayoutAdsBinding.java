/*
 * Inflates or binds a popup layout with a FrameLayout root and returns typed references to its
 * btnCross image and the text views getPremium, titleDebugger, watchAds and watchAnDescription.
 * Both inflate overloads feed the new view into bind, which looks up the five children in order
 * and stops with a NullPointerException naming the first one missing.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class PopupLayoutAdsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnCross;

  @NonNull
  public final TextView getPremium;

  @NonNull
  public final TextView titleDebugger;

  @NonNull
  public final TextView watchAds;

  @NonNull
  public final TextView watchAnDescription;

  private PopupLayoutAdsBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnCross,
      @NonNull TextView getPremium, @NonNull TextView titleDebugger, @NonNull TextView watchAds,
      @NonNull TextView watchAnDescription) {
    this.rootView = rootView;
    this.btnCross = btnCross;
    this.getPremium = getPremium;
    this.titleDebugger = titleDebugger;
    this.watchAds = watchAds;
    this.watchAnDescription = watchAnDescription;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLayoutAdsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes have no container to resolve against, and the
    // caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLayoutAdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the return value the popup root that bind expects. addView then
    // attaches it when asked, and throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.popup_layout_ads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLayoutAdsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leads to the error below.
    int id;
    // id is reassigned before each lookup so that, on break, it names the view that failed. With
    // btn_cross and get_premium present but title_debugger absent, the error names title_debugger.
    missingId: {
      id = R.id.btn_cross;
      ImageView btnCross = ViewBindings.findChildViewById(rootView, id);
      if (btnCross == null) {
        break missingId;
      }

      id = R.id.get_premium;
      TextView getPremium = ViewBindings.findChildViewById(rootView, id);
      if (getPremium == null) {
        break missingId;
      }

      id = R.id.title_debugger;
      TextView titleDebugger = ViewBindings.findChildViewById(rootView, id);
      if (titleDebugger == null) {
        break missingId;
      }

      id = R.id.watch_ads;
      TextView watchAds = ViewBindings.findChildViewById(rootView, id);
      if (watchAds == null) {
        break missingId;
      }

      id = R.id.watch_an_description;
      TextView watchAnDescription = ViewBindings.findChildViewById(rootView, id);
      if (watchAnDescription == null) {
        break missingId;
      }

      // This line is reached only with all five children found; the FrameLayout cast then throws
      // ClassCastException if the root has another type.
      return new PopupLayoutAdsBinding((FrameLayout) rootView, btnCross, getPremium, titleDebugger,
          watchAds, watchAnDescription);
    }
    // For example "com.obdelix.lionvpn:id/watch_ads" when watch_ads is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
