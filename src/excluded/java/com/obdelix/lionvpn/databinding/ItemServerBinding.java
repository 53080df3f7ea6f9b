/*
 * Holds typed references to the views of the item_server layout, which is rooted in a FrameLayout.
 * The views are three TextViews, three ImageViews and a CircleImageView. The inflate overloads
 * create the tree and pass it to bind, which looks up seven ids in order and stops with a
 * NullPointerException at the first null. The root itself is taken by cast and stored both
 * privately and as itemRoot.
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

import de.hdodenhof.circleimageview.CircleImageView;

public final class ItemServerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ads;

  @NonNull
  public final TextView itemCity;

  @NonNull
  public final TextView itemCountry;

  @NonNull
  public final CircleImageView itemFlag;

  @NonNull
  public final TextView itemPing;

  @NonNull
  public final ImageView itemPremium;

  /**
   * Same object as rootView. It comes from the root by cast, not by id, so it can never be the
   * view reported missing.
   */
  @NonNull
  public final FrameLayout itemRoot;

  @NonNull
  public final ImageView itemSelection;

  /**
   * Private, so bind is the only way to create an instance, and each argument has passed its null
   * check first.
   */
  private ItemServerBinding(@NonNull FrameLayout rootView, @NonNull ImageView ads,
      @NonNull TextView itemCity, @NonNull TextView itemCountry, @NonNull CircleImageView itemFlag,
      @NonNull TextView itemPing, @NonNull ImageView itemPremium, @NonNull FrameLayout itemRoot,
      @NonNull ImageView itemSelection) {
    this.rootView = rootView;
    this.ads = ads;
    this.itemCity = itemCity;
    this.itemCountry = itemCountry;
    this.itemFlag = itemFlag;
    this.itemPing = itemPing;
    this.itemPremium = itemPremium;
    this.itemRoot = itemRoot;
    this.itemSelection = itemSelection;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so that inflate returns the item root rather than the parent, while
    // the parent still supplies layout params for it.
    View root = inflater.inflate(R.layout.item_server, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // The label sends any failed lookup past the return to the error code, with id still set to
    // the failing id. Lookups run in the written order, so the first absent id is the one named.
    missingId: {
      id = R.id.ads;
      ImageView ads = ViewBindings.a(rootView, id);
      if (ads == null) {
        break missingId;
      }

      id = R.id.item_city;
      TextView itemCity = ViewBindings.a(rootView, id);
      if (itemCity == null) {
        break missingId;
      }

      id = R.id.item_country;
      TextView itemCountry = ViewBindings.a(rootView, id);
      if (itemCountry == null) {
        break missingId;
      }

      id = R.id.item_flag;
      CircleImageView itemFlag = ViewBindings.a(rootView, id);
      if (itemFlag == null) {
        break missingId;
      }

      id = R.id.item_ping;
      TextView itemPing = ViewBindings.a(rootView, id);
      if (itemPing == null) {
        break missingId;
      }

      id = R.id.item_premium;
      ImageView itemPremium = ViewBindings.a(rootView, id);
      if (itemPremium == null) {
        break missingId;
      }

      // Taken by cast, not by lookup. id still holds item_premium, which is harmless because the
      // next line reassigns it before any break.
      FrameLayout itemRoot = (FrameLayout) rootView;

      id = R.id.item_selection;
      ImageView itemSelection = ViewBindings.a(rootView, id);
      if (itemSelection == null) {
        break missingId;
      }

      // The root is cast again and passed as itemRoot too, so getRoot() and itemRoot return the
      // same FrameLayout.
      return new ItemServerBinding((FrameLayout) rootView, ads, itemCity, itemCountry, itemFlag,
          itemPing, itemPremium, itemRoot, itemSelection);
    }
    // getResourceName returns the package:type/entry form. A missing item_flag yields "Missing
    // required view with ID: <package>:id/item_flag", thrown as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
