/*
 * Builds the subscription item view from its layout, or binds an already inflated one, and exposes
 * its title, duration, price and description text views plus the root FrameLayout. Each inflate
 * path ends in bind, which checks the four text views in order and fails on the first one missing.
 * The subscription field and getRoot() return the same root object.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class ItemSubscriptionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView subsDescription;

  @NonNull
  public final TextView subsDuration;

  @NonNull
  public final TextView subsPrice;

  @NonNull
  public final TextView subsTitle;

  @NonNull
  public final FrameLayout subscription;

  private ItemSubscriptionBinding(@NonNull FrameLayout rootView,
      @NonNull TextView subsDescription, @NonNull TextView subsDuration,
      @NonNull TextView subsPrice, @NonNull TextView subsTitle,
      @NonNull FrameLayout subscription) {
    this.rootView = rootView;
    this.subsDescription = subsDescription;
    this.subsDuration = subsDuration;
    this.subsPrice = subsPrice;
    this.subsTitle = subsTitle;
    this.subscription = subscription;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // This form passes no parent and does not attach, so the caller must add getRoot() to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the item's own root rather than the
    // parent, so bind receives the right view even when attachToParent is true.
    View root = inflater.inflate(R.layout.item_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubscriptionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leads to the error below.
    int id;
    // break missingId leaves the block with id holding the last id tried. For example, if
    // subs_description, subs_duration and subs_price resolve but subs_title does not, id is
    // R.id.subs_title when the block exits.
    missingId: {
      id = R.id.subs_description;
      TextView subsDescription = ViewBindings.findChildViewById(rootView, id);
      if (subsDescription == null) {
        break missingId;
      }

      id = R.id.subs_duration;
      TextView subsDuration = ViewBindings.findChildViewById(rootView, id);
      if (subsDuration == null) {
        break missingId;
      }

      id = R.id.subs_price;
      TextView subsPrice = ViewBindings.findChildViewById(rootView, id);
      if (subsPrice == null) {
        break missingId;
      }

      id = R.id.subs_title;
      TextView subsTitle = ViewBindings.findChildViewById(rootView, id);
      if (subsTitle == null) {
        break missingId;
      }

      // All four text views must already be found before this cast, so a root that is not a
      // FrameLayout throws ClassCastException here rather than the missing-view error.
      FrameLayout subscription = (FrameLayout) rootView;

      return new ItemSubscriptionBinding((FrameLayout) rootView, subsDescription, subsDuration,
          subsPrice, subsTitle, subscription);
    }
    // getResourceName gives "package:type/entry", for example
    // "com.obdelix.lionvpn:id/subs_price".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
