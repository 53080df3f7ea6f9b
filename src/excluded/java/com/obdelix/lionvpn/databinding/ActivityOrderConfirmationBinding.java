/*
 * Gives typed access to the order confirmation layout, whose root is a CoordinatorLayout. The
 * layout holds TextViews, three FrameLayouts and a ListView. inflate builds the tree from the
 * layout resource and passes it to bind. bind looks up each required child in a fixed order and
 * throws a NullPointerException naming the first missing id. Only after every lookup succeeds does
 * the private constructor store the references. Unlike the other layout bindings here, the root
 * type, and so getRoot's return type, is CoordinatorLayout.
 */
package com.obdelix.lionvpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdelix.lionvpn.R;

public final class ActivityOrderConfirmationBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView automaticPaymentMethod;

  @NonNull
  public final FrameLayout googlePlay;

  @NonNull
  public final ListView listViewPaymentMethods;

  /**
   * Holds the same object as rootView, since bind assigns it from the cast root rather than by
   * lookup.
   */
  @NonNull
  public final CoordinatorLayout main;

  @NonNull
  public final TextView manualPaymentMethod;

  @NonNull
  public final FrameLayout payWithBkash;

  @NonNull
  public final FrameLayout payWithRazor;

  @NonNull
  public final TextView subDescription;

  @NonNull
  public final TextView subPrice;

  @NonNull
  public final TextView subTitle;

  /**
   * Only stores the references; non-null values are guaranteed by the checks in bind.
   */
  private ActivityOrderConfirmationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView automaticPaymentMethod, @NonNull FrameLayout googlePlay,
      @NonNull ListView listViewPaymentMethods, @NonNull CoordinatorLayout main,
      @NonNull TextView manualPaymentMethod, @NonNull FrameLayout payWithBkash,
      @NonNull FrameLayout payWithRazor, @NonNull TextView subDescription,
      @NonNull TextView subPrice, @NonNull TextView subTitle) {
    this.rootView = rootView;
    this.automaticPaymentMethod = automaticPaymentMethod;
    this.googlePlay = googlePlay;
    this.listViewPaymentMethods = listViewPaymentMethods;
    this.main = main;
    this.manualPaymentMethod = manualPaymentMethod;
    this.payWithBkash = payWithBkash;
    this.payWithRazor = payWithRazor;
    this.subDescription = subDescription;
    this.subPrice = subPrice;
    this.subTitle = subTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrderConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root because no parent is given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrderConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only; addView below does the attaching, so the returned
    // binding wraps the layout root rather than the parent. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_order_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrderConfirmationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    missingId: {
      // The resource id is spelled with underscores while the field uses camel case; the link
      // between the two is made only by this lookup.
      id = R.id.automatic_payment_method;
      TextView automaticPaymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (automaticPaymentMethod == null) {
        break missingId;
      }

      id = R.id.googlePlay;
      FrameLayout googlePlay = ViewBindings.findChildViewById(rootView, id);
      if (googlePlay == null) {
        break missingId;
      }

      id = R.id.listViewPaymentMethods;
      ListView listViewPaymentMethods = ViewBindings.findChildViewById(rootView, id);
      if (listViewPaymentMethods == null) {
        break missingId;
      }

      // The root is cast without a lookup, so id still holds the list's id at this point; that id
      // is overwritten before it can be reported.
      CoordinatorLayout main = (CoordinatorLayout) rootView;

      id = R.id.manualPaymentMethod;
      TextView manualPaymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (manualPaymentMethod == null) {
        break missingId;
      }

      id = R.id.payWithBkash;
      FrameLayout payWithBkash = ViewBindings.findChildViewById(rootView, id);
      if (payWithBkash == null) {
        break missingId;
      }

      id = R.id.payWithRazor;
      FrameLayout payWithRazor = ViewBindings.findChildViewById(rootView, id);
      if (payWithRazor == null) {
        break missingId;
      }

      id = R.id.subDescription;
      TextView subDescription = ViewBindings.findChildViewById(rootView, id);
      if (subDescription == null) {
        break missingId;
      }

      id = R.id.subPrice;
      TextView subPrice = ViewBindings.findChildViewById(rootView, id);
      if (subPrice == null) {
        break missingId;
      }

      id = R.id.subTitle;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups have returned views.
      return new ActivityOrderConfirmationBinding((CoordinatorLayout) rootView,
          automaticPaymentMethod, googlePlay, listViewPaymentMethods, main, manualPaymentMethod,
          payWithBkash, payWithRazor, subDescription, subPrice, subTitle);
    }
    // id holds the first missing view in lookup order. For example, if googlePlay and payWithRazor
    // are both absent, googlePlay is reported because its check comes first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
