/*
 * Inflates or binds a popup layout with a FrameLayout root and exposes its ad image view and close
 * button image. Both inflate overloads end in bind, which requires both children and throws
 * NullPointerException naming the first absent one.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class PopupLayoutCustomAdsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView adImageView;

  @NonNull
  public final ImageView closeButton;

  private PopupLayoutCustomAdsBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView adImageView, @NonNull ImageView closeButton) {
    this.rootView = rootView;
    this.adImageView = adImageView;
    this.closeButton = closeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLayoutCustomAdsBinding inflate(@NonNull LayoutInflater inflater) {
    // This is detached inflation with no parent, so the caller must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupLayoutCustomAdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the return value the popup root. When attachToParent is true,
    // addView attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.popup_layout_custom_ads, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLayoutCustomAdsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leads to the error below.
    int id;
    // ad_image_view is checked first, so when both children are absent the error names
    // ad_image_view, not close_button.
    missingId: {
      id = R.id.ad_image_view;
      ImageView adImageView = ViewBindings.findChildViewById(rootView, id);
      if (adImageView == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // After both lookups succeed, a root that is not a FrameLayout throws ClassCastException at
      // this cast.
      return new PopupLayoutCustomAdsBinding((FrameLayout) rootView, adImageView, closeButton);
    }
    // For example "com.obdelix.lionvpn:id/close_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
